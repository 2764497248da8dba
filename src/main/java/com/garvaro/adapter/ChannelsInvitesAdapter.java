package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvaro.activity.MobbFragmentActivity;
import com.garvaro.activity.MyChannelsPagerActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dao.ChannelDao;
import com.garvaro.dto.Channel;
import com.garvaro.dto.ChannelInvite;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists channel invites. Each row shows the invite topic and a category icon. Accept and deny
 * buttons call the server. The row also shows avatars of the invite's users, looked up in the
 * users list.
 */
public class ChannelsInvitesAdapter extends ArrayAdapter<ChannelInvite> {

    Context context;
	int layoutResourceId;
    List<ChannelInvite> invites = new ArrayList<ChannelInvite>();
    List<Profile> users = new ArrayList<Profile>();
    
    /**
     * The invites list is the same list given to ArrayAdapter, so adapter.remove() also removes
     * the invite from this list. Every id in an invite's users_ids must have a matching entry in
     * users.
     */
    public ChannelsInvitesAdapter(Context context, int layoutResourceId,
    		List<ChannelInvite> invites, List<Profile> users) {        
        super(context, layoutResourceId, invites);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.invites = invites;
        this.users = users;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View row = convertView;
        ContentHolder holder = null;
        final ChannelsInvitesAdapter adapter = this;
        
        // The context must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        
        if(row == null)
        {
        	holder = new ContentHolder();
        	
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder.itemImage = (ImageView)row.findViewById(R.id.channelsInvitesListViewItemImage);
            holder.itemChannelName = (TextView)row.findViewById(R.id.channelsInvitesListViewItemName);
            holder.itemAcceptButton = (Button)row.findViewById(R.id.channelsInvitesListViewAcceptButton);
            holder.itemDenyButton = (Button)row.findViewById(R.id.channelsInvitesListViewDenyButton);
            holder.friends = (LinearLayout) row.findViewById(R.id.friends);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ContentHolder)row.getTag();
        }
        
        final ChannelInvite invite = invites.get(position);
        holder.itemChannelName.setText(invite.getTopic());
        
        // Only categories 1 to 4 set an icon. Any other value leaves whatever image the reused
        // view already had.
        switch(invite.getCat_id())
        {
        	case 1: // Chat
        		holder.itemImage.setImageResource(R.drawable.icon_channel_chat);
        		break;
        	case 2: // Pro
        		holder.itemImage.setImageResource(R.drawable.icon_channel_pro);
        		break;
        	case 3: // Date
        		holder.itemImage.setImageResource(R.drawable.icon_channel_date);
        		break;
        	case 4: // Event
        		holder.itemImage.setImageResource(R.drawable.icon_channel_event);
        		break;
        }
        
        // These are copied into final locals so the click listeners below can use them. The
        // Channel built here is what gets stored locally once the invite is accepted.
        final int channelId = invite.getChannel_id();
        final Channel channel = new Channel();
        channel.setTopic(invite.getTopic());
        channel.setChannel_id(invite.getChannel_id());
        channel.setCat_id(invite.getCat_id());
        channel.setUser_id(invite.getUser_id());
        
