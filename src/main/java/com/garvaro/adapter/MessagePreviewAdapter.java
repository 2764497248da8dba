/*
 * Shows a preview row per message with its text, its author's name and a rounded avatar, finding
 * the author by user id in the users list given at construction. Each bind starts an avatar
 * request, and its callback draws only if the image view still carries the bound message as its
 * tag. It then records that view in the avatars map under the author's id. getAvatarForUser reads
 * that map, and binding a row to another message first removes its image view from it.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Message;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagePreviewAdapter extends ArrayAdapter<Message> {

    int layoutResourceId;
    Context context;

    List<Message> messages = new ArrayList<Message>();
    List<Profile> users = new ArrayList<Profile>();
    /**
     * Maps a user id to the image view that last received that user's loaded avatar; when several
     * rows share an author, the latest load wins.
     */
    Map<Integer, ImageView> avatars = new HashMap<Integer, ImageView>();

    public MessagePreviewAdapter(Context context, int layoutResourceId, List<Message> messages, List<Profile> users) {
        super(context, layoutResourceId, messages);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.messages = messages;
        this.users = users;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ContentHolder holder;

        if (row == null) {
            final LayoutInflater layoutInflater = (((Activity) context).getLayoutInflater());
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder = new ContentHolder();

            holder.itemImage = (ImageView) row.findViewById(R.id.messageListViewItemImage);
            holder.itemMessage = (TextView) row.findViewById(R.id.messageListViewItemMessage);
            holder.itemUserName = (TextView) row.findViewById(R.id.messageListViewItemName);

            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
        }

        final Message message = messages.get(position);
        holder.itemMessage.setText(message.getMessage());

        Profile author = null;
        final ImageView iv = holder.itemImage;
        // A recycled row drops the previous message's author and avatar. The avatar is marked with
        // the message it now shows, so a late avatar for the previous message is dropped too.
        holder.itemUserName.setText("");
        iv.setImageDrawable(null);
        iv.setTag(message);
        // Drops the map entry pointing at this view, so getAvatarForUser stops returning a view
        // that now shows another message.
        avatars.values().remove(iv);
        int userId = message.getUser_id();
        // Scans every profile without stopping, so if two share the id the last one is used; null
        // ids are skipped before the comparison unboxes them.
        for (Profile user : users) {
            if (user.getUser_id() != null && user.getUser_id() == userId) {
                author = user;
            }
        }

        // If no author is found, the name and avatar stay empty.
        if (author != null) {
            holder.itemUserName.setText(author.getName());
            if (author != null && author.getAvatar() != null) {
                final int id = author.getUser_id();
                RequestCallback requestCallback = new RequestCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        // Compares by reference, so only this exact Message object passes, not an
                        // equal one.
                        if (iv.getTag() == message) {
                            Bitmap avatar = ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90);
                            iv.setImageBitmap(avatar);
                            avatars.put(id, iv);
                        }
                    }
                    @Override
                    public void onError(MobbError error) {
                        Log.e("MessagePreviewAdapter", "Failed to load avatar " + error.getMessage());
                    }
                };
                // The author profile goes with the avatar reference; the callback, not this
                // method, updates the row.
                Request.getAvatar(author.getAvatar(), author, requestCallback);
            }
        }
        
        return row;
    }
    
    /**
     * Returns null until an avatar for this user id has loaded, or once its row has been bound to
     * another message.
     */
    public ImageView getAvatarForUser(int id) {
        return avatars.get(id);
    }

    /**
     * Caches the row's views so a reused row skips findViewById.
     */
    static class ContentHolder {
        ImageView itemImage;
        TextView itemMessage;
        TextView itemUserName;
    }
}
