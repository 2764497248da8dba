/*
 * Builds the channel screen from a ViewPager and a TabHost. The pager holds the chat fragment at
 * position 0 and the member list at position 1. The TabHost's content views are empty, so it only
 * draws the two tabs. Two listeners keep them in step: a swipe moves the tab through
 * onPageSelected, and a tab click moves the pager through onTabChanged. onCreate reads the
 * channel's id and name from the intent extras and hands both to each fragment the adapter
 * creates. The action menu shows the name and a back button that finishes the activity.
 */
package com.garvaro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvaro.fragment.ChannelChatFragment;
import com.garvaro.fragment.ChatMemberListFragment;
import com.garvaro.menu.ActionMenu;

/**
 * One channel: its chat and its member list as two swipeable pages, with a TabHost above whose
 * tab index always equals the pager position. Started with the extras "id" (channel id) and
 * "name" (topic, shown as the title).
 */
public class ChannelPagerActivity extends MobbFragmentActivity {

    /**
     * Must match the two tabs added in initialiseTabHost and the cases in getItem.
     */
    private static final int NUMBER_OF_PAGES = 2;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Read once in onCreate and passed to both fragments by getItem.
     */
    private int channelId;
    private String channelName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.channel_pager_activity);

        // getExtras() returns null for an intent without extras, so the intent must carry them. A
        // missing "id" reads as 0 and a missing "name" as null.
        channelId = getIntent().getExtras().getInt("id");
        channelName = getIntent().getExtras().getString("name");

        initialiseTabHost();
        // The tag comes from onSaveInstanceState under the key "tab".
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        mViewPager = (ViewPager) findViewById(R.id.channelViewPager);
        initMenu();

        mViewPager.setAdapter(new ChannelFragmentPagerAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Runs for swipes and also for setCurrentItem calls made by the tab listener.
            public void onPageSelected(int position) {
                // The tab listener then sets the pager to this same position, which changes
                // nothing.
                mTabHost.setCurrentTab(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab tag ("Chat" or "Members") rather than its index, because onCreate restores
        // it with setCurrentTabByTag.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost() {
        // setup() must run before addTab when the TabHost is looked up with findViewById.
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // Tab order sets the positions: "Chat" is 0 and "Members" is 1, matching getItem.
        addTab(mTabHost.newTabSpec("Chat").setIndicator(createTabView(mTabHost.getContext(), "Chat")));
        addTab(mTabHost.newTabSpec("Members").setIndicator(createTabView(mTabHost.getContext(), "Members")));

        // Tab clicks move the pager here; swipes move the tab in onPageSelected.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {
                // Uses the tab's index, not the tabId string, so the tab order must match the page
                // order.
                mViewPager.setCurrentItem(mTabHost.getCurrentTab());
            }
        });
    }

    private static View createTabView(final Context context, final String text) {
        // Inflated without a parent; the TabHost attaches the view when it becomes the tab's
        // indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView title = (TextView) view.findViewById(R.id.tabsText);
        title.setText(text);
        return view;
    }

    /**
     * Every tab gets an empty content view; the pages live in the ViewPager.
     */
    private void addTab(TabHost.TabSpec tabSpec) {
        // Each tab gets a new factory, and each call of createTabContent makes a fresh empty view.
        tabSpec.setContent(new TabFactory(this));
        mTabHost.addTab(tabSpec);
    }

    /**
     * Returns zero-size placeholder views, so the TabHost serves only as the tab strip.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private void initMenu() {
        ActionMenu actionMenu = (ActionMenu) findViewById(R.id.channelMenu);
        actionMenu.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        // The title row shows the channel name read from the "name" extra.
        actionMenu.getTitle().setText(channelName);

        actionMenu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        actionMenu.getFirstButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The back button closes this screen and returns to whatever started it.
                finish();
            }
        });
    }

    /**
     * getItem runs only when the fragment manager holds no fragment for the position yet.
     */
    private class ChannelFragmentPagerAdapter extends FragmentPagerAdapter {

        public ChannelFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Any index other than 0 gives the member list; getCount keeps indices to 0 and 1.
            if (index == 0) {
                return ChannelChatFragment.newInstance(channelId, channelName);
            }
            return ChatMemberListFragment.newInstance(channelId, channelName);
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }
    }
}
