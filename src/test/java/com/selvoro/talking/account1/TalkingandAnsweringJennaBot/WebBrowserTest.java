/*
 * Drives the WebBrowser activity under Robolectric. browser() builds the activity with a start URL
 * extra, and each test then reads the page and ad WebViews through their shadows. The tests check
 * what was loaded, how the back key, the back image and the close menu item end the activity, and
 * how the page's WebViewClient and DownloadListener handle links, downloads, the loading dialog
 * and ad errors. The shadow registered in @Config makes every loadUrl fail unless it runs on the
 * main looper's thread, so a load made from another thread throws instead of being recorded.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBrowserTest.ShadowUiThreadWebView.class)
public class WebBrowserTest {

	/** Like the platform's WebView, refuses a load from any thread but the UI thread. */
	@Implements(WebView.class)
	public static class ShadowUiThreadWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Robolectric runs the test on the main looper's thread, so a load made from the
			// activity's own callbacks passes this check.
			if (!Looper.getMainLooper().isCurrentThread()) {
				throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
			}
			// Only after the check does the base shadow record the URL that getLastLoadedUrl later
			// returns.
			super.loadUrl(url);
		}
	}

	private Activity browser() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class)
				.putExtra(WebBrowser.EXTRA_WEB_BROWSER_URL, "http://page.example/");
		// setup() takes the activity from create through resume and visible, so the loads made
		// while it starts have already happened when a test reads the WebViews.
		return Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
	}

	/**
	 * A key press is a down event followed by an up event, so one call of back() counts as one
	 * press whichever of the two the activity reacts to.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadsThePageAndItsAdThenBackWalksTheHistoryBeforeClosing() {
		Activity browser = browser();
		WebView page = (WebView) browser.findViewById(R.id.WebViewWebBrowser);
		WebView ad = (WebView) browser.findViewById(R.id.WebViewWebBrowserAd);
		assertEquals("http://page.example/", shadowOf(page).getLastLoadedUrl());
		// The ad view must load the ad server URL built from UserInfos.UserParams for this
		// activity, with ad_type=ad8 added at the end.
		assertEquals("http://jennabot.android.adserver.example/android/ad/talking/webbrowser.pl?"
				+ UserInfos.UserParams(browser) + "&ad_type=ad8", shadowOf(ad).getLastLoadedUrl());

		// While the page has history, back must step it back once and leave the activity open;
		// once canGoBack is false, the same press must finish the activity.
		shadowOf(page).setCanGoBack(true);
		back(browser);
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		shadowOf(page).setCanGoBack(false);
		back(browser);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void backImageAndMenuCloseFinish() {
		Activity browser = browser();
		browser.findViewById(R.id.ImageViewWebBrowserBack).performClick();
		assertTrue(browser.isFinishing());
		// A second activity is built because the first one is already finishing after the back
		// image click.
		Activity other = browser();
		shadowOf(other).clickMenuItem(R.id.menu_close);
		assertTrue(other.isFinishing());
	}

	@Test
	public void pageLinksDownloadsLoadingDialogAndAdError() {
		Activity browser = browser();
		WebView page = (WebView) browser.findViewById(R.id.WebViewWebBrowser);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// A vnd.youtube: link must be reported as handled and passed to another activity as its
		// data. An http link must stay in the page, so no activity is started and the WebView
		// loads it itself.
		assertTrue(client.shouldOverrideUrlLoading(page, "vnd.youtube:abc"));
		assertEquals("vnd.youtube:abc", shadowOf(browser).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(page, "http://other.example/next");
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertEquals("http://other.example/next", shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getDownloadListener().onDownloadStart("http://page.example/a.pdf", "agent", "", "application/pdf", 10);
		Intent download = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("application/pdf", download.getType());

		// Loading a stylesheet must show the progress dialog and loading an image must hide it;
		// the upper-case LOGO.PNG checks that image matching ignores case.
		client.onLoadResource(page, "http://page.example/style.css");
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		client.onLoadResource(page, "http://page.example/LOGO.PNG");
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		WebView ad = (WebView) browser.findViewById(R.id.WebViewWebBrowserAd);
		// Any load error in the ad view must hide the ad completely.
		shadowOf(ad).getWebViewClient().onReceivedError(ad, -2, "offline", "http://x");
		assertEquals(View.GONE, ad.getVisibility());

		// with no app for the type or the scheme, the browser stays open
		shadowOf(browser.getApplication()).checkActivities(true);
		shadowOf(page).getDownloadListener().onDownloadStart("http://page.example/a.xyz", "agent", "", "application/x-xyz", 10);
		// The link still counts as handled even though no activity could take it.
		assertTrue(client.shouldOverrideUrlLoading(page, "vnd.youtube:abc"));
		assertFalse(browser.isFinishing());
	}
}
