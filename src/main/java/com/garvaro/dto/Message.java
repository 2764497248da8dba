/*
 * Holds one message, or in the conversation list one conversation summary, filled from JSON by key
 * name. equals and hashCode use message_id, so a set or a contains check treats two copies of the
 * same message as one. Entries without an id are each kept apart. The boxed fields stay null for
 * keys the server leaves out.
 */
package com.garvaro.dto;

/**
 * A chat or private message. In the private message list one Message stands for a whole
 * conversation: user_id is the partner, new_count the unread count. Equal messages have the same
 * non-null message_id.
 */
public class Message extends AbstractEntity {

	private Integer message_id;
	private Integer user_id;
	private String message;
	/**
	 * True when the partner sent it. Primitive, so an absent key reads as false.
	 */
	private boolean incoming;
	private Integer new_count;
	private Integer updated;
	/**
	 * Seconds since the epoch.
	 */
	private Integer created;

	public Message() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for message arrays.
	 */
	public static String getJsonFieldName() {
		return "messages";
	}

	public Integer getMessage_id() {
		return message_id;
	}
	public void setMessage_id(Integer message_id) {
		this.message_id = message_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isIncoming() {
		return incoming;
	}
	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
	public Integer getNew_count() {
		return new_count;
	}
	public void setNew_count(Integer new_count) {
		this.new_count = new_count;
	}
	public Integer getUpdated() {
		return updated;
	}
	public void setUpdated(Integer updated) {
		this.updated = updated;
	}
	public Integer getCreated() {
		return created;
	}
	public void setCreated(Integer created) {
		this.created = created;
	}

	/**
	 * A null message_id matches only the same instance, so conversation entries, which have no
	 * id, stay apart.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// The id check runs on this side only. A Message with id 5 compared with one whose id is
		// null gives false, because Integer.equals(null) is false.
		if (!(object instanceof Message) || message_id == null) {
			return false;
		}
		return message_id.equals(((Message) object).message_id);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and an object without an id hashes by
		// identity, which only that object equals.
		return message_id != null ? message_id.hashCode() : System.identityHashCode(this);
	}
}
