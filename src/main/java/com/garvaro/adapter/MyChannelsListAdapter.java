/*
 * Lists the user's channels with topic, category icon and two actions. The leave button is wired
 * on every row, while the remove button is shown only when the channel's user id equals the userId
 * given at construction. Either button sends a deleteResource request for its own path. Only when
 * that request succeeds is the captured Channel removed from the adapter, which refreshes the
 * list; on error the channel stays and the message is logged.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Channel;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyChannelsListAdapter extends ArrayAdapter<Channel> {

    int layoutResourceId;
    Context context;
    /**
     * Compared with each channel's user id to show the remove button, and placed in the remove
     * request path.
     */
    int userId;

    List<Channel> channels = new ArrayList<Channel>();

    public MyChannelsListAdapter(Context context, int layoutResourceId, int userId, List<Channel> channels) {
        super(context, layoutResourceId, channels);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.channels = channels;
        this.userId = userId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ContentHolder holder;
        // Looked up on every call, even when a row is reused; the context must be an Activity for
        // this cast.
        LayoutInflater layoutInflater = (((Activity) context).getLayoutInflater());

        if (row == null) {
            holder = new ContentHolder();
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder.itemImage = (ImageView) row.findViewById(R.id.myChannelsListViewItemImage);
            holder.itemChannelName = (TextView) row.findViewById(R.id.myChannelsListViewItemName);
            holder.itemLeaveButton = (Button) row.findViewById(R.id.myChannelsListViewLeaveButton);
            holder.itemRemoveButton = (Button) row.findViewById(R.id.myChannelsListViewRemoveButton);

            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
        }

        final Channel channel = channels.get(position);
        holder.itemChannelName.setText(channel.getTopic());
        // Category ids 1 to 4 pick an icon; any other id sets none, so the view keeps whatever
        // image it had.
        switch (channel.getCat_id()) {
            case 1:
                holder.itemImage.setImageResource(R.drawable.icon_channel_chat);
                break;
            case 2:
                holder.itemImage.setImageResource(R.drawable.icon_channel_pro);
                break;
            case 3:
                holder.itemImage.setImageResource(R.drawable.icon_channel_date);
                break;
            case 4:
                holder.itemImage.setImageResource(R.drawable.icon_channel_event);
                break;
        }

        // The channel itself is captured at bind time; the callbacks remove it once the server
        // answers, wherever it sits in the list by then.
        final int channelId = channel.getChannel_id();
        final MyChannelsListAdapter adapter = this;
        // Listeners are set on every bind, replacing those of the channel the recycled row showed
        // before.
        holder.itemLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveChannel(channelId, channel, adapter);
            }
        });

        if(channels.get(position).getUser_id() == userId){
            holder.itemRemoveButton.setVisibility(View.VISIBLE);            
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // it is shown.
            holder.itemRemoveButton.setVisibility(View.INVISIBLE);
        }
        holder.itemRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChannel(channelId, channel, adapter); 
            }
        });

        return row;
    }
    
    /**
     * Deletes the channel under this adapter's user; with userId 7 and channelId 42 the path is
     * "v1/user/7/channels/42/". The parameter map is sent empty.
     */
    private void removeChannel(int channelId, final Channel channel, final MyChannelsListAdapter adapterRef){
        
        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // ArrayAdapter.remove changes the same list as channels and notifies the view.
                adapterRef.remove(channel);
            }
            @Override
            public void onError(MobbError error) {
                // Inside the anonymous callback, getClass() names the callback class, and that
                // name is the log tag.
                Log.e(this.getClass().getName(), error.getMessage());
            }
        };
        String requestPath = "v1/user/" + userId + "/channels/" + channelId + "/";
        Request.deleteResource(requestPath, requestParams, requestCallback); 
    }

    /**
     * Leaves the channel through a path without the user id: channelId 42 gives
     * "v1/profile/channels/42/".
     */
    private void leaveChannel(int channelId, final Channel channel, final MyChannelsListAdapter adapterRef) {

        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Same removal as removeChannel: the list drops the first item equal to this
                // channel and the view is refreshed.
                adapterRef.remove(channel);
            }
            @Override
            public void onError(MobbError error) {
                Log.e(this.getClass().getName(), error.getMessage());
            }
        };
        String requestPath = "v1/profile/channels/" + channelId + "/";
        Request.deleteResource(requestPath, requestParams, requestCallback);
    }

    static class ContentHolder {
        ImageView itemImage;
        TextView itemChannelName;
        Button itemRemoveButton;
        Button itemLeaveButton;
    }
}
