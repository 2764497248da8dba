/*
 * Shows a two-page friends screen where a tab bar and a swipeable pager stay in step: picking a
 * tab moves the pager, and a page change selects the matching tab. Page 0 holds the friend list
 * and page 1 the friend requests, and tab index and page index are used as the same number. Both
 * fragments are created lazily or recovered from the fragment manager, so a recreated activity
 * reuses the pages the pager restored. On create and again on every resume, the activity asks a
 * UserDao to synchronize friends and invites, and on success reloads both pages from the local
 * database.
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

import com.garvaro.dao.UserDao;
import com.garvaro.dto.Account;
import com.garvaro.fragment.FriendInvitesFragment;
import com.garvaro.fragment.FriendListFragment;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.HashMap;

public class FriendsPagerActivity extends MobbFragmentActivity {

    /**
     * Returned by the adapter's getCount; it must match the two tabs added in initialiseTabHost
     * and the cases in getItem, because a tab index is passed straight to the pager as a page
     * index.
     */
    private static final int NUMBER_OF_PAGES = 2;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
    /**
     * Keyed by tab tag, "MyFriends" or "FriendRequests"; filled once per tab in initialiseTabHost.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    private FriendListFragment friendListFragment;
    private FriendInvitesFragment friendInvitesFragment;
    /**
     * Set from outside through setFriendsNeedsUpdate; while true, selecting page 0 makes the
     * friend list reload from the database.
     */
    private boolean friendsNeedsUpdate;
    /**
     * Built in onCreate for the logged-in account's user id; syncDB runs its synchronization and
     * closes it after a successful reply.
     */
    private UserDao friendDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_pager_activity);

        // Initialise ViewPager before the tabs, whose listener moves it when a saved tab is restored
        mViewPager = (ViewPager) findViewById(R.id.friendsViewPager);
        // Initialise Tab Host
        initialiseTabHost(savedInstanceState);
        // Null on first launch, so the first tab added ("MyFriends") stays selected.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved
                                                                              // state
        }

        initMenu();

        // The adapter hands out the cached fragments from getFriendListFragment and
        // getFriendInvitesFragment, so pager pages and the fields are the same objects.
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Only page 0 checks the flag; the fragment comes through the getter, so a
                // restored instance is the one refreshed.
                if (position == 0 && friendsNeedsUpdate) {
                    getFriendListFragment().showDBFriends();
                }
                // Mirrors swipes onto the tab bar; for example, swiping to page 1 selects the
                // "FriendRequests" tab.
                mTabHost.setCurrentTab(position);

            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // The DAO must exist before syncDB runs; onResume calls syncDB as well, so a fresh launch
        // synchronizes twice.
        friendDao = new UserDao(this, Account.getInstance().getUserId());
        syncDB();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the tag that onCreate later hands to setCurrentTabByTag.
        outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab selected
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialise TabHost
     */
    private void initialiseTabHost(Bundle args) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost found by id.
        mTabHost.setup();
        TabInfo tabInfo = null;
        // Order of addTab fixes the indices: "MyFriends" is tab 0 and "FriendRequests" tab 1,
        // matching the adapter's pages.
        FriendsPagerActivity.addTab(this, mTabHost, mTabHost.newTabSpec("MyFriends")
                .setIndicator(createTabView(mTabHost.getContext(), "My friends")), (tabInfo = new TabInfo("MyFriends",
                FriendListFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        FriendsPagerActivity.addTab(this, mTabHost, mTabHost.newTabSpec("FriendRequests").setIndicator(
                createTabView(mTabHost.getContext(), "Friend requests")),
                (tabInfo = new TabInfo("FriendRequests", FriendInvitesFragment.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // Registered after both tabs exist, so adding them does not move the pager; the tab's
        // index, not its tag, picks the page.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);

            }
        });

    }

    private static View createTabView(final Context context, final String text) {
        // Inflated without a parent; only the tabsText view is filled in.
        View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView title = (TextView) view.findViewById(R.id.tabsText);
        title.setText(text);
        return view;
    }

    private static void addTab(FriendsPagerActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new TabFactory(activity));

        // Every tab gets an empty content view from TabFactory, since the pages themselves live in
        // the ViewPager.
        tabHost.addTab(tabSpec);
    }

    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        /**
         * @param context
         */
        public TabFactory(Context context) {
            mContext = context;
        }

        /**
         * A zero-sized plain View, so the TabHost content area takes no room of its own.
         */
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    private void initMenu() {

        ActionMenu actionMenu = (ActionMenu) findViewById(R.id.friendsMenu);
        // One left button with a centred title.
        actionMenu.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        actionMenu.getTitle().setText("Friends");

        actionMenu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);

        actionMenu.getFirstButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                goBack();
            }
        });

    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 fall back to "Empty".
            String title = "Empty";
            switch (position) {
                case 0:
                    title = "My friends";
                    break;
                case 1:
                    title = "Friend requests";
                    break;

            }
            return title;
        }

        /**
         * FragmentPagerAdapter asks for a page only when it has none stored under the pager's tag;
         * any index other than 0 or 1 gets the friend list.
         */
        @Override
        public Fragment getItem(int index) {

            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = getFriendListFragment();
                    break;
                case 1:
                    fragment = getFriendInvitesFragment();
                    break;

                default:
                    fragment = getFriendListFragment();

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }
    }

    /**
     * Cached in the field, so the pager, the page listener and syncDB all act on one instance; the
     * looked-up tag is "android:switcher:" plus the pager id plus ":0".
     */
    private FriendListFragment getFriendListFragment() {
        if (friendListFragment == null) {
            // A recreated activity gets the page back from the fragment manager under the pager's
            // tag, and the pager reuses that one without calling getItem.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.friendsViewPager + ":0");
            friendListFragment = restored != null ? (FriendListFragment) restored : FriendListFragment.newInstance();
        }
        return friendListFragment;
    }

    private FriendInvitesFragment getFriendInvitesFragment() {
        if (friendInvitesFragment == null) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.friendsViewPager + ":1");
            friendInvitesFragment = restored != null ? (FriendInvitesFragment) restored : FriendInvitesFragment.newInstance();
        }
        return friendInvitesFragment;
    }

    /**
     * Called from onCreate and onResume; onError does nothing, so the pages keep what they already
     * show.
     */
    public void syncDB() {
        RequestCallback callback = new RequestCallback() {

            public void onSuccess(Response r) {
                // A reply before the pager's first layout finds the pages not yet added; they
                // read the database themselves once they are.
                if (getFriendInvitesFragment().isAdded()) {
                    // Only the invites page's isAdded is checked; the friend list is reloaded
                    // together with it.
                    getFriendInvitesFragment().showDBInvites();
                    getFriendListFragment().showDBFriends();
                }
                // Closed after every successful reply, whether or not the pages were reloaded.
                friendDao.close();
            }

            public void onError(MobbError error) {
            }
        };
        friendDao.synchronizeFriendsInvites(callback);
    }

    /**
     * Returns the same DAO that syncDB synchronizes and closes.
     */
    public UserDao getFriendDao() {
        return friendDao;
    }

    /**
     * Holds one tab's tag, fragment class and the bundle onCreate received.
     */
    private class TabInfo {

        private Class<?> clazz;
        private Bundle args;
        private Fragment fragment;
        private String tag;

        /**
         * Maintain state information
         * 
         * @param tag
         * @param clazz
         * @param args
         */
        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }

    /**
     * The back button only finishes this activity.
     */
    private void goBack() {
        finish();
    }

    /**
     * Synchronizes each time the activity comes back to the foreground, so changes made elsewhere
     * show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        syncDB();
    }

    /**
     * Read by the page listener the next time page 0 is selected.
     */
    public void setFriendsNeedsUpdate(boolean friendsNeedsUpdate) {
        this.friendsNeedsUpdate = friendsNeedsUpdate;
    }

}
