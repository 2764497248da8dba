/*
 * Holds one channel as read from the server. Response fills each field from the JSON key of the
 * same name, and getJsonFieldName names the array these objects come in.
 */
package com.garvaro.dto;

/**
 * A channel. members_count and distance (metres) come only from the local channel search.
 */
public class Channel extends AbstractEntity {

	private Integer channel_id;
	/**
	 * The owner.
	 */
	private Integer user_id;
	/**
	 * 1 chat, 2 professional talks, 3 date, 4 event.
	 */
	private Integer cat_id;
	private String topic;
	private Integer updated;
	/**
	 * A JSON null stays null here, as does an absent key.
	 */
	private Integer members_count;
	/**
	 * A boxed Double, so a JSON integer such as 250 reads as 250.0, and a fraction such as 1.5
	 * also fits.
	 */
	private Double distance;

	public Channel() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for channel arrays.
	 */
	public static String getJsonFieldName() {
		return "channels";
	}

	public Integer getChannel_id() {
		return channel_id;
	}
	public void setChannel_id(Integer channel_id) {
		this.channel_id = channel_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public Integer getCat_id() {
		return cat_id;
	}
	public void setCat_id(Integer cat_id) {
		this.cat_id = cat_id;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public Integer getUpdated() {
		return updated;
	}
	public void setUpdated(Integer updated) {
		this.updated = updated;
	}
	public Integer getMembers_count() {
		return members_count;
	}
	public Double getDistance() {
		return distance;
	}
}
