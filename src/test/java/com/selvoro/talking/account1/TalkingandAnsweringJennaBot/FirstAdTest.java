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

		firstAd.findViewById(R.id.ViewFirstAdAd1).performClick();
		Intent intent = shadowOf(firstAd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(redirect + URLEncoder.encode(Options.AD_FIRST_LINK[0], "UTF-8"), intent.getDataString());

		firstAd.findViewById(R.id.ViewFirstAdAd12).performClick();
		assertEquals(redirect + URLEncoder.encode(Options.AD_FIRST_LINK[11], "UTF-8"),
				shadowOf(firstAd).getNextStartedActivity().getDataString());

		firstAd.findViewById(R.id.ViewFirstAdClose).performClick();
		assertTrue(firstAd.isFinishing());
	}
}
