/*
 * A map view that reports finished touch gestures to optional listeners and keeps ancestor views
 * from intercepting touches while a gesture is under way. The zoom level at touch down is
 * remembered, so the zoom listener is told only when the level differs at touch up, while the move
 * listener is told on every release.
 */
package com.garvaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MobbMapView extends MapView{
	private MoveListener moveListener;
	private ZoomListener zoomListener;
	private int zoomBase;
	
	public MobbMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MobbMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                    // Stops an ancestor, such as a scrolling container, from taking over the drag
                    // while the map is being moved.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    zoomBase = getZoomLevel();
                    break;

            case MotionEvent.ACTION_UP:
                    // Release the touch events if the user stops moving the map.
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    //inform on move listener if it exists
                    if(moveListener != null)
                    	moveListener.move();
                    if(zoomBase != getZoomLevel())
                    	if(zoomListener != null)
                    		zoomListener.onChanged();
                        
                    break;
        }
        try {
	        // runtime exceptions from the map's own touch handling are logged and ignored
			super.onTouchEvent(ev);
		} catch (RuntimeException e) {
			Log.e("MobbMapView", e.toString());
		}
        // Always claims the event so the map keeps receiving the rest of the gesture.
        return true;
	}

	public void setMoveListener(MoveListener moveListener) {
		this.moveListener = moveListener;
	}
	
	public void setZoomListener(ZoomListener listener) {
		this.zoomListener = listener;
	}
}
