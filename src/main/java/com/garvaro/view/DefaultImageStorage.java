/*
 * Loads the default avatar bitmaps and a loading thumbnail from app resources once, when the class
 * is first used, and hands them out by key. The application context must already be available at
 * that moment, because the static block reads resources from it.
 */
package com.garvaro.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.garvaro.activity.R;
import com.garvaro.app.GarvaroApp;

import java.util.HashMap;
import java.util.Map;

public class DefaultImageStorage 
{
	public final static String maleAvatar = "maleAvatar";
	public final static String femaleAvatar = "femaleAvatar";
	public final static String hermAvatar = "hermAvatar";
	public final static String deletedAvatar = "deletedAvatar";
	private static Map<String,Bitmap> images;
	private static Bitmap loadingThumb;
	
	static {
		images = new HashMap<String, Bitmap>();
		Resources res = GarvaroApp.getContext().getResources();
		
		images.put(maleAvatar, ((BitmapDrawable)(res.getDrawable(R.drawable.icon_ava_male))).getBitmap() );
		images.put(femaleAvatar, ((BitmapDrawable)(res.getDrawable(R.drawable.icon_ava_female))).getBitmap() );
		images.put(hermAvatar, ((BitmapDrawable)(res.getDrawable(R.drawable.icon_ava_herm))).getBitmap() );
		images.put(deletedAvatar, ((BitmapDrawable)(res.getDrawable(R.drawable.icon_ava_deleted))).getBitmap() );
		
		// Each drawable is cast to BitmapDrawable, so these resources must be bitmap images.
		loadingThumb = ((BitmapDrawable)(res.getDrawable(R.drawable.loading))).getBitmap();
	}
	
	/**
	 * Keys are the four public constants; any other key returns null.
	 */
	public static Bitmap getDefaultAvatar(String key){
		return images.get(key);
	}
	
	public static Bitmap getLoadingThumb(){
		return loadingThumb;
	}
}
