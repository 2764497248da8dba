/*
 * Chat screen for one channel: it shows history in a ListView, loads older pages when the header
 * button is tapped, sends messages, and polls for newer ones every updateDelay ms while resumed.
 * Messages and their author profiles are held in two lists given to ChannelChatAdapter; older
 * pages go to the front and newer messages to the end, so getFromId and getLastId read the first
 * and last entries as cursors for the server. onActivityCreated sets up views and the header, then
 * fetches the first page; onResume starts a Timer and onPause and onDestroy cancel it.
 */
package com.garvaro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garvaro.activity.MobbFragmentActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.ChannelChatAdapter;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.Message;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChannelChatFragment extends Fragment {
    /**
     * Both the first delay and the period of the poll Timer, in milliseconds.
     */
    private static final long updateDelay = 300l;
    private int channelId;
    private String channelName;
    private ListView messageList;
    private ChannelChatAdapter adapter;
    private List<Message> messages;
    private List<Profile> users;
    private EditText textField;
	private Button sendButton;
	private Timer timer;
    /**
     * Sent as count with every history request.
     */
    private static final int lazyPortion = 20;
	private Button showMore;
    /**
     * Messages on the server older than the oldest loaded one; null until the first history
     * response sets it, and polling waits for that.
     */
    private Integer messageLeftCount;
    /**
     * True while a poll request is pending, so timer ticks do not stack up requests.
     */
    private boolean isMessageLoading = false;
	/**
	 * Kept from onCreateView for inflating the list header in setListHeader.
	 */
	private LayoutInflater inflater; 


    /**
     * Arguments travel in a Bundle so they survive the system recreating the fragment.
     */
    public static ChannelChatFragment newInstance(int id, String name) {
    	ChannelChatFragment fragment = new ChannelChatFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inflater = inflater; 
        return inflater.inflate(R.layout.channel_chat_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        channelId = (Integer)getArguments().get("id");
        channelName = getArguments().getString("name");
        // Order matters: initControls finds messageList, setListHeader needs it to attach the
        // header and adapter, and the history callback needs that adapter.
        initControls();
        setListHeader();
        loadPreviousMessages();
    }

	/**
	 * Views are found through the activity rather than getView(), so these ids must be unique
	 * within the activity's whole layout.
	 */
	private void initControls() {
    	textField = (EditText)getActivity().findViewById(R.id.message);

        messageList = (ListView)getActivity().findViewById(R.id.messageList);
    	messageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        	@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {
    			// the header row opens nothing
    			if (position > 0)
    				showProfile(position);
    		}});

        sendButton = (Button)getActivity().findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}});
        
    }

	/**
	 * messages and users are created anew here, so a second call would drop everything already
	 * loaded.
	 */
	private void setListHeader() {
		View header = inflater.inflate(R.layout.show_more_messages_button, null, false);
		showMore = (Button) header.findViewById(R.id.showMore);
		showMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPreviousMessages();
			}});
		// The header is only added while the list has no adapter, which puts it in place before
		// setAdapter below.
		if(messageList.getAdapter() == null)
			messageList.addHeaderView(header, null, true);
        messages = new ArrayList<Message>();
        users = new ArrayList<Profile>();
        adapter = new ChannelChatAdapter(getActivity(), R.layout.messagepreview_list_item, messages,users);
        messageList.setAdapter(adapter);
		
	}

	private void showProfile(int position) {
		Bundle bundle = new Bundle();
        // position is shifted by one because of the list header
        bundle.putInt("profileId", messages.get(position - 1).getUser_id());
        ((MobbFragmentActivity)getActivity()).navigateTo(ProfileActivity.class, bundle);
		
	}

    /**
     * Asks for up to lazyPortion messages older than the first loaded one; with an empty list
     * getFromId gives 0 and from_id is left out, so the request carries count only. Example: if
     * the first message has id 120, it sends from_id 120 and count 20.
     */
    private void loadPreviousMessages() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        int fromId = getFromId();
        if (fromId != 0) {
            params.put("from_id", getFromId());
        }
        params.put("count", lazyPortion);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                List<Message> prevMessages = response.parseJSON(Message.class);
                // Prepending keeps the list oldest first, with the new page ahead of what was
                // shown.
                messages.addAll(0, prevMessages);
                users.addAll(0, response.parseJSON(Profile.class));
                try {
                    // Reading the total only once means later pages do not reset the countdown
                    // that handleLeftCount keeps.
                    if(null == messageLeftCount) {
                        messageLeftCount = response.getJsonResult().getInt("messages_count");//this need only one time
                    }
                    scrollListViewToPosition(prevMessages.size());
                    handleLeftCount(prevMessages.size());
                } catch (JSONException e) {
                    Log.e(GarvaroApp.getAppName() + "/" + this.getClass().getName(), e.getMessage());
                }
                adapter.notifyDataSetChanged();
                messageList.setSelection(messages.size() + 1);
            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelChatFragment", "http request error "  + error.getErrorCode());
            }
        };

        Request.getResource("v2/channels/" + channelId + "/messages/", params, callback);
    }

    /**
     * The field is cleared before the request goes out. Messages returned by the server that the
     * list does not hold yet are appended to the end.
     */
    private void sendMessage() {
        String message = textField.getText().toString();
    	textField.setText("");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // last_id is the newest loaded message id, 0 for an empty list.
        params.put("last_id", getLastId());
        params.put("message", message);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Skips messages that a poll answered meanwhile has already added.
                List<Message> newMessages = response.parseJSON(Message.class);
                for (Message newMessage : newMessages) {
                    // contains scans the whole list and depends on Message.equals to recognise a
                    // message already present.
                    if (!messages.contains(newMessage)) {
                        messages.add(newMessage);
                    }
                }
                users.addAll(response.parseJSON(Profile.class));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelChatFragment", "http request error" + error.getErrorCode());
            }
        };


        Request.postResource("v2/channels/" + channelId + "/messages/", params, callback);
    }

    /**
     * Fetches messages newer than the last loaded one and appends those not already present.
     */
    private void loadNewMessages() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("last_id", getLastId());
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                List<Message> newMessages = response.parseJSON(Message.class);
                for (Message message : newMessages) {
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                }

                users.addAll(response.parseJSON(Profile.class));
                adapter.notifyDataSetChanged();
                isMessageLoading = false;

            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelChatFragment", "http request error" + error.getErrorCode());
                isMessageLoading = false;
            }
        };
        // Set before sending, so ticks skip until a response comes back; both callbacks clear it.
        isMessageLoading = true;
        Request.getResource("v2/channels/" + channelId + "/messages/", params, callback);
    }
    
    private void viewMembers() {
		Bundle params = new Bundle();
		params.putInt("channelId", channelId);
		params.putString("channelName", channelName);
	}

    /**
     * Each call builds a new Timer with its own thread; onResume calls it after onPause has
     * cancelled the previous one, so at most one polls at a time.
     */
    private void createTimer(){
    	timer = new Timer();
		timer.schedule (new TimerTask() {
		    public void run () {
		        Runnable runnable = new Runnable () {
		            public void run () {
                        // Skips this tick while the previous poll is still in flight, or before
                        // the first history page has arrived, as a poll from last id 0 would
                        // fetch the same messages.
                        if (!isMessageLoading && messageLeftCount != null)
		        		    loadNewMessages();
		            }
		        };
		        // TimerTask runs on the Timer's background thread, so the poll is moved to the UI
		        // thread before it touches the lists, adapter or views.
		        getActivity().runOnUiThread (runnable);
		    }}, updateDelay, updateDelay);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// cancel stops further ticks; purge then removes the cancelled task from the Timer's
    	// queue.
    	timer.cancel();
    	timer.purge();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // A poll dropped from the request queue while away never reaches its callbacks.
        isMessageLoading = false;
    	createTimer();
    }
    

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A Timer already cancelled in onPause is unaffected by a second cancel.
    	timer.cancel();
    	timer.purge();
    }

    /**
     * Id of the oldest loaded message, or 0 for an empty list, which loadPreviousMessages takes as
     * having no cursor.
     */
    private int getFromId() {
        int fromId = 0;
        if(messages.size() > 0){
            fromId = messages.get(0).getMessage_id();
        }
        return fromId;
    }

    /**
     * Id of the newest loaded message, or 0 for an empty list.
     */
    private int getLastId() {
        int lastId = 0;
        if(messages.size() > 0){
            lastId = messages.get(messages.size() - 1).getMessage_id();
        }
        return lastId;
    }

    /**
     * Example: with messages_count 45, pages of 20, 20 and 5 take the count to 25, 5 and then 0,
     * and the show-more header is hidden.
     */
    private void handleLeftCount(int messagesCount) {
        messageLeftCount -= messagesCount;

        // Only an exact zero hides the button.
        if (messageLeftCount == 0){
            showMore.setVisibility(View.GONE);
        }
    }

    private void scrollListViewToPosition(final int rowNumber) {
        // Posted to the list's queue so the selection is applied after the list has handled the
        // new rows.
        messageList.post(new Runnable() {
            public void run() {
                messageList.setSelection(rowNumber);
            }
        });
    }
}
