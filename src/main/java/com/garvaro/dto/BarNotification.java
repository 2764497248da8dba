/*
 * Pairs a shown Notification with the type number of the push that caused it; both are set after
 * construction.
 */
package com.garvaro.dto;

import android.app.Notification;

/**
 * A status bar notification that was shown, tagged with the push type that made it.
 */
public class BarNotification {

	private Notification notification;
	private int type;

	public BarNotification() {
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
