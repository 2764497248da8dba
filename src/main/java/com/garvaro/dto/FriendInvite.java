/*
 * Adds nothing to AbstractProfile; the separate class only gives invites their own type.
 */
package com.garvaro.dto;

/**
 * A friend invite I received; user_id is the inviter. Read only with Response.deserializeArray.
 */
public class FriendInvite extends AbstractProfile {

	public FriendInvite() {
	}
}
