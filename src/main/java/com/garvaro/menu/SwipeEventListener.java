/*
 * Callback that reports which of four directions a view was swiped in.
 */
package com.garvaro.menu;

import android.view.View;

public interface SwipeEventListener 
{

	public enum SwipeDirection
	{
		LEFT,
		UP,
		RIGHT,
		DOWN
	}
	
	public void onSwipe(View sender, SwipeDirection direction);
}
