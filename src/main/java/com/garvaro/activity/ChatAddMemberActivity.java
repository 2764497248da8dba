/*
 * Lets the user choose friends to add to a chat. The screen loads the user's friends from the
 * server and drops anyone whose id is in the intent's "members" list. It shows the rest in a
 * selectable list, and on OK it hands the chosen profiles to a listener taken from the intent.
 * onCreate reads the listener first, then builds the views, then the menu, then starts the load.
 * The adapter and addMembers share the friendsToInvite list, which the adapter fills as items are
 * selected.
 */
package com.garvaro.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvaro.adapter.SelectableMemberAdapter;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.ActivityResultListener;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatAddMemberActivity extends MobbActivity {
	
	private List<Profile> friends;
	
	private SelectableMemberAdapter adapter;
	
	private ListView friendsList;
	
	private ActionMenu menu;
	
	/**
	 * The adapter gets this same list and records selections in it. onSuccess replaces it before
	 * building the adapter, so addMembers then reads the instance the adapter holds.
	 */
	private List<Profile> friendsToInvite = new ArrayList<Profile>();
	
	/**
	 * Read from the intent's "listener" extra, so the caller must pass a Serializable
	 * implementation.
	 */
	private ActivityResultListener<List<Profile>> listener;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_add_member_fragment);
		
		listener = (ActivityResultListener<List<Profile>>) getIntent().getSerializableExtra("listener");
		
		initControls();
		// Must run after initControls, which assigns the menu field this uses.
		initMenu();
		loadFriends();
	}
	

	private void initControls() {
		friendsList = (ListView) findViewById(R.id.friendsList);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int item, long itemId) {
				// The position indexes friends directly, because friends is the same filtered list
				// given to the adapter and the list has no header views.
				viewProfile(friends.get(item));
			}
		});
		menu = (ActionMenu) findViewById(R.id.friendsListMenu);
	}


	private void viewProfile(Profile friend) {
		Bundle options = new Bundle();
		options.putInt("profileId", friend.getUser_id());
		navigateTo(ProfileActivity.class, options);
	}
	
	private void initMenu() {
		menu.getTitle().setText("Invite new members"); 
        menu.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        
        menu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        menu.getFirstButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        menu.getSecondButton().setImageResource(R.drawable.ok_actionmenu_button);
        menu.getSecondButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addMembers();
			}
		});
	}
	
	/**
	 * The adapter received friendsToInvite, so whatever it holds is passed on. Until the friend
	 * list has loaded it is empty, and so is what the listener gets.
	 */
	private void addMembers() {
		// finish() clears the request queue, so it runs before the listener queues its requests.
		finish();
		listener.onResult(this, friendsToInvite);
	}

	private void loadFriends() {
        HashMap<String, Object> requestParams = new HashMap<String, Object>();
        RequestCallback callback = new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {
				// A fresh selection list is made for each successful load, so it matches the
				// adapter built just below.
				friendsToInvite = new ArrayList<Profile>();
				// keep the same list the adapter shows, so click positions match
				friends = getFriendsNotInChannel(response.parseJSON(Profile.class));
				adapter = new SelectableMemberAdapter(ChatAddMemberActivity.this, R.layout.chat_add_member_list_item, friends, friendsToInvite);
				friendsList.setAdapter(adapter);
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(getClass().getName(), error.getMessage());
			}
		};
		// On error the failure is only logged, so the list stays unset and friends stays null.
		Request.getResource("v1/profile/friends/", requestParams, callback);
	}
	
	private List<Profile> getFriendsNotInChannel(List<Profile> friends) {
		// Holds the user ids already in the chat. Example: members [3, 7] and friends with ids 3
		// and 5 leave only the friend with id 5.
		List<Integer> members = getIntent().getExtras().getIntegerArrayList("members");
		List<Profile> notInChannel = new ArrayList<Profile>();
		for (Profile friend : friends) {
			if (!members.contains(friend.getUser_id()))
				notInChannel.add(friend);
		}
		return notInChannel;
	}
}
