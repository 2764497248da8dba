/*
 * Adds about text, photo, birthday, interest ids and friend state to the shared profile fields. It
 * is filled from JSON by key name under the "users" key. equals and hashCode use the inherited
 * user_id, so a set or a contains check treats two objects for the same user as one.
 */
package com.garvaro.dto;

import java.util.List;

/**
 * A user. Equal profiles have the same non-null user_id, so lists of users can be merged without
 * duplicates.
 */
public class Profile extends AbstractProfile {

	private String about;
	private String photo;
	/**
	 * Seconds since the epoch. A primitive long, so Response can store an int or a long JSON value
	 * in it.
	 */
	private long birthday;
	/**
	 * Interest ids.
	 */
	private List<Integer> interests;
	/**
	 * 0 not friends, 1 friends, 2 my invite is waiting.
	 */
	private Integer friend_state;

	public Profile() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for user arrays.
	 */
	public static String getJsonFieldName() {
		return "users";
	}

	public String getAbout() {
		return about;
	}
	public void setAbout(String about) {
		this.about = about;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public long getBirthday() {
		return birthday;
	}
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	public List<Integer> getInterests() {
		return interests;
	}
	public void setInterests(List<Integer> interests) {
		this.interests = interests;
	}
	public Integer getFriendState() {
		return friend_state;
	}
	public void setFriendState(Integer friendState) {
		this.friend_state = friendState;
	}

	/**
	 * A null user_id matches only the same instance.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Profile) || getUser_id() == null) {
			return false;
		}
		return getUser_id().equals(((Profile) object).getUser_id());
	}

	@Override
	public int hashCode() {
		// Matches equals, so objects with equal user ids land in the same hash bucket and an
		// object without an id hashes by identity.
		return getUser_id() != null ? getUser_id().hashCode() : System.identityHashCode(this);
	}
}
