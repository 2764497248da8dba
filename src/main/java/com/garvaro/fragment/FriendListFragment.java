/*
 * Lists the user's friends stored locally and opens a friend's profile when a row is tapped.
 * onActivityCreated finds the ListView and calls showDBFriends. showDBFriends opens the UserDao
 * owned by the hosting FriendsPagerActivity, reads the friends, closes the DAO, and shows them
 * through a FriendListAdapter. The host is cast to both FriendsPagerActivity and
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

import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.MobbFragmentActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.FriendListAdapter;
import com.garvaro.dao.UserDao;
import com.garvaro.dto.Profile;

import java.util.ArrayList;
import java.util.List;

public class FriendListFragment extends Fragment {
	LayoutInflater inflater;
	private ListView listView;
	private FriendListAdapter adapter;
	private List<Profile> friends = new ArrayList<Profile>();

	public static FriendListFragment newInstance() {
		FriendListFragment f = new FriendListFragment();
		return f;
	}

	public FriendListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		return inflater.inflate(R.layout.friend_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
		showDBFriends();
	}

	private void initControls() {
		listView = (ListView) getView().findViewById(R.id.friend_list);
	}

	/**
	 * Public so the list can be reread; each call replaces the list, the adapter and the click
	 * listener.
	 */
	public void showDBFriends() {
		UserDao dao = ((FriendsPagerActivity) getActivity()).getFriendDao();
		dao.open();
		friends = dao.getFriends();
		dao.close();

		adapter = new FriendListAdapter(getActivity(),
				R.layout.friend_list_item, friends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// There is no header, so position i maps straight to friends.get(i); tapping the
				// third row opens friends.get(2).
				goToProfileFragment(friends.get(i).getUser_id());
			}

		});
	}

	private void goToProfileFragment(int userId) {
		Bundle options = new Bundle();
		// Only the id travels, under the "profileId" key; no display name is passed here.
		options.putInt("profileId", userId);
		((MobbFragmentActivity) getActivity()).navigateTo(ProfileActivity.class,
				options);
	}
}
