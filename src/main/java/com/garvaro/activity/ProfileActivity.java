/*
 * Shows one user's profile: a list header with avatar, name, about text, birthday, interests and
 * friend controls, above a paged list of that user's posts. Profile data is read first from the
 * local ProfileDao cache, then replaced by a server copy that is written back to the cache. Posts
 * come in pages of five; fromId and isContentLoading together drive the scroll-triggered paging.
 * isSelfProfile, which compares profileId with the signed-in account, picks the edit or message
 * button, the friends or add-friend button, the channels button, interest editing and post
 * deletion.
 */
package com.garvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvaro.adapter.ConcreteContentAdapter;
import com.garvaro.dao.InterestDao;
import com.garvaro.dao.ProfileDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Content;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.menu.ActionMenu.ActionMenuButtons;
import com.garvaro.menu.ActionMenu.ActionMenuLayout;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends MobbActivity{
	
	private ImageView imageView;
	private TextView name;
	private TextView about;
	private TextView birthday;
	private ListView contentsList;
	private Button friendButton;
	private Button friendActionButton;
	private Button channelsButton;
	private Button editInterests;
	private TextView interests;
	private ActionMenu menu;
	private View header;
	private LinearLayout mainLayout;
	private ConcreteContentAdapter contentAdapter;
	private List<Content> contents;
    /**
     * The shown profile, package-visible. loadProfile sets it from the cache, so it can be null
     * when nothing is cached, and syncProfile replaces it with a new object built from the server
     * reply.
     */
    Profile profile;
    private ProfileDao profileDao;
	/**
	 * Post id of the last post in contents, sent as from_id to ask for the page after it; 0 until
	 * the first page arrives.
	 */
	private int fromId;
	/**
	 * True while a page request is pending, so scroll events don't send a second request.
	 */
	private boolean isContentLoading;
	/**
	 * Number of posts asked for in each request.
	 */
	private final int lazyPortion = 5;
	/**
	 * Id of the user whose profile is shown; -1 until onCreate reads it from the intent extras.
	 */
	private Integer profileId = -1;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_fragment);
        profile = new Profile();
        contents = new ArrayList<Content>();
        profileDao = new ProfileDao(this);
        profileId = -1;
        // Bundle.getInt gives 0 when the key is absent.
        profileId = getIntent().getExtras().getInt("profileId");
        // isSelfProfile is used by initMenu and initControls, so profileId has to be set first;
        // initControls looks up views inside the header, so setListHeader has to run before it.
        initMenu();
		setListHeader();
		initControls();
		loadProfile();		
        // The page callbacks use contentAdapter, so setupContentList creates it before loadContent
        // sends the first request.
        setupContentList();
        loadContent();
        // The context menu, and with it post deletion, is only offered on the user's own profile.
        if (isSelfProfile())
        	registerForContextMenu(contentsList);
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {        
        // The position counts the list header as row 0, as item clicks do.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        boolean isOk = false;
        int position = info.position;
        switch (item.getItemId()) {
	        case R.id.delete:
	        	// position 0 is the list header
	        	if (position >= 1)
	        		promptEnableContentDeletion(position - 1);
	        	isOk = true;
	        break;
	        default:
	            isOk = super.onContextItemSelected(item);
        }
        return isOk;
    }
    
    /**
     * position indexes contents, with the header already taken off. The owner check uses the
     * post's own user id, and other users' posts only get a toast.
     */
    private void deletePost(final int position) {
    	final Content post = contents.get(position);
    	if (post.getUser_id() == Account.getInstance().getUserId()) {
	    	final HashMap<String, Object> requestParams = new HashMap<String, Object>();
			RequestCallback callback = new RequestCallback() { 
				@Override
				public void onSuccess(Response response) {
					// The same index is removed after the server confirms, and the adapter is told
					// so the row disappears.
					contents.remove(position);
					contentAdapter.notifyDataSetChanged();
					Toast.makeText(ProfileActivity.this, "Photo was succesfully deleted" , Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(MobbError error) {
					Log.e("Garvaro/"  + this.getClass().getName(), error.getMessage());
				}
			};
	    	String path = "v2/user/" + post.getUser_id() + "/posts/" + post.getPost_id() + "/";
	    	Request.deleteResource(path, requestParams, callback);
    	} else {
    		Toast.makeText(ProfileActivity.this, "You are allowed to delete only your posts" , Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void initMenu() {
    	menu = (ActionMenu) findViewById(R.id.profileMenu);
		// The first button is always back; the second becomes edit on the user's own profile and
		// message on anyone else's.
		menu.setProperties(ActionMenuButtons.TWO_BUTTONS, ActionMenuLayout.TITLE_CENTER);
		menu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
		menu.getFirstButton().setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		// The text title is cleared because the logo view is set as the title below.
		menu.getTitle().setText("");
		if (isSelfProfile()) {
			menu.getSecondButton().setImageResource(R.drawable.edit_actionmenu_button);
			menu.getSecondButton().setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View view) {
					editProfile();
				}
			});
		} else {
			menu.getSecondButton().setImageResource(R.drawable.message_actionmenu_button);
			menu.getSecondButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					writeMessage();
				}
			});
		}
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.logo);
		
		// FrameLayout widths are in pixels: the logo is 200 px wide and centred, with a 5 px top
		// margin.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		params.setMargins(0, 5, 0, 0);
		menu.setTitleView(logo, params);
    }
    
    private void editProfile() {
    	// Null until the profile is cached or has come from the server.
    	if (profile == null) return;
    	Bundle params = new Bundle();
		params.putString("name", profile.getName());
		params.putString("about", profile.getAbout());
		params.putString("avatar", profile.getAvatar());
		
    	navigateTo(EditProfileActivity.class, params);
    }
    
    private void writeMessage() {
    	if (profile == null) return;
    	Bundle params = new Bundle();
		// The chat screen is handed this profile's id, name, sex and avatar.
		params.putInt("companionId", profileId);
		params.putString("userName", profile.getName());
		params.putInt("sex", profile.getSex());
		params.putString("thumb", profile.getAvatar());
		
    	navigateTo(PrivateChatActivity.class, params);
    }
    
	private void setListHeader() {
		contentsList = (ListView) findViewById(R.id.contentsList);
		// Inflated without a parent because addHeaderView places it; as the header it becomes list
		// row 0, shifting every post by one.
		header = getLayoutInflater().inflate(R.layout.profile_list_header, null, false);
		
		mainLayout = (LinearLayout) header.findViewById(R.id.header);
		// Selectable header clicks still reach onItemClick with position 0, which the click
		// listener skips.
		contentsList.addHeaderView(header, null, true);
		contentsList.setOnScrollListener(new AbsListView.OnScrollListener() {		
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The header alone makes totalItemCount 1, so an empty list asks for more once the
				// first page is in. The flag stops repeat requests while one is pending. Example: 3
				// + 4 >= 7 triggers a load when the last of 7 rows is visible.
				if (totalItemCount != 0 && !isContentLoading) {
					boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
					if (loadMore) {
						loadPreviousContent();			
					}
				}
			}
		});

	}
	
	/**
	 * Needs a non-null profile with an interests list; both callers check this. Each interest id
	 * is looked up in InterestDao and its name appended with ", ", and the label is hidden when
	 * the list is empty. Example: names Art and Music build "Art, Music, ", and deleteCharAt
	 * removes the last comma.
	 */
	private void loadInterests() {
		InterestDao interestDao = new InterestDao(this);
		interestDao.open();
		if (profile.getInterests().size() == 0) {
			interests.setVisibility(View.GONE);
			// The DAO is closed on both branches.
			interestDao.close();
		} else {
			interests.setVisibility(View.VISIBLE);
			StringBuilder builder = new StringBuilder();
			for(Integer n : profile.getInterests()) {
			    builder.append(interestDao.getInterest(n).getName());
			    builder.append(", ");
			}
			if (builder.length() > 0) 
				builder.deleteCharAt(builder.length() - 2);
			interestDao.close();
			interests.setText(builder.toString());
		}
	}
	
	/**
	 * First page only: no from_id is sent. Posts are appended to contents, which the adapter
	 * shares.
	 */
	private void loadContent() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String requestPath = "v1/user/" + profileId + "/posts/";
		
		params.put("count", lazyPortion);
        RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
		    	contents.addAll(response.<Content>parseJSON(Content.class));
		    	if (contents.size() > 0) {
			    	// Example: if the page ends with post 40, fromId becomes 40 and the next
			    	// scroll request sends from_id=40.
			    	fromId = contents.get(contents.size() - 1).getPost_id();
			    }
		    	contentAdapter.notifyDataSetChanged();
		    	setIsContentLoading(false); 
			}
			
			@Override
			public void onError(MobbError error) {
				// Clearing the flag on error lets a later scroll try again.
				setIsContentLoading(false);
			}
		};		
		// Scroll events wait for the first page, so none asks for a page twice.
		setIsContentLoading(true);
        Request.getResource(requestPath, params, callback);
	}
	
	private void setIsContentLoading(boolean isLoading) {
		this.isContentLoading = isLoading;
	}
	
	/**
	 * Asks for the lazyPortion posts after fromId and appends them, so pages come in the order the
	 * server returns them.
	 */
	private void loadPreviousContent() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String requestPath = "v1/user/" + profileId + "/posts/";
		
		params.put("from_id", fromId);
		params.put("count", lazyPortion); 
        RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
		    	List<Content> page = response.<Content>parseJSON(Content.class);
		    	contents.addAll(page);
		    	if (contents.size() > 0) 
			    	fromId = contents.get(contents.size() - 1).getPost_id();
		    	// An empty page is not redrawn: a redraw fires onScroll, which would ask again.
		    	if (page.size() > 0)
		    		contentAdapter.notifyDataSetChanged();
		    	setIsContentLoading(false);
			}
			
			@Override
			public void onError(MobbError error) {
				setIsContentLoading(false);
			}
		};
		// Set before sending so scroll events are ignored until the reply, or an error, clears it.
		setIsContentLoading(true);
        Request.getResource(requestPath, params, callback);
	}
	
	/**
	 * The adapter wraps the same contents list object, so appending to contents and calling
	 * notifyDataSetChanged is enough to show new rows; contents must not be reassigned.
	 */
	private void setupContentList() {
		contentAdapter = new ConcreteContentAdapter(this, R.layout.concrete_content_list_item, contents); 	    
	    contentsList.setAdapter(contentAdapter);
	    contentsList.setOnItemClickListener(new ListView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	        	
	        	if (position >= 1) {
		        	// Taking 1 off turns the list position into an index in contents.
		        	goToContentActivity(contents.get(position-1), view);
	        	}
	        }
	    });
	}
	
	/**
	 * Post id, owner, message and thumbnail come from the post. Author name, avatar and gender
	 * come from the shown profile, since the list only holds posts fetched for profileId.
	 */
	private void goToContentActivity(Content content, View row) {
		Bundle params = new Bundle();
		params.putInt("id", content.getPost_id());
		params.putInt("profileId", content.getUser_id());
		params.putString("capture", content.getMessage());
		params.putString("thumb", content.getPhoto_thumb());
		params.putString("name", profile.getName());
		params.putString("avatar", profile.getAvatar());
		params.putInt("gender", profile.getSex());
		
		navigateTo(ContentActivity.class, params);
  }
	
  private void goBack() {
	  this.finish();
  }
	  
  /**
   * Every view here lives in the inflated header, so lookups go through mainLayout rather than the
   * activity.
   */
  private void initControls() {
	  friendButton = (Button) mainLayout.findViewById(R.id.friendButton);
	  friendActionButton = (Button) mainLayout.findViewById(R.id.friendActionButton);
	  channelsButton = (Button) mainLayout.findViewById(R.id.channelsButton);
	  name = (TextView) mainLayout.findViewById(R.id.name);
	  about = (TextView) mainLayout.findViewById(R.id.about);
	  birthday = (TextView) mainLayout.findViewById(R.id.birthday);
	  imageView = (ImageView) mainLayout.findViewById(R.id.avatar);
	  
	  if (isSelfProfile()) {
		friendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFriendListActivity();
			}
		});
		friendButton.setText("Friends");
		channelsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyChannels();
			}
		});
	  } else {
		  // Another user's profile starts as not-in-friends until updateFields applies the friend
		  // state from the profile. Channels are only for the user's own profile, so the button is
		  // removed from its parent layout.
		  setupFriendButton(NOT_IN_FRIENDS);
		  LinearLayout channelsLayout = (LinearLayout) channelsButton.getParent();
		  channelsLayout.removeView(channelsButton);
	  }
	  
	  
	  editInterests = (Button) mainLayout.findViewById(R.id.editInterests);
	  editInterests.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editInterests();
		}
	});
	  // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
	  if (isSelfProfile())
		  editInterests.setVisibility(View.VISIBLE);
	  else
		  editInterests.setVisibility(View.INVISIBLE);
	  interests = (TextView) mainLayout.findViewById(R.id.interests);
  }
  
  private void editInterests() {
	  	if (profile == null) return;
	  	Bundle params = new Bundle();
		// The cast needs the interests list to be an ArrayList at run time, as the one syncProfile
		// builds is.
		params.putIntegerArrayList("userInterests", (ArrayList<Integer>)profile.getInterests());
	  	navigateTo(EditInterestsPagerActivity.class, params);
  }  
  
  private void showMyChannels() {
	  navigateTo(MyChannelsPagerActivity.class);
  }
  
  /**
   * isFriend takes the friend-state constants 0, 1 or 2. On the user's own profile it is ignored.
   * A null or any other value leaves the action button's text and listener as they were.
   */
  private void setupFriendButton(Integer isFriend) {
	  if (isSelfProfile()) {
		  friendButton.setVisibility(View.VISIBLE);
		  friendActionButton.setVisibility(View.GONE);		  
		  
		  friendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToFriendListActivity();
				}
			});
		  friendButton.setText("Friends");
		  
	  } else {
		  friendButton.setVisibility(View.GONE);
		  friendActionButton.setVisibility(View.VISIBLE);
		  if (isFriend != null) {
			  // Comparing an Integer with an int constant unboxes it, so these compare values, not
			  // references.
			  if (isFriend == FRIENDS) {
				  friendActionButton.setText("Remove from friends");
				  friendActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							promptEnableDeletion();
						}
					});
				  friendActionButton.setClickable(true);
			  } else if (isFriend == NOT_IN_FRIENDS) {
				  friendActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addFriend();
						}
					});
				  friendActionButton.setText("Add to friends");
				  friendActionButton.setClickable(true);
			  } else if (isFriend == FRIEND_REQUEST_WAITING_APPROVE) {
				  friendActionButton.setText("Awaiting approvement");
				  friendActionButton.setClickable(false);
			  }
		  }
	  }
  }
  
  private void goToFriendListActivity() {
	  navigateTo(FriendsPagerActivity.class);
  }
  
  /**
   * Formats a time in seconds as day-month-year in the default time zone. Example: 86400 becomes
   * 86400000 ms, which is "02-01-1970" in UTC.
   */
  public static String getTimeString(long time){
	  Calendar cal = Calendar.getInstance();
	  // time is given in seconds, the calendar expects milliseconds
	  cal.setTimeInMillis(time*1000); 
	  Date date = cal.getTime();
	  return DateFormat.format("dd-MM-yyyy", date).toString();
  }
  
  /**
   * Shows the cached copy at once when there is one, then always asks the server. The DAO is
   * opened only for the single read.
   */
  private void loadProfile() {
  		profileDao.open();
  		profile = profileDao.getProfile(profileId);
  		profileDao.close();
  		if (profile != null) {
  			loadInterests();
  			updateFields();
  		}
  		syncProfile();
  }
  
  /**
   * Rebuilds the profile from the reply's "profile" object. Age, about, name, sex and birthday are
   * required, and any one missing throws JSONException; avatar and photo are optional.
   * friend_state and interests are read from the top level of the reply, not from inside
   * "profile". The result is stored in the cache and the screen refreshed.
   */
  private void syncProfile() {
	  RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {		
				JSONObject jsonProfile;
				JSONObject json;
				// Kept so that a reply missing a field leaves the profile as it was.
				Profile shown = profile;
				try {
					json = response.getJsonResult();
					jsonProfile = json.getJSONObject("profile");
					
					profile = new Profile();
					profile.setUser_id(profileId);
					profile.setAge(jsonProfile.getInt("age"));
					profile.setAbout(jsonProfile.getString("about"));
					profile.setName(jsonProfile.getString("name"));
					profile.setSex(jsonProfile.getInt("sex"));
					profile.setBirthday(jsonProfile.getLong("birthday"));
					if (jsonProfile.has("avatar"))
						profile.setAvatar(jsonProfile.getString("avatar"));
					if (jsonProfile.has("photo"))
						profile.setPhoto(jsonProfile.getString("photo"));
					profile.setFriendState(json.getInt("friend_state"));
					
					List<Integer> userInterests = new ArrayList<Integer>();
					// A missing interests array also throws, so the previous profile is restored
					// and nothing is saved.
					JSONArray interests = response.getJsonResult().getJSONArray("interests");
					for (int i=0; i < interests.length(); i++) {
						userInterests.add(interests.getInt(i));
					}
					profile.setInterests(userInterests);
					profileDao.open();
					// Inserts on the first sync for this id and updates after that, so the cache
					// holds one row per user.
					if (profileDao.getProfile(profileId) == null) 
						profileDao.createProfile(profile);
					else
						profileDao.updateProfile(profile);
					profileDao.close();
					loadInterests();
				} catch (JSONException e) {
					Log.e("ProfileActivity", "JSON is not well-formed");
					profile = shown;
				}			
				// Null only when nothing was cached and the reply could not be read.
				if (profile != null)
					updateFields();
			}

			@Override
			public void onError(MobbError error) {				
				Log.e("Profile loadings", error.getMessage());
			}
		};

		String requestPath = "v1/users/" + profileId + "/";
		Request.getResource(requestPath, new HashMap<String, Object>(), callback);

  }
  
  /**
   * Needs a non-null profile. The birthday is formatted by getTimeString and the friend state
   * passed to setupFriendButton.
   */
  private void updateFields() {
	  	name.setText(profile.getName());
		about.setText(profile.getAbout());
		birthday.setText(getTimeString(profile.getBirthday()));
		setupFriendButton(profile.getFriendState());
		// With an avatar path the image is fetched; without one a built-in icon is picked by sex
		// 0, 1 or 2, and any other value leaves the image as it was.
		if (profile.getAvatar() != null)
			downloadImage(profile.getAvatar());
		else {
			Drawable d;
			Bitmap bitmap;
			if (profile.getSex() == 0) {
				d = getResources().getDrawable(R.drawable.icon_ava_herm);
				bitmap = ((BitmapDrawable) d).getBitmap();
				imageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 90));
			}
			if (profile.getSex() == 1) {
				d = getResources().getDrawable(R.drawable.icon_ava_male);
				bitmap = ((BitmapDrawable) d).getBitmap();
				imageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 90));
			}
			if (profile.getSex() == 2) {
				d = getResources().getDrawable(R.drawable.icon_ava_female);
				bitmap = ((BitmapDrawable) d).getBitmap();
				imageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 90));
			}
		}
		imageView.refreshDrawableState();
  }
  /**
   * Friend states as stored in profile.getFriendState and tested by setupFriendButton.
   */
  private static final int NOT_IN_FRIENDS = 0;
  private static final int FRIENDS = 1;
  private static final int FRIEND_REQUEST_WAITING_APPROVE = 2;
  /**
   * Confirms before removing; only the positive button calls removeFromFriends.
   */
  private void promptEnableDeletion() {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	  dialog.setMessage("Remove " + profile.getName() + " from friends?")
	   .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int id) {
	    	 removeFromFriends();
	    	 dialog.dismiss();
	     }
	   })
	   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int id) {
	    	 dialog.cancel();
	   }
   });
	  dialog.create().show();
  }
  
  /**
   * position is an index in contents, already adjusted for the header.
   */
  private void promptEnableContentDeletion(final int position) {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	  dialog.setMessage("Photo will be deleted. Proceed?")
	   .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int id) {
	    	 deletePost(position);
	    	 dialog.dismiss();
	     }
	   })
	   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int id) {
	    	 dialog.cancel();
	   }
  });
	  dialog.create().show();
}
  
  /**
   * Sends a DELETE for the friendship. On success syncProfile fetches the new friend_state, which
   * updates the action button.
   */
  void removeFromFriends () {
	  final HashMap<String, Object> requestParams = new HashMap<String, Object>();
	  RequestCallback callback = new RequestCallback() { 
		@Override
		public void onSuccess(Response response) {
			Toast.makeText(ProfileActivity.this, profile.getName() + " succesfully removed from friends" , Toast.LENGTH_SHORT).show();
			syncProfile();
		}
		
		@Override
		public void onError(MobbError error) {
			Log.e(this.getClass().getName(), error.getMessage());
		}
	  };
  	  String path = "v1/profile/friends/" + profileId + "/";
  	  Request.deleteResource(path, requestParams, callback);
  }
  
  /**
   * The avatar value is passed unchanged as the resource path. On error the previous image stays
   * and the error is only logged.
   */
  private void downloadImage(String imagePath) {
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
				Bitmap avatarBitmap = ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90);
				imageView.setImageBitmap(avatarBitmap);
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e("ProfileActivity", error.getMessage());
			}
		};
		
		Request.getBinaryResource(imagePath, callback);
  }
  
  	/**
  	 * The result decides the menu, controls and context menu, so profileId must be read before any
  	 * of them is set up.
  	 */
  	private boolean isSelfProfile() {
  		return profileId == Account.getInstance().getUserId();
  	}
  	
  	/**
  	 * Uses the same path as removeFromFriends but as a POST.
  	 */
  	private void addFriend() {
  		HashMap<String, Object> params = new HashMap<String, Object>();

	  	RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				Toast.makeText(ProfileActivity.this, "Friend request to " + profile.getName() + " was sent", Toast.LENGTH_SHORT).show();
				syncProfile();
			}

			@Override
			public void onError(MobbError error) {
				Log.e("Profile Fragment", "error during adding a friend: " + error.getMessage());
			}
	 	};

	  	// On success the server's copy gives the new friend state.
	  	Request.postResource("v1/profile/friends/" + profileId + "/", params, callback);
			
  	}
  	
  	/**
  	 * The lifecycle calls this after onCreate as well as on each return, so edits saved on other
  	 * screens show from the cache and then from the server.
  	 */
  	@Override
  	public void onResume() {
  		super.onResume();
  		loadProfile();
  	}
}
