/*
 * Caches pictures in a SQLite table keyed by a unique url: createImage compresses a Bitmap to JPEG
 * bytes and stores them, and getImage loads the bytes and decodes them back. open() must run
 * before either, since both use the database handle it fetches, while truncateImageCacheTable
 * fetches its own handle. Urls pass through sqlEscapeString both when written and when looked up,
 * so the stored text and the lookup value match.
 */
package com.garvaro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvaro.database.DatabaseHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageCacheDao {

  // Database fields
  private SQLiteDatabase database;
  private DatabaseHandler dbHelper;

  public ImageCacheDao(Context context){
	    dbHelper = new DatabaseHandler(context);
  }

  /**
   * One cached row: raw JPEG bytes and the url in its stored, escaped form.
   */
  class Item{
	  public Item(byte[] bytes, String url) {
		this.url = url;
		this.bytes = bytes;
	}
	String url;
	  byte[] bytes;
  }
  
  public static final String TABLE_IMAGE_CACHE = "image_cache";

  public static final String IMAGE_COLUMN_ID = "_id";
  public static final String IMAGE_COLUMN_URL = "url";
  public static final String IMAGE_COLUMN_PICTURE = "picture";
  
  /**
   * The url column is unique, so at most one picture is kept per escaped url.
   */
  public static final String TABLE_IMAGE_CACHE_CREATE = "create table "
      + TABLE_IMAGE_CACHE + "(" + IMAGE_COLUMN_ID
      + " integer primary key autoincrement,"
      + IMAGE_COLUMN_URL + " text unique, "
      + IMAGE_COLUMN_PICTURE + " blob);";
  
  
  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  public void truncateImageCacheTable(){
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete(TABLE_IMAGE_CACHE, null, null);
  }
  
  public void createImage(Bitmap bitmap, String url) {
	  ContentValues values = new ContentValues();
	  
	  values.put(IMAGE_COLUMN_URL, DatabaseUtils.sqlEscapeString(url));
	  
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  // Quality 25 of 100 gives smaller blobs at lower fidelity, and JPEG keeps no alpha channel,
	  // so transparent areas are not preserved.
	  bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
	  byte[] byteImage = baos.toByteArray();
	  
	  values.put(IMAGE_COLUMN_PICTURE, byteImage);
	  
	  // A second picture for a url already stored breaks the unique constraint and is not added,
	  // so the first picture stays.
	  try{
	  database.insert(TABLE_IMAGE_CACHE, null, values);
	  }
	  catch(SQLiteConstraintException ex){
		  //ignore insert if row exists
	  }
	  
  }
  
  public Bitmap getImage(String url){
	  
	  String urlParam = DatabaseUtils.sqlEscapeString(url);
	  
	  Cursor cursor = database.query(TABLE_IMAGE_CACHE,
			  null, 
			  IMAGE_COLUMN_URL + "=?" , new String[]{urlParam}, null, null, null);
	  
	  cursor.moveToFirst();
	  byte[] byteImage = null;
	  Bitmap image = null;
	  // With no matching row the method returns null; decodeByteArray also yields null when the
	  // bytes cannot be decoded.
	  if (!cursor.isAfterLast()) {
	      byteImage = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_PICTURE));
	      
	      image = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
	    }
	cursor.close();

	return image;

  }
  
  private List<Item> getImages(){
	  
	  Cursor cursor = database.query(TABLE_IMAGE_CACHE,
			  null, 
			  null, null, null, null, null);
	  
	  cursor.moveToFirst();
	  List<Item> images = new ArrayList<Item>();
	  byte[] byteImage = null;
	  String url = null;
	  while (!cursor.isAfterLast()) {
		  byteImage = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_PICTURE));
		  url = cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN_URL));
	      // The cursor advances before the add, but both values were already read, so each row
	      // yields one Item.
	      cursor.moveToNext();
	      images.add(new Item(byteImage, url));
	    }
	cursor.close();

	return images;

  }
  
}
