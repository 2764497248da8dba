/*
 * Mirrors a user's channels, channel invites and invite authors from the server into three SQLite
 * tables and keeps them in sync. Each row is keyed by its server id plus appuserid, the userId
 * given to the constructor, so rows of several users share the tables and every query, update and
 * delete is scoped to that userId. The create, update, delete and get methods use the database
 * field, so open must be called first; the truncate methods get their own handle and clear the
 * rows of all users. synchronizeChannelsInvites sends the stored id and updated stamp of every
 * row, applies the server's new, updated and deleted lists to the three tables in turn, then calls
 * the caller's callback.
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Channel;
import com.garvaro.dto.ChannelInvite;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDao {
    public static final String TABLE_CHANNEL = "channel";
    public static final String COLUMN_CHANNEL_ID = "_id";
    public static final String COLUMN_CHANNEL_USER_ID = "user_id";
    public static final String COLUMN_CHANNEL_CAT_ID = "cat_id";
    public static final String COLUMN_CHANNEL_TOPIC = "topic";
    public static final String COLUMN_CHANNEL_APPUSERID = "appuserid";
    public static final String COLUMN_CHANNEL_UPDATED = "updated";

    public static final String TABLE_CHANNEL_INVITE = "channel_invite";
    public static final String COLUMN_CHANNEL_INVITE_ID = "_id";
    public static final String COLUMN_CHANNEL_INVITE_USER_ID = "user_id";
    public static final String COLUMN_CHANNEL_INVITE_CAT_ID = "cat_id";
    public static final String COLUMN_CHANNEL_INVITE_TOPIC = "topic";
    public static final String COLUMN_CHANNEL_INVITE_UPDATED = "updated";
    public static final String COLUMN_CHANNEL_INVITE_APPUSERID = "appuserid";
    public static final String COLUMN_CHANNEL_INVITE_IDS = "ids";


    public static final String TABLE_CHANNEL_INVITE_AUTHOR = "channel_invite_author";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_ID = "_id";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_NAME = "name";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_UPDATED = "updated";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_SEX = "sex";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_AVATAR = "avatar";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_AGE = "age";
    public static final String COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID = "appuserid";

    /**
     * The composite key allows a channel id once per appuserid; a second insert of the same pair
     * fails, and SQLiteDatabase.insert returns -1 instead of throwing.
     */
    public static final String TABLE_CHANNEL_CREATE =
            "create table " + TABLE_CHANNEL + "("
            + COLUMN_CHANNEL_ID + " integer, "
            + COLUMN_CHANNEL_USER_ID + " integer, "
            + COLUMN_CHANNEL_CAT_ID +" integer, "
            + COLUMN_CHANNEL_TOPIC + " text, "
            + COLUMN_CHANNEL_APPUSERID + " integer, "
            + COLUMN_CHANNEL_UPDATED + " integer, "
            + "primary key(" + COLUMN_CHANNEL_ID + "," + COLUMN_CHANNEL_APPUSERID + ")"
            + ");";

    /**
     * The ids column holds the invite's user ids as JSON text, written by
     * prepareChannelInviteValues and parsed by cursorToChannelInvite.
     */
    public static final String TABLE_CHANNEL_INVITE_CREATE =
            "create table " + TABLE_CHANNEL_INVITE + "("
                    + COLUMN_CHANNEL_INVITE_ID + " integer, "
                    + COLUMN_CHANNEL_INVITE_USER_ID + " integer, "
                    + COLUMN_CHANNEL_INVITE_CAT_ID +" integer, "
                    + COLUMN_CHANNEL_INVITE_TOPIC + " text, "
                    + COLUMN_CHANNEL_INVITE_APPUSERID + " integer, "
                    + COLUMN_CHANNEL_INVITE_UPDATED + " integer, "
                    + COLUMN_CHANNEL_INVITE_IDS + " text, "
                    + "primary key(" + COLUMN_CHANNEL_INVITE_ID + "," + COLUMN_CHANNEL_INVITE_APPUSERID + ")"
                    + ");";

    /**
     * The column order here differs from the constant order above, and
     * cursorToChannelInviteAuthor's indexes 0 to 5 rely on it.
     */
    public static final String TABLE_CHANNEL_INVITE_AUTHOR_CREATE =
            "create table " + TABLE_CHANNEL_INVITE_AUTHOR + "("
                    + COLUMN_CHANNEL_INVITE_AUTHOR_ID + " integer, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_SEX + " integer, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_AGE + " integer, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_NAME + " text, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_AVATAR + " text, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_UPDATED + " integer, "
                    + COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID + " integer, "
                    + "primary key(" + COLUMN_CHANNEL_INVITE_AUTHOR_ID + "," + COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID + ")"
                    + ");";


    /**
     * Set by open and null until then, so every method that uses it needs open to have been
     * called.
     */
    private SQLiteDatabase database;
    private DatabaseHandler dbHelper;
    /**
     * Written into the appuserid column of every row and used as the filter in every query, update
     * and delete.
     */
    private int userId;

    public ChannelDao(Context context, int userId) {
        dbHelper = new DatabaseHandler(context);
        this.userId = userId;
    }

    /**
     * Must run before any method that uses database; calling it again returns the helper's already
     * open database.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper's database while the field still refers to it, so open is needed again
     * before any further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Deletes every row for all appuserid values, not only this user's.
     */
    public void truncateChannelTable() {
        dbHelper.getWritableDatabase().delete(TABLE_CHANNEL, null, null);
    }

    public void truncateChannelInviteTable() {
        dbHelper.getWritableDatabase().delete(TABLE_CHANNEL_INVITE, null, null);
    }

    public void truncateChannelInviteAuthorTable() {
        dbHelper.getWritableDatabase().delete(TABLE_CHANNEL_INVITE_AUTHOR, null, null);
    }

    public void createChannel(Channel channel) {
        ContentValues values = prepareChannelValues(channel);
        // Without a conflict clause, an id already stored for this user makes the insert fail and
        // leaves the old row as it was.
        database.insert(TABLE_CHANNEL, null, values);
    }

    public void createChannelInvite(ChannelInvite invite) {
        ContentValues values = prepareChannelInviteValues(invite);
        database.insert(TABLE_CHANNEL_INVITE, null, values);
    }

    public void createChannelInviteAuthor(Profile author) {
        ContentValues values = prepareChannelInviteAuthorValues(author);
        database.insert(TABLE_CHANNEL_INVITE_AUTHOR, null, values);
    }

    public void updateChannel(Channel channel, List<String> fields) {
        ContentValues values = prepareChannelValues(channel, fields);
        // Only the listed fields are written: with fields ["topic","updated"] this runs UPDATE
        // channel SET topic=?, updated=? WHERE _id=? and appuserid=?, and an empty list skips the
        // update.
        if (values.size() > 0) {
            // appuserid is not among the values, so an update never moves a row to another user.
            database.update(TABLE_CHANNEL, values, COLUMN_CHANNEL_ID + "=? and " + COLUMN_CHANNEL_APPUSERID + "=?", new String[]{channel.getChannel_id() + "", userId + ""});
        }
    }

    public void updateChannelInvite(ChannelInvite invite, List<String> fields) {
        ContentValues values = prepareChannelInviteValues(invite, fields);
        if (values.size() > 0) {
            database.update(TABLE_CHANNEL_INVITE, values, COLUMN_CHANNEL_INVITE_ID + "=? and " + COLUMN_CHANNEL_INVITE_APPUSERID + "=?", new String[]{invite.getChannel_id() + "", userId + ""});
        }
    }

    /**
     * Writes every column of the profile, since no field list is used here, and matches on the
     * profile's user id.
     */
    public void updateChannelInviteAuthor(Profile author) {
        ContentValues values = prepareChannelInviteAuthorValues(author);
        if (values.size() > 0) {
            database.update(TABLE_CHANNEL_INVITE_AUTHOR, values, COLUMN_CHANNEL_INVITE_AUTHOR_ID + "=? and " + COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID + "=?",
                    new String[]{author.getUser_id() + "", userId + ""});
        }
    }

    public void deleteChannel(int id) {
        // An id not stored for this user removes nothing and raises no error.
        database.delete(TABLE_CHANNEL, COLUMN_CHANNEL_ID + "=? and " + COLUMN_CHANNEL_APPUSERID + "=?", new String[]{id+"", userId+""});
    }

    public void deleteChannelInvite(int id) {
        database.delete(TABLE_CHANNEL_INVITE, COLUMN_CHANNEL_INVITE_ID + "=? and " + COLUMN_CHANNEL_INVITE_APPUSERID + "=?", new String[]{id+"", userId+""});
    }

    public void deleteChannelInviteAuthor(int id) {
        database.delete(TABLE_CHANNEL_INVITE_AUTHOR, COLUMN_CHANNEL_INVITE_AUTHOR_ID + "=? and " + COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID + "=?", new String[]{id+"", userId+""});
    }

    public List<Channel> getChannels() {
        List<Channel> channels = new ArrayList<>();
        // userId is an int, so it is concatenated into the selection without quoting; null columns
        // returns all columns in table order, which the cursorTo methods read by position.
        Cursor cursor = database.query(TABLE_CHANNEL, null, COLUMN_CHANNEL_APPUSERID + "=" + userId, null, null, null, null);
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Channel channel = cursorToChannel(cursor);
            channels.add(channel);
            cursor.moveToNext();
        }
        cursor.close();
        return channels;
    }

    public List<ChannelInvite> getChannelInvites() {
        List<ChannelInvite> channelInvites = new ArrayList<>();
        Cursor cursor = database.query(TABLE_CHANNEL_INVITE, null, COLUMN_CHANNEL_INVITE_APPUSERID + "=" + userId, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChannelInvite channelInvite = cursorToChannelInvite(cursor);
            channelInvites.add(channelInvite);
            cursor.moveToNext();
        }
        cursor.close();
        return channelInvites;
    }

    public List<Profile> getChannelInviteAuthors() {
        List<Profile> authors = new ArrayList<>();
        Cursor cursor = database.query(TABLE_CHANNEL_INVITE_AUTHOR, null, COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID + "=" + userId, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Profile author = cursorToChannelInviteAuthor(cursor);
            authors.add(author);
            cursor.moveToNext();
        }
        cursor.close();
        return authors;
    }

    private Channel cursorToChannel(Cursor cursor) {
        Channel channel = new Channel();
        // Indexes follow TABLE_CHANNEL_CREATE: 0 _id, 1 user_id, 2 cat_id, 3 topic, 5 updated;
        // index 4 is appuserid, which the query has already fixed to userId.
        channel.setChannel_id(cursor.getInt(0));
        channel.setUser_id(cursor.getInt(1));
        channel.setCat_id(cursor.getInt(2));
        channel.setTopic(cursor.getString(3));
        channel.setUpdated(cursor.getInt(5));
        return channel;
    }

    private ChannelInvite cursorToChannelInvite(Cursor cursor) {
        ChannelInvite channelInvite = new ChannelInvite();

        channelInvite.setChannel_id(cursor.getInt(0));
        channelInvite.setUser_id(cursor.getInt(1));
        channelInvite.setCat_id(cursor.getInt(2));
        channelInvite.setTopic(cursor.getString(3));
        channelInvite.setUpdated(cursor.getInt(5));
        // Stored as an object keyed by position, e.g. user ids [7, 9] are held as {"0":7,"1":9}.
        String jsonIds = cursor.getString(6);
        List<Integer> ids = new ArrayList<>();
        try {
            JSONObject idsJson = new JSONObject(jsonIds);
            // Reads keys "0" up to length-1, so the keys must run without gaps from "0"; a missing
            // or non-integer key throws, is logged, and the other fields are still returned.
            for (int i = 0; i < idsJson.length(); i++) {
                ids.add(idsJson.getInt(i+""));
            }
            // Set only after every key has parsed, so a parse error leaves users_ids at the value
            // a new ChannelInvite has.
            channelInvite.setUsers_ids(ids);
        } catch (JSONException e) {
            Log.e("ChannelDao", "counldn't read ids of channel invite: " + e.getMessage());
        }

        return channelInvite;
    }

    private Profile cursorToChannelInviteAuthor(Cursor cursor) {
        Profile author = new Profile();
        // Indexes follow TABLE_CHANNEL_INVITE_AUTHOR_CREATE: 0 id, 1 sex, 2 age, 3 name, 4 avatar,
        // 5 updated.
        author.setUser_id(cursor.getInt(0));
        author.setSex(cursor.getInt(1));
        author.setAge(cursor.getInt(2));
        author.setName(cursor.getString(3));
        author.setAvatar(cursor.getString(4));
        author.setUpdated(cursor.getInt(5));
        return author;
    }

    private ContentValues prepareChannelValues(Channel channel) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL_ID, channel.getChannel_id());
        values.put(COLUMN_CHANNEL_USER_ID, channel.getUser_id());
        values.put(COLUMN_CHANNEL_CAT_ID, channel.getCat_id());
        values.put(COLUMN_CHANNEL_TOPIC, channel.getTopic());
        values.put(COLUMN_CHANNEL_UPDATED, channel.getUpdated());
        // The owner column comes from this DAO, not from the channel object.
        values.put(COLUMN_CHANNEL_APPUSERID, userId);
        return values;
    }

    private ContentValues prepareChannelInviteValues(ChannelInvite channelInvite) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CHANNEL_INVITE_ID, channelInvite.getChannel_id());
        values.put(COLUMN_CHANNEL_INVITE_USER_ID, channelInvite.getUser_id());
        values.put(COLUMN_CHANNEL_INVITE_CAT_ID, channelInvite.getCat_id());
        values.put(COLUMN_CHANNEL_INVITE_TOPIC, channelInvite.getTopic());
        values.put(COLUMN_CHANNEL_INVITE_UPDATED, channelInvite.getUpdated());
        values.put(COLUMN_CHANNEL_INVITE_APPUSERID, userId);
        // A JSONObject, not a JSONArray: each id goes under its list index as a string key, the
        // form cursorToChannelInvite reads back.
        JSONObject array = new JSONObject();
        try {
            // getUsers_ids is dereferenced here, so it must not be null; an empty list stores
            // "{}".
            for (int i = 0; i < channelInvite.getUsers_ids().size(); i++) {
                int id = channelInvite.getUsers_ids().get(i);
                array.put(i+"", id);
            }
        }catch (JSONException e) {
            Log.e("ChannelDao", "could not store ids of invite: " + e.getMessage());
        }
        values.put(COLUMN_CHANNEL_INVITE_IDS, array.toString());

        return values;
    }

    private ContentValues prepareChannelInviteAuthorValues(Profile profile) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_NAME, profile.getName());
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_SEX, profile.getSex());
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_AVATAR, profile.getAvatar());
        // Keyed by the profile's user id, which updateChannelInviteAuthor and
        // deleteChannelInviteAuthor also match on.
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_ID, profile.getUser_id());
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_AGE, profile.getAge());
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_UPDATED, profile.getUpdated());
        values.put(COLUMN_CHANNEL_INVITE_AUTHOR_APPUSERID, userId);

        return values;
    }

    /**
     * Puts only the columns whose fields are listed, i.e. the ones the server sent.
     */
    public ContentValues prepareChannelValues(Channel channel, List<String> fields) {
        ContentValues values = new ContentValues();
        // Field names are the server's JSON names, mapped to local columns: channel_id goes to
        // _id, and appuserid is never set.
        if (fields.contains("channel_id")) {
            values.put(COLUMN_CHANNEL_ID, channel.getChannel_id());
        }
        if (fields.contains("user_id")) {
            values.put(COLUMN_CHANNEL_USER_ID, channel.getUser_id());
        }
        if (fields.contains("cat_id")) {
            values.put(COLUMN_CHANNEL_CAT_ID, channel.getCat_id());
        }
        if (fields.contains("topic")) {
            values.put(COLUMN_CHANNEL_TOPIC, channel.getTopic());
        }
        if (fields.contains("updated")) {
            values.put(COLUMN_CHANNEL_UPDATED, channel.getUpdated());
        }
        return values;
    }

    /**
     * Puts only the columns whose fields are listed; users_ids is stored in the object form that
     * cursorToChannelInvite reads.
     */
    public ContentValues prepareChannelInviteValues(ChannelInvite channelInvite, List<String> fields) {
        ContentValues values = new ContentValues();
        if (fields.contains("channel_id")) {
            values.put(COLUMN_CHANNEL_INVITE_ID, channelInvite.getChannel_id());
        }
        if (fields.contains("user_id")) {
            values.put(COLUMN_CHANNEL_INVITE_USER_ID, channelInvite.getUser_id());
        }
        if (fields.contains("cat_id")) {
            values.put(COLUMN_CHANNEL_INVITE_CAT_ID, channelInvite.getCat_id());
        }
        if (fields.contains("topic")) {
            values.put(COLUMN_CHANNEL_INVITE_TOPIC, channelInvite.getTopic());
        }
        if (fields.contains("updated")) {
            values.put(COLUMN_CHANNEL_INVITE_UPDATED, channelInvite.getUpdated());
        }
        // Same position-keyed form as prepareChannelInviteValues; written only when users_ids is
        // listed, so other updates keep the stored ids.
        if (fields.contains("users_ids")) {
            JSONObject array = new JSONObject();
            try {
                for (int i = 0; i < channelInvite.getUsers_ids().size(); i++) {
                    array.put(i+"", channelInvite.getUsers_ids().get(i));
                }
            } catch (JSONException e) {
                Log.e("ChannelDao", "could not store ids of invite: " + e.getMessage());
            }
            values.put(COLUMN_CHANNEL_INVITE_IDS, array.toString());
        }
        return values;
    }

    public void synchronizeChannelsInvites(final RequestCallback uiCallback) {
        // Opens before the stored rows are read below to build the request.
        open();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // Opens again before writing, so database is usable even if close ran while
                    // the request was pending.
                    open();
                    JSONObject json = response.getJsonResult();
                    // getJSONObject and getJSONArray throw when a key is missing, so the reply
                    // must hold channels, invites and users, each with new, updated and deleted.
                    JSONObject channelsJson = json.getJSONObject("channels");

                    //new channels
                    JSONArray newChannelsArray = channelsJson.getJSONArray("new");
                    // The cast through the raw List only satisfies the compiler; elements are not
                    // checked until the loop, where an element of another type throws
                    // ClassCastException.
                    List<Channel> newChannels = (List<Channel>) (List) response.deserializeArray(Channel.class, newChannelsArray);
                    for (Channel channel : newChannels) {
                        createChannel(channel);
                    }

                    //updated channels
                    JSONArray updatedChannelArray = channelsJson.getJSONArray("updated");
                    // Each entry pairs a deserialized object with the list of field names that
                    // updateChannel treats as the columns to write.
                    Map<Channel, List<String>> updatedChannel = (Map<Channel, List<String>>) (Map) response.deserializeArrayWithFields(Channel.class, updatedChannelArray);
                    for (Map.Entry<Channel, List<String>> entry : updatedChannel.entrySet()) {
                        updateChannel(entry.getKey(), entry.getValue());
                    }

                    //deleted channels
                    JSONArray deletedChannelsArray = channelsJson.getJSONArray("deleted");
                    for (int i = 0; i < deletedChannelsArray.length(); i++) {
                        // Deleted entries are plain integer ids, matched against this user's rows.
                        deleteChannel(deletedChannelsArray.getInt(i));
                    }


                    //new channel invites
                    JSONObject channelInviteJson = json.getJSONObject("invites");
                    // Invites use the same new, updated and deleted layout as channels and go
                    // through the invite table methods.
                    JSONArray newChannelInviteArray = channelInviteJson.getJSONArray("new");
                    List<ChannelInvite> newChannelInvites = (List<ChannelInvite>) (List) response.deserializeArray(ChannelInvite.class, newChannelInviteArray);
                    for (ChannelInvite invite : newChannelInvites) {
                        createChannelInvite(invite);
                    }
                    //updated invites
                    JSONArray updatedChannelInviteArray = channelInviteJson.getJSONArray("updated");
                    Map<ChannelInvite, List<String>> updatedChannelInvite = (Map<ChannelInvite, List<String>>) (Map) response.deserializeArrayWithFields(ChannelInvite.class, updatedChannelInviteArray);
                    for (Map.Entry<ChannelInvite, List<String>> entry : updatedChannelInvite.entrySet()) {
                        updateChannelInvite(entry.getKey(), entry.getValue());
                    }

                    //deleted invites
                    JSONArray deletedChannelInviteArray = channelInviteJson.getJSONArray("deleted");
                    for (int i = 0; i < deletedChannelInviteArray.length(); i++) {
                        deleteChannelInvite(deletedChannelInviteArray.getInt(i));
                    }

                    //new invite authors
                    JSONObject authorJson = json.getJSONObject("users");
                    JSONArray newAuthorArray = authorJson.getJSONArray("new");
                    List<Profile> newAuthors = (List<Profile>) (List) response.deserializeArray(Profile.class, newAuthorArray);
                    for (Profile author : newAuthors) {
                        createChannelInviteAuthor(author);
                    }

                    //updated invite authors
                    JSONArray updatedAuthorArray = authorJson.getJSONArray("updated");
                    Map<Profile, List<String>> updatedAuthor = (Map<Profile, List<String>>) (Map) response.deserializeArrayWithFields(Profile.class, updatedAuthorArray);
                    for (Map.Entry<Profile, List<String>> entry : updatedAuthor.entrySet()) {
                        // The field list is ignored here; updateChannelInviteAuthor writes the
                        // whole profile.
                        updateChannelInviteAuthor(entry.getKey());
                    }

                    //deleted invite authors
                    JSONArray deletedAuthorArray = authorJson.getJSONArray("deleted");
                    for (int i = 0; i < deletedAuthorArray.length(); i++) {
                        deleteChannelInviteAuthor(deletedAuthorArray.getInt(i));
                    }


                } catch (JSONException e) {
                    Log.e("ChannelDao: sync", "json is not well-formed");
                }
                // Called after a JSON error as well as after a full pass; the error itself is only
                // logged.
                uiCallback.onSuccess(response);
            }

            @Override
            public void onError(MobbError error) {
                Log.e("ChannelDao", error.getMessage());
                // Local tables stay as they were, and the error is passed on unchanged.
                uiCallback.onError(error);
            }
        };


        HashMap<String,Object> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject();


            JSONObject channelJson = new JSONObject();
            // The request maps each table to id and updated stamp, e.g.
            // {"channels":{"12":345},"invites":{},"users":{"4":678}}; an empty table sends an
            // empty object.
            json.put("channels", channelJson);
            List<Channel> dbChannels = getChannels();
            // Only this user's rows are sent, since getChannels filters on userId.
            for (Channel channel: dbChannels) {
                channelJson.put(channel.getChannel_id()+"", channel.getUpdated());
            }

            JSONObject invitesJSON = new JSONObject();
            List<ChannelInvite> dbInvites = getChannelInvites();
            json.put("invites", invitesJSON);
            for (ChannelInvite invite: dbInvites) {
                invitesJSON.put(invite.getChannel_id()+"", invite.getUpdated());
            }

            JSONObject authorJSON = new JSONObject();
            List<Profile> dbAuthors = getChannelInviteAuthors();
            json.put("users", authorJSON);
            for (Profile author: dbAuthors) {
                // Authors are keyed by their user id rather than by a channel id.
                authorJSON.put(author.getUser_id()+"", author.getUpdated());
            }

            String jsonString = json.toString();
            // Removes every backslash from the serialized text, including the escapes org.json
            // puts before "/" characters.
            jsonString = jsonString.replace("\\", "");
            params.put("data", jsonString);

        } catch (JSONException e) {
            Log.e("ChannelDao", "could not create sync json request");
            // Returns without sending, so neither callback method runs in this case.
            return;
        }
        // The reply goes to callback above, which updates the tables and then calls uiCallback.
        Request.postResource("v1/profile/channels/sync/", params, callback);
    }
}
