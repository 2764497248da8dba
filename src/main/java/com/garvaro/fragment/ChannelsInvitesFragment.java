/*
 * Lists the channel invites stored in the local database and opens the channel screen when one is
 * tapped. Invites and their author profiles are read through the ChannelDao of the hosting
 * MyChannelsPagerActivity, opened just for the two reads, and then handed to
 * ChannelsInvitesAdapter. The casts require the host to be that activity, and navigation also
 * requires it to be a MobbFragmentActivity.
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
import com.garvaro.adapter.ChannelsInvitesAdapter;
import com.garvaro.dao.ChannelDao;
import com.garvaro.dto.ChannelInvite;
import com.garvaro.dto.Profile;

import java.util.ArrayList;
import java.util.List;

public class ChannelsInvitesFragment extends Fragment{
	LayoutInflater inflater;
	private ListView listView;
	private ChannelsInvitesAdapter adapter;
	private List<ChannelInvite> invites;
	private List<Profile> users;


    public static ChannelsInvitesFragment newInstance() {
    	ChannelsInvitesFragment fragment = new ChannelsInvitesFragment();
        
        return fragment;
    }
    
    /**
     * Both lists are non-null from construction, before showDBInvites replaces them.
     */
    public ChannelsInvitesFragment(){
        invites = new ArrayList<ChannelInvite>();
        users = new ArrayList<Profile>();
    }
    
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.inflater = inflater;
	        return inflater.inflate(R.layout.channels_invites_fragment, container, false);
	    }
	 
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
		showDBInvites();
	}
	 
	private void initControls() {
		 // getView() is available here because onCreateView has already returned the inflated
		 // layout.
		 listView = (ListView)getView().findViewById(R.id.myChannelsInvitesList);
	}
	 
	/**
	 * Public so it can be called again to reload; each call replaces both lists and the adapter,
	 * and the click listener reads the invites field when tapped, so it uses the latest list.
	 */
	public void showDBInvites(){
		 
		 ChannelDao channelDao = ((MyChannelsPagerActivity) getActivity()).getChannelDao();
         channelDao.open();
	     invites = channelDao.getChannelInvites();
	     users = channelDao.getChannelInviteAuthors();
         channelDao.close();
         adapter = new ChannelsInvitesAdapter(getActivity(), R.layout.channels_invites_list_item,
         		invites ,users);

         listView.setAdapter(adapter);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position,
 					long id) {	
        		// position maps straight into invites because this list has no header row.
        		goToChannelChatFragment(invites.get(position).getChannel_id(), invites.get(position).getTopic());
 			}});
	}
	 
	/**
	 * Uses the same id and name keys that ChannelChatFragment reads from its arguments.
	 */
	private void goToChannelChatFragment(int id, String name) {
		Bundle params = new Bundle();
		params.putInt("id", id);
		params.putString("name", name);
        ((MobbFragmentActivity)getActivity()).navigateTo(ChannelPagerActivity.class, params); 
	}
}
