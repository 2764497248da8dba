/*
 * Shows the list of latest messages for the signed-in user: first from the local store through
 * LastMessageDao, then again after a server sync reports success. The messages and users lists are
 * replaced on each load and shared by the adapter, the row click listener and the profile lookup.
 * A tap finds the partner's Profile in users and opens PrivateChatActivity with its id, name,
 * avatar and sex. On resume it clears tap highlights, drops message notifications and starts
 * another sync.
 */
package com.garvaro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvaro.adapter.MessagePreviewAdapter;
import com.garvaro.dao.LastMessageDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Message;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends MobbActivity {

	/**
	 * Replaced by showDBMessages on every load; row positions index into it, so it must be the
	 * same list the current adapter was built from.
	 */
	private List<Message> messages = new ArrayList<Message>();
	private List<Profile> users = new ArrayList<Profile>();
	
	private MessagePreviewAdapter adapter;
	private ListView listView;
	
	/**
	 * Built for the current account's user id and opened around each read and sync.
	 */
	private LastMessageDao messageDao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		messageDao = new LastMessageDao(this, Account.getInstance().getUserId());
		setContentView(R.layout.messages_fragment);
		
		initMenu();
		// initControls must come before initList, because showDBMessages sets the adapter on
		// listView.
		initControls();
		initList();
	}
	
	private void initControls(){
		listView = (ListView)findViewById(R.id.messages_list);
	}
	
	private void initList(){
		showDBMessages();
		syncDBMessages();
	}
	
	/**
	 * Reads messages and users in one open/close pass, then builds a new adapter over the new
	 * lists, so each call redraws the whole list.
	 */
	private void showDBMessages(){
		messageDao.open();
		messages = messageDao.getLastMessages();
		users = messageDao.getUsers();
		messageDao.close();
		
		adapter = new MessagePreviewAdapter(this, R.layout.messagepreview_list_item, messages, users);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Stays highlighted until clearFields resets every row to transparent on resume.
				view.setBackgroundColor(getResources().getColor(R.color.list_view_selection));
				
				// The position comes from the adapter built over this same list, so it indexes
				// messages directly.
				final Message message = messages.get(position);
				Profile user = getUserByMessage(message);
				if (user == null) {
					// No stored profile for the partner yet: the chat opens by the partner's id alone.
					user = new Profile();
					user.setUser_id(message.getUser_id());
					user.setSex(0);
				}
				joinChat(user);
			}
		});
	}
	
	/**
	 * Linear scan comparing ids with equals; returns the first profile with the message's user id,
	 * or null when none was loaded.
	 */
	private Profile getUserByMessage(Message message){
		for (Profile user: users){
			if (user.getUser_id().equals(message.getUser_id())){
				return user;
			}
		}
		return null;
	}
	
	/**
	 * Builds the extras PrivateChatActivity receives (companionId, userName, thumb, sex) straight
	 * from the profile, placeholder or not.
	 */
	private void joinChat(final Profile user){
		Bundle params = new Bundle();
		params.putInt("companionId", user.getUser_id());
		params.putString("userName", user.getName());
		params.putString("thumb", user.getAvatar());
		params.putInt("sex", user.getSex());

		navigateTo(PrivateChatActivity.class, params);
	}
	
	/**
	 * Opens the DAO and starts a server sync; the callback reloads the list from the store on
	 * success or logs on error, and closes the DAO in both cases.
	 */
	private void syncDBMessages(){
		final RequestCallback callback = new RequestCallback() {
			
			@Override
			public void onSuccess(final Response response) {
				showDBMessages();
				messageDao.close();
			}
			
			@Override
			public void onError(final MobbError error) {
				Log.e("Message fragement loading messages", error.getMessage());
				messageDao.close();
			}
		};
		
		messageDao.open();
		messageDao.syncLastMessages(callback);
	}
	
	private void initMenu(){
		final ActionMenu am = (ActionMenu)findViewById(R.id.messagesMenu);
		am.getTitle().setText("Messages");
		am.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
		am.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
		am.getFirstButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	private void back() {
		finish();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Removes the highlight a tap left on a row before the chat was opened.
		clearFields();
		GCMBroadcastManager.getInstance().fullClearMessagesNotifications(this);
		syncDBMessages();
	}
	
	private void clearFields(){
		for (int i = 0; i < listView.getChildCount(); i++){
			listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Posted so the jump to the first row runs after the list view handles its pending layout.
		listView.post(new Runnable() {
		    @Override
		    public void run() {
		    	listView.setSelection(0);
		    }
		});
	}
}
