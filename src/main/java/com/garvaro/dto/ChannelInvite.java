/*
 * Holds one pending channel invite: the channel's id, category, topic and stamp, plus the ids of
 * the users who invited me. Each field is named after the JSON key it is filled from.
 */
package com.garvaro.dto;

import java.util.List;

/**
 * A pending invite to a channel. user_id is the channel's owner, users_ids the users who invited
 * me. Read only with Response.deserializeArray.
 */
public class ChannelInvite extends AbstractEntity {

	private Integer channel_id;
	private Integer user_id;
	/**
	 * 1 chat, 2 professional talks, 3 date, 4 event.
	 */
	private Integer cat_id;
	private String topic;
	private Integer updated;
	/**
	 * One entry per inviter, so a single invite can list several users. It is null when the key is
	 * absent.
	 */
	private List<Integer> users_ids;

	public ChannelInvite() {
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
	public List<Integer> getUsers_ids() {
		return users_ids;
	}
	public void setUsers_ids(List<Integer> users_ids) {
		this.users_ids = users_ids;
	}
}
