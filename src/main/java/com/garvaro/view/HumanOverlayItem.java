/*
 * A map overlay item that carries an inflated marker layout and renders it into a bitmap drawable
 * on request. generateMarker measures the layout at its natural size, lays it out, copies the
 * drawing cache into a new bitmap and wraps that bitmap as the marker.
 */
package com.garvaro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class HumanOverlayItem extends OverlayItem{
	private Context context;
	private Resources res;
	private FrameLayout markerLayout;
	
	public HumanOverlayItem(GeoPoint pt, String label, String snippet, FrameLayout markerLayout, Context context) {
		super(pt, label, snippet);
		this.markerLayout = markerLayout;
		this.context = context;
		this.res = this.context.getResources();
		loadImage();
	}

	private void loadImage(){
		
	}
	
	/**
	 * Returns null when no layout was given or the drawing cache could not be built.
	 */
	public Drawable generateMarker(boolean focused) {
		BitmapDrawable result = null;
		Bitmap bmp = null;
		
		if(markerLayout != null){
			markerLayout.setDrawingCacheEnabled(true);
			markerLayout.measure(
	                    View.MeasureSpec.makeMeasureSpec(0, 
	                                      View.MeasureSpec.UNSPECIFIED), 
	                    View.MeasureSpec.makeMeasureSpec(0, 
	                                      View.MeasureSpec.UNSPECIFIED));

			markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),markerLayout.getMeasuredHeight());
			markerLayout.buildDrawingCache(true);
			
			if( markerLayout.getDrawingCache() != null){
				// The cache is copied before caching is switched off, since turning it off can
				// free the cached bitmap.
				bmp = Bitmap.createBitmap(markerLayout.getDrawingCache());
			
				if (bmp != null) {
					markerLayout.setDrawingCacheEnabled(false);
					result = new BitmapDrawable(bmp);
					return result;
				}
			}else{
				Log.d("Garvaro/CustomMapMarkers","Item * generateMarker *** getDrawingCache is null");
			}
		}	
		Log.d("Garvaro/CustomMapMarkers","Item * generateMarker *** returning null");
		return result;
	}

}
