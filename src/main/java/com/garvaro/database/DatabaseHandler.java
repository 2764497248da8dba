/*
 * Defines the local SQLite schema through SQLiteOpenHelper. On first open onCreate builds eleven
 * tables. When the stored version is lower than DATABASE_VERSION, onUpgrade drops all eleven and
 * calls onCreate again, so no cached row survives an upgrade. Eight tables key rows on the pair
 * (_id, appuserid), so the same _id can be stored once for each appuserid value, while interest,
 * image_cache and profile use a single key.
 */
package com.garvaro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "user.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * wipes every table.
     */
    private static final int DATABASE_VERSION = 1;


    /**
     * A null cursor factory selects the default one; the file is only created or upgraded when a
     * readable or writable database is first requested, not here.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet; the create statements lack IF NOT
     * EXISTS, so running them against existing tables would fail, which is why onUpgrade drops
     * first.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Friends table
        database.execSQL("create table friend(_id integer, "
                + "name text not null, " + "sex integer, "
                + "about text, " + "age integer, "
                + "avatar text, "
                + "appuserid integer, " + "updated integer, "
                + "friend_state integer, "
                + "primary key(_id,appuserid));");

        // Invites table
        database.execSQL("create table invite(_id integer, "
                + "name text not null, " + "sex integer, "
                + "age integer, "
                + "avatar text, " + "appuserid integer, "
                + "updated integer, " + "primary key(_id , appuserid));");

        // Channels table
        database.execSQL("create table channel(_id integer, "
                + "user_id integer, "
                + "cat_id integer, "
                + "topic text, "
                + "appuserid integer, "
                + "updated integer, "
                + "primary key(_id,appuserid));");

        // Channel Invites table
        database.execSQL("create table channel_invite(_id integer, "
                + "user_id integer, "
                + "cat_id integer, "
                + "topic text, "
                + "appuserid integer, "
                + "updated integer, "
                + "ids text, "
                + "primary key(_id,appuserid));");

        //Channel_Invite_ authors
        database.execSQL("create table channel_invite_author(_id integer, "
                + "sex integer, "
                + "age integer, "
                + "name text, "
                + "avatar text, "
                + "updated integer, " + "appuserid integer, "
                + "primary key(_id,appuserid));");

        // Last private messages table
        database.execSQL("create table last_private_message(_id integer, "
                + "incoming integer, "
                + "new_count integer, "
                + "updated integer, "
                + "message text, "
                + "appuserid integer, " + "primary key(_id,appuserid));");


        // Here age has text affinity, unlike the integer age in friend and invite, so values read
        // back from this table come as text.
        database.execSQL("create table last_private_message_user(_id integer, "
                + "name text, "
                + "age text, "
                + "sex integer, "
                + "updated integer, "
                + "avatar text, "
                + "appuserid integer," + "primary key(_id,appuserid));");

        // Private messages
        database.execSQL("create table private_message(_id integer, "
                + "user_id integer, " + "incoming integer, "
                + "new_count integer, "
                + "updated integer, " + "message text, "
                + "appuserid integer, "
                + "created integer, " + "primary key(_id,appuserid));");


        // Interests
        database.execSQL("create table interest(_id integer primary key, "
                + "area_id integer, "
                + "name text"
                + ");");

        // SQLite assigns _id; url is unique, so a second plain insert for the same url fails
        // unless the insert uses a conflict strategy such as replace.
        database.execSQL("create table image_cache(_id integer primary key autoincrement,"
                + "url text unique, "
                + "picture blob);");

        // Keyed by _id alone and has no appuserid column, so only one row per profile id can
        // exist; interests is kept as a single text value.
        database.execSQL("create table profile(_id integer, "
                + "name text not null, "
                + "sex integer, "
                + "about text, "
                + "age integer, "
                + "avatar text, "
                + "photo text, "
                + "birthday integer, "
                + "interests text, "
                + "primary key(_id));");
    }

    /**
     * oldVersion and newVersion only feed the log message; any upgrade, whatever its step, takes
     * the same destructive path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseHandler.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // IF EXISTS keeps the drop from failing for a table that was never created.
        db.execSQL("DROP TABLE IF EXISTS friend");
        db.execSQL("DROP TABLE IF EXISTS invite");
        db.execSQL("DROP TABLE IF EXISTS channel");
        db.execSQL("DROP TABLE IF EXISTS channel_invite");
        db.execSQL("DROP TABLE IF EXISTS channel_invite_author");
        db.execSQL("DROP TABLE IF EXISTS last_private_message");
        db.execSQL("DROP TABLE IF EXISTS last_private_message_user");
        db.execSQL("DROP TABLE IF EXISTS private_message");
        db.execSQL("DROP TABLE IF EXISTS interest");
        db.execSQL("DROP TABLE IF EXISTS image_cache");
        db.execSQL("DROP TABLE IF EXISTS profile");
        // Must come after every drop, because onCreate's statements would fail on tables that
        // still exist.
        onCreate(db);
    }

}