        // Listeners are set again on every bind, so a reused row acts on the invite it shows now.
        holder.itemAcceptButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {				
				joinChannel(channel, invite, adapter);
			}
		});
        
        holder.itemDenyButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {				
				removeInvite(channelId, invite, adapter);
			}
		});
        
        // A reused row still holds avatars from its last invite. Clearing first keeps them from
        // piling up, and the tag marks the invite the row shows now, because loadFriend appends
        // asynchronously.
        holder.friends.removeAllViews();
        holder.friends.setTag(invite);
        if (invite.getUsers_ids() != null) {
            for (Integer userId : invite.getUsers_ids()) {
                loadFriend(userId, invite, holder.friends);
            }
        }
        
        return row;
    }
    
    /**
     * Fetches one user's avatar and appends it to the layout when it arrives, unless the layout
     * has since been reused for another invite. A later answer (the download after a loading or
     * cached image) replaces the image in the same view. The id must be in users, because a null
     * friend throws on getAvatar(). Errors are only logged.
     */
    private void loadFriend(int id, final ChannelInvite invite, final LinearLayout layout) {
        final Profile friend = getUserForId(id);
        final ImageView avatar = new ImageView(context);
        RequestCallback avatarRequestCallback = new RequestCallback() {
            
            @Override
            public void onSuccess(Response response) {
                if (layout.getTag() == invite) {
                    appendFriend(friend, layout, avatar, response);
                }
            }
            
            @Override
            public void onError(MobbError error) {
                Log.e(getClass().getName(), error.getMessage());
            }
        };
        Request.getAvatar(friend.getAvatar(), friend,
                avatarRequestCallback);
    }
    
    /**
     * Sets the avatar's image and adds it once, 50x50 with 5 px padding on every side. Tapping it
     * opens that user's profile.
     */
    private void appendFriend(final Profile friend, LinearLayout layout, ImageView avatar,
            Response response) {
        Bitmap avatarBitmap = ImageUtils.getRoundedCornerBitmap(
                response.getBitmap(), 90);
        avatar.setImageBitmap(avatarBitmap);
        avatar.setPadding(5, 5, 5, 5);
        avatar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showProfile(friend);
            }
        });
        if (avatar.getParent() == null) {
            layout.addView(avatar, 50, 50);
        }
    }
    
    /**
     * The context must be a MobbFragmentActivity. The user id is passed under the key "profileId".
     */
    private void showProfile(Profile friend) {
        Bundle data = new Bundle();
        data.putInt("profileId", friend.getUser_id());
        ((MobbFragmentActivity)context).navigateTo(ProfileActivity.class, data);
    }

    /**
     * Linear scan that returns the first user with a matching id, or null when there is none.
     */
    private Profile getUserForId(int id) {
        for (Profile user : users) {
            if (user.getUser_id() == id) return user;
        }
        return null;
    }
    
    /**
     * POSTs to v1/profile/channels/<id>/ with no parameters. On success it drops the given invite
     * from the list and stores the channel locally. It also deletes the local invite and flags the
     * my-channels page for a reload. Errors are only logged.
     */
    private void joinChannel(final Channel channel, final ChannelInvite invite, final ChannelsInvitesAdapter adapter) {
    	HashMap<String,Object> requestParams = new HashMap<String,Object>();
    	RequestCallback callback = new RequestCallback()
    	{	
			@Override
			public void onSuccess(Response response) {
				adapter.remove(invite);
				
				// On success the context must be a MyChannelsPagerActivity.
				ChannelDao channelDao = ((MyChannelsPagerActivity)getContext()).getChannelDao();
				// The DAO is opened before use and closed after both writes.
				channelDao.open();
				channelDao.createChannel(channel);
				channelDao.deleteChannelInvite(channel.getChannel_id());
				channelDao.close();
				
				((MyChannelsPagerActivity)getContext()).setMyChannelsNeedsUpdate(true);
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(this.getClass().getName(), error.getMessage());
			}
		};
		
		String path = "v1/profile/channels/" + channel.getChannel_id() + "/";
		Request.postResource(path, requestParams, callback);
    }
    
    /**
     * DELETEs v1/profile/channels/invites/<id>/. On success it removes the given invite from the
     * list and deletes the local copy. Errors are only logged.
     */
    private void removeInvite(final int channelId, final ChannelInvite invite, final ChannelsInvitesAdapter adapter) {
    	HashMap<String,Object> requestParams = new HashMap<String,Object>();
    	RequestCallback callback = new RequestCallback()
    	{	
			@Override
			public void onSuccess(Response response) {
				adapter.remove(invite);
				
				ChannelDao channelDao = ((MyChannelsPagerActivity)getContext()).getChannelDao();
				channelDao.open();
				channelDao.deleteChannelInvite(channelId);
				channelDao.close();
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(this.getClass().getName(), error.getMessage());
			}
		};
		
		String path = "v1/profile/channels/invites/" + channelId + "/";
		Request.deleteResource(path, requestParams, callback);
    }

    /**
     * Caches row views so a reused row skips findViewById.
     */
    static class ContentHolder
    {
        ImageView itemImage;
        TextView itemChannelName;
        Button itemAcceptButton;
        Button itemDenyButton;
        LinearLayout friends;
    }   
}
