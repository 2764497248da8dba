/*
 * Keeps, per app user, the latest private message of each conversation and the profile of each
 * conversation partner in two SQLite tables, both keyed by the partner's id together with
 * appuserid. The userId given at construction is written into every row and filters every read,
 * update and delete, so the tables can hold data for several app users. syncLastMessages sends the
 * stored updated values of both tables to the server and applies the returned new, updated and
 * deleted lists to them. All methods except the truncates use the handle set by open().
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Message;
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

public class LastMessageDao {

	// Database fields
	private SQLiteDatabase database;
	private DatabaseHandler dbHelper;
	/**
	 * The app user whose rows this instance reads and writes; it fills the appuserid column.
	 */
	private int userId;

	public LastMessageDao(Context context, int userId) {
		dbHelper = new DatabaseHandler(context);
		this.userId = userId;
	}

	public static final String TABLE_LAST_MESSAGE = "last_private_message";

	public static final String COLUMN_MESSAGE_USER_ID = "_id";
	public static final String COLUMN_MESSAGE_INCOMING = "incoming";
	public static final String COLUMN_MESSAGE_NEW_COUNT = "new_count";
	public static final String COLUMN_MESSAGE_UPDATED = "updated";
	public static final String COLUMN_MESSAGE_MESSAGE = "message";
	public static final String COLUMN_MESSAGE_APPUSERID = "appuserid";


	/**
	 * The composite key lets the same partner id appear once per app user.
	 */
	public static final String TABLE_MESSAGE_CREATE = "create table "
			+ TABLE_LAST_MESSAGE
			+ "("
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
			+ "primary key("
			+ COLUMN_MESSAGE_USER_ID
			+ "," + COLUMN_MESSAGE_APPUSERID + "));";

	public static final String TABLE_USER = "last_private_message_user";

	public static final String COLUMN_USER_ID = "_id";
	public static final String COLUMN_USER_NAME = "name";
	public static final String COLUMN_USER_AGE = "age";
	public static final String COLUMN_USER_SEX = "sex";
	public static final String COLUMN_USER_UPDATED = "updated";
	public static final String COLUMN_USER_AVATAR = "avatar";
	public static final String COLUMN_USER_APPUSERID = "appuserid";

	/**
	 * Same composite key as the message table: one profile row per partner and app user.
	 */
	public static final String TABLE_USER_CREATE = "create table " + TABLE_USER
			+ "(" + COLUMN_USER_ID + " integer, " + COLUMN_USER_NAME
			+ " text, " + COLUMN_USER_AGE + " text, " + COLUMN_USER_SEX
			+ " integer, " + COLUMN_USER_UPDATED + " integer, "
			+ COLUMN_USER_AVATAR + " text, " + COLUMN_USER_APPUSERID
			+ " integer," + "primary key(" + COLUMN_USER_ID + ","
			+ COLUMN_USER_APPUSERID + "));";

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void truncateMessageTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_LAST_MESSAGE, null, null);
	}

	public void truncateUserTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_USER, null, null);
	}

	public void createMessage(Message message) {
		ContentValues values = prepareMessageValues(message);

		// Inserting a partner already stored for this app user breaks the composite key and adds
		// no row; changes to existing rows go through updateMessage.
		database.insert(TABLE_LAST_MESSAGE, null, values);
	}

	public void createUser(Profile user) {
		ContentValues values = prepareUserValues(user);

		database.insert(TABLE_USER, null, values);
	}

	public void updateMessage(Message message) {
		ContentValues values = prepareMessageValues(message);

		database.update(TABLE_LAST_MESSAGE, values, COLUMN_MESSAGE_USER_ID
				+ "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{
				message.getUser_id() + "", userId + ""});
	}

	public void updateUser(Profile user) {
		ContentValues values = prepareUserValues(user);

		// COLUMN_MESSAGE_APPUSERID holds the same name, appuserid, as this table's column, so the
		// clause matches here too.
		database.update(TABLE_USER, values, COLUMN_USER_ID
				+ "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{
				user.getUser_id() + "", userId + ""});
	}

	public void deleteMessage(int id) {
		database.delete(TABLE_LAST_MESSAGE, COLUMN_MESSAGE_USER_ID
				+ "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{
				id + "", userId + ""});
	}

	public void deleteUser(int id) {
		database.delete(TABLE_USER, COLUMN_USER_ID
				+ "=? and " + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{
				id + "", userId + ""});
	}

	public List<Message> getLastMessages() {
		List<Message> messages = new ArrayList<Message>();

		// Newest conversation first, ordered by the updated value.
		Cursor cursor = database.query(TABLE_LAST_MESSAGE, null,
				COLUMN_MESSAGE_APPUSERID + "=? ", new String[]{userId + ""},
				null, null, COLUMN_MESSAGE_UPDATED + " DESC", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message message = cursorToMessage(cursor);
			messages.add(message);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return messages;
	}

	public List<Profile> getUsers() {
		List<Profile> users = new ArrayList<Profile>();

		Cursor cursor = database.query(TABLE_USER, null,
				COLUMN_USER_APPUSERID + "=" + userId, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Profile user = cursorToUser(cursor);
			users.add(user);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return users;
	}

	/**
	 * Positions follow the create statement: _id, incoming, new_count, updated, message. Only the
	 * value 1 counts as incoming, so 0 or any other number reads as false.
	 */
	private Message cursorToMessage(Cursor cursor) {
		Message message = new Message();
		message.setUser_id(cursor.getInt(0));
		int incomingNum = cursor.getInt(1);
		boolean incoming = false;

		if (incomingNum == 1) {
			incoming = true;
		}

		message.setIncoming(incoming);
		message.setNew_count(cursor.getInt(2));
		message.setUpdated(cursor.getInt(3));
		message.setMessage(cursor.getString(4));
		return message;
	}

	/**
	 * Positions follow the user table: _id, name, age, sex, updated, avatar; appuserid at position
	 * 6 is not read.
	 */
	private Profile cursorToUser(Cursor cursor) {
		Profile user = new Profile();
		user.setUser_id(cursor.getInt(0));
		user.setName(cursor.getString(1));
		user.setAge(cursor.getInt(2));
		user.setSex(cursor.getInt(3));
		user.setUpdated(cursor.getInt(4));
		user.setAvatar(cursor.getString(5));
		return user;
	}

	private ContentValues prepareMessageValues(Message message) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGE_APPUSERID, userId);
		values.put(COLUMN_MESSAGE_USER_ID, message.getUser_id());
		values.put(COLUMN_MESSAGE_MESSAGE, message.getMessage());
		// Booleans are stored as 1 or 0 to match the check in cursorToMessage.
		values.put(COLUMN_MESSAGE_INCOMING, (message.isIncoming() ? 1 : 0));
		values.put(COLUMN_MESSAGE_UPDATED, message.getUpdated());
		values.put(COLUMN_MESSAGE_NEW_COUNT, message.getNew_count());

		return values;
	}

	private ContentValues prepareUserValues(Profile user) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_APPUSERID, userId);
		values.put(COLUMN_USER_AGE, user.getAge());
		values.put(COLUMN_USER_AVATAR, user.getAvatar());
		values.put(COLUMN_USER_NAME, user.getName());
		values.put(COLUMN_USER_SEX, user.getSex());
		values.put(COLUMN_USER_ID, user.getUser_id());
		values.put(COLUMN_USER_UPDATED, user.getUpdated());

		return values;
	}

	public void syncLastMessages(final RequestCallback uiCallback) {
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {

				JSONObject json;

				try {
					// The handle is fetched before the writes below, which use the database field.
					open();
					json = response.getJsonResult();
					// Users are applied before messages, each in the order new, updated, deleted.
					// A missing key or a non-integer id throws JSONException and stops processing
					// at that point: changes already written stay, the error is logged, and the
					// caller's onSuccess still runs.
					JSONObject users = json.getJSONObject("users");
					JSONArray userArray = users.getJSONArray("new");

					// The raw List cast accepts deserializeArray's result unchecked; every element
					// is then used as a Profile.
					List<Profile> userList = (List<Profile>) (List) response
							.deserializeArray(Profile.class, userArray);

					for (Profile user : userList) {
						createUser(user);
					}

					userArray = users.getJSONArray("updated");

					userList = (List<Profile>) (List) response.deserializeArray(Profile.class,
							userArray);

					for (Profile user : userList) {
						updateUser(user);
					}

					JSONArray userDeletes = users.getJSONArray("deleted");

					// Each deleted entry is a partner id, removed for this app user only.
					for (int i = 0; i < userDeletes.length(); i++) {
						deleteUser(userDeletes.getInt(i));
					}

					JSONObject messages = json.getJSONObject("messages");
					JSONArray messageArray = messages.getJSONArray("new");

					List<Message> messageList = (List<Message>) (List) response
							.deserializeArray(Message.class, messageArray);

					for (Message message : messageList) {
						createMessage(message);
					}

					messageArray = messages.getJSONArray("updated");

					messageList = (List<Message>) (List) response.deserializeArray(
							Message.class, messageArray);

					for (Message message : messageList) {
						updateMessage(message);
					}

					JSONArray messageDeletes = messages.getJSONArray("deleted");

					for (int i = 0; i < messageDeletes.length(); i++) {
						deleteMessage(messageDeletes.getInt(i));
					}
				} catch (JSONException e) {
					Log.e("LastMessageDao: sync", "json is not well-formed");
				}

				uiCallback.onSuccess(response);

			}

			@Override
			public void onError(MobbError error) {
				Log.e("MessageDAO error while sync: ", error.getMessage());
				uiCallback.onError(error);

			}
		};

		// Builds {"users":{partnerId:updated,...},"messages":{partnerId:updated,...}} from the
		// stored rows; for example, a stored profile 5 with updated 100 becomes "5":100, and a row
		// whose updated is null is left out.
		String ids = null;
		HashMap<String, Object> params = new HashMap<String, Object>();

		JSONObject sync = null;

		try {
			sync = new JSONObject();
			JSONObject sync_users = new JSONObject();
			JSONObject sync_messages = new JSONObject();

			sync.put("users", sync_users);
			sync.put("messages", sync_messages);

			// getUsers and getLastMessages read through the database field, so open() must have
			// been called before this method.
			List<Profile> dbUsers = getUsers();
			for (Profile user : dbUsers) {
				if (user.getUpdated() != null) {
					sync_users.put(user.getUser_id().toString(),
							user.getUpdated());
				}
			}

			List<Message> dbMessages = getLastMessages();
			for (Message message : dbMessages) {
				if (message.getUpdated() != null) {
					sync_messages.put(message.getUser_id().toString(),
							message.getUpdated());
				}
			}

			ids = sync.toString();
		} catch (JSONException e) {
			Log.e("LastMessageDao", "could not create sync json request");
			// If the request body cannot be built, no request is sent and neither callback method
			// is called.
			return;
		}

		// Every backslash is stripped from the serialized JSON before it is sent as the data
		// parameter, so any escape sequence in it loses its backslash.
		ids = ids.replace("\\", "");

		params.put("data", ids);

		Request.postResource("v1/profile/pm/sync/", params,
				callback);

	}

}
