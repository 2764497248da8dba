/*
 * Shows the user's news feed as a list and sends each tapped item to the screen that matches its
 * type. Each time, the news stored through NewsDao is shown first, and the list is then refreshed
 * after a server sync; it syncs again whenever the screen resumes. The news list is shared by the
 * adapter and the click handler and is only refilled in place, so both always see the same
 * entries. On resume, the highlight left by the last tap is cleared and news notifications are
 * dismissed.
 */
package com.garvaro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvaro.adapter.NewsAdapter;
import com.garvaro.dao.NewsDao;
import com.garvaro.dto.News;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends MobbActivity {

    private ListView                    listView;
    /**
     * Backs newsAdapter and is never replaced, only cleared and refilled, so the adapter keeps
     * pointing at the live data.
     */
    private List<News>                  news;
    private NewsAdapter                 newsAdapter;
    private NewsDao newsDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_fragment);
        newsDao = new NewsDao();
        initMenu();
        initList();
        // Stored news fills the screen at once; syncDBNews only redraws once the server answers.
        showDBNews();
        syncDBNews();
    }

    @Override
    public void onResume() {
        super.onResume();

        clearFields();
        GCMBroadcastManager.getInstance().fullClearNewsNotifications(this);
        // onResume also runs right after onCreate, so a fresh launch starts two syncs.
        syncDBNews();
    }

    private void initMenu() {
        ActionMenu menu = (ActionMenu) findViewById(R.id.newsMenu);
        menu.getTitle().setText("News");
        menu.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        menu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        menu.getFirstButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.news_list);
        news = new ArrayList<News>();
        newsAdapter = new NewsAdapter(this, R.layout.news_list_item, news);

        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight stays until clearFields resets row colours on the next resume.
                view.setBackgroundColor(getResources().getColor(R.color.list_view_selection));
                // The list has no header views, so the click position indexes news directly.
                News newsItem = news.get(position);

                // Accepted and rejected friend invites both open that user's profile, and all
                // three channel types open the channel; any other type only highlights the row.
                switch (newsItem.getType()) {
                    case NewsAdapter.FRIEND_INVITE:
                        goToFriendInviteActivity();
                        break;

                    case NewsAdapter.FRIEND_INVITE_ACCEPTED:
                        goToProfileActivity(newsItem.getUser_id());
                        break;

                    case NewsAdapter.FRIEND_INVITE_REJECTED:
                        goToProfileActivity(newsItem.getUser_id());
                        break;

                    case NewsAdapter.CHANNEL_INVITES:
                        joinChannel(newsItem.getChannel_id(), newsItem.getTopic());
                        break;

                    case NewsAdapter.CHANNEL_INVITE_ACCEPTED:
                        joinChannel(newsItem.getChannel_id(), newsItem.getTopic());
                        break;

                    case NewsAdapter.CHANNEL_REJECT:
                        joinChannel(newsItem.getChannel_id(), newsItem.getTopic());
                        break;

                    case NewsAdapter.POST_LIKE:
                        watchContent(newsItem.getPost_id(), newsItem.getUser_id(), newsItem.getPhoto_thumb(), newsItem.getSex());
                        break;
                }
            }
        });
    }

    private void showDBNews() {
        news.clear();
        // Replaces the contents rather than appending, so repeated syncs never duplicate entries.
        news.addAll(newsDao.getNews(0, 0, 10));
        newsAdapter.notifyDataSetChanged();
    }

    private void syncDBNews() {
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // The view is rebuilt from NewsDao rather than from the response; on error the
                // current list simply stays.
                showDBNews();
            }

            @Override
            public void onError(MobbError error) {

            }
        };
        newsDao.syncNews(callback);
    }

    private void clearFields() {
        // Only rows currently laid out are child views, so recycled off-screen rows are not
        // touched here.
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        // Posted so the jump to the top runs after any pending layout pass.
        listView.post(new Runnable() {
            public void run() {
                listView.setSelection(0);
            }
        });
    }

    private int getFromId() {
        int fromId = 0;
        if (news.size() > 0) {
            // Returns the first entry's message id, or 0 when the list is empty.
            fromId = news.get(0).getMessage_id();
        }

        return fromId;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(newsDao != null) {
        }
    }

    private void watchContent(int contentId, int profileId, String photoThumb, Integer gender) {
        Bundle params = new Bundle();
        params.putInt("id", contentId);
        params.putInt("profileId", profileId);
        params.putString("thumb", photoThumb);
        // gender is unboxed here, so a null value throws NullPointerException before navigation.
        params.putInt("gender", gender);
        navigateTo(ContentActivity.class, params);
    }

    private void joinChannel(Integer channelId, String channelName) {
        Bundle params = new Bundle();
        // channelId is unboxed in the same way, so a null id throws before the channel screen
        // opens.
        params.putInt("id", channelId);
        params.putString("name", channelName);
        navigateTo(ChannelPagerActivity.class, params);
    }

    private void goToProfileActivity(int userId) {
        Bundle options = new Bundle();
        options.putInt("profileId", userId);
        navigateTo(ProfileActivity.class, options);
    }

    private void goToFriendInviteActivity() {
        navigateTo(FriendsPagerActivity.class);
    }

}
