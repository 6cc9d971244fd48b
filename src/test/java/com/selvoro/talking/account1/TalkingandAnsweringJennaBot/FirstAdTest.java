/*
 * Checks two things on FirstAd: each of the twelve ad tiles starts a view intent whose data is a
 * fixed redirect prefix followed by the URL-encoded matching entry of Options.AD_FIRST_LINK, and
 * the close view finishes the activity.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstAdTest {

	@Test
	public void eachTileOpensItsOwnLinkAndCloseFinishes() throws Exception {
		Activity firstAd = Robolectric.buildActivity(FirstAd.class).setup().get();
		String redirect = "http://redirect.android.talkbot.example/android/data/redirect/redirect_url.pl?friendsgallery&url=";

		// The tile order must follow the index order of Options.AD_FIRST_LINK, because tile i is
		// compared against entry i.
		int[] tiles = { R.id.ViewFirstAdAd1, R.id.ViewFirstAdAd2, R.id.ViewFirstAdAd3, R.id.ViewFirstAdAd4,
				R.id.ViewFirstAdAd5, R.id.ViewFirstAdAd6, R.id.ViewFirstAdAd7, R.id.ViewFirstAdAd8,
				R.id.ViewFirstAdAd9, R.id.ViewFirstAdAd10, R.id.ViewFirstAdAd11, R.id.ViewFirstAdAd12 };
		for (int i = 0; i < tiles.length; i++) {
			firstAd.findViewById(tiles[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent started by its own click.
			Intent intent = shadowOf(firstAd).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(redirect + URLEncoder.encode(Options.AD_FIRST_LINK[i], "UTF-8"), intent.getDataString());
		}

		firstAd.findViewById(R.id.ViewFirstAdClose).performClick();
		assertTrue(firstAd.isFinishing());
	}
}
