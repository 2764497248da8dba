/*
 * Turns GCM push messages into status bar notifications, choosing by a numeric "type" extra: 1
 * friend invite, 2 invite accepted, 4 channel invite, 11 chat message; other types are dropped.
 * Types 1, 2 and 4 form a news family that opens NewsActivity, and type 11 a message family that
 * opens MessagesActivity. The shared GCMBroadcastManager holds the shown notifications by id and
 * hands out fresh ids; when a family already has entries, they are cancelled and replaced by one
 * summary counting them plus the new one. Registering posts the registration id to the server, and
 * unregistering posts its removal and then logs out the current activity.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.BarNotification;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.HashMap;
import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * These values must match the "type" the sender puts in the push; getNews and getMessages also
     * filter stored notifications by them.
     */
    public static final int FRIEND_INVITE = 1;
    public static final int FRIEND_INVITE_ACCEPTED = 2;
    public static final int CHANNEL_INVITE = 4;
    public static final int MESSAGE = 11;
    
        @Override
    protected void onMessage(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // "type" arrives as a string extra and is parsed, so a missing or non-numeric value makes
        // parseInt throw.
        int type = Integer.parseInt((String) bundle.get("type"));

        switch (type) {
            case FRIEND_INVITE:
                pushFriendInviteNotification(context, bundle);
                break;
            case FRIEND_INVITE_ACCEPTED:
                pushFriendInviteAcceptedNotification(context, bundle);
                break;
            case CHANNEL_INVITE:
                pushChannelInviteNotification(context, bundle);
                break;
            case MESSAGE:
                pushMessagesNotification(context, bundle);
                break;
            // Unknown types, such as 3, produce no notification.
            default:
                break;

            
        }

    }

    /**
     * Builds one chat notification, or a message summary when message notifications are already
     * shown, unless the sender's chat is open.
     */
    private void pushMessagesNotification(Context context, Bundle bundle) {
        Integer fromId = Integer.valueOf(bundle.getString("user_id"));
        // The app-wide context is compared by class name with PrivateChatActivity before being
        // cast.
        Context activity = GarvaroApp.getContext();
        // no notification for messages from the user whose chat is currently open
        if (activity.getClass().getName().equals(PrivateChatActivity.class.getName())) {
            PrivateChatActivity pca = (PrivateChatActivity) activity;
            if (pca.getCompanionId() == fromId) {
                return;
            }
        }
        
        String fromName = bundle.getString("user_name");
        String message = bundle.getString("message");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        int icon = R.drawable.icon_message_received_2;
        CharSequence tickerText = fromName + " has written you a message";
        long when = System.currentTimeMillis();
        Notification notification;
        CharSequence messageContentTitle = fromName;
        CharSequence contentText = message;

        // Only message entries count here, so shown news notifications never change the message
        // summary.
        HashMap<Integer, BarNotification> bnset = getMessages();
        int nbm = bnset.size();
        // The fresh id is taken before branching so the notification and its PendingIntent request
        // code share it, which keeps each PendingIntent distinct.
        int uId = GCMBroadcastManager.getInstance().getNextFreeId();
        // Example: with none shown, nbm is 0 and the sender's own message appears; with one shown,
        // nbm is 1 and the summary reads "You have 2 new messages".
        if (nbm == 0) {
            notification = new Notification(icon, tickerText, when);
            // add sound
            notification.defaults |= Notification.DEFAULT_SOUND;
            // add vibration
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationIntent = new Intent(context, MessagesActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);

            notification.setLatestEventInfo(context, messageContentTitle, contentText, contentIntent);
        } else {
            notification = prepareGenericMessagesNotification(context, nbm + 1, uId);
            Set<Integer> keys = bnset.keySet();
            // Cancels every stored message id, so only the new summary stays in the bar.
            for (Integer id : keys) {
                mNotificationManager.cancel(id);
            }
        }

        // Handed to GCMBroadcastManager, whose getNotifications map is what the next count reads.
        BarNotification bn = new BarNotification();
        bn.setNotification(notification);
        bn.setType(MESSAGE);
        GCMBroadcastManager.getInstance().pushNotification(bn);
        // Posted under the same id that keyed the PendingIntent.
        mNotificationManager.notify(uId, notification);

    }

    /**
     * Same flow as messages, but counted and summarized in the news family.
     */
    private void pushChannelInviteNotification(Context context, Bundle bundle) {
        String fromName = bundle.getString("user_name");
        String fromChannel = bundle.getString("channel_name");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        int icon = R.drawable.icon_news_received_2;
        CharSequence tickerText = fromName + " invites you to " + fromChannel + " channel";
        long when = System.currentTimeMillis();
        Notification notification;
        CharSequence newscontentTitle = fromName;
        CharSequence contentText = "invites you to " + fromChannel + " channel";

        // All three news types share one count: a shown friend invite followed by a channel invite
        // gives "You have 2 new notifications".
        HashMap<Integer, BarNotification> bnset = getNews();
        int nbn = bnset.size();
        int uId = GCMBroadcastManager.getInstance().getNextFreeId();
        if (nbn == 0) {
            notification = new Notification(icon, tickerText, when);
            // add sound
            notification.defaults |= Notification.DEFAULT_SOUND;
            // add vibration
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationIntent = new Intent(context, NewsActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);

            notification.setLatestEventInfo(context, newscontentTitle, contentText, contentIntent);
        } else {
            notification = prepareGenericNewsNotification(context, nbn + 1, uId);
            Set<Integer> keys = bnset.keySet();
            for (Integer id : keys) {
                mNotificationManager.cancel(id);
            }
        }

        BarNotification bn = new BarNotification();
        bn.setNotification(notification);
        bn.setType(CHANNEL_INVITE);
        GCMBroadcastManager.getInstance().pushNotification(bn);
        mNotificationManager.notify(uId, notification);

    }

    /**
     * Same news flow, worded for an accepted invite; "user_id" must be numeric or parseInt throws.
     */
    private void pushFriendInviteAcceptedNotification(Context context, Bundle bundle) {
        String fromName = bundle.getString("user_name");
        Integer.parseInt(bundle.getString("user_id"));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        int icon = R.drawable.icon_news_received_2;
        CharSequence tickerText = fromName + " accepted your friend invite";
        long when = System.currentTimeMillis();
        Notification notification;
        CharSequence newscontentTitle = fromName;
        CharSequence contentText = "accepted your friend invite";

        HashMap<Integer, BarNotification> bnset = getNews();
        int nbn = bnset.size();
        int uId = GCMBroadcastManager.getInstance().getNextFreeId();
        if (nbn == 0) {
            notification = new Notification(icon, tickerText, when);
            // add sound
            notification.defaults |= Notification.DEFAULT_SOUND;
            // add vibration
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationIntent = new Intent(context, NewsActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);

            notification.setLatestEventInfo(context, newscontentTitle, contentText, contentIntent);
        } else {
            notification = prepareGenericNewsNotification(context, nbn + 1, uId);
            Set<Integer> keys = bnset.keySet();
            for (Integer id : keys) {
                mNotificationManager.cancel(id);
            }
        }
        BarNotification bn = new BarNotification();
        bn.setNotification(notification);
        bn.setType(FRIEND_INVITE_ACCEPTED);
        GCMBroadcastManager.getInstance().pushNotification(bn);
        mNotificationManager.notify(uId, notification);

    }

    /**
     * Same news flow, worded for an incoming friend invite.
     */
    private void pushFriendInviteNotification(Context context, Bundle bundle) {

        String fromName = bundle.getString("user_name");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        int icon = R.drawable.icon_news_received_2;
        CharSequence tickerText = fromName + " wants to be your friend";
        long when = System.currentTimeMillis();
        Notification notification;
        CharSequence inviteContentTitle = fromName;
        CharSequence contentText = "wants to be your friend";

        HashMap<Integer, BarNotification> bnset = getNews();
        int nbn = bnset.size();
        int uId = GCMBroadcastManager.getInstance().getNextFreeId();
        if (nbn == 0) {
            notification = new Notification(icon, tickerText, when);
            // add sound
            notification.defaults |= Notification.DEFAULT_SOUND;
            // add vibration
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationIntent = new Intent(context, NewsActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);

            notification.setLatestEventInfo(context, inviteContentTitle, contentText, contentIntent);
        } else {
            notification = prepareGenericNewsNotification(context, nbn + 1, uId);
            Set<Integer> keys = bnset.keySet();
            for (Integer id : keys) {
                mNotificationManager.cancel(id);
            }
        }
        BarNotification bn = new BarNotification();
        bn.setNotification(notification);
        bn.setType(FRIEND_INVITE);
        GCMBroadcastManager.getInstance().pushNotification(bn);
        mNotificationManager.notify(uId, notification);
    }

    /**
     * nbn is the total including the new notification; uId doubles as the PendingIntent request
     * code.
     */
    private Notification prepareGenericNewsNotification(Context context, int nbn, int uId) {

        Notification n;
        Intent notificationIntent;
        int icon = R.drawable.icon_news_received_2;
        CharSequence tickerText = nbn + " notifications";
        long when = System.currentTimeMillis();
        CharSequence contentTitle = "Garvaro";
        CharSequence contentText = "You have " + nbn + " new notifications";
        n = new Notification(icon, tickerText, when);
        // add sound
        n.defaults |= Notification.DEFAULT_SOUND;
        // add vibration
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationIntent = new Intent(context, NewsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);
        n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        return n;
    }

    /**
     * nbm already counts the new message, e.g. two shown plus one new gives "You have 3 new
     * messages".
     */
    private Notification prepareGenericMessagesNotification(Context context, int nbm, int uId) {

        Notification n;
        Intent notificationIntent;
        int icon = R.drawable.icon_message_received_2;
        CharSequence tickerText = nbm + " messages";
        long when = System.currentTimeMillis();
        CharSequence contentTitle = "Garvaro";
        CharSequence contentText = "You have " + nbm + " new messages";
        n = new Notification(icon, tickerText, when);
        // add sound
        n.defaults |= Notification.DEFAULT_SOUND;
        // add vibration
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationIntent = new Intent(context, MessagesActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, uId, notificationIntent, 0);
        n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        return n;
    }
    
    /**
     * Copies the news entries into a new map, so the caller's loop over it is not affected by
     * changes to the manager's map.
     */
    private HashMap<Integer, BarNotification> getNews() {
        HashMap<Integer, BarNotification> bnset = new HashMap<Integer, BarNotification>();
        HashMap<Integer, BarNotification> allNotifications = GCMBroadcastManager.getInstance().getNotifications();
        Set<Integer> keys = allNotifications.keySet();
        for (Integer id : keys) {
            if (allNotifications.get(id).getType() == FRIEND_INVITE || allNotifications.get(id).getType() == FRIEND_INVITE_ACCEPTED
                    || allNotifications.get(id).getType() == CHANNEL_INVITE) {
                bnset.put(id, allNotifications.get(id));
            }
        }
        return bnset;
    }

    /**
     * Same filtering as getNews, for type MESSAGE only.
     */
    private HashMap<Integer, BarNotification> getMessages() {
        HashMap<Integer, BarNotification> bnset = new HashMap<Integer, BarNotification>();
        HashMap<Integer, BarNotification> allNotifications = GCMBroadcastManager.getInstance().getNotifications();
        Set<Integer> keys = allNotifications.keySet();
        for (Integer id : keys) {
            if (allNotifications.get(id).getType() == MESSAGE) {
                bnset.put(id, allNotifications.get(id));
            }
        }
        return bnset;
    }

    @Override
    protected void onError(Context context, String errorId) {
        // The GCM error id itself becomes the ticker and body text.
        showNotification(context, errorId);

    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // GCM calls this with a new registration id; it is sent on to the server at once.
        sendRegIdToServer(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        // Removal ends in logOut whichever way the server answers.
        removeRegIdFromServer(regId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {

        // The base class's return value decides whether GCM retries the registration.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Posts {"id": regId}; failure is only logged, with no retry here.
     */
    private void sendRegIdToServer(String regId) {

        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("id", regId);

        RequestCallback callback = new RequestCallback() {

            public void onSuccess(Response response) {
                Log.d(this.getClass().getName(), "Reg id sucessfully sent to server");
            }

            public void onError(MobbError e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        };

        Request.postResource("v1/user/devices/android/", requestParams, callback);

    }

    /**
     * Both callbacks call logOut, so the session ends even when the server reports an error.
     */
    private void removeRegIdFromServer(String regId) {

        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("id", regId);

        RequestCallback callback = new RequestCallback() {

            public void onSuccess(Response response) {
                logOut();
                Log.d(this.getClass().getName(), "Reg id sucessfully removed from server");
            }

            public void onError(MobbError e) {
                logOut();
                Log.e(this.getClass().getName(), e.getMessage());
            }
        };

        Request.postResource("v1/user/devices/android/del/", requestParams, callback);

    }

    /**
     * Uses fixed notification id 0 and request code 0, so each new error replaces the last one; it
     * is not recorded in GCMBroadcastManager, so news and message counts ignore it.
     */
    private void showNotification(Context context, String text) {


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.like;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // add sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        // add vibration
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = "Garvaro";
        CharSequence contentText = text;
        Intent notificationIntent = new Intent(context, ChannelsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNotificationManager.notify(0, notification);

    }

    /**
     * Calls logOut on the app's current context when it is a MobbActivity or MobbMapActivity;
     * other activities are left as they are.
     */
    private void logOut() {
        Activity activity = (Activity) GarvaroApp.getContext();
        if (activity instanceof MobbActivity) {
            ((MobbActivity) activity).logOut();
        }
        if (activity instanceof MobbMapActivity) {
            ((MobbMapActivity) activity).logOut();
        }
    }

}
