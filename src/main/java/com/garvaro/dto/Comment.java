/*
 * Holds one comment on a post, filled from JSON by key name; getJsonFieldName gives the "comments"
 * array key. Only deleted has a setter, so a comment can be marked deleted in place.
 */
package com.garvaro.dto;

/**
 * A comment on a post. A deleted comment stays in the list with deleted true.
 */
public class Comment extends AbstractEntity {

	private Integer comment_id;
	private Integer user_id;
	private String message;
	/**
	 * Seconds since the epoch.
	 */
	private Integer created;
	/**
	 * Boxed, so a missing key can be told apart from false.
	 */
	private Boolean deleted;

	public Comment() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for comment arrays.
	 */
	public static String getJsonFieldName() {
		return "comments";
	}

	public Integer getComment_id() {
		return comment_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public String getMessage() {
		return message;
	}
	public Integer getCreated() {
		return created;
	}
	/**
	 * Null when the server left the key out.
	 */
	public Boolean getDeleted() {
		return deleted;
	}
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
