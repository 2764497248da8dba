/*
 * Shows the members of one chat channel in a list, with a header that holds a member count and an
 * add button. onActivityCreated reads the channel id and name from the arguments, finds the list,
 * and attaches the header with an empty adapter. It then fetches the members with a GET, and a
 * successful fetch replaces both the list and the adapter. Tapping a member opens that member's
 * profile. The add button opens ChatAddMemberActivity with a listener that POSTs the picked
 * profiles' ids to the same channel members path. The host must be a ChannelPagerActivity, because
 * both navigations cast to it.
 */
package com.garvaro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.ChatAddMemberActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.ChatMembersAdapter;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Build instances through newInstance: onActivityCreated unboxes the "id" argument, so a fragment
 * without arguments would throw there.
 */
public class ChatMemberListFragment extends Fragment {
	private LayoutInflater inflater;
	TextView membersCount;
	/**
	 * Starts as the empty list made in setListHeader and is later replaced whole by the fetched
	 * list; the click listener and getMembersIds read whichever list the field holds at that
	 * moment.
	 */
	private List<Profile> members;
	/**
	 * Each instance keeps its own channel; the invite listener carries it to the static
	 * sendInvite.
	 */
	private int channelId;
	private static String channelName;
	private ListView membersList;
	private ChatMembersAdapter adapter;
	private int invitesSend = 0;

	public static ChatMemberListFragment newInstance(int id, String name) {
		ChatMemberListFragment f = new ChatMemberListFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("name", name);
		f.setArguments(args);
		return f;
	}

	public ChatMemberListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		return inflater.inflate(R.layout.chat_members_list_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance stored the value with putInt, so get returns an Integer and the cast unboxes
		// it.
		channelId = (Integer) getArguments().get("id");
		channelName = getArguments().getString("name");
		// The order is required: setListHeader uses membersList from initControls, and the load
		// callback writes to membersCount, which only setListHeader assigns.
		initControls();
		setListHeader();
		loadMembers();
	}

	private void setListHeader() {
		View header = inflater.inflate(R.layout.chat_member_list_header, null,
				false);

		Button add = (Button) header.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addMembers();
			}
		});

		// The header is added before setAdapter, which older ListView versions require, and it
		// pushes every member row down by one position.
		membersList.addHeaderView(header);

		// An empty list lets the adapter and getMembersIds work before the fetch returns; in that
		// window the add screen gets an empty id list.
		members = new ArrayList<Profile>();
		membersCount = (TextView) header.findViewById(R.id.membersCount);

		adapter = new ChatMembersAdapter(getActivity(),
				R.layout.chat_members_list_item, members);
		membersList.setAdapter(adapter);
	}

	private void initControls() {
		membersList = (ListView) getView().findViewById(R.id.membersList);
		membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// position 0 is the list header, which opens nothing
				if (i > 0) {
					// Because of the header offset, position 1 is the first member, so tapping
					// position 3 reads members.get(2).
					viewProfile(members.get(i - 1));
				}
			}
		});
	}

	/**
	 * Only the user id and display name go into the bundle.
	 */
	private void viewProfile(Profile member) {
		Bundle arguments = new Bundle();
		arguments.putInt("profileId", member.getUser_id());
		arguments.putString("profileName", member.getName());
		((ChannelPagerActivity) getActivity()).navigateTo(ProfileActivity.class, arguments);
	}

	private void addMembers() {
		// The add screen gets the channel id, the ids of the members loaded so far, and a listener
		// that holds only the channel id.
		Bundle params = new Bundle();
		params.putInt("channelId", channelId);
		params.putIntegerArrayList("members", getMembersIds());
		params.putSerializable("listener",
				new ChannelMemberResultListener(channelId));

		((ChannelPagerActivity) getActivity()).navigateTo(
				ChatAddMemberActivity.class, params);
	}

	private static void sendInvites(Context context, int channelId, List<Profile> profiles) {
		// An empty selection sends no request and shows no toast.
		if (profiles.size() == 0) {
			return;
		}

		// Only the user ids are kept, and they stay in the order of the selection.
		List<Integer> ids = new ArrayList<Integer>();
		for (Profile user : profiles) {
			ids.add(user.getUser_id());
		}
		sendInvite(context, channelId, ids);
	}

	private static void sendInvite(final Context context, int channelId, List<Integer> userIds) {
		// For example, ids 5 and 9 become the JSON array string "[5,9]", sent under the "users"
		// key.
		JSONArray ids = new JSONArray();
		for (int i : userIds) {
			ids.put(i);
		}

		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("users", ids.toString());

		// Both toasts use the Context passed in, which is the Activity given to onResult; the
		// parameter is final so this anonymous callback can capture it.
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				Toast.makeText(context, "All friendInvites have been sent",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(MobbError error) {
				Toast.makeText(context,
						"An error occured during sending friendInvites",
						Toast.LENGTH_SHORT).show();
			}

		};

		// This is the same members path that loadMembers reads; for channel 12 the POST goes to
		// "v1/channels/12/members/".
		String requestPath = "v1/channels/" + channelId + "/members/";

		Request.postResource(requestPath, requestParams, callback);
	}

	/**
	 * Returns ArrayList rather than List because Bundle.putIntegerArrayList accepts only an
	 * ArrayList<Integer>.
	 */
	private ArrayList<Integer> getMembersIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Profile member : members) {
			ids.add(member.getUser_id());
		}
		return ids;
	}

	private void loadMembers() {
		// Empty parameters: the path alone selects the channel.
		HashMap<String, Object> requestParams = new HashMap<String, Object>();

		RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
				// The parsed list replaces members, so later taps and getMembersIds use it. A new
				// adapter is set rather than refilling the old one, and the count shows the list's
				// size, for example "3" for three profiles.
				members = response.parseJSON(Profile.class);
				adapter = new ChatMembersAdapter(getActivity(),
						R.layout.chat_members_list_item, members);
				membersList.setAdapter(adapter);
				membersCount.setText(String.valueOf(members.size()));
			}

			@Override
			public void onError(MobbError error) {

			}
		};

		String requestPath = "v1/channels/" + channelId + "/members/";

		Request.getResource(requestPath, requestParams, callback);
	}

	/**
	 * Static, so its instances hold no reference to the fragment, only the channel id; onResult
	 * gets the Activity to use as the toast Context.
	 */
	private static class ChannelMemberResultListener implements
			ActivityResultListener<List<Profile>> {
		private final int channelId;

		ChannelMemberResultListener(int channelId) {
			this.channelId = channelId;
		}

		@Override
		public void onResult(Activity activity, List<Profile> result) {
			// Delegates to the static sendInvites, so the POST and both toasts run against the
			// Activity passed in here.
			ChatMemberListFragment.sendInvites(activity, channelId, result);
		}
	}
}
