/*
 * Runs a private chat with one companion, whose id, name and avatar path come from the launching
 * intent's extras. Messages are read from MessageDao into a list behind MessageAdapter; syncs with
 * the server are started at launch, after each sent message and on every timer tick. A timer
 * started in onCreate fires every 300 ms and, on the UI thread, starts a sync unless
 * isMessageLoading says one is still running. A header button appends further DAO portions, while
 * messageLeftCount, taken from the stored count and reduced by every loaded batch, hides that
 * button once nothing remains.
 */
package com.garvaro.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvaro.adapter.MessageAdapter;
import com.garvaro.dao.MessageDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Message;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateChatActivity extends MobbActivity {

    private ListView listView;
    private EditText editMessage;
    private Button sendButton;
    private Timer timer;

    private Button showMore;

    private List<Message> messages;
    private MessageAdapter adapter;
    private MessageDao messageDao;

    /**
     * Stored messages for this companion not yet in the list; at zero or below, the header button
     * is hidden.
     */
    private int messageLeftCount;

    private ActionMenu menu;

    private int companionId;
    private String userName;

    /**
     * Passed as the last argument of every getMessages call, both for the first load and for each
     * "show more" tap.
     */
    private final int lazyPortion = 50;
    /**
     * Timer period in milliseconds, since Timer.schedule takes milliseconds.
     */
    private static final long updateDelay = 300;

    /**
     * Set before a sync starts and cleared in both callbacks, so timer ticks cannot stack
     * overlapping syncs.
     */
    private boolean isMessageLoading = false;

    public int getCompanionId() {
        return companionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages_chat_fragment);

        messageDao = new MessageDao(this, Account.getInstance().getUserId());

        messages = new ArrayList<Message>();

        // getExtras() is null when the intent carries no extras, so the caller must pass
        // companionId and userName.
        companionId = getIntent().getExtras().getInt("companionId");
        userName = getIntent().getExtras().getString("userName");


        // Counted before anything is loaded, so each later batch can be subtracted from it.
        countMessages();

        initMenu();
        // initControls must come before setListHeader, which adds the header to listView and
        // attaches the adapter that showDBMessages notifies.
        initControls();
        loadAvatar();
        setListHeader();
        showDBMessages();
        syncDBMessages();

        createTimer();

        // Hides the button even when no rows exist: with 0 stored messages, showDBMessages adds
        // nothing and never calls handleLeftCount.
        handleLeftCount(0);
    }

    private void countMessages()
    {
        messageDao.open();
        messageLeftCount = messageDao.countMessages(companionId);
        messageDao.close();
    }

    private void handleLeftCount(int newMessagesCount)
    {
        // Example: 120 stored, first load 50 leaves 70, one tap loads 50 leaving 20, the next
        // loads 20 reaching 0 and hides the button.
        messageLeftCount -= newMessagesCount;

        // Messages a sync stored after the count was taken can take it below zero.
        if (messageLeftCount <= 0)
        {
            showMore.setVisibility(View.GONE);
        }
    }

    private void setListHeader() {
        View header = getLayoutInflater().inflate(R.layout.show_more_messages_button, null, false);
        showMore = (Button) header.findViewById(R.id.showMore);
        showMore.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                messageDao.open();
                // This local list shadows the field, hence the qualified
                // PrivateChatActivity.this.messages below.
                List<Message> messages = messageDao.getMessages(companionId, getLastId(), 0, lazyPortion);
                messageDao.close();

                PrivateChatActivity.this.messages.addAll(messages);

                // ListView positions count the header row as position 0.
                scrollListViewToPosition(messages.size());
                adapter.notifyDataSetChanged();

                handleLeftCount(messages.size());
            }
        });
        // The header is attached before setAdapter, as older ListView implementations require.
        listView.addHeaderView(header, null, true);

        adapter = new MessageAdapter(this, R.layout.messagechat_list_item, messages);
        listView.setAdapter(adapter);
    }

    private void initControls() {
        listView = (ListView) findViewById(R.id.messages_chat_list);
        editMessage = (EditText) findViewById(R.id.editChatMessage);
        sendButton = (Button) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage(editMessage.getText().toString());
            }
        });

    }

    private void showDBMessages()
    {
        messageDao.open();
        List<Message> dbMessages = messageDao.getMessages(companionId, Integer.MAX_VALUE, getFromId(), lazyPortion);
        messageDao.close();

        if(dbMessages.size() > 0)
        {
            // New rows go in at index 0, ahead of those already shown.
            this.messages.addAll(0, dbMessages);

            adapter.notifyDataSetChanged();

            scrollListViewToPosition(adapter.getCount() - 1);

            // Rows loaded by a sync also reduce the remaining count.
            handleLeftCount(dbMessages.size());
        }
    }

    private void syncDBMessages(){
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {

                // The DAO opened before syncMessages is not closed on this path, while
                // showDBMessages opens and closes it itself.
                showDBMessages();
                isMessageLoading = false;

            }

            @Override
            public void onError(MobbError error) {
                messageDao.close();
                Log.e("Message Chat fragement loading messages", error.getMessage());
                isMessageLoading = false;
            }
        };
        // Raised before the request starts, so a tick arriving while it is in flight skips its own
        // sync.
        isMessageLoading = true;
        messageDao.open();
        messageDao.syncMessages(callback, companionId);
    }

    private void initMenu() {
        menu = (ActionMenu) findViewById(R.id.messagesChatMenu);
        menu.getTitle().setText(userName);
        menu.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        menu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        menu.getFirstButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMessagesFragment();
            }
        });

        menu.getTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(companionId);
            }
        });
    }

    private void loadAvatar()
    {
        final ImageView avatar = new ImageView(this);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(companionId);
            }
        });
        String path = getIntent().getExtras().getString("thumb");
        if (path != null) {
            RequestCallback callback = new RequestCallback() {

                @Override
                public void onSuccess(Response response) {
                    // The downloaded bitmap is drawn with rounded corners of radius 100.
                    avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 100));
                }

                @Override
                public void onError(MobbError error) {}
            };
            Profile p = new Profile();
            // Bundle.getInt returns 0 when "sex" is absent.
            p.setSex(getIntent().getExtras().getInt("sex"));
            Request.getAvatar(path, p, callback);

            // The avatar goes into the menu only when a thumb path was passed; the bitmap arrives
            // later via the callback.
            menu.setSecondButtonView(avatar);
        }

    }

    private void showProfile(int id)
    {
        Bundle options = new Bundle();
        options.putInt("profileId", id);
        navigateTo(ProfileActivity.class, options);
    }

    private void goToMessagesFragment() {
        // cancel stops further ticks and purge drops the cancelled task from the timer's queue
        // before the screen closes.
        timer.cancel();
        timer.purge();
        finish();
    }

    @Override
    public void onBackPressed() {
        goToMessagesFragment();
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without the back key stops its timer here.
        timer.cancel();
        // Calling cancel again after goToMessagesFragment has no further effect on a Timer.
        super.onDestroy();
    }

    private void sendMessage(String messageText) {

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {

                // The sent message reaches the list through this sync rather than being added
                // locally.
                syncDBMessages();
                Log.d("Garvaro/PrivateChatActivity", "messageSending success");
                // The input is cleared only on success, so text from a failed send stays in the
                // box.
                editMessage.setText("");

            }

            @Override
            public void onError(MobbError error) {

                Log.e("Garvaro/PrivateChatActivity", "messageSending error");
            }
        };
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", messageText);
        // The companion id forms part of the request path.
        Request.postResource("v1/profile/pm/" + companionId + "/", params, callback);
    }

    private void scrollListViewToPosition(final int rowNumber) {
        // Posted so setSelection runs after the list has laid out the changed adapter data.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(rowNumber);
            }
        });
    }

    private int getLastId() {
        int id = 0;
        if (messages.size() > 0) {
            // Returns the last entry's message id, or 0 when the list is empty; used as the anchor
            // for the header button's query.
            id = messages.get(messages.size() - 1).getMessage_id();
        }

        return id;
    }

    private int getFromId() {
        int id = 0;
        if (messages.size() > 0) {
            // Returns the first entry's message id, or 0 before anything is loaded, and is passed
            // to the DAO by showDBMessages.
            id = messages.get(0).getMessage_id();
        }

        return id;
    }

    private void createTimer()
    {
        timer = new Timer();
        // TimerTask runs on the timer's own thread, so each tick is handed to the UI thread, where
        // the flag and the views are used; with delay 0 the first tick fires at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // Polls for new messages on the UI thread unless a sync is already running
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!isMessageLoading) syncDBMessages();
                    }
                };
                PrivateChatActivity.this.runOnUiThread(runnable);

            }
        }, 0, updateDelay);
    }


}
