/*
 * Holds one post and my like state, filled from JSON by key name under the "posts" array key. Only
 * the like count and the liked flag have setters, so these two can change after the post is read.
 */
package com.garvaro.dto;

/**
 * A post: a photo with a message, by user_id.
 */
public class Content extends AbstractEntity {

	private Integer post_id;
	private Integer user_id;
	private String message;
	/**
	 * Boxed, so it may be null when the key is absent; code that changes the count on a like must
	 * handle that.
	 */
	private Integer likes_count;
	/**
	 * Whether I like it. Primitive, so an absent key reads as false.
	 */
	private boolean liked;
	private String photo_thumb;

	public Content() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for post arrays.
	 */
	public static String getJsonFieldName() {
		return "posts";
	}

	public Integer getPost_id() {
		return post_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public String getMessage() {
		return message;
	}
	public Integer getLikes_count() {
		return likes_count;
	}
	public void setLikes_count(Integer likes_count) {
		this.likes_count = likes_count;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public String getPhoto_thumb() {
		return photo_thumb;
	}
}
