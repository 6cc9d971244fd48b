/*
 * Shows the start screen, where tapping the image opens Main, and fills two WebViews with pages
 * from a host built from the app name plus the device query string from UserInfos. FirstAd is
 * launched on top as soon as creation ends. The Back or Home key and the Exit menu item both go
 * through checkout, which shows Rating once, records that in preferences and then finishes.
 * LinkWebViewClient keeps links on the app's own host inside the view and hands every other link
 * to an external app.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class Start extends Activity {
	private ImageView imageView;
	private String appNameUrl;
	private final String PREFERENCES_RATING_SHOW = "ShowRating";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		
		imageView = findViewById(R.id.ImageViewStart);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), Main.class));
			}
		});
		
		StringBuilder paramUrl = UserInfos.UserParams(this);
		// Lowercases the name and drops every character outside a-z and 0-9, so "Talking Jenna
		// Bot!" becomes "talkingjennabot"; the same value prefixes both hosts and drives the link
		// test in LinkWebViewClient.
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		WebView webView[] = new WebView[2];
		
		for (int i = 0; i < 2; i++){
			// Resolves the ids by name, "WebViewAdMain1" and "WebViewAdMain2", so the start layout
			// must declare both.
			webView[i] = findViewById(getResources().getIdentifier("WebViewAdMain" + (i+1), "id", this.getPackageName()));
			
			webView[i].setBackgroundColor(Color.BLACK);
			// The client is set before loadUrl, so links tapped inside the page already go through
			// the host check.
			webView[i].setWebViewClient(new LinkWebViewClient());
			webView[i].getSettings().setJavaScriptEnabled(true);
			
			switch(i){
				case 0:
					webView[0].loadUrl("http://" + appNameUrl + ".android.adserver.example/android/ad_inside.pl?" + paramUrl + "&ad_show=all");
					break;
				case 1:
					webView[1].loadUrl("http://" + appNameUrl + ".android.adserver.example/android/marketing/" + appNameUrl + "/default.pl?" + paramUrl);
					break;
			}
		}
		
		// Runs after both loads are queued, so FirstAd appears over this screen while the pages
		// load behind it.
		startActivity(new Intent(this, FirstAd.class));
	}
	
	public void checkout(){		
		SharedPreferences preferences = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE);
		// Defaults to true, so the first call shows Rating; the committed false makes every later
		// call skip straight to finish.
		if(preferences.getBoolean(PREFERENCES_RATING_SHOW, true)){
			Intent intent = new Intent(this, Rating.class);
			// With NO_HISTORY, Rating leaves no back-stack entry once the user moves away from it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREFERENCES_RATING_SHOW, false);
			editor.commit();
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returns false for every key, reporting the event as not handled here even after checkout
    	// runs.
    	if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
    		Start.this.checkout();
    	return false;
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      getMenuInflater().inflate(R.menu.start, menu);
      return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {	
		    case R.id.menu_more:
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Games Publisher\"")));
			    break;
		    case R.id.menu_exit:
			    Start.this.checkout();
			    break;  
		    default:
		    	// Unknown item ids return false so the framework can still process them.
		    	result = false;
		    	break;
	 	}
		return result;
	}
	
	public class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView webView, String url){
			if (!url.startsWith("http://" + appNameUrl +".")){
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
		
	    @Override
	    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
	    	// One client class serves both views, so the view id picks the reaction: the first
	    	// view is hidden, and the second shows the no_conn text on black instead.
	    	switch (webView.getId()) {
	    		case R.id.WebViewAdMain1:
	    			webView.setVisibility(View.GONE);
	    			break;
	    		case R.id.WebViewAdMain2:
					webView.loadData("<html><body bgcolor='#000000'><div style=\"text-align:center;\"><br><font color='#FFFFFF'>" + getString(R.string.no_conn) + "</font></div></body></html>", "text/html", "utf-8");
					webView.setVerticalScrollBarEnabled(false);
					webView.setHorizontalScrollBarEnabled(false);
	    	}
	    }
    }
}
