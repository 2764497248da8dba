/*
 * Reads and writes Profile objects in the local SQLite "profile" table through a DatabaseHandler,
 * and publishes the table's column names and create statement as constants. open must run before
 * createProfile, updateProfile, deleteProfile or getProfile, since those use the database field it
 * sets; truncateProfileTable opens its own writable handle. The interest ids are kept in one text
 * column as a JSON object keyed by list position, written by prepareProfileValues and read back by
 * cursorToProfile.
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDao {

	public static final String TABLE_PROFILE = "profile";
	public static final String COLUMN_PROFILE_ID = "_id";
	public static final String COLUMN_PROFILE_NAME = "name";
	public static final String COLUMN_PROFILE_SEX = "sex";
	public static final String COLUMN_PROFILE_ABOUT = "about";
	public static final String COLUMN_PROFILE_AGE = "age";
	public static final String COLUMN_PROFILE_AVATAR ="avatar";
	public static final String COLUMN_PROFILE_PHOTO = "photo";
	public static final String COLUMN_PROFILE_BIRTHDAY = "birthday";
	public static final String COLUMN_PROFILE_INTERESTS = "interests";

	/**
	 * The _id column is the primary key, so a second insert with the same user id is rejected by
	 * SQLite instead of adding a row.
	 */
	public static final String TABLE_PROFILE_CREATE = "create table "
		    + TABLE_PROFILE + "("
		    + COLUMN_PROFILE_ID   + " integer, "
		    + COLUMN_PROFILE_NAME + " text not null, " 
		    + COLUMN_PROFILE_SEX  + " integer, " 
		    + COLUMN_PROFILE_ABOUT  + " text, " 
		    + COLUMN_PROFILE_AGE  + " integer, " 
		    + COLUMN_PROFILE_AVATAR  + " text, " 
		    + COLUMN_PROFILE_PHOTO  + " text, " 
		    + COLUMN_PROFILE_BIRTHDAY  + " integer, "
		    + COLUMN_PROFILE_INTERESTS + " text, "
		    + "primary key(" + COLUMN_PROFILE_ID + ")"
			+ ");";
	
	private DatabaseHandler dbHelper;
	private SQLiteDatabase database;
	
	public ProfileDao (Context context) {
		dbHelper = new DatabaseHandler(context);
	}
	
	
	/**
	 * Sets the handle that the create, update, delete and get methods use, so it must run before
	 * them.
	 */
	public void open () throws SQLException {
	    database = dbHelper.getWritableDatabase();
	}
	
	public void close () {
	    dbHelper.close();
	}
	
	public void truncateProfileTable () {
		dbHelper.getWritableDatabase().delete(TABLE_PROFILE, null, null);
	}
	
	public void createProfile (Profile profile) {
		ContentValues values = prepareProfileValues(profile);
	    database.insert(TABLE_PROFILE, null, values);
	}
		
	public void updateProfile (Profile profile) {
		ContentValues values = prepareProfileValues(profile);
		// The user id is also written into the values, so the updated row keeps its key.
		database.update(TABLE_PROFILE, values, COLUMN_PROFILE_ID + "=?", new String[] {""+profile.getUser_id()});
	}

	
	public void deleteProfile (int profile_id) {
		database.delete(TABLE_PROFILE, COLUMN_PROFILE_ID + "=?", new String[]{""+profile_id});
	}
	
	public Profile getProfile (int profile_id) {
		
	    // With _id as the key, at most one row matches; when none does, the loop never runs and
	    // null is returned.
	    Cursor cursor = database.query(TABLE_PROFILE, null, COLUMN_PROFILE_ID+"="+profile_id, null, null, null, null);
	    cursor.moveToFirst();
	    
	    Profile profile = null;
	    
	    while (!cursor.isAfterLast()) {
	    	profile = cursorToProfile(cursor);
	    	cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    
	    return profile;
	}
	
	 private Profile cursorToProfile(Cursor cursor) {
		
		Profile profile = new Profile();
		// Indexes 0 to 8 follow the column order of TABLE_PROFILE_CREATE, since getProfile asks
		// for all columns.
		profile.setUser_id(cursor.getInt(0));
		profile.setName(cursor.getString(1));
		profile.setSex(cursor.getInt(2));
		profile.setAbout(cursor.getString(3));
		profile.setAge(cursor.getInt(4));
		profile.setAvatar(cursor.getString(5));
		profile.setPhoto(cursor.getString(6));
		profile.setBirthday(cursor.getLong(7));
		String ids = cursor.getString(8);
		List<Integer> idsList = new ArrayList<Integer>();
		try {
			// Reads the object built by prepareProfileValues, with keys "0", "1" and so on in
			// order, so {"0":4,"1":9} becomes [4, 9]; if the text is not such an object or a key
			// is missing, the interests stay unset and the profile is still returned.
			JSONObject idsJson = new JSONObject(ids);	
			for (int i = 0; i < idsJson.length(); i++) {
				idsList.add(idsJson.getInt(""+i));
			}
			profile.setInterests(idsList);
		} catch (JSONException e) {
			Log.e("ProfileDao", "counldn't read ids of channel invite: " + e.getMessage());
		}
		return profile;
	    }
	 
	 private ContentValues prepareProfileValues (Profile profile) {
		 ContentValues values = new ContentValues();
		 values.put(COLUMN_PROFILE_NAME, profile.getName());
		 values.put(COLUMN_PROFILE_SEX, profile.getSex());
		 values.put(COLUMN_PROFILE_AVATAR, profile.getAvatar());
		 values.put(COLUMN_PROFILE_ABOUT, profile.getAbout());
		 values.put(COLUMN_PROFILE_ID, profile.getUser_id());
		 values.put(COLUMN_PROFILE_AGE, profile.getAge());
		 values.put(COLUMN_PROFILE_PHOTO, profile.getPhoto());
		 values.put(COLUMN_PROFILE_BIRTHDAY, profile.getBirthday());
		 
		 // put interests
		 JSONObject array = new JSONObject();
		 try {
			 // Each position becomes a string key, so interests [4, 9] are stored as
			 // {"0":4,"1":9}, the form cursorToProfile reads back.
			 for (int i = 0; i < profile.getInterests().size(); i++) {
				 int interest = profile.getInterests().get(i);
				 array.put(""+i, interest);
			 }
		 } catch (JSONException e) {
			 Log.e("ProfileDao", "could not store interests of profile: " + e.getMessage());
		 }
		 // An empty interests list is stored as {}, which reads back as an empty list.
		 values.put(COLUMN_PROFILE_INTERESTS, array.toString());
		 
		 return values;
	 }
}
