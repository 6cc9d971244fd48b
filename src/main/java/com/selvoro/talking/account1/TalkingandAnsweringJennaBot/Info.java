/*
 * Shows the info screen. Its preferences image opens UserPreferences, and its options menu has a
 * close item that finishes the activity. The layout has to be set before findViewById, or there is
 * no view to attach the click listener to.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class Info extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		findViewById(R.id.ImageViewInfoPreferences).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), UserPreferences.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the close item counts as handled. Any other item returns false, so the menu system
		// treats it as not consumed here.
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
