/*
 * Lists the channels stored locally and opens a channel's screen when a row is tapped.
 * onActivityCreated finds the ListView and calls showDBChannels. showDBChannels opens the
 * ChannelDao owned by the hosting MyChannelsPagerActivity, reads the channels, closes the DAO, and
 * shows them through a MyChannelsListAdapter. The host is cast to both MyChannelsPagerActivity and
 * MobbFragmentActivity, so it must be both.
 */
package com.garvaro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.MobbFragmentActivity;
import com.garvaro.activity.MyChannelsPagerActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.MyChannelsListAdapter;
import com.garvaro.dao.ChannelDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Channel;

import java.util.ArrayList;
import java.util.List;

public class MyChannelsFragment extends Fragment {
	LayoutInflater inflater;
	private ListView listView;
	private MyChannelsListAdapter adapter;
	private List<Channel> channels = new ArrayList<Channel>();

	public static MyChannelsFragment newInstance() {
		MyChannelsFragment f = new MyChannelsFragment();
		return f;
	}

	public MyChannelsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		return inflater.inflate(R.layout.my_channels_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
		showDBChannels();
	}

	private void initControls() {
		listView = (ListView) getView().findViewById(R.id.myChannelsList);
	}

	/**
	 * Public so the list can be reread; each call replaces the list, the adapter and the click
	 * listener.
	 */
	public void showDBChannels() {
		ChannelDao dao = ((MyChannelsPagerActivity) getActivity()).getChannelDao();
		dao.open();
		channels = dao.getChannels();
		dao.close();

		adapter = new MyChannelsListAdapter(getActivity(),
				R.layout.my_channels_list_item, Account.getInstance().getUserId(), channels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// There is no header, so position i maps straight to channels.get(i).
				goToChannelChatActivity(channels.get(i));
			}

		});
	}

	private void goToChannelChatActivity(Channel channel) {
		Bundle options = new Bundle();
		// The "id" and "name" keys are the same keys ChatMemberListFragment.newInstance stores;
		// the channel topic fills "name".
		options.putInt("id", channel.getChannel_id());
		options.putString("name", channel.getTopic());
		((MobbFragmentActivity) getActivity()).navigateTo(ChannelPagerActivity.class,
				options);
	}
}
