/*
 * Shows a map of nearby channels, posts, users and clusters above a list, switched between a
 * channels tab and a content tab. Each tab installs a MapUpdateListener that requests pins for the
 * visible corners. A 500 ms timer calls it when the map moves beyond the area last loaded, and the
 * first location fix calls it directly. The response's coords become the domain Rect in
 * microdegrees, and pins outside it are dropped. New pins are merged into pins, clustered by
 * PathFinder and drawn on four MapOverlays, with marker images swapped in as they load. The list
 * shows channels, or content rows, and more top-rated items are appended as the user scrolls to
 * the end.
 */
package com.garvaro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.garvaro.MapOverlay;
import com.garvaro.MobbOverlayItem;
import com.garvaro.adapter.ChannelsAdapter;
import com.garvaro.adapter.ContentAdapter;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.AbstractEntity;
import com.garvaro.dto.Account;
import com.garvaro.dto.Channel;
import com.garvaro.dto.Content;
import com.garvaro.dto.MapPin;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.OverlayClickListener;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.MapMarkerUtil;
import com.garvaro.util.PathFinder;
import com.garvaro.view.MapUpdateListener;
import com.garvaro.view.MobbMapView;
import com.garvaro.view.MoveListener;
import com.garvaro.view.ZoomListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen changes go through navigateTo with a target activity class and, for most, a Bundle of
 * int and string extras.
 */
public class ChannelsActivity extends MobbMapActivity {

    /**
     * Heights in dp that setupMapHeight subtracts from the visible window height; getViewPxHeight
     * converts them to pixels.
     */
    public static final int COUNTER_HEIGHT_DIP = 25;
    public static final int MENU_HEIGHT_DIP = 50;
    /**
     * Number of top-rated items appended each time the content list is scrolled to its end; see
     * showContentTop100.
     */
    private static final int lazyPortion = 5;
	FrameLayout layout;
	private MobbMapView map;
    /**
     * One overlay per pin type; createOverlays routes each clustered pin to the one that matches
     * its type string.
     */
    private MapOverlay postOverlay;
    private MapOverlay channelOverlay;
    private MapOverlay userOverlay;
    private MapOverlay clusterOverlay;
	
	/**
	 * Listener for the current tab, called by the 500 ms timer and on the first location fix;
	 * showChannels and showContent set it to channelUpdateListener or contentUpdateListener.
	 */
	private MapUpdateListener updateListener;
	private MapUpdateListener channelUpdateListener;
	private MapUpdateListener contentUpdateListener;
    /**
     * Which list and which pins are shown; a response that arrives after a tab switch checks this
     * before drawing anything.
     */
    enum Tab {CHANNELS, CONTENT}
    List<String> channelsNames = new ArrayList<String>();
    
    /**
     * Backs the channel list; loadChannelList replaces the whole list object when its request
     * succeeds.
     */
    List<Channel> channels = new ArrayList<Channel>();
    /**
     * Content rows shown in the list; setupContentList replaces it with the rows from a map
     * response, and showContentTop100 appends to it.
     */
    List<Content> contents = new ArrayList<Content>();
    /**
     * Top-rated content, fetched by loadContentTop100 and then handed out lazyPortion items at a
     * time.
     */
    List<Content> top100content = new ArrayList<Content>();

    /**
     * Profiles from the last content response, searched by getUserForContent to fill in the
     * author's name, avatar and gender.
     */
    private List<Profile> users = new ArrayList<Profile>();
	private ListView listView;
    private Tab currentTab = Tab.CHANNELS;

    /**
     * True from startTimer until the scheduled reload runs, so map moves in that time do not start
     * a second timer.
     */
    boolean waitForTimer;
    Timer timer;
    /**
     * Area covered by the last map response, in microdegrees: x is longitude and y is latitude,
     * with left/top at the west/south corner. It is null until a response with coords arrives, and
     * pins and overlay items outside it are dropped.
     */
    private Rect domain;
    /**
     * Sent back as the previous parameter on the next map request; showChannels and showContent
     * set it to null, so the first request for a tab omits it.
     */
    private JSONObject previousCoords; // last coordinates in json
	/**
	 * Last position passed to Request.setMyLocation; moves smaller than the threshold in
	 * setupLocation are not sent.
	 */
	private GeoPoint previousMyLocation;
    private View mapContainer;
    /**
     * Unclustered pins gathered across map loads, with no duplicates by equals; every redraw
     * clusters them again from scratch.
     */
    private final List<MapPin> pins = new ArrayList<MapPin>();
    /**
     * Stops the scroll handler from starting a fetch or an append while a top-rated request is
     * pending.
     */
    private boolean isContentLoading;
    private ImageView border;

	private ImageButton peopleToggle;
	private ImageButton talksToggle;
	private ImageButton creatorButton;

    private ContentAdapter contentAdapter;

