/*
 * Mirrors interests into a local SQLite table keyed by interest id, each row also holding an area
 * id and a name. syncInterests reads the highest stored id and sends it as last_id to the
 * interests resource. On success it inserts every returned interest and then passes the response
 * to the caller's callback; errors are logged and forwarded. The insert, update, delete and query
 * methods use the handle set by open(), so open() must run first, while truncateInterestTable
 * fetches its own.
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Interest;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InterestDao {

  // Database fields
  private SQLiteDatabase database;
  private DatabaseHandler dbHelper;

  public InterestDao(Context context) {
    dbHelper = new DatabaseHandler(context);
  }
  
  public static final String TABLE_INTEREST = "interest";

  public static final String COLUMN_INTEREST_ID = "_id";
  public static final String COLUMN_INTEREST_AREA_ID = "area_id";
  public static final String COLUMN_INTEREST_NAME = "name";
  
  /**
   * Ids are not autoincremented; prepareInterestValues always puts the interest's own id.
   */
  public static final String TABLE_INTEREST_CREATE = "create table "
      + TABLE_INTEREST + "(" + COLUMN_INTEREST_ID
      + " integer primary key, "
      + COLUMN_INTEREST_AREA_ID
      + " integer, "
      + COLUMN_INTEREST_NAME
      + " text);";
  
  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  public void truncateInterestTable(){
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete(TABLE_INTEREST, null, null);
  }
  
  public void createInterest(Interest interest) {
	  ContentValues values = prepareInterestValues(interest);
	  
	  // An id that is already stored violates the primary key, and the row is not added.
	  database.insert(TABLE_INTEREST, null, values);
  }
  
  public void updateInterest(Interest interest){
    ContentValues values = prepareInterestValues(interest);
    
    database.update(TABLE_INTEREST, values, COLUMN_INTEREST_ID + "=" + interest.getInterest_id(), null);
  }
  
  public void deleteInterest(int id){
    database.delete(TABLE_INTEREST, COLUMN_INTEREST_ID + "=" + id, null);
  }

  public List<Interest> getInterests() {
	    List<Interest> interests = new ArrayList<Interest>();

	    Cursor cursor = database.query(TABLE_INTEREST,
	    		null, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Interest interest = cursorToInterest(cursor);
	      interests.add(interest);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return interests;
	  }

  /**
   * Expects the id to be stored: the cursor is read right after moveToFirst, with no check for a
   * row.
   */
  public Interest getInterest(int id) {
	    Cursor cursor = database.query(TABLE_INTEREST,
	    		null, COLUMN_INTEREST_ID + "=" + id, null, null, null, null);
	    cursor.moveToFirst();
	    Interest interest = cursorToInterest(cursor);
	    cursor.close();
	    return interest;
	  }
  
  /**
   * The area id is concatenated into the clause; an area with no interests gives an empty list.
   */
  public List<Interest> getInterestForArea(int areaId) {
	    List<Interest> interests = new ArrayList<Interest>();

	    Cursor cursor = database.query(TABLE_INTEREST,
	    		null, COLUMN_INTEREST_AREA_ID + "=" + areaId, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Interest interest = cursorToInterest(cursor);
	      interests.add(interest);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return interests;
	  }
  
  /**
   * Reads by position, which matches the create statement's column order (_id, area_id, name)
   * because the queries request all columns.
   */
  private Interest cursorToInterest(Cursor cursor) {
	    Interest interest = new Interest();
	    interest.setInterest_id(cursor.getInt(0));
	    interest.setArea_id(cursor.getInt(1));
	    interest.setName(cursor.getString(2));
	    return interest;
	  }
  
  private ContentValues prepareInterestValues(Interest interest) {
	  ContentValues values = new ContentValues();
	  values.put(COLUMN_INTEREST_ID, interest.getInterest_id());
	  values.put(COLUMN_INTEREST_AREA_ID, interest.getArea_id());
	  values.put(COLUMN_INTEREST_NAME, interest.getName());
	  
	  return values;
  }
  
  public void syncInterests(final RequestCallback uicallback){
	  // open() must come first because getLastId below reads through the database field.
	  open();
	  RequestCallback syncCallback = new RequestCallback() {
		
		@Override
		public void onSuccess(Response response) {
			
		  // The handle is fetched again when the reply arrives, before any insert.
		  open();
		  // Unchecked: every element is taken to be an Interest.
		  List<Interest> newInterests = response.parseJSON(Interest.class);
		  
		  for (Interest interest : newInterests) {
    		createInterest(interest);
    	  }
		    
		  uicallback.onSuccess(response);
		}
		
		@Override
		public void onError(MobbError error) {
			
			Log.e(this.getClass().getName(), error.getMessage());
		    uicallback.onError(error);
		}
	};
	  
	HashMap<String, Object> params = new HashMap<String, Object>();
	params.put("last_id", getLastId());
	
	Request.getResource("v1/interests/", params, syncCallback);
	  
  }
  
  /**
   * Orders ids descending with limit 1, so the loop runs at most once: with ids 3, 7 and 12 stored
   * it returns 12, and it returns 0 for an empty table.
   */
  private int getLastId(){
	    Cursor cursor = database.query(TABLE_INTEREST,
	    		new String[]{COLUMN_INTEREST_ID}, null, null, null, null, COLUMN_INTEREST_ID + " DESC", "1");

	    cursor.moveToFirst();
	    int lastId = 0;
	    while (!cursor.isAfterLast()) {
	    	lastId = cursor.getInt(0);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return lastId;
  }
  
}
