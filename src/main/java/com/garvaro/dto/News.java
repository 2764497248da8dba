/*
 * Holds one feed item, filled from JSON by key name under the "news" key. There are only getters.
 * Which optional fields are set depends on type, and the others stay null.
 */
package com.garvaro.dto;

/**
 * A feed item about user_id (the actor). type: 1 friend invite, 2 invite accepted, 3 invite
 * rejected, 4 channel invite, 5 channel invite accepted, 6 channel invite rejected, 7 like of my
 * post. Channel items carry channel_id, topic and cat_id; likes carry post_id and photo_thumb.
 */
public class News extends AbstractEntity {

	private Integer type;
	private Integer user_id;
	/**
	 * Seconds since the epoch.
	 */
	private Integer created;
	/**
	 * The sex code follows ImageUtils.getAvatarForSex, where null or an unknown value gives the
	 * neutral avatar.
	 */
	private Integer sex;
	private String name;
	private String avatar;
	private String topic;
	private String photo_thumb;
	private Integer cat_id;
	private Integer channel_id;
	private Integer post_id;
	private Integer message_id;

	public News() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for news arrays.
	 */
	public static String getJsonFieldName() {
		return "news";
	}

	public Integer getType() {
		return type;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public Integer getCreated() {
		return created;
	}
	public Integer getSex() {
		return sex;
	}
	public String getName() {
		return name;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getTopic() {
		return topic;
	}
	public String getPhoto_thumb() {
		return photo_thumb;
	}
	public Integer getCat_id() {
		return cat_id;
	}
	public Integer getChannel_id() {
		return channel_id;
	}
	public Integer getPost_id() {
		return post_id;
	}
	public Integer getMessage_id() {
		return message_id;
	}
}
