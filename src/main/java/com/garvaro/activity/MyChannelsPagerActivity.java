/*
 * Two-page screen for the user's channels and channel invites, where a TabHost and a ViewPager
 * keep each other on the same index. The tabs hold only zero-size placeholder views; the pages
 * come from MyFragmentPagerAdapter, which hands out the two fragments cached by
 * getMyChannelsFragment and getChannelsInvitesFragment. Selecting a tab moves the pager, and a
 * page change selects the matching tab. Each resume asks ChannelDao to synchronize channels and
 * invites with the server, and the callback refreshes the lists from the store. The current tab
 * tag is saved on recreation and reselected in onCreate.
 */
package com.garvaro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvaro.dao.ChannelDao;
import com.garvaro.dto.Account;
import com.garvaro.fragment.ChannelsInvitesFragment;
import com.garvaro.fragment.MyChannelsFragment;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.HashMap;

public class MyChannelsPagerActivity extends MobbFragmentActivity {
	/**
	 * Must match the two tabs added in initialiseTabHost and the cases in getItem and
	 * getPageTitle.
	 */
	private static final int NUMBER_OF_PAGES = 2;
	
	/**
	 * Maps each tab tag, MyChannels or Invites, to its TabInfo.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private TabHost mTabHost;
	
	private ViewPager mViewPager;
	
	private MyFragmentPagerAdapter  mMyFragmentPagerAdapter;
	
	private MyChannelsFragment myChannelsFragment;
	private ChannelsInvitesFragment channelsInvitesFragment;
	
	private ChannelDao channelDao;
	
	/**
	 * Set from outside through the setter; while true, each selection of page 0 reloads the
	 * channels list from the store.
	 */
	private boolean myChannelsNeedsUpdate;
	public void setMyChannelsNeedsUpdate(boolean myChannelsNeedsUpdate) {
		this.myChannelsNeedsUpdate = myChannelsNeedsUpdate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_channels_pager_activity);
		
        // Initialise ViewPager before the tabs, whose listener moves it when a saved tab is restored
        this.mViewPager = (ViewPager)this.findViewById(R.id.myChannelsViewPager);
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
		// Reselects the tab saved under "tab"; its change listener then moves the pager to the
		// same index.
		mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
        
        initMenu();
        
        this.mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(super.getSupportFragmentManager());
        
        this.mViewPager.setAdapter(this.mMyFragmentPagerAdapter);
        this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
            	// On changing the page
                // make respected tab selected
            	if (position == 0 && myChannelsNeedsUpdate){
            		// Only page 0 is refreshed here, and only when a change was flagged.
            		getMyChannelsFragment().showDBChannels();
            	}
    			
