/*
 * Binds channels to list rows showing the member count, topic, distance text and a category icon,
 * and reuses inflated rows through a ContentHolder tag.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelsAdapter extends ArrayAdapter<Channel>
{
	Context context;
	int layoutResourceId;
	/**
	 * The same list passed to ArrayAdapter, which getView reads directly by position.
	 */
	List<Channel> channels = new ArrayList<Channel>();

	public ChannelsAdapter(Context context, int layoutResourceId, List<Channel> objects)
	{
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.channels = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ContentHolder holder = null;

		if(row == null)
		{
			holder = new ContentHolder();
			// The context must be an Activity, since the cast uses its layout inflater.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder.itemImage = (ImageView) row.findViewById(R.id.channelViewItemImage);
			holder.itemChannelName = (TextView) row.findViewById(R.id.channelViewItemName);
			holder.itemChannelInfo = (TextView) row.findViewById(R.id.channelViewItemInfo);
			holder.itemCount = (TextView) row.findViewById(R.id.channelViewItemCount);

			row.setTag(holder);
		}
		else
		{
			holder = (ContentHolder) row.getTag();
		}
		
		Channel channel = channels.get(position);
		
		// Shown as "N users" for every count, including one.
		holder.itemCount.setText(channel.getMembers_count()+" users");
		holder.itemChannelName.setText(channel.getTopic());
		double distance = channel.getDistance();
		// Distances above 1000 m show as kilometres with one decimal, formatted for the default
		// locale; others show as whole metres, truncated. For example, 1530 gives "1.5 km away",
		// 1000 gives "1000 m away", and 999.9 gives "999 m away".
		if(distance > 1000)
			holder.itemChannelInfo.setText(String.format("%.1f", distance/1000)+" km away");
		else
			holder.itemChannelInfo.setText((int)distance+" m away");

		// Category ids 1 to 4 pick the chat, pro, date and event icons; any other id sets no image
		// on the row.
		switch (channel.getCat_id())
		{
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
		
		return row;
	}
	
	static class ContentHolder
	{
		ImageView itemImage;
		TextView itemChannelName;
		TextView itemChannelInfo;
		TextView itemCount;
	}

}
