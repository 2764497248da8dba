/*
 * Shows a settings screen whose action menu has a centred "Settings" title and a single left
 * button that closes the activity.
 */
package com.garvaro.activity;

import android.os.Bundle;
import android.view.View;

import com.garvaro.menu.ActionMenu;

public class SettingsActivity extends MobbActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_fragment);
		initMenu();
	}
	
	private void initMenu()
	{
		ActionMenu menu = (ActionMenu) findViewById(R.id.settingsMenu);
		menu.getTitle().setText("Settings");
		menu.setProperties(ActionMenu.ActionMenuButtons.SINGLE_BUTTON_LEFT, ActionMenu.ActionMenuLayout.TITLE_CENTER);
		menu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
		menu.getFirstButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish returns to whichever activity started this one.
				finish();
			}
		});
	}
}
