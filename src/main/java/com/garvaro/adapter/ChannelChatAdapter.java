/*
 * Binds chat messages to list rows, showing each message's text, its author's name taken from the
 * users list, and the author's avatar. The avatar is fetched through Request and drawn with
 * rounded corners. Rows are recycled through a ContentHolder tag. Each image view whose avatar has
 * loaded is recorded under its user id for getAvatarForUser.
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

public class ChannelChatAdapter extends ArrayAdapter<Message>
{
	Context context;
	int layoutResourceId;
	List<Message> messages = new ArrayList<Message>();
	List<Profile> users = new ArrayList<Profile>();
	/**
	 * Maps a user id to the row image view that last received that user's avatar; the entry is
	 * removed when that view is rebound.
	 */
	Map<Integer, ImageView> avatars = new HashMap<Integer, ImageView>();

	public ChannelChatAdapter(Context context, int layoutResourceId, List<Message> messages, List<Profile> users)
	{
		super(context, layoutResourceId, messages);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.messages = messages;
		this.users = users;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ContentHolder holder = null;

		if(row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ContentHolder();
			holder.itemImage = (ImageView) row.findViewById(R.id.messageListViewItemImage);
			holder.itemMessage = (TextView) row.findViewById(R.id.messageListViewItemMessage);
			holder.itemUserName = (TextView) row.findViewById(R.id.messageListViewItemName);

			row.setTag(holder);
		}
		else
		{
			holder = (ContentHolder) row.getTag();
		}
		
		final Message message = messages.get(position);
				
		holder.itemMessage.setText(message.getMessage());
		
		final ImageView iv = holder.itemImage;
		// A recycled row drops the previous message's author and avatar. The avatar is marked with
		// the message it now shows, so a late avatar for the previous message is dropped too.
		holder.itemUserName.setText("");
		iv.setImageDrawable(null);
		iv.setTag(message);
		// Drops the entry pointing at this view, so getAvatarForUser stops returning a row that
		// now shows another message.
		avatars.values().remove(iv);
		int userId = message.getUser_id();
		Profile author = null;
		// Scans every profile, and if several share the id, the last one wins. Profiles with a
		// null id are skipped before the int comparison would unbox them.
		for(Profile user : users)
		{
			if(user.getUser_id() != null && user.getUser_id() == userId)
			{
				author = user;
			}
		}
		if(author != null)
		{
			holder.itemUserName.setText(author.getName());	
		}
		if ((author != null) && (author.getAvatar() != null))
		{
			final int id = author.getUser_id();
			RequestCallback callback = new RequestCallback()
			{
				@Override
				public void onSuccess(Response response)
				{
					// Reference check against the message captured at bind time; a mismatch means
					// the row has been rebound since the request started.
					if (iv.getTag() == message)
					{
						Bitmap avatar = ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90);
						iv.setImageBitmap(avatar);
						avatars.put(id, iv);
					}
				}

				@Override
				public void onError(MobbError error)
				{
					Log.e("ChannelChatAdapter", "Failed to load avatar " + error.getMessage());
				}
			};
			// A request is issued on every bind of a message whose author has an avatar, including
			// each rebind while scrolling.
			Request.getAvatar(author.getAvatar(), author, callback);
		}

		return row;
	}

	static class ContentHolder
	{
		ImageView itemImage;
		TextView itemMessage;
		TextView itemUserName;
	}

	/**
	 * Returns null for users whose avatar has not finished loading, or whose row has since been
	 * bound to another message.
	 */
	public ImageView getAvatarForUser(int id)
	{
		return avatars.get(id);
	}
}
