/*
 * Tests the launcher activity Start. It loads two ad web views with URLs built from
 * UserInfos.UserParams, opens FirstAd on launch, opens Main from its start image, shows Rating on
 * the first back press only, and opens the publisher search from its menu. The web view client
 * keeps links on the ad server's own host inside the view and sends other hosts out as view
 * intents. When a load fails, the first view is hidden, while the second stays visible and shows a
 * no-connection text.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Activity launch() {
		// Builds Start from the package's launcher intent, so the test also shows that Start is
		// the launch entry.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(Start.class, launcher).setup().get();
	}

	@Test
	public void launcherShowsItsAdsAndOpensFirstAd() {
		Activity start = launch();
		assertEquals(Start.class.getName(), start.getIntent().getComponent().getClassName());
		// Both ad URLs share this query string. The first URL also adds a parameter asking for all
		// ads.
		String params = UserInfos.UserParams(start).toString();
		assertEquals("http://jennabot.android.adserver.example/android/ad_inside.pl?" + params + "&ad_show=all",
				shadowOf((WebView) start.findViewById(R.id.WebViewAdMain1)).getLastLoadedUrl());
		assertEquals("http://jennabot.android.adserver.example/android/marketing/jennabot/default.pl?" + params,
				shadowOf((WebView) start.findViewById(R.id.WebViewAdMain2)).getLastLoadedUrl());
		assertEquals(FirstAd.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startImageOpensMain() {
		Activity start = launch();
		// Discards the FirstAd launch so the next intent is the one started by the click.
		shadowOf(start).getNextStartedActivity();
		start.findViewById(R.id.ImageViewStart).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		// The intent from the click is handed to Main to check that Main sets up from it.
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		assertNotNull(main.findViewById(R.id.GalleryMainTouchIcon));
	}

	@Test
	public void backShowsRatingOnlyTheFirstTime() {
		Activity start = launch();
		shadowOf(start).getNextStartedActivity();
		// Calls onKeyDown directly, so Start's own back handling runs without going through
		// dispatch.
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Rating.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());

		Activity again = launch();
		shadowOf(again).getNextStartedActivity();
		// Whatever the first run stored carries over. On this second Start, the exit menu item
		// finishes the activity without launching Rating.
		shadowOf(again).clickMenuItem(R.id.menu_exit);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(again.isFinishing());
	}

	@Test
	public void moreOpensThePublishersMarketSearch() {
		Activity start = launch();
		shadowOf(start).getNextStartedActivity();
		// The menu item has to be reported as handled.
		assertTrue(start.onOptionsItemSelected(new RoboMenuItem(R.id.menu_more)));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void adClientOpensOtherHostsOutsideAndShowsNoConnectionOnError() {
		Activity start = launch();
		shadowOf(start).getNextStartedActivity();
		WebView ad1 = (WebView) start.findViewById(R.id.WebViewAdMain1);
		WebView ad2 = (WebView) start.findViewById(R.id.WebViewAdMain2);
		WebViewClient client = shadowOf(ad1).getWebViewClient();

		// The client returns true in both cases, so it handles every link itself. Another host
		// goes out as a view intent, while the ad host's link loads into the same view and starts
		// no intent.
		assertTrue(client.shouldOverrideUrlLoading(ad1, "http://other.example/page"));
		assertEquals("http://other.example/page", shadowOf(start).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(ad1, "http://jennabot.android.adserver.example/next"));
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals("http://jennabot.android.adserver.example/next", shadowOf(ad1).getLastLoadedUrl());

		// The two views react differently to the same error. The first is hidden, and the second
		// stays visible with no-connection data loaded and its vertical scroll bar turned off.
		client.onReceivedError(ad1, -2, "offline", "http://x");
		assertEquals(View.GONE, ad1.getVisibility());
		shadowOf(ad2).getWebViewClient().onReceivedError(ad2, -2, "offline", "http://x");
		assertEquals(View.VISIBLE, ad2.getVisibility());
		assertTrue(shadowOf(ad2).getLastLoadData().data.contains(start.getString(R.string.no_conn)));
		assertFalse(ad2.isVerticalScrollBarEnabled());
	}
}
