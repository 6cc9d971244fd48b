/*
 * Shows the settings screen built from the preferences_main XML resource, with an options menu
 * whose close item finishes the activity.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Its settings are kept in the package name + "_preferences", which Main and SeekBarPreference read.
 */
public class UserPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The close item returns true. Every other item returns false, so it is reported as
		// unhandled.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_close:
				finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
