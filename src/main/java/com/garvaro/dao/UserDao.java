/*
 * Keeps a local SQLite copy of one app user's friends and friend invites and reconciles it with
 * the server. Both tables key rows by the other person's id together with the app user id given to
 * the constructor, and each update, single-row delete and query filters on that user id, so rows
 * of several app users can share the tables. synchronizeFriendsInvites maps the stored ids to
 * their updated values, posts that map to v1/profile/friends/sync/, and applies the returned new,
 * updated and deleted lists for users and invites before calling the caller's callback. open must
 * run before the row methods, which use the database field it sets.
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.FriendInvite;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao {
	
	public static final String TABLE_FRIEND_PROFILE = "friend";
	public static final String COLUMN_FRIEND_PROFILE_ID = "_id";
	public static final String COLUMN_FRIEND_PROFILE_NAME = "name";
	public static final String COLUMN_FRIEND_PROFILE_SEX = "sex";
	public static final String COLUMN_FRIEND_PROFILE_ABOUT = "about";
	public static final String COLUMN_FRIEND_PROFILE_AGE = "age";
	public static final String COLUMN_FRIEND_PROFILE_AVATAR ="avatar";
	public static final String COLUMN_FRIEND_PROFILE_APPUSERID ="appuserid";
	public static final String COLUMN_FRIEND_PROFILE_UPDATED ="updated";
	public static final String COLUMN_FRIEND_FRIEND_STATE ="friend_state";

	/**
	 * Friends are keyed by (_id, appuserid), so the same person can be stored once for each app
	 * user.
	 */
	public static final String TABLE_PROFILE_CREATE = "create table "
		    + TABLE_FRIEND_PROFILE + "("
		    + COLUMN_FRIEND_PROFILE_ID   + " integer, "
		    + COLUMN_FRIEND_PROFILE_NAME + " text not null, " 
		    + COLUMN_FRIEND_PROFILE_SEX  + " integer, " 
		    + COLUMN_FRIEND_PROFILE_ABOUT  + " text, " 
		    + COLUMN_FRIEND_PROFILE_AGE  + " integer, " 
		    + COLUMN_FRIEND_PROFILE_AVATAR +" text, "
		    + COLUMN_FRIEND_PROFILE_APPUSERID +" integer, "
		    + COLUMN_FRIEND_PROFILE_UPDATED + " integer, "
		    + COLUMN_FRIEND_FRIEND_STATE + " integer, "
		    + "primary key(" + COLUMN_FRIEND_PROFILE_ID + "," + COLUMN_FRIEND_PROFILE_APPUSERID + ")"
			+ ");";
	
	public static final String TABLE_INVITE = "invite";
	public static final String COLUMN_INVITE_ID = "_id";
	public static final String COLUMN_INVITE_NAME = "name";
	public static final String COLUMN_INVITE_SEX = "sex";
	public static final String COLUMN_INVITE_AGE = "age";
	public static final String COLUMN_INVITE_AVATAR ="avatar";
	public static final String COLUMN_INVITE_APPUSERID = "appuserid";
	public static final String COLUMN_INVITE_UPDATED = "updated";
	
	/**
	 * The key names COLUMN_FRIEND_PROFILE_APPUSERID, whose value is also "appuserid", so it
	 * resolves to this table's own appuserid column.
	 */
	public static final String TABLE_INVITE_CREATE = "create table "
		    + TABLE_INVITE + "("
		    + COLUMN_INVITE_ID   + " integer, "
		    + COLUMN_INVITE_NAME + " text not null, " 
		    + COLUMN_INVITE_SEX  + " integer, " 
		    + COLUMN_INVITE_AGE  + " integer, " 
		    + COLUMN_INVITE_AVATAR +" text, "
		    + COLUMN_INVITE_APPUSERID +" integer, "
		    + COLUMN_INVITE_UPDATED + " integer, "
		    + "primary key(" + COLUMN_INVITE_ID + " , " + COLUMN_FRIEND_PROFILE_APPUSERID + ")"
			+ ");";
	
	private DatabaseHandler dbHelper;
	private SQLiteDatabase database;
	// id of the app user owning the stored rows
	private int userId;
	
	/**
	 * userId scopes every query, update and single-row delete this instance makes.
	 */
	public UserDao (Context context, int userId) {
		dbHelper = new DatabaseHandler(context);
		this.userId = userId;
	}
	
	
	/**
	 * Sets the handle used by the create, update, delete and get methods, so it must run before
	 * them.
	 */
	public void open () throws SQLException {
	    database = dbHelper.getWritableDatabase();
	}
	
	public void close () {
	    dbHelper.close();
	}
	
	/**
	 * Deletes the rows of every app user, not only userId, through its own writable handle.
	 */
	public void truncateFriendTable () {
		dbHelper.getWritableDatabase().delete(TABLE_FRIEND_PROFILE, null, null);
	}
	
	public void truncateInviteTable () {
		dbHelper.getWritableDatabase().delete(TABLE_INVITE, null, null);
	}
	
	/**
	 * Needs open() first; prepareProfileValues adds appuserid, and a duplicate (_id, appuserid)
	 * pair is rejected by SQLite.
	 */
	public void createFriend (Profile friend) {
		ContentValues values = prepareProfileValues(friend);
	    database.insert(TABLE_FRIEND_PROFILE, null, values);
	}
	
	public void createInvite (FriendInvite invite) {
		ContentValues values = prepareInviteValues(invite);
	    database.insert(TABLE_INVITE, null, values);
	}
	
	public void updateFriend (Profile friend) {
		ContentValues values = prepareProfileValues(friend);
		// Matches on both key columns, so another app user's copy of the same friend is not
		// touched.
		database.update(TABLE_FRIEND_PROFILE, values, COLUMN_FRIEND_PROFILE_ID + "=? and " + COLUMN_FRIEND_PROFILE_APPUSERID + "=?", new String[] {""+friend.getUser_id(), ""+userId});
	}
	
	public void updateInvite (FriendInvite invite) {
		ContentValues values = prepareInviteValues(invite);
		database.update(TABLE_INVITE, values, COLUMN_INVITE_ID + "=? and " + COLUMN_INVITE_APPUSERID + "=?", new String[] {""+invite.getUser_id(), ""+userId});
	}
	
	public void deleteFriend (int friend_id) {
		database.delete(TABLE_FRIEND_PROFILE, COLUMN_FRIEND_PROFILE_ID + "=? and " + COLUMN_FRIEND_PROFILE_APPUSERID + "=?", new String[]{""+friend_id, ""+userId});
	}
	
	public void deleteInvite (int invite_id) {
		database.delete(TABLE_INVITE, COLUMN_INVITE_ID + "=? and " + COLUMN_INVITE_APPUSERID + "=?", new String[]{""+invite_id, ""+userId});
	}
	
	public List<Profile> getFriends () {
		
		List<Profile> friends = new ArrayList<Profile>();
		
	    Cursor cursor = database.query(TABLE_FRIEND_PROFILE, null, COLUMN_FRIEND_PROFILE_APPUSERID+"="+userId, null, null, null, null);
	    // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
	    // skipped and an empty list is returned.
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	Profile friend = cursorToFriend(cursor);
	    	friends.add(friend);
	    	cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    
	    return friends;
	}
	
	
	public List<FriendInvite> getInvites () {
		
		List<FriendInvite> invites = new ArrayList<FriendInvite>();
		
	    Cursor cursor = database.query(TABLE_INVITE, null, COLUMN_INVITE_APPUSERID + " = "+userId, null, null, null, null);
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	FriendInvite invite = cursorToInvite(cursor);
	    	invites.add(invite);
	    	cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    
	    return invites;
	}
	
	
	public void synchronizeFriendsInvites (final RequestCallback uiCallback) {
		// getFriends and getInvites below read through the database field, so it is opened before
		// the request body is built.
		open();
		
		RequestCallback callback = new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {
				try {
					
					// Opens again before writing, so the changes get an open handle even if close
					// ran while the request was pending.
					UserDao.this.open();
					
					// response json
					JSONObject json = response.getJsonResult();
					
					/*
					 * FRIENDS
					 */
					
					// get newly created friends

					// parse json
					JSONObject friendsJson = json.getJSONObject("users");
					// Within each section new rows are inserted, then updated rows applied, then
					// deletions made, so an id listed as both new and deleted ends up removed.
					JSONArray newFriendsArray = friendsJson.getJSONArray("new");
					// The cast through raw List turns the deserialized list into a List<Profile>
					// without a compile-time check of its elements.
					List<Profile> newFriends = (List<Profile>) (List) response.deserializeArray(Profile.class, newFriendsArray);
					for (Profile friend : newFriends) {
						createFriend(friend);
					}
					
					// get updated friends
					JSONArray updatedFriendsArray = friendsJson.getJSONArray("updated");
					List<Profile> updatedFriends = (List<Profile>) (List) response.deserializeArray(Profile.class, updatedFriendsArray);
					for (Profile friend : updatedFriends) {
						updateFriend(friend);
					}
					
					// get deleted friends
					JSONArray deletedFriendsArray = friendsJson.getJSONArray("deleted");
					for (int i = 0; i < deletedFriendsArray.length(); i++) {
						// The deleted array holds plain ids rather than objects, so [3, 8] removes
						// friends 3 and 8 of this user only.
						deleteFriend(deletedFriendsArray.getInt(i));
					}
			
					
					
					/*
					 * INVITES
					 */
					
					// get newly created invites

					// parse json
					JSONObject invitesJson = json.getJSONObject("invites");
					// Invites follow the same new, updated, deleted layout as users, under the
					// "invites" key.
					JSONArray newInvitesArray = invitesJson.getJSONArray("new");
					List<FriendInvite> newFriendInvites = (List<FriendInvite>) (List) response.deserializeArray(FriendInvite.class, newInvitesArray);
					for (FriendInvite invite : newFriendInvites) {
						createInvite(invite);
					}
					
					// get updated invites
					JSONArray updatedInvitesArray = invitesJson.getJSONArray("updated");
					List<FriendInvite> updatedFriendInvites = (List<FriendInvite>) (List) response.deserializeArray(FriendInvite.class, updatedInvitesArray);
					for (FriendInvite invite : updatedFriendInvites) {
						updateInvite(invite);
					}
					
					// get deleted invites
					JSONArray deletedInvitesArray = invitesJson.getJSONArray("deleted");
					for (int i = 0; i < deletedInvitesArray.length(); i++) {
						deleteInvite(deletedInvitesArray.getInt(i));
					}
					
				} catch (JSONException e) {
					// Any missing key or bad value skips the remaining steps but keeps the changes
					// already written; the caller still receives onSuccess below.
					Log.e ("UserDao: sync", "json is not well-formed");
				}
				
				uiCallback.onSuccess(response);
				
			}
			
			@Override
			public void onError(MobbError error) {
				// Request errors are only logged and passed on; the local tables are left
				// unchanged.
				Log.e("Friends fragement loading friends", error.getMessage());
				uiCallback.onError(error);
			}
		};
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		// generate json object
		String jsonString;
		// The body maps each stored id to its updated value per section, for example
		// {"users":{"7":1400},"invites":{}}; entries whose updated value is null are left out.
		try {
			JSONObject json = new JSONObject();
			JSONObject friendJson = new JSONObject();
			JSONObject inviteJson = new JSONObject();
			
			// The inner objects are attached before being filled; put keeps the reference, so
			// entries added later still appear in json.toString().
			json.put("users", friendJson);
			json.put("invites", inviteJson);
			
			// get friends from database
			List<Profile> dbFriends = getFriends();
			
			for (Profile friend : dbFriends) {
				if (friend.getUpdated() != null) {
					friendJson.put(friend.getUser_id().toString(), friend.getUpdated());
				}
			}
			
			
			// get invites
			List<FriendInvite> dbFriendInvites = getInvites();
			
			for (FriendInvite friendInvite : dbFriendInvites) {
				if (friendInvite.getUpdated() != null) {
					inviteJson.put(friendInvite.getUser_id().toString(), friendInvite.getUpdated());
				}
			}
			jsonString = json.toString();
		
		} catch (JSONException e) {
			Log.e("UserDao", "could not create sync json request");
			// On this failure nothing is sent and uiCallback is never called.
			return;
		}
	
		
		// Every backslash is removed from the serialized text before it goes out as the data
		// parameter.
		String ids = jsonString.replace("\\", "");

		// put jsons
		params.put("data", ids);
		
		Request.postResource("v1/profile/friends/sync/", params, callback);
	}
	
	 private Profile cursorToFriend(Cursor cursor) {
		
		Profile friend = new Profile();
		// Indexes follow the column order of this class's TABLE_PROFILE_CREATE, since getFriends
		// asks for all columns.
		friend.setUser_id(cursor.getInt(0));
		friend.setName(cursor.getString(1));
		friend.setSex(cursor.getInt(2));
		friend.setAbout(cursor.getString(3));
		friend.setAge(cursor.getInt(4));
		friend.setAvatar(cursor.getString(5));
		// column 6 is appuserid
		friend.setUpdated(cursor.getInt(7));
		friend.setFriendState(cursor.getInt(8));
		return friend;
	    }
	 
	 /**
	  * The invite table has no about column, so indexes shift by one against friends: age is 3,
	  * avatar 4, updated 6.
	  */
	 private FriendInvite cursorToInvite(Cursor cursor) {
		
			FriendInvite friendInvite = new FriendInvite();
			friendInvite.setUser_id(cursor.getInt(0));
			friendInvite.setName(cursor.getString(1));
			friendInvite.setSex(cursor.getInt(2));
			friendInvite.setAge(cursor.getInt(3));
			friendInvite.setAvatar(cursor.getString(4));
			// column 5 is appuserid
			friendInvite.setUpdated(cursor.getInt(6));
			return friendInvite;
		    }
	 
	 /**
	  * Always writes appuserid from userId, so inserted rows belong to this instance's user and an
	  * update cannot move a row to another user.
	  */
	 private ContentValues prepareProfileValues (Profile friend) {
		 ContentValues values = new ContentValues();
		 values.put(COLUMN_FRIEND_PROFILE_NAME, friend.getName());
		 values.put(COLUMN_FRIEND_PROFILE_SEX, friend.getSex());
		 values.put(COLUMN_FRIEND_PROFILE_AVATAR, friend.getAvatar());
		 values.put(COLUMN_FRIEND_PROFILE_ABOUT, friend.getAbout());
		 values.put(COLUMN_FRIEND_PROFILE_ID, friend.getUser_id());
		 values.put(COLUMN_FRIEND_PROFILE_AGE, friend.getAge());
		 values.put(COLUMN_FRIEND_PROFILE_UPDATED, friend.getUpdated());
		 values.put(COLUMN_FRIEND_FRIEND_STATE, friend.getFriendState());
		 values.put(COLUMN_FRIEND_PROFILE_APPUSERID, userId);
		 return values;
	 }
	 
	/**
	 * Same mapping for invites, also stamping appuserid with userId.
	 */
	private ContentValues prepareInviteValues (FriendInvite friendInvite) {
		 ContentValues values = new ContentValues();
		 values.put(COLUMN_INVITE_NAME, friendInvite.getName());
		 values.put(COLUMN_INVITE_SEX, friendInvite.getSex());
		 values.put(COLUMN_INVITE_AVATAR, friendInvite.getAvatar());
		 values.put(COLUMN_INVITE_ID, friendInvite.getUser_id());
		 values.put(COLUMN_INVITE_AGE, friendInvite.getAge());
		 values.put(COLUMN_INVITE_UPDATED, friendInvite.getUpdated());
		 values.put(COLUMN_INVITE_APPUSERID, userId);
		 return values;
	 }
}
