/*
 * Binds chat messages to list rows in reverse order by reading the message list backwards, and
 * styles each row by direction. A row is inflated only when the list offers none to reuse, and its
 * text view and layout are cached in a ContentHolder stored as the row's tag. Incoming messages
 * sit left on the light bubble with more left padding; all others sit right on the dark bubble
 * with more right padding.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    private static final int outcomingColor = Color.argb(100, 0, 162, 232);
    private static final int incomingColor = Color.argb(100, 248, 244, 137);

    int layoutResourceId;
    Context context;

    /**
     * Replaced in the constructor by the caller's list, the same list handed to ArrayAdapter, so
     * items added or removed through the adapter show up here.
     */
    List<Message> messages = new ArrayList<Message>();

    public MessageAdapter(Context context, int layoutResourceId, List<Message> messages) {
        super(context, layoutResourceId, messages);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Reverses the order: with 5 messages, position 0 reads index 4 and position 4 reads index
        // 0.
        final Message message = messages.get(messages.size() - position - 1);
        final ContentHolder holder;

        if (row == null) {
            // The context must be an Activity; any other Context fails this cast.
            final LayoutInflater layoutInflater = (((Activity) context).getLayoutInflater());
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder = new ContentHolder();

            holder.itemMessage = (TextView) row.findViewById(R.id.chatMessage);
            holder.layout = (LinearLayout) row.findViewById(R.id.chatMessage_layout);

            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
        }

        if (message.isIncoming()) {
            holder.layout.setGravity(Gravity.LEFT);
            holder.itemMessage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_shadow));
            holder.itemMessage.setPadding(20, 10, 10, 10);
        } else {
            holder.layout.setGravity(Gravity.RIGHT);
            holder.itemMessage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_shadow_dark));
            holder.itemMessage.setPadding(10, 10, 20, 10);
        }
        holder.itemMessage.setText(message.getMessage());

        return row;
    }

    static class ContentHolder {
        TextView itemMessage;
        LinearLayout layout;
    }
}
