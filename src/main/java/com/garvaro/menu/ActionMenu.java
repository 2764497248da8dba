/*
 * Builds a top bar from an inflated layout that holds a title and two image buttons. setProperties
 * shows or hides the buttons and can move the title to the left or right, with the buttons on the
 * opposite side. Both constructors inflate the layout at once, so the three views exist before any
 * setter runs. setTitleView and setSecondButtonView put a caller's own view in place of the title
 * or second button, while the getters still return the views from the layout.
 */
package com.garvaro.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvaro.activity.R;

/**
 * Action menu
 */
public class ActionMenu extends FrameLayout
{
	
	ImageButton firstButton;
	
	ImageButton secondButton;
	
	TextView title;
	
	public enum ActionMenuButtons
	{
		SINGLE_BUTTON_LEFT,
		SINGLE_BUTTON_RIGHT,
		TWO_BUTTONS,
		NO_BUTTONS
	}
	public enum ActionMenuLayout
	{
		TITLE_LEFT,
		TITLE_RIGHT,
		TITLE_CENTER
	}
	
	public ActionMenu(Context context)
	{
		super(context);
		init(context);
	}
	
	public ActionMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context)
	{
		//Get layout from xml, add it to view
		inflateLayout(context);		
	}
	
	private void inflateLayout(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated views directly into this frame, so
		// initControls can find them with findViewById.
		inflater.inflate(R.layout.action_menu, this);
		initControls();
	}
	
	/**
	 * Visibility is applied first and placement second; moving a button re-adds the same view, so
	 * it keeps the visibility just set.
	 */
	public void setProperties(ActionMenuButtons buttons, ActionMenuLayout layout)
	{
		setupButtons(buttons);
		setupLayout(layout);
	}
	
	private void initControls()
	{
		title = (TextView) findViewById(R.id.title);
		firstButton = (ImageButton) findViewById(R.id.firstButton);
		secondButton = (ImageButton) findViewById(R.id.secondButton);
		// Transparent backgrounds leave only each button's image visible on the bar.
		firstButton.setBackgroundColor(Color.TRANSPARENT);
		secondButton.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private void setupButtons(ActionMenuButtons buttons)
	{
		switch(buttons)
		{
			case SINGLE_BUTTON_LEFT:
				firstButton.setVisibility(VISIBLE);
				// INVISIBLE rather than GONE keeps the hidden button's space, so the other button
				// does not shift.
				secondButton.setVisibility(INVISIBLE);
				break;
			case SINGLE_BUTTON_RIGHT:
				firstButton.setVisibility(INVISIBLE);
				secondButton.setVisibility(VISIBLE);
				break;
			case TWO_BUTTONS:
				firstButton.setVisibility(VISIBLE);
				secondButton.setVisibility(VISIBLE);
				break;
			case NO_BUTTONS:
				firstButton.setVisibility(INVISIBLE);
				secondButton.setVisibility(INVISIBLE);
				break;
		}
	}
	private void setupLayout(ActionMenuLayout layout)
	{
		switch(layout)
		{
		// Each view is first detached from its inflated parent, because a view that has a parent
		// cannot be added elsewhere. The casts need those parents to be frames, so TITLE_LEFT or
		// TITLE_RIGHT can be applied only once per menu; after that the buttons sit in a linear
		// layout.
		case TITLE_LEFT:
			((FrameLayout)title.getParent()).removeView(title);
			((FrameLayout)firstButton.getParent()).removeView(firstButton);
			((FrameLayout)secondButton.getParent()).removeView(secondButton);
			addView(title, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
			LinearLayout layoutRight = new LinearLayout(getContext());
			layoutRight.setOrientation(LinearLayout.HORIZONTAL);
			// A weight of 1 on both buttons splits any spare width in the row equally between
			// them.
			layoutRight.addView(firstButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			layoutRight.addView(secondButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			addView(layoutRight, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
			break;
		case TITLE_RIGHT:
			((FrameLayout)title.getParent()).removeView(title);
			((FrameLayout)firstButton.getParent()).removeView(firstButton);
			((FrameLayout)secondButton.getParent()).removeView(secondButton);
			addView(title, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
			LinearLayout layoutLeft = new LinearLayout(getContext());
			layoutLeft.setOrientation(LinearLayout.HORIZONTAL);
			layoutLeft.addView(firstButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			layoutLeft.addView(secondButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			addView(layoutLeft, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
			break;
		// The centred case leaves the inflated arrangement untouched.
		case TITLE_CENTER:
			break;
		}
	}
	
	/**
	 * The given view goes straight into this frame with the caller's params; the old title stays
	 * detached, and getTitle still returns it.
	 */
	public void setTitleView(View view, FrameLayout.LayoutParams params)
	{
		((FrameLayout)title.getParent()).removeView(title);
		addView(view, params);
	}
	public void setSecondButtonView(View view)
	{
		// 60 by 60 is in raw pixels, because LayoutParams take pixels; the view is pinned to the
		// right and centred vertically.
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(60,60, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		((FrameLayout)secondButton.getParent()).removeView(secondButton);
		addView(view, params);
	}
	public void setSecondButtonView(View view, FrameLayout.LayoutParams params)
	{
		((FrameLayout)secondButton.getParent()).removeView(secondButton);
		addView(view, params);
	}
	
	public ImageButton getFirstButton()
	{
		return firstButton;
	}
	
	public ImageButton getSecondButton()
	{
		return secondButton;
	}
	
	public TextView getTitle()
	{
		return title;
	}
}
