/*
 * Stores one app user's private messages in a SQLite table keyed by message id together with
 * appuserid, with user_id holding the conversation partner. syncMessages reads the highest message
 * id stored for a partner and requests that partner's messages with it as last_id. It then inserts
 * each returned message under the partner before calling the caller's callback. getMessages pages
 * through stored messages by an id window, and countMessages counts them. Every read and write is
 * scoped to the userId given at construction, and all methods except truncateMessageTable use the
 * handle set by open().
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Message;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageDao {

  // Database fields
  private SQLiteDatabase database;
  private DatabaseHandler dbHelper;
  /**
   * The app user whose rows this instance reads and writes.
   */
  private int userId;

  public MessageDao(Context context, int userId) {
    dbHelper = new DatabaseHandler(context);
    this.userId = userId;
  }


  public static final String TABLE_MESSAGE = "private_message";
  
  public static final String COLUMN_MESSAGE_ID = "_id";
  public static final String COLUMN_MESSAGE_USER_ID = "user_id";
  public static final String COLUMN_MESSAGE_INCOMING = "incoming";
  public static final String COLUMN_MESSAGE_NEW_COUNT = "new_count";
  public static final String COLUMN_MESSAGE_UPDATED = "updated";
  public static final String COLUMN_MESSAGE_MESSAGE = "message";
  public static final String COLUMN_MESSAGE_CREATED = "created";
  public static final String COLUMN_MESSAGE_APPUSERID = "appuserid";
  
  /**
   * created is the last column, after appuserid, which fixes the positions cursorToMessage reads.
   */
  public static final String TABLE_MESSAGE_CREATE = "create table "
      + TABLE_MESSAGE + "(" + COLUMN_MESSAGE_ID
      + " integer, "
      + COLUMN_MESSAGE_USER_ID
      + " integer, "
      + COLUMN_MESSAGE_INCOMING
      + " integer, "
      + COLUMN_MESSAGE_NEW_COUNT
      + " integer, "
      + COLUMN_MESSAGE_UPDATED
      + " integer, "
      + COLUMN_MESSAGE_MESSAGE
      + " text, "
      + COLUMN_MESSAGE_APPUSERID
      + " integer, "
      + COLUMN_MESSAGE_CREATED
      + " integer, "
      + "primary key(" + COLUMN_MESSAGE_ID + "," + COLUMN_MESSAGE_APPUSERID + "));";
  
  
  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  public void truncateMessageTable(){
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete(TABLE_MESSAGE, null, null);
  }

  public void createMessage(Message message, int companionId) {
	  ContentValues values = prepareMessageValues(message, companionId);
	  
	  // A message id already stored for this app user breaks the key and is not added.
	  database.insert(TABLE_MESSAGE, null, values);
  }
  
  public void updateMessage(Message message, int companionId){
    ContentValues values = prepareMessageValues(message, companionId);
    
    database.update(TABLE_MESSAGE, values, COLUMN_MESSAGE_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{message.getMessage_id()+"", this.userId+""});
  }
  
  /**
   * Matches on user_id, the partner column, so this removes every message exchanged with partner
   * id for this app user.
   */
  public void deleteMessage(int id){
    database.delete(TABLE_MESSAGE, COLUMN_MESSAGE_USER_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{id+"", this.userId+""});
  }

  /**
   * Returns at most count messages with the partner whose ids lie strictly between fromId and
   * lastId, highest id first; with lastId 50, fromId 0 and count 20 it returns the 20 highest ids
   * below 50.
   */
  public List<Message> getMessages(int companionId, int lastId, int fromId, int count) {

	    Cursor cursor = database.query(TABLE_MESSAGE,
	    		null, 
	    		COLUMN_MESSAGE_USER_ID + " = ? AND "
	    		+ COLUMN_MESSAGE_APPUSERID + "= ? AND "
	    		+ COLUMN_MESSAGE_ID + "<? AND "
	    		+ COLUMN_MESSAGE_ID + ">?",
	    		new String[]{companionId+"", 
	    					 this.userId+"", 
	    					 lastId + "", 
	    					 fromId + ""}, null, null, COLUMN_MESSAGE_ID + " DESC", count + "");

	    cursor.moveToFirst();
	    
	    List<Message> messages = new ArrayList<Message>();
	    while (!cursor.isAfterLast()) {
	      Message message = cursorToMessage(cursor);
	      messages.add(message);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return messages;
	  }
  
  /**
   * Column positions: _id 0, user_id 1, incoming 2, new_count 3, updated 4, message 5, appuserid
   * 6, created 7. appuserid is skipped, and only 1 reads as incoming.
   */
  private Message cursorToMessage(Cursor cursor) {
	  Message message = new Message();
      message.setMessage_id(cursor.getInt(0));
      message.setUser_id(cursor.getInt(1));
      int incomingNum = cursor.getInt(2);
      boolean incoming = false;
      
      if(incomingNum == 1){
    	  incoming = true;
      }
      
      message.setIncoming(incoming);
      message.setNew_count(cursor.getInt(3));
      message.setUpdated(cursor.getInt(4));
      message.setMessage(cursor.getString(5));
      message.setCreated(cursor.getInt(7));
      return message;
  }
  
  private ContentValues prepareMessageValues(Message message, int companionId){
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_MESSAGE_APPUSERID, userId);
	    values.put(COLUMN_MESSAGE_ID, message.getMessage_id());
	    // The partner comes from the companionId argument, not from the message, so rows stay
	    // filed under the conversation they were synced for.
	    values.put(COLUMN_MESSAGE_USER_ID, companionId);
	    values.put(COLUMN_MESSAGE_MESSAGE, message.getMessage());
	    values.put(COLUMN_MESSAGE_INCOMING, (message.isIncoming() ? 1 : 0));
	    values.put(COLUMN_MESSAGE_UPDATED, message.getUpdated());
	    values.put(COLUMN_MESSAGE_NEW_COUNT, message.getNew_count());
	    values.put(COLUMN_MESSAGE_CREATED, message.getCreated());
	    
	    return values;
  }
  
  public void syncMessages(final RequestCallback uicallback, final int companionId){
	  // open() must come first because getLastId reads through the database field.
	  open();
	  RequestCallback syncCallback = new RequestCallback() {
		
		@Override
		public void onSuccess(Response response) {
			
		  // The handle is fetched again before the inserts.
		  open();
		  Log.e("messages started: ", ""+System.currentTimeMillis());
		  // Each returned message is inserted; one whose id is already stored is not added again.
		  List<Message> newMessages = response.parseJSON(Message.class);
		  
		  for (Message message : newMessages) {
		    createMessage(message, companionId);
		  }
		  
		  Log.e("messages finished: ", ""+System.currentTimeMillis());
		    
		  uicallback.onSuccess(response);
		}
		
		@Override
		public void onError(MobbError error) {
			
			Log.e("Message Chat fragement loading messages", error.getMessage());
		    uicallback.onError(error);
		}
	};
	  
	HashMap<String, Object> params = new HashMap<String, Object>();
	// The highest id stored for this partner, or 0 if there is none.
	params.put("last_id", getLastId(companionId));
	Request.getResource("v1/profile/pm/" + companionId + "/", params, syncCallback);
	  
  }
  
  /**
   * Filters on the companion and the app user. The highest id comes through DESC with limit 1,
   * and 0 is returned when nothing is stored.
   */
  private int getLastId(int companionId){
	    Cursor cursor = database.query(TABLE_MESSAGE,
	    		new String[]{COLUMN_MESSAGE_ID}, COLUMN_MESSAGE_USER_ID + "=" + companionId + " and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{userId + ""}, null, null, COLUMN_MESSAGE_ID + " DESC", "1");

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
  
 public int countMessages(int companionId){
	  final String countQuery =
		          "select count(*) from " + TABLE_MESSAGE + " where " + COLUMN_MESSAGE_USER_ID + " = " + companionId
		          + " and " + COLUMN_MESSAGE_APPUSERID + "=" + userId;
	  
	  // The single count cell is read as a long and narrowed to int.
	  long count = DatabaseUtils.longForQuery(database, countQuery, null);
	  return (int)count;
 }
  
}