            	// Setting the tab fires onTabChanged, which sets the pager to the page it already
            	// shows.
            	mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        
        // Created here so onResume's syncDB finds it, as onCreate always runs before onResume.
        channelDao = new ChannelDao(this, Account.getInstance().getUserId());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	// Saved so onCreate can select the same tab after the activity is recreated.
	outState.putString("tab", mTabHost.getCurrentTabTag());
	super.onSaveInstanceState(outState);
	}
	
	/**
	 * args is the saved state bundle passed to each TabInfo. Tabs are added MyChannels first and
	 * Invites second, so tab indexes 0 and 1 match pager pages 0 and 1.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		
		TabInfo tabInfo;
		mTabHost.setup();
		TabHost.TabSpec tSpec = mTabHost.newTabSpec("MyChannels").setIndicator(createTabView(mTabHost.getContext(), "Channels"));
		addTab(this, this.mTabHost, tSpec, ( tabInfo = new TabInfo("MyChannels", MyChannelsFragment.class, args) ));
		
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		tSpec = mTabHost.newTabSpec("Invites").setIndicator(createTabView(mTabHost.getContext(), "Invites"));
		addTab(this, this.mTabHost, tSpec, ( tabInfo = new TabInfo("Invites", ChannelsInvitesFragment.class, args) ));

		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tag) {
				// Uses the tab index, not its tag, so the order of tabs must match the page order
				// in getItem.
				int pos = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(pos);
			}
		});
	}
	
	 /** creates tab views */
	private static View createTabView(final Context context, final String text) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
	    
	    TextView title = (TextView) view.findViewById(R.id.tabsText);
	    title.setText(text);
	    
	    return view;
	}
	
	/** adds a tab to the tab host  */
	
	private static void addTab(MyChannelsPagerActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
	    tabSpec.setContent(activity.new TabFactory(activity));
	    tabHost.addTab(tabSpec);
	}
	
	/** Creates empty tab contents (implementation of TabHost.TabContentFactory) */
    class TabFactory implements TabHost.TabContentFactory {        
        private final Context mContext;
        
        /** Constructor which just takes context */
        public TabFactory(Context context) {
                mContext = context;        
        }        
        /** Overriden method which creates a tab with width and height of 0 */
        @Override
        public View createTabContent(String tag) {
                // A zero-size view, so the TabHost content area takes no room.
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);                
                return v;                
        }        
    }	
    /** Maintains extrinsic info of a tab's construct  */
    private class TabInfo {
        private String tag;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;
        
        /** Constructor to setup tab info  */
        TabInfo(String tag, Class<?> clazz, Bundle args) {
                this.tag = tag;
                this.clss = clazz;
                this.args = args;
        }
    }
        
	/**
	 * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment under its
	 * tag for that position.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The titles match the tab indicator texts set in initialiseTabHost.
			String result = "Empty";
			
			switch (position) {
				case 0:
					result = "Channels";
					break;
				case 1:
					result = "Invites";
					break;
				default:
					result ="Empty";
			}
			
			return result;
		}
		
		@Override
		public Fragment getItem(int index) {
			Fragment result = null;
			
			switch (index) {
				case 0:
					result = getMyChannelsFragment();
					break;
				case 1:			
					result = getChannelsInvitesFragment();
					break;
				// An index past 1 falls back to the channels page; getCount keeps the pager to
				// indexes 0 and 1.
				default:
					result = getMyChannelsFragment();
			}
			return result;
		}

		@Override
		public int getCount() {
			return NUMBER_OF_PAGES;
		}
	}
	
	private void initMenu() {
		final ActionMenu am = (ActionMenu)findViewById(R.id.myChannelsMenu);
		am.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
		am.getTitle().setText("My channels");
		am.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
		am.getFirstButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	/**
	 * Caches the first result, so the pager, the page-change listener and the sync callback all
	 * work on one channels fragment.
	 */
	protected MyChannelsFragment getMyChannelsFragment(){
		if (myChannelsFragment == null){
			// A recreated activity gets the page back from the fragment manager under the pager's
			// tag, and the pager reuses that one without calling getItem.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myChannelsViewPager + ":0");
			myChannelsFragment = restored != null ? (MyChannelsFragment) restored : MyChannelsFragment.newInstance();
		}
		return myChannelsFragment;
	}
	
	protected ChannelsInvitesFragment getChannelsInvitesFragment(){
		if (channelsInvitesFragment == null){
			// Same lookup for the invites page, under the pager tag ending in position 1.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myChannelsViewPager + ":1");
			channelsInvitesFragment = restored != null ? (ChannelsInvitesFragment) restored : ChannelsInvitesFragment.newInstance();
		}
		
		return channelsInvitesFragment;
	}
	
	private void goBack() {
		finish();
	}
	
	/**
	 * Started on each resume, so every return to this screen resynchronizes channels and invites.
	 */
	private void syncDB(){
		final RequestCallback requestCallback = new RequestCallback() {
			@Override
			public void onSuccess(final Response response) {
				// After a successful sync, both lists are reloaded from the local store, and the
				// DAO is closed on both outcomes. Pages not yet added by the pager read the store
				// themselves once they are.
				if (getChannelsInvitesFragment().isAdded()) {
					getChannelsInvitesFragment().showDBInvites();
					getMyChannelsFragment().showDBChannels();
				}
				
				channelDao.close();
			}
			
	
			@Override
			public void onError(final MobbError mobbError) {
				Log.e("MyChannelsPagerActivity", "couldn't sync channels" + mobbError.getMessage());
				channelDao.close();
			}
		};
		
		channelDao.synchronizeChannelsInvites(requestCallback);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		syncDB();
	}

	/**
	 * Returns the DAO created in onCreate; null if called before onCreate runs.
	 */
	public ChannelDao getChannelDao() {
		return channelDao;
	}
	
}