    private ChannelsAdapter channelsAdapter;
    /**
     * Null when location was off in onCreate; every use outside setupLocation checks for null.
     */
    private MyLocationOverlay myLocation;
    /**
     * Order matters here. initMap looks up the list, toggles, border and map, which setMapHeader,
     * initControls and initTab then use. initTab shows the channels tab because currentTab starts
     * as CHANNELS. Registration with GCMBroadcastManager happens once the screen is built.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels_fragment);

        initMenu();
	    initMap();
	    setMapHeader();
	    initControls();
        initTab();
        GCMBroadcastManager.getInstance().register(this);
	}


	/**
	 * The two toggles switch tabs; each switch clears the map and reloads both the pins and the
	 * list.
	 */
	private void initControls() {

        talksToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannels();
            }
        });

        peopleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContent();
            }
        });
	}
	private void initTab() {
        switch (currentTab) {
            case CHANNELS:
                showChannels();
                break;
            case CONTENT:
                showContent();
                break;
        }
    }
	/**
	 * Sets up the top bar with no text title, a centered logo 200 px wide placed 5 px from the
	 * top, a messages button, and a button to the profile of Account's user id.
	 */
	private void initMenu() {
	    final ActionMenu menu = (ActionMenu) findViewById(R.id.channelsMenu);
	    menu.getTitle().setText("");
	    // initialize action menu
	    menu.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS, ActionMenu.ActionMenuLayout.TITLE_CENTER);
	    menu.getFirstButton().setImageResource(R.drawable.message_actionmenu_button);
	    menu.getFirstButton().setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            goToMessagesActivity();
	        }
	    });

	    menu.getSecondButton().setImageResource(R.drawable.profile_actionmenu_button);
	    menu.getSecondButton().setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            goToProfileActivity(Account.getInstance().getUserId());
	        }
	    });

	    final ImageView logo = new ImageView(this);
	    logo.setImageResource(R.drawable.logo);
	    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200 , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	    params.setMargins(0, 5, 0, 0);
	    menu.setTitleView(logo, params);
	}
	
	private void goToMessagesActivity() {
		navigateTo(MessagesActivity.class);
	}
	private void goToCreateChannelActivity() {
        navigateTo(ChannelCreateActivity.class);
    }
	
	/**
	 * Passes the id as the int extra profileId.
	 */
	private void goToProfileActivity(int userId) {
        final Bundle options = new Bundle();
        options.putInt("profileId", userId);
		navigateTo(ProfileActivity.class, options);
	}
	
	private void goToAddContentActivity() {
        navigateTo(ContentCreateActivity.class);
    }
	/**
	 * Builds the two tab listeners, each of which reloads that tab's pins for the current view,
	 * and then sizes the map. Neither listener is active until setUpdateListener picks it.
	 */
	private void setMapHeader() {
		channelUpdateListener = new MapUpdateListener() {
			@Override
			public void update() {
				loadChannelMap();
			}
		};
		contentUpdateListener = new MapUpdateListener() {
			@Override
			public void update() {
			    loadContent();
			}
		};
		setupMapHeight();
	}
	
	/**
	 * The first adapter is built on the channels list, which is then emptied, so the list starts
	 * blank; loadChannelList later swaps in a new list and adapter. The map listener is set last,
	 * and from then on moves trigger channel reloads.
	 */
	private void setupChannelList() {
		channelsAdapter = new ChannelsAdapter(this, R.layout.channels_list_item,channels);
		channelsNames.clear();
		channels.clear();
		loadChannelMap();
		loadChannelList();
		listView.setAdapter(channelsAdapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is the map header added in initMap, so row positions are one ahead of
				// channel indexes. The handler reads the channels field, so it sees the list set
				// by loadChannelList.
				Channel channel = channels.get(position-1);
				goToChannelChatActivity(channel.getChannel_id(), channel.getTopic());
			}
		});
		
		setUpdateListener(channelUpdateListener);
	}
	/**
	 * Converts dp to pixels using the display density and rounds to the nearest whole pixel: at
	 * density 1.5, 25 dp is 37.5 px and rounds to 38.
	 */
	private int getViewPxHeight(int dip) {
	    final Resources r = getResources();
	    final float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	    		dip,
	            r.getDisplayMetrics());
	    return Math.round(h);
	}
	
	/**
	 * The height is the visible window frame minus the counter and menu strips: at density 2.0, a
	 * 1200 px frame gives 1200 - 50 - 100 = 1050 px.
	 */
	private void setupMapHeight() {
		final Window window = getWindow(); 
		final Rect windowSize = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(windowSize); 			
        int height = windowSize.height() - getViewPxHeight(COUNTER_HEIGHT_DIP) - getViewPxHeight(MENU_HEIGHT_DIP);
		setMapHeight(height);
	}

    /**
     * Marks the channels toggle, clears every pin and overlay, and forgets previousCoords, so the
     * tab's first request omits previous. The create button then opens ChannelCreateActivity.
     */
    private void showChannels() {
    	currentTab = Tab.CHANNELS;
		talksToggle.setSelected(true);
    	peopleToggle.setSelected(false);		
        clearMap();
        previousCoords = null;
        creatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToCreateChannelActivity();
			}
		});
        setupChannelList();
    }
    
    /**
     * Resets the map the same way showChannels does. The listener is set before loadContent, so
     * later moves reload content. top100content is not cleared, so the scroll handler reuses a
     * list that was fetched earlier.
     */
    private void showContent() {
    	currentTab = Tab.CONTENT;
    	talksToggle.setSelected(false);
    	peopleToggle.setSelected(true);
        clearMap();
        previousCoords = null;
        creatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToAddContentActivity();
			}
		});
        setUpdateListener(contentUpdateListener);
        loadContent();
    }
    
    
    
    
    /**
     * Sends the view corners, the previous coords and the zoom level to the content search. One
     * response carries the pins, the profiles, the content rows and the coords that bound them.
     */
    private void loadContent() {
    	HashMap<String,Object> requestParams =  new HashMap<String, Object>();
    	
    	// corners holds south latitude, west longitude, north latitude and east longitude, in
    	// degrees; see getCorners.
    	double[] corners = getCorners();
    	requestParams.put("latitude1", corners[0]);
    	requestParams.put("longitude1", corners[1]);
    	requestParams.put("latitude2", corners[2]);
    	requestParams.put("longitude2", corners[3]);
    	if(previousCoords != null){
    		 requestParams.put("previous", previousCoords.toString());
    	}
    	requestParams.put("level", map.getZoomLevel());
    	RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // The same response is parsed three times, once for each entity class.
                final List<MapPin> pins = response.parseJSON(MapPin.class);
                // Replaced before setupContentList runs, so the new ContentAdapter is given the
                // profiles that match the new rows.
                users  = response.parseJSON(Profile.class);
            	Rect domain = null;
            	try {
            	    previousCoords = response.getJsonResult().getJSONObject("coords");
					// Scaled to microdegrees to match the Rect built in the move listener:
					// longitudes are x and latitudes are y, so the Rect runs west to east and
					// south to north. For example, coords from 52.50/13.30 to 52.52/13.40 give
					// Rect(13300000, 52500000, 13400000, 52520000).
					int y1 = (int) (previousCoords.getDouble("latitude1") * 1E6);
					int y2 = (int) (previousCoords.getDouble("latitude2") * 1E6);
            	    int x1 = (int) (previousCoords.getDouble("longitude1") * 1E6);
            	    int x2 = (int) (previousCoords.getDouble("longitude2") * 1E6);
            	    domain = new Rect(x1,y1,x2,y2);                           	    
            	} catch (JSONException e) {
            	    // Without coords, domain stays null, and setDomain(null) keeps every pin and
            	    // lets any later move start a reload.
            	    Log.e("Post map loading ", " response json does not have coords " +  e.getMessage());
            	}
            	// A response can arrive after the user has switched tabs. Pins and the content list
            	// are shown only if the content tab is still shown, but the domain is updated either
            	// way.
            	if(pins.size() > 0 && currentTab == Tab.CONTENT) {
            		putMapPins(pins, domain);
            	}
            	// The pruning inside putMapPins reads the domain field rather than its argument,
            	// so it still uses the previous domain. The new domain takes effect for the next
            	// prune and for the move check.
            	setDomain(domain);
            	if(currentTab == Tab.CONTENT) {
            		setupContentList(response.parseJSON(Content.class));
            	}
            }
			
			@Override
			public void onError(MobbError error) {
				Log.e("Channels Fragment", "Error occurred while loading content:" +  error.getMessage());
			}
		};
		
		Request.getResource("v2/people/search/map/", requestParams, callback);
    }
    /**
     * Fetches top-rated content for the current view and keeps all of it. It then shows the first
     * slice after the rows that are already displayed.
     */
    private void loadContentTop100() {
    	HashMap<String,Object> requestParams =  new HashMap<String, Object>();
    	double[] corners = getCorners();
    	requestParams.put("latitude1", corners[0]);
    	requestParams.put("longitude1", corners[1]);
    	requestParams.put("latitude2", corners[2]);
    	requestParams.put("longitude2", corners[3]);
    	// Set before the request so onScroll does not start another; cleared in onSuccess after
    	// the new items are shown, or in onError so a later scroll can try again.
    	setIsContentLoading(true);
    	RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
            	// Both lists are cleared and refilled rather than reassigned, so each field keeps
            	// the same list object.
            	top100content.clear();
            	top100content.addAll(response.parseJSON(Content.class));
            	users.clear();
            	users.addAll(response.parseJSON(Profile.class));
            	showContentTop100();
            	setIsContentLoading(false);
            }
			@Override
			public void onError(MobbError error) {
				Log.e("Channels Fragment", "Error occurred while loading content:" +  error.getMessage());
				setIsContentLoading(false);
			}
		};
		Request.getResource("v2/people/search/rated/", requestParams, callback);
    }
    
    /* show portion of top100content to listview*/
    private void showContentTop100(){
    	List<Content> contentPortion;
    	// Appends the next lazyPortion items of top100content after those already shown, using
    	// contents.size() as the offset. E.g. with 23 loaded and 10 shown it adds items 10-14;
    	// with 20 shown it adds the last three, 20-22; with more shown than loaded (the view has
    	// shrunk since the map load) it adds none.
    	if(top100content.size() > contents.size() + lazyPortion) {
    		contentPortion = top100content.subList(contents.size(), contents.size() + lazyPortion);
    	} else {
    		contentPortion = top100content.subList(Math.min(contents.size(), top100content.size()), top100content.size());
    	}
    	// Appends the slice to contents, then notifies the adapter so the list redraws with the
    	// new rows.
    	contents.addAll(contentPortion);
    	contentAdapter.notifyDataSetChanged();
    }
    private void setIsContentLoading(boolean isContentLoading) {
    	this.isContentLoading = isContentLoading;
    }
    
    
    /**
     * The double cast through Object lets the List<AbstractEntity> argument stand as
     * List<Content>. Nothing checks the elements at this point, so an element that is not a
     * Content fails with ClassCastException only when it is read.
     */
    private void setupContentList(List<AbstractEntity> objects) {
    	this.contents = (List<Content>) (Object) objects;
		contentAdapter = new ContentAdapter(this, R.layout.content_list_item, contents, users);
		listView.setAdapter(contentAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Subtracting one skips the map header row at position 0.
				watchContent(contents.get(position - 1), view);
			}
		});
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisible,
					int visibleCount, int totalCount) {
				// totalCount includes the header. The last row is on screen when firstVisible +
				// visibleCount reaches totalCount: with 12 rows, first visible 7 and 5 visible
				// gives 12, so more rows load. The first time this fetches the top-rated list, and
				// later times append from it.
				if(totalCount > 6 && !isContentLoading){
					boolean loadMore = firstVisible + visibleCount >= totalCount;
                    if(loadMore) {
                        if(top100content.size() == 0){
                        	loadContentTop100();
                        } else {
                        	showContentTop100();
                        }
                    }
				}
			}
		});
		
		// Clears any loading flag left over from the earlier list, so the new list's scroll
		// handler is able to load.
		setIsContentLoading(false);
	}
    
    
    /**
     * Passes the post and its author to ContentActivity; name, avatar and gender are added only
     * when the author is found in users.
     */
    private void watchContent(Content content, View row) {
    	final Bundle params = new Bundle();
    	params.putInt("id", content.getPost_id());
    	params.putInt("profileId", content.getUser_id());
    	params.putString("capture", content.getMessage());
    	params.putString("thumb", content.getPhoto_thumb());
        final Profile profile = getUserForContent(content);
        if(profile != null) {
            params.putString("name", profile.getName());
            params.putString("avatar", profile.getAvatar());
            params.putInt("gender", profile.getSex());
        }
		navigateTo(ContentActivity.class, params);
	} 
    
    
    /**
     * Searches users linearly by user id using equals and returns the first match, or null when no
     * profile matches or users is empty.
     */
    public Profile getUserForContent(Content content){
    	for (Profile userProfile:users) {
    		if(userProfile.getUser_id().equals(content.getUser_id())) {
    			return userProfile;
    		}
    	}
    	return null;
    }
    
	
	
	
    /**
     * Loads channel pins for the view. It sends the corners, the user's position when known, the
     * previous coords and the zoom level. Pins are drawn only if the channels tab is still shown,
     * while the domain is updated either way.
     */
    public void loadChannelMap() {
        HashMap<String,Object> requestParams =  new HashMap<String, Object>();        
        double[] corners = getCorners();


        requestParams.put("latitude1", corners[0]);
        requestParams.put("longitude1", corners[1]);
        requestParams.put("latitude2", corners[2]);
        requestParams.put("longitude2", corners[3]);
        try {
            // When no location is available, the NullPointerException is logged and the request
            // goes without latitude and longitude.
            final Location myLocation = GarvaroApp.getMyLocation();
            requestParams.put("latitude", myLocation.getLatitude());
            requestParams.put("longitude", myLocation.getLongitude());
        } catch (NullPointerException e) {
            Log.e("ChannelFragments ", e.toString());
        }
        
        if(previousCoords != null){
           requestParams.put("previous", previousCoords.toString());
        }
        
        requestParams.put("level", map.getZoomLevel());
        
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {                    
                final List<MapPin> mapPins = response.parseJSON(MapPin.class);
                Rect domain = null;
                try {
                    // Coords are handled the same way as in loadContent.
                    previousCoords = response.getJsonResult().getJSONObject("coords");
                    int y1 = (int) (previousCoords.getDouble("latitude1") * 1E6);
                    int y2 = (int) (previousCoords.getDouble("latitude2") * 1E6);
                    int x1 = (int) (previousCoords.getDouble("longitude1") * 1E6);
                    int x2 = (int) (previousCoords.getDouble("longitude2") * 1E6);
                    domain = new Rect(x1,y1,x2,y2);
                } catch (JSONException e) {
                    Log.e("ChannelsActivity", "error while loading channel pins: " + e.getMessage());
                }                        
                if(mapPins.size() > 0 && currentTab == Tab.CHANNELS) {
                	putMapPins(mapPins, domain);
                }                                                
                setDomain(domain);
            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelFragment","http request error "+ error.getErrorCode());
            }
        };
		Request.getResource("v2/channels/search/map/", requestParams, callback);
	}
	
	/**
	 * Lists nearby channels by position only, not by the map bounds; without a location the
	 * request carries no parameters.
	 */
	public void loadChannelList() {
        HashMap<String,Object> requestParams =  new HashMap<String, Object>();
        
        Location myLocation = GarvaroApp.getMyLocation();
        if (myLocation != null) {
    	    requestParams.put("latitude", myLocation.getLatitude());
            requestParams.put("longitude", myLocation.getLongitude());
        }
        
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {                    
                // The field gets a new list object. The new adapter uses the backgrounded item
                // layout, unlike the adapter set first in setupChannelList.
                channels = response.parseJSON(Channel.class);

                channelsAdapter = new ChannelsAdapter(ChannelsActivity.this, R.layout.channels_backgrounded_list_item,channels);
                listView.setAdapter(channelsAdapter);
            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelFragment","http request error "+ error.getErrorCode());
            }
        };
		Request.getResource("v2/channels/search/local/", requestParams, callback);
	}

	
    /**
     * Inflates the map container once and adds it as the list's header, so the map scrolls with
     * the rows and occupies position 0.
     */
    private void initMap() {
    	listView = (ListView) findViewById(R.id.channels_list);
		if (mapContainer == null) {
			mapContainer = getLayoutInflater().inflate(R.layout.channels_map_fragment_activity, null, false);
		}
		listView.addHeaderView(mapContainer, null, true);

		border = (ImageView) findViewById(R.id.border);
		peopleToggle = (ImageButton) findViewById(R.id.peopleToggle);
        talksToggle = (ImageButton) findViewById(R.id.talksToggle);
        creatorButton = (ImageButton) findViewById(R.id.creatorButton);
        map = (MobbMapView) findViewById(R.id.map);
    	
        
        // checkProviders must come before initOverlays: setupLocation creates myLocation, which
        // initOverlays adds to the map. When location is off, myLocation stays null and is not
        // added.
        checkProviders();
    	
        initOverlays();
        
        // Reads the visible corners in microdegrees into a Rect with the same axes as domain. A
        // 500 ms reload is scheduled in two cases, provided no timer is already pending. One is
        // when no domain is known yet. The other is when the view reaches outside domain and a
        // listener is set.
        map.setMoveListener(new MoveListener() {	   		
			@Override
			public void move() {				    		
				int top = map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLatitudeE6();
				int left = map.getProjection().fromPixels(0, 0).getLongitudeE6();
				int bottom = map.getProjection().fromPixels(0, 0).getLatitudeE6();
				int right = map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLongitudeE6();
				
				Rect current = new Rect(left, top, right, bottom);
				if( (domain == null || !domain.contains(current) && updateListener != null) && !waitForTimer ) {
		    		startTimer();
				}
			}
	   	});
        map.setZoomListener(new ZoomListener() {			
			@Override
			public void onChanged() {
	    		onZoomChanged();
			}
		});      
    }
    
    
	/**
	 * The four overlays share one default drawable, and each item later sets its own marker. They
	 * are added as post, user, channel and cluster, then the location overlay when one exists.
	 * clearMap calls this again to replace all of them.
	 */
	private void initOverlays() {
		final Drawable pinDrawable = getResources().getDrawable(R.drawable.channel_pin);

        postOverlay = new MapOverlay(pinDrawable, this);
        channelOverlay = new MapOverlay(pinDrawable, this);
        userOverlay = new MapOverlay(pinDrawable, this);
        clusterOverlay = new MapOverlay(pinDrawable, this);
        
        map.getOverlays().add(postOverlay);
        map.getOverlays().add(userOverlay);
        map.getOverlays().add(channelOverlay);
        map.getOverlays().add(clusterOverlay);
        if (myLocation != null) {
            map.getOverlays().add(myLocation);
        }
	}

	/**
	 * Clears the overlays, keeps only the pins inside the current domain (all of them while no
	 * domain is known) and reclusters them at 50.0 for the new zoom.
	 */
	private void onZoomChanged() {
		clearOverlays();
		clearPinsForDomain();
		createOverlays(PathFinder.clusterize(map, pins, 50.0));
	}

	/**
	 * A one-shot 500 ms delay that turns a run of map moves into a single reload. The TimerTask
	 * runs on the timer's own thread, so the flag reset and the listener call are posted to the UI
	 * thread. timer is replaced on each call, and onDestroy cancels only the latest one.
	 */
	private void startTimer() {
	  timer =	new Timer();	   		
	  waitForTimer = true;
	  timer.schedule(new TimerTask() {

		@Override
		public void run() {
			// The timer has done its one task: its thread ends here.
			timer.cancel();
			Runnable runnable = new Runnable() {
		          @Override
		          public void run() {
		          	waitForTimer = false;
		          	updateListener.update();
		          }
		      };
		      runOnUiThread(runnable);
		}
	  }, 500);   
	}
	
    /**
     * Creates the location overlay only when the GPS or network provider is on. Otherwise it asks
     * the user to open location settings and leaves myLocation null.
     */
    private void checkProviders() {
		if(! isLocationEnabled()) {
			promptEnableLocationProvider();
		} else {
			setupLocation();
		}
	}
	
	private boolean isLocationEnabled() {
		LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
	    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
	    		||
	        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	        return true;
	    }               
	    return false;
	}
	
	/**
	 * Wraps MyLocationOverlay so position changes are pushed to Request, then starts updates and
	 * sets zoom 16. Once the first fix arrives, it centers the map on that fix and reloads pins.
	 */
	public void setupLocation() {
		myLocation = new MyLocationOverlay(this, map) {
			@Override
			public void onLocationChanged(Location location) {
				GeoPoint myLocation = getMyLocation();
				if(myLocation != null) {
					if(previousMyLocation != null) {
						// At latitude 52.5 degrees (52500000 microdegrees), the 1E-5 threshold is
						// 525 microdegrees, so a change of 600 is sent and a change of 400 is not.
						int latitudeDiff = myLocation.getLatitudeE6() - previousMyLocation.getLatitudeE6();
						int longtudeDiff = myLocation.getLongitudeE6() - previousMyLocation.getLongitudeE6();
						// relative change of either coordinate
						if( Math.abs((double) latitudeDiff / myLocation.getLatitudeE6()) > 1E-5 || 
						Math.abs((double) longtudeDiff / myLocation.getLongitudeE6()) > 1E-5 ) {
							Request.setMyLocation(myLocation);
							previousMyLocation = myLocation;
						}
					} else {
						// The first fix is always sent.
						Request.setMyLocation(myLocation);
						previousMyLocation = myLocation;
					}
				}
				// The superclass still handles every location, whether or not it was sent to
				// Request.
				super.onLocationChanged(location);
			}
		};
		myLocation.enableMyLocation();
		map.getController().setZoom(16);
		
		myLocation.runOnFirstFix(new Runnable() {
		    public void run() {
		    	 // Map changes are posted with runOnUiThread so they run on the UI thread.
		    	 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						map.getController().setCenter(myLocation.getMyLocation());
						// Calls whichever tab listener is current at that moment, loading pins for
						// the new center directly rather than through the timer.
						updateListener.update();
					}
				});
		    }
		});
	}

    /**
     * Settings opens the system location settings screen, and Cancel only closes the dialog.
     */
    private void promptEnableLocationProvider() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Currently all location services are switched off. Would you like to enable them?")
               .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                 goToLocationSettings();
                 dialog.dismiss();
           }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
           }
        });
        
        AlertDialog alert = dialog.create();
        alert.show();
	}

    private void goToLocationSettings() {
    	Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(settingsIntent);
	}	
	/*------------------- CLEAR MAP ------------------------*/
    private void clearPinsForOverlay(MapOverlay overlay) {
        // A null domain keeps every item. Rect.contains is half-open (left <= x < right, top <= y
        // < bottom), so a pin exactly on the east or north edge counts as outside. Items are
        // collected first and removed afterwards, so the item collection isn't changed while it is
        // being iterated. emptyOverlay then removes whatever is left, so the overlay always ends
        // empty.
        List<MobbOverlayItem> itemsToRemove = new ArrayList<MobbOverlayItem>();
        final Iterator<MobbOverlayItem> iterator = overlay.getItems().iterator();
        while (iterator.hasNext()) {
            final MobbOverlayItem postPin = iterator.next();
            int x = postPin.getPoint().getLongitudeE6();
            int y = postPin.getPoint().getLatitudeE6();
            if (domain != null && !domain.contains(x, y)) {
                itemsToRemove.add(postPin);
            }
        }
        Iterator<MobbOverlayItem> iterator2 = itemsToRemove.iterator();
        while (iterator2.hasNext()) {
            final MobbOverlayItem postPin = iterator2.next();
            overlay.removeOverlayItem(postPin);
        }
        emptyOverlay(overlay);
    }
    
    /**
     * Copies every item into a separate list before removing them, so removeOverlayItem is not
     * called on the collection that is being iterated.
     */
    private void emptyOverlay(MapOverlay overlay) {
        List<MobbOverlayItem> itemsToRemove = new ArrayList<MobbOverlayItem>();
        final Iterator<MobbOverlayItem> iterator = overlay.getItems().iterator();
        while (iterator.hasNext()) {
            final MobbOverlayItem postPin = iterator.next();
            itemsToRemove.add(postPin);
        }
        
        Iterator<MobbOverlayItem> iterator2 = itemsToRemove.iterator();
        while (iterator2.hasNext()) {
            final MobbOverlayItem pin = iterator2.next();
            overlay.removeOverlayItem(pin);
        }
    }
    
    /**
     * Drops pins outside domain from pins, with the same half-open test; a null domain keeps
     * them all. Coordinates are scaled to microdegrees to match the Rect, e.g. 52.5
     * becomes 52500000; the cast truncates toward zero.
     */
    private void clearPinsForDomain() {
        List<MapPin> itemsToRemove = new ArrayList<MapPin>();
        final Iterator<MapPin> iterator = pins.iterator();
        while (iterator.hasNext()) {
            final MapPin postPin = iterator.next();
            int x = (int) (postPin.getLongitude() * 1E6);
            int y = (int) (postPin.getLatitude() * 1E6);
            if (domain != null && !domain.contains(x, y)) {
                itemsToRemove.add(postPin);
            }
        }
        Iterator<MapPin> iterator2 = itemsToRemove.iterator();
        while (iterator2.hasNext()) {
            final MapPin postPin = iterator2.next();
            pins.remove(postPin);
        }
    }

    /**
     * All four overlays end with no items after this runs.
     */
    private void clearOverlays() {
        clearPinsForOverlay(postOverlay);
    	clearPinsForOverlay(channelOverlay);
        clearPinsForOverlay(userOverlay);
        clearPinsForOverlay(clusterOverlay);
    }
    
    public void setDomain(Rect domain) {
        this.domain = domain;
    } 
    
    /**
     * With a non-null domain, the overlays are emptied and pins is pruned first. With a null
     * domain, nothing is cleared, and the new items are added beside the existing ones. In both
     * cases, new pins are merged, BinaryTaskPool.clearQueue is called, and all pins are clustered
     * again before overlays are built.
     */
    public void putMapPins(List<MapPin> mapPins, Rect domain) {
        Log.d("Garvaro/ChannelsActivity: started putting ", System.currentTimeMillis() +  " ");
        if(domain != null) {
            clearOverlays();
            clearPinsForDomain();
        }
        mergePins(mapPins);
        BinaryTaskPool.clearQueue();
        createOverlays(PathFinder.clusterize(map, pins, 50.0));
        Log.d("Garvaro/ChannelsActivity: finished putting ", System.currentTimeMillis() +  " ");
    }


    /**
     * Adds only pins that are not already held, comparing by MapPin.equals; each new pin costs a
     * scan of the whole list.
     */
    private void mergePins(List<MapPin> newpins) {
        for (MapPin pin : newpins) {
            if(!pins.contains(pin)) {
                pins.add(pin);
            }
        }
    }

    /**
     * Turns each clustered pin into an overlay item on the overlay that matches its type string:
     * channel, post, user or cluster. A pin with any other type gets no item.
     */
    private void createOverlays(List<MapPin> clusteredPins){
        for (final MapPin mapPin : clusteredPins) {      	
            int latitude = (int) (mapPin.getLatitude() * 1E6);
            int longitude = (int) (mapPin.getLongitude() * 1E6);
            GeoPoint point = new GeoPoint(latitude, longitude);
            if(mapPin.getType().equals("channel")) {                	
            	 MobbOverlayItem overlayItem = new MobbOverlayItem(point);
                 overlayItem.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, null, this));
                 // Bounds (0, -h, w, 0) put the marker's bottom-left corner on the point, so the
                 // image extends up and to the right of it.
                 int h = overlayItem.getMarker(0).getIntrinsicHeight();
                 int w = overlayItem.getMarker(0).getIntrinsicWidth();                
                 overlayItem.getMarker(0).setBounds(0, -h, w, 0);
                 overlayItem.setClickListener(new OverlayClickListener() {
                	 @Override
                	 public void onClick() {
                		 goToChannelChatActivity(mapPin.getChannel_id(), mapPin.getTopic());
                	 } 
                 });
                 channelOverlay.addOverlayItem(overlayItem);
            } 
            
            if(mapPin.getType().equals("post")) {
                // A placeholder marker shows at once and is swapped for one built from each image
                // that arrives (the loading image, then the downloaded one), as long as the marker
                // shown is still on the current overlay; on error the placeholder stays.
                final MobbOverlayItem overlayItem = new MobbOverlayItem(point);
                overlayItem.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, null, this));
                int h = overlayItem.getMarker(0).getIntrinsicHeight();
                int w = overlayItem.getMarker(0).getIntrinsicWidth();                
                overlayItem.getMarker(0).setBounds(0, -h, w, 0);
                // The placeholder item has no click listener; getOverlayItem attaches one only
                // when an image arrives.
                postOverlay.addOverlayItem(overlayItem);
                RequestCallback callback = new RequestCallback() {
                    // Tracks the item that is currently on the overlay, so a later image replaces
                    // the previous image rather than looking for the placeholder.
                    private MobbOverlayItem shown = overlayItem;

                    @Override
                    public void onSuccess(Response response) {
                        // Not after the overlays were cleared, reclustered or rebuilt.
                        if (postOverlay.getItems().contains(shown)) {
                            postOverlay.removeOverlayItem(shown);
                            shown = getOverlayItem(mapPin, response.getBitmap());
                            postOverlay.addOverlayItem(shown);
                        }
                    }

                    @Override
                    public void onError(MobbError error) {
                        Log.e(getClass().getName(), error.getMessage());
                    }
                };
                Request.getBinaryResource(mapPin.getPhoto(), callback);
            }
            
            // User pins work like post pins, but the image comes from Request.getAvatar with a new
            // Profile whose only field set is the pin's sex.
            if(mapPin.getType().equals("user")) {
                final MobbOverlayItem overlayItem = new MobbOverlayItem(point);
                overlayItem.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, null, this));
                int h = overlayItem.getMarker(0).getIntrinsicHeight();
                int w = overlayItem.getMarker(0).getIntrinsicWidth();                
                overlayItem.getMarker(0).setBounds(0, -h, w, 0);
                userOverlay.addOverlayItem(overlayItem);
                RequestCallback callback = new RequestCallback() {
                    private MobbOverlayItem shown = overlayItem;

                    @Override
                    public void onSuccess(Response response) {
                        // Not after the overlays were cleared, reclustered or rebuilt.
                        if (userOverlay.getItems().contains(shown)) {
                            userOverlay.removeOverlayItem(shown);
                            shown = getOverlayItem(mapPin, response.getBitmap());
                            userOverlay.addOverlayItem(shown);
                        }
                    }

                    @Override
                    public void onError(MobbError error) {
                        Log.e(getClass().getName(), error.getMessage());
                    }
                };
                Profile profile = new Profile();
                profile.setSex(mapPin.getSex());
                Request.getAvatar(mapPin.getPhoto(), profile, callback);
            }
            
            // Tapping a cluster opens nothing; it zooms the map to fit the cluster's member pins.
            if(mapPin.getType().equals("cluster")) {
            	MobbOverlayItem overlayItem = new MobbOverlayItem(point);
                overlayItem.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, null, this));
                int h = overlayItem.getMarker(0).getIntrinsicHeight();
                int w = overlayItem.getMarker(0).getIntrinsicWidth();                
                overlayItem.getMarker(0).setBounds(0, -h, w, 0);
                overlayItem.setClickListener(new OverlayClickListener() {               	 
               	 @Override
               	 public void onClick() {
               		zoomToCluster(mapPin);
               	 } 
                });
                clusterOverlay.addOverlayItem(overlayItem);
            }
        } 
        // Redraws the map once, after all the items are added.
        map.invalidate();
    }    
    /**
     * Fits the view to the bounding box of the cluster's members and recenters on it. It needs at
     * least one member, because Collections.max throws NoSuchElementException on an empty list.
     */
    private void zoomToCluster(MapPin cluster) {
          	
    	List<Double> longitudes = new ArrayList<Double>(cluster.getPins().size());
    	List<Double> latitudes = new ArrayList<Double>(cluster.getPins().size());
    	     	
    	for (MapPin pin : cluster.getPins()) {
    		longitudes.add(pin.getLongitude());
    		latitudes.add(pin.getLatitude());
		}
    	
		final int maxLongitude = (int) (Collections.max(longitudes) * 1e6);
		final int minLongitude = (int) (Collections.min(longitudes) * 1e6);
		final int maxLatitude = (int) (Collections.max(latitudes) * 1e6);
		final int minLatitude = (int) (Collections.min(latitudes) * 1e6);
		// Spans are in microdegrees: members at latitudes 52.50 and 52.52 give a span of 20000 and
		// a center latitude of 52510000. The sums cannot overflow an int because they stay within
		// 360000000.
		map.getController().zoomToSpan( Math.abs( maxLatitude - minLatitude ), Math.abs( maxLongitude - minLongitude ) );
		map.getController().animateTo(new GeoPoint( (maxLatitude + minLatitude)/2, 
    	(maxLongitude + minLongitude)/2 ));
		// Prunes and reclusters right away, for the new view.
		this.onZoomChanged();
		map.invalidate();
    }
   
   
    /**
     * Passes the post id as the int extra id and its author as profileId.
     */
    private void goToContentActivity (Integer contentId, Integer profileId) {
    	Bundle args = new Bundle();
    	args.putInt("id", contentId);
    	args.putInt("profileId", profileId);    	
		navigateTo(ContentActivity.class, args);
    }    
   
  
    /**
     * Passes the channel id as the int extra id and the topic as the string extra name.
     */
    private void goToChannelChatActivity(Integer channelId, String channelName) {
        Bundle args = new Bundle();
        args.putInt("id", channelId);
        args.putString("name", channelName);
        navigateTo(ChannelPagerActivity.class, args);
    }
    
    /**
     * Builds the item that replaces a placeholder, using a marker made from the loaded bitmap. It
     * attaches a click listener for post pins (opening the post) and for user pins (opening the
     * profile), and no listener for any other type.
     */
    public MobbOverlayItem getOverlayItem(final MapPin mapPin, Bitmap bitmap){
		 MobbOverlayItem item = new MobbOverlayItem(new GeoPoint((int) (mapPin.getLatitude() * 1E6), (int) (mapPin.getLongitude() * 1E6)));               		
		 item.setMarker(MapMarkerUtil.getMarkerDrawable(mapPin, bitmap, this));
		 int h = item.getMarker(0).getIntrinsicHeight();
         int w = item.getMarker(0).getIntrinsicWidth();                
         item.getMarker(0).setBounds(0, -h, w, 0);
		 if(mapPin.getType().equals("post")) {
         	item.setClickListener(new OverlayClickListener() {
         		@Override
         		public void onClick() {
         			goToContentActivity(mapPin.getPost_id(), mapPin.getUser_id());
         		}
         	});			
         }
		 if(mapPin.getType().equals("user")) {
		 	item.setClickListener(new OverlayClickListener() {	         		
         		@Override
         		public void onClick() {
         			goToProfileActivity(mapPin.getUser_id());
         		}
         	});			
		 }
         return item; 		
	}
    
    /**
     * Returns the south latitude, west longitude, north latitude and east longitude in degrees.
     * These are read from the bottom-right and top-left pixels and divided by 1E6.
     */
    public double[] getCorners() {
    	double[] corners = {map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLatitudeE6()/1E6,
    						map.getProjection().fromPixels(0, 0).getLongitudeE6()/1E6, 
    						map.getProjection().fromPixels(0, 0).getLatitudeE6()/1E6,
    						map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLongitudeE6()/1E6}; 
    	return corners;
    }
  	
	public void setUpdateListener(MapUpdateListener updateListener) {		
		this.updateListener = updateListener;		
	}
   
	/**
	 * Empties the map's overlay list, including the location overlay, and clears all pins, then
	 * builds four new overlays. Image callbacks that still hold old items then find nothing to
	 * replace.
	 */
	public void clearMap() {
    	if(!map.getOverlays().isEmpty()) {
    		map.getOverlays().clear();
    		map.invalidate();
    	}
    	pins.clear();
    	initOverlays();
	}
	
	/**
	 * The map is 72 dp shorter than the border, which gets the full height.
	 */
	public void setMapHeight(int height) {
		map.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				 height - getViewPxHeight(72) ));
		border.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				 height));
	}
	
    /**
     * Saved in onPause and restored in onResume.
     */
    private GeoPoint mapCenter;
    private int zoomLevel;


    /**
     * mapCenter is null until the first onPause, so the first resume leaves the map as
     * setupLocation and the user left it. Later resumes hide and show the map, then restore the
     * saved center and zoom.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Location updates, stopped in onPause, start again.
        if (myLocation != null) {
            myLocation.enableMyLocation();
        }
        if (mapCenter != null) {
        	map.setVisibility(View.GONE);
        	map.setVisibility(View.VISIBLE);
            map.getController().setCenter(mapCenter);
            map.getController().setZoom(zoomLevel); 

        }
    }

    /**
     * Saves the view for onResume and stops location updates while the screen is not in front.
     */
    @Override
    public void onPause() {
        mapCenter = map.getMapCenter();
        zoomLevel = map.getZoomLevel();
        if (myLocation != null) {
            myLocation.disableMyLocation();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending reload timer must not fire on a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
