/*
 * Lists the friend invites stored locally and opens the inviting user's profile when a row is
 * tapped. onActivityCreated finds the ListView and calls showDBInvites. showDBInvites opens the
 * UserDao owned by the hosting FriendsPagerActivity, reads the invites, closes the DAO, and shows
 * them through an InviteListAdapter. The host is cast to both FriendsPagerActivity and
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
import com.garvaro.adapter.InviteListAdapter;
import com.garvaro.dao.UserDao;
import com.garvaro.dto.FriendInvite;

import java.util.ArrayList;
import java.util.List;

public class FriendInvitesFragment extends Fragment {
	LayoutInflater inflater;
	private ListView listView;
	private InviteListAdapter adapter;
	private List<FriendInvite> friendInvites = new ArrayList<FriendInvite>();

	public static FriendInvitesFragment newInstance() {
		FriendInvitesFragment f = new FriendInvitesFragment();
		return f;
	}

	public FriendInvitesFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		return inflater.inflate(R.layout.invite_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControls();
		showDBInvites();
	}

	private void initControls() {
		listView = (ListView) getView().findViewById(R.id.invite_list);
	}

	/**
	 * Public so the list can be reread; each call replaces the list, the adapter and the click
	 * listener.
	 */
	public void showDBInvites() {
		UserDao dao = ((FriendsPagerActivity) getActivity()).getFriendDao();
		dao.open();
		friendInvites = dao.getInvites();
		dao.close();

		adapter = new InviteListAdapter(getActivity(),
				R.layout.invite_list_item, friendInvites);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// There is no header, so position i maps straight to friendInvites.get(i), and the
				// listener reads the field, so it follows the latest list.
				goToProfileFragment(friendInvites.get(i).getUser_id());
			}
		});
	}

	private void goToProfileFragment(int userId) {
		Bundle options = new Bundle();
		// Only the id is passed, under the same "profileId" key that the channel member list uses.
		options.putInt("profileId", userId);
		((MobbFragmentActivity) getActivity()).navigateTo(ProfileActivity.class,
				options);
	}
}
