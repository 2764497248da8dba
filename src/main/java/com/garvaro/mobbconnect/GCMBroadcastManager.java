/*
 * Keeps the app's GCM registration and a map of status-bar notifications, keyed by the id used
 * with NotificationManager. register asks GCM for an id only when the device has none stored.
 * pushNotification files a notification under the lowest free id. The clear methods drop the
 * invite-type or message-type entries, and the full variants also cancel them in the status bar
 * first. One shared instance, reached through getInstance, holds this state.
 */
package com.garvaro.mobbconnect;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.garvaro.activity.GCMIntentService;
import com.garvaro.dto.BarNotification;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Google Cloud Messaging manager
 */
public class GCMBroadcastManager
{
	/** Google API project id registered to use GCM */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private String regId;
	private HashMap<Integer, BarNotification> notifications = new HashMap<Integer, BarNotification>();
	private static GCMBroadcastManager instance = new GCMBroadcastManager();

	private GCMBroadcastManager()
	{
		super();
	}

	public static GCMBroadcastManager getInstance()
	{
		return instance;
	}

	public void register(Context context)
	{
		// These checks throw if the device lacks GCM support or the manifest lacks the required
		// entries, which stops registration before it starts.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals(""))
		{
			// Registration completes asynchronously, so regId keeps the value read above until
			// register runs again.
			GCMRegistrar.register(context, SENDER_ID);
		} else
		{
			Log.d("GCMBroadcastManager", "GCM already registered");
		}
	}

	public void unregister(Context context)
	{
		try
		{
			GCMRegistrar.unregister(context);
		}
		catch (Exception e)
		{
			// Unregister failures are only logged, never thrown to the caller.
			Log.e("GCMBroadcastManager", e.getMessage());
		}
		
	}

	public String getRegId()
	{
		return regId;
	}

	public HashMap<Integer, BarNotification> getNotifications()
	{
		// The live map is returned, so changes made by callers affect this manager directly.
		return notifications;
	}

	public void setNotifications(HashMap<Integer, BarNotification> notifications)
	{
		// The given map is used as is, not copied.
		this.notifications = notifications;
	}

	public void pushNotification(BarNotification notification)
	{
		notifications.put(getNextFreeId(), notification);
	}

	public int getNextFreeId()
	{
		// Scans upward from 0 for the first unused key; with keys 0, 1 and 3 it returns 2, so
		// freed ids are reused.
		int next = 0;
		while (notifications.containsKey(next))
		{
			++next;
		}
		return next;
	}
	
	public void clearNewsNotifications()
	{
		// Keys are collected first and removed after the loop, because removing entries while
		// iterating keySet would throw ConcurrentModificationException.
		ArrayList<Integer> notificationsToRemove = new ArrayList<Integer>();
		for (Integer key : notifications.keySet())
		{
			// Channel invites, friend invites and accepted friend invites count as news.
			if (notifications.get(key).getType()==GCMIntentService.CHANNEL_INVITE || notifications.get(key).getType()==GCMIntentService.FRIEND_INVITE|| notifications.get(key).getType()==GCMIntentService.FRIEND_INVITE_ACCEPTED)
			{
				notificationsToRemove.add(key);
			}
		}
		for (Integer id : notificationsToRemove)
		{
			notifications.remove(id);
		}
	}
	
	public void clearMessagesNotifications()
	{
		ArrayList<Integer> notificationsToRemove = new ArrayList<Integer>();
		for (Integer key : notifications.keySet())
		{
			if (notifications.get(key).getType()==GCMIntentService.MESSAGE)
			{
				notificationsToRemove.add(key);
			}
		}
		for (Integer id : notificationsToRemove)
		{
			notifications.remove(id);
		}
	}
	
	
	
	public void fullClearNewsNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getInstance returns this same object, so this is the manager's own map.
		HashMap<Integer, BarNotification> news = GCMBroadcastManager.getInstance().getNotifications();
		for (Integer key : news.keySet())
		{
			if (news.get(key).getType()==GCMIntentService.CHANNEL_INVITE || news.get(key).getType()==GCMIntentService.FRIEND_INVITE|| news.get(key).getType()==GCMIntentService.FRIEND_INVITE_ACCEPTED)
			{
				// Each matching id is cancelled in the status bar here, and clearNewsNotifications
				// removes it from the map only after the loop ends.
				mNotificationManager.cancel(key);
				
			}
		}
		clearNewsNotifications();
	}

	public void fullClearMessagesNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		HashMap<Integer, BarNotification> messages = GCMBroadcastManager.getInstance().getNotifications();
		for (Integer key : messages.keySet())
		{
			if (messages.get(key).getType()==GCMIntentService.MESSAGE)
			{
				mNotificationManager.cancel(key);
				
			}
		}
		clearMessagesNotifications();
	}
}
