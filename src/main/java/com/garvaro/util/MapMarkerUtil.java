/*
 * Turns a map pin into a marker image by inflating a layout chosen by the pin's type string and
 * rendering that view offscreen into a bitmap. getMarkerLayout picks and fills one of four layouts
 * (cluster, channel, post or user), and getMarkerDrawable measures, lays out and snapshots it
 * through the drawing cache. Post and user pins show the supplied bitmap with rounded corners and
 * fall back to a bundled image when it is null.
 */
package com.garvaro.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.MapPin;

public class MapMarkerUtil {

	public static Drawable getMarkerDrawable(MapPin mapPin,
			Bitmap iconBitmap, Activity activity) {
		FrameLayout frame = getMarkerLayout(mapPin, iconBitmap, activity);
		BitmapDrawable result = null;
		Bitmap bitmap = null;
		frame.setDrawingCacheEnabled(true);
		// The view is not attached to a window, so it is measured with UNSPECIFIED specs to take
		// its natural content size and then laid out at exactly that size, giving the drawing
		// cache real bounds to render.
		frame.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		frame.layout(0, 0, frame.getMeasuredWidth(),
				frame.getMeasuredHeight());
		frame.buildDrawingCache(true);
		if (frame.getDrawingCache() != null) {
			// The cache bitmap is copied before caching is disabled, because disabling it can
			// release the cached bitmap.
			bitmap = Bitmap.createBitmap(frame.getDrawingCache());
			if (bitmap != null) {
				frame.setDrawingCacheEnabled(false);
				result = new BitmapDrawable(bitmap);
			}
		} else {
			Log.e("CustomMapMarkers",
					"Item * generateMarker *** getDrawingCache is null");
		}
		return result;
	}

	public static FrameLayout getMarkerLayout(MapPin mapPin,
			Bitmap iconBitmap, Activity activity) {
		FrameLayout layout = null;
		// The type checks are independent ifs; a type matching none of them leaves the returned
		// layout null.
		if (mapPin.getType().equals("cluster")) {
			layout = (FrameLayout) LayoutInflater.from(activity).inflate(
					R.layout.cluster_pin, null, false);
			TextView clusterWeight = (TextView) layout
					.findViewById(R.id.clusterWeight);
			clusterWeight.setText(mapPin.getWeight().toString());
		}
		 // channel pins get an icon by category
        if (mapPin.getType().equals("channel")) {
        	layout = (FrameLayout) LayoutInflater.from(activity).inflate(
                    R.layout.channel_pin, null, false);
            ImageView imgpin = (ImageView) layout.findViewById(R.id.pin);
            // Category ids 1 to 4 choose a pin image; any other id keeps whatever image the
            // channel layout itself defines.
            switch (mapPin.getCat_id()) {
                case 1:
                	imgpin.setImageResource(R.drawable.channel_pin_chat);
                    break;
                case 2:
                	imgpin.setImageResource(R.drawable.channel_pin_pro);
                    break;
                case 3:
                	imgpin.setImageResource(R.drawable.channel_pin_dating);
                    break;
                case 4:
                	imgpin.setImageResource(R.drawable.channel_pin_event);
                    break;
                default:
                    break;
            }
        }
		
		if (mapPin.getType().equals("post")) {
			layout = (FrameLayout) LayoutInflater.from(activity).inflate(
					R.layout.post_pin, null, false);
			ImageView post = (ImageView) layout.findViewById(R.id.post);
			if (iconBitmap != null) {
				post.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
						iconBitmap, 10));
			} else {
				post.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								R.drawable.loading), 10));
			}
		}

		if (mapPin.getType().equals("user")) {
			layout = (FrameLayout) LayoutInflater.from(activity).inflate(
					R.layout.human_pin, null, false);
			ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
			if (iconBitmap != null) {
				// processing avatar
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
						iconBitmap, 45));
			} else {
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
						ImageUtils.getAvatarForSex(mapPin.getSex()), 45));
			}
		}
		return layout;
	}

}
