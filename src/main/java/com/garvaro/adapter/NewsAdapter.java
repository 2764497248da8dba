/*
 * Renders a feed of news items, each showing the actor's name, a time, a rounded avatar and a text
 * chosen by the item's type code. Channel types also show a category icon with the channel topic,
 * and a post like shows a thumbnail fetched from the server. A recycled row is cleared first, and
 * the extra content is hidden on every bind. Only showChannel or showLikedYourPost make that
 * content visible again. Tapping the avatar opens ProfileActivity for the item's user id.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.MobbActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dto.News;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<News> {

    /**
     * Type codes read from News.getType; getView's switch maps each to a text, and a code outside
     * 1 to 7 sets no text.
     */
    public static final int FRIEND_INVITE = 1;
    public static final int FRIEND_INVITE_ACCEPTED = 2;
    public static final int FRIEND_INVITE_REJECTED = 3;

    public static final int CHANNEL_INVITES = 4;
    public static final int CHANNEL_INVITE_ACCEPTED = 5;
    public static final int CHANNEL_REJECT = 6;

    public static final int POST_LIKE = 7;

    /**
     * Shown verbatim in the row's text view for the matching type code.
     */
    public static final String INVITES_YOU_TO_FRIENDS = "invites you to friends";
    public static final String ADDED_YOU_AS_A_FRIEND = "added you as a friend";
    public static final String REJECTED_YOUR_FRIEND_INVITE = "rejected your friend invite";

    public static final String INVITES_YOU_TO_CHANNEL = "invites you to channel";
    public static final String ACCEPTED_YOUR_INVITE_TO_CHANNEL = "accepted your invite to channel";
    public static final String REJECTED_YOUR_INVITE_TO_CHANNEL = "rejected your invite to channel";

    public static final String LIKES_YOU_POST = "likes you post";

    int layoutResourceId;
    Context context;

    List<News> news = new ArrayList<News>();

    public NewsAdapter(Context context, int layoutResourceId, List<News> news) {
        super(context, layoutResourceId, news);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.news = news;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ContentHolder holder;

        if (row == null) {
            holder = new ContentHolder();
            final LayoutInflater layoutInflater = (((Activity) context).getLayoutInflater());
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder.avatar = (ImageView) row.findViewById(R.id.news_avatar);
            holder.userName = (TextView) row.findViewById(R.id.news_user_name);
            holder.text = (TextView) row.findViewById(R.id.news_text);
            holder.time = (TextView) row.findViewById(R.id.news_time);
            holder.content = (ImageView) row.findViewById(R.id.news_content);
            holder.contentDescription = (TextView) row.findViewById(R.id.news_content_description);

            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
            // Only reused rows need clearing; this also sets the content's max height to 0 until a
            // show method sets it again.
            clearFields(holder);
        }

        // Hidden on every bind, fresh or reused; only the channel and like cases show them.
        holder.content.setVisibility(View.GONE);
        holder.contentDescription.setVisibility(View.GONE);

        final News news = this.news.get(position);
        // The images are marked with the item they now show, so a late avatar or thumbnail for the
        // item shown before on this recycled row is dropped.
        holder.avatar.setTag(news);
        holder.content.setTag(news);

        holder.userName.setText(news.getName());
        // The created value is taken as seconds since the epoch and cut to an int before
        // getTimeString scales it to milliseconds.
        holder.time.setText(getTimeString(news.getCreated().intValue()));

        // A Profile carrying only the item's sex is built to go with the avatar request.
        Profile profile = new Profile();
        profile.setSex(news.getSex());
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (holder.avatar.getTag() == news) {
                    Bitmap avatar = ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90);
                    holder.avatar.setImageBitmap(avatar);
                }
            }

            @Override
            public void onError(MobbError error) {

            }
        };
        Request.getAvatar(news.getAvatar(), profile, requestCallback);
        // Captured at bind time so the click opens the profile of the item shown when the listener
        // was set; each bind replaces the listener.
        final int profileId = news.getUser_id();
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileFragment(profileId);
            }

        });

        switch (news.getType()) {
            case FRIEND_INVITE:
                holder.text.setText(INVITES_YOU_TO_FRIENDS);
                break;
            case FRIEND_INVITE_ACCEPTED:
                holder.text.setText(ADDED_YOU_AS_A_FRIEND);
                break;
            case FRIEND_INVITE_REJECTED:
                holder.text.setText(REJECTED_YOUR_FRIEND_INVITE);
                break;
            case CHANNEL_INVITES:
                holder.text.setText(INVITES_YOU_TO_CHANNEL);
                showChannel(holder, news);
                break;
            case CHANNEL_INVITE_ACCEPTED:
                holder.text.setText(ACCEPTED_YOUR_INVITE_TO_CHANNEL);
                showChannel(holder, news);
                break;
            case CHANNEL_REJECT:
                holder.text.setText(REJECTED_YOUR_INVITE_TO_CHANNEL);
                showChannel(holder, news);
                break;
            case POST_LIKE:
                // This case sets the text itself, unlike the others.
                showLikedYourPost(holder, news);
                break;
        }

        return row;
    }

    /**
     * Shows the liked post's thumbnail, at most 80 pixels tall with its aspect ratio kept by
     * adjustViewBounds. The image arrives later, and is drawn only if the view still carries this
     * item as its tag.
     */
    private void showLikedYourPost(final ContentHolder holder, final News news) {
        holder.text.setText(LIKES_YOU_POST);
        holder.content.setAdjustViewBounds(true);
        holder.content.setMaxHeight(80);
        holder.content.setVisibility(View.VISIBLE);
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (holder.content.getTag() == news) {
                    holder.content.setImageBitmap(response.getBitmap());
                }
            }

            // On error no thumbnail is set.
            @Override
            public void onError(MobbError error) {

            }
        };
        Request.getBinaryResource(news.getPhoto_thumb(), requestCallback);
    }

    /**
     * Shows the channel's topic and a category icon at most 40 pixels tall; category ids outside 1
     * to 4 set no icon.
     */
    private void showChannel(ContentHolder holder, News news) {
        holder.content.setAdjustViewBounds(true);
        holder.content.setMaxHeight(40);
        holder.content.setVisibility(View.VISIBLE);

        holder.contentDescription.setVisibility(View.VISIBLE);
        holder.contentDescription.setText(news.getTopic());

        switch (news.getCat_id()) {
            case 1:
                holder.content.setImageResource(R.drawable.icon_channel_chat);
                break;
            case 2:
                holder.content.setImageResource(R.drawable.icon_channel_pro);
                break;
            case 3:
                holder.content.setImageResource(R.drawable.icon_channel_date);
                break;
            case 4:
                holder.content.setImageResource(R.drawable.icon_channel_event);
                break;
        }
    }

    /**
     * Turns seconds into milliseconds and formats them with Date.toLocaleString, which uses the
     * default locale and time zone; 60 gives one minute after the epoch.
     */
    public static String getTimeString(long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        Date date = cal.getTime();
        return date.toLocaleString();
    }

    /**
     * The context must be a MobbActivity; the profile id travels in the bundle under "profileId".
     */
    private void goToProfileFragment(int profileId) {
        Bundle bundle = new Bundle();
        bundle.putInt("profileId", profileId);

        ((MobbActivity) context).navigateTo(ProfileActivity.class, bundle);
    }

    /**
     * Blanks every view so nothing of the earlier item remains until the new one is bound.
     */
    private void clearFields(ContentHolder holder) {
        holder.avatar.setImageDrawable(null);
        holder.userName.setText("");
        holder.text.setText("");
        holder.time.setText("");
        holder.content.setImageDrawable(null);
        holder.contentDescription.setText("");
        holder.content.setMaxHeight(0);
    }

    static class ContentHolder {
        ImageView avatar;
        TextView userName;
        TextView text;
        TextView time;
        ImageView content;
        TextView contentDescription;
    }
}
