/*
 * Holds the profile fields that Profile and FriendInvite share, with plain getters and setters.
 * Response fills each field from the JSON key of the same name, such as user_id. All fields are
 * boxed, so a key the server leaves out stays null.
 */
package com.garvaro.dto;

/**
 * Fields shared by a user's profile and a friend invite from that user. Request.getAvatar picks
 * the default avatar by getSex: 0 neutral, 1 male, 2 female.
 */
public abstract class AbstractProfile extends AbstractEntity {

	private Integer user_id;
	private String name;
	/**
	 * ImageUtils.getAvatarForSex treats null and unknown codes as neutral.
	 */
	private Integer sex;
	private Integer age;
	private String avatar;
	/**
	 * Version stamp of the record; a sync compares it with the server's.
	 */
	private Integer updated;

	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getSex() {
		return sex;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public Integer getUpdated() {
		return updated;
	}
	public void setUpdated(Integer updated) {
		this.updated = updated;
	}
}
