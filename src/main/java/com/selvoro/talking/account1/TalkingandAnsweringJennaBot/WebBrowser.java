/*
 * Shows the page named by the EXTRA_WEB_BROWSER_URL intent extra in a main WebView, with an ad
 * WebView above it loaded from the app-named host and tagged with Options.AD_TYPE. A cancelable
 * progress dialog appears at the end of onCreate. The main client closes it when a page finishes
 * or when the first image resource loads. Back walks the main view's history before leaving. The
 * back image and the Close menu item finish the activity. Downloads and vnd.youtube links go to
 * other apps and are silently dropped when no app can handle them.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class WebBrowser extends Activity {
	/**
	 * Callers must put the target URL under this key; it is read only when the main load runs.
	 */
	public static String EXTRA_WEB_BROWSER_URL = "url";
	private ImageView imageViewBack;
	private ProgressDialog dialogLoading;
	/**
	 * Index 0 is the ad view and index 1 the content view; every method here relies on that order.
	 */
	private WebView webView[] = new WebView[2];
	private StringBuilder paramUrl;
	private String appNameUrl;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.web_browser);
      
      imageViewBack = findViewById(R.id.ImageViewWebBrowserBack);
      webView[0] = findViewById(R.id.WebViewWebBrowserAd);
      webView[1] = findViewById(R.id.WebViewWebBrowser);

      paramUrl = UserInfos.UserParams(this);
      appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
      
      webView[0].setBackgroundColor(Color.BLACK);
      webView[0].setWebViewClient(new MyWebViewClientAd());
      webView[0].getSettings().setJavaScriptEnabled(true);
      
      Runnable loadAd = new Runnable() {
		  public void run() {
			  webView[0].loadUrl("http://" + appNameUrl + ".android.adserver.example/android/ad/talking/webbrowser.pl?" + paramUrl + "&ad_type=" + Options.AD_TYPE);
		  }
	  };
      // onCreate already runs on the UI thread, so runOnUiThread executes the load at once rather
      // than posting it.
      runOnUiThread(loadAd);
      
      webView[1].setBackgroundColor(Color.WHITE);
      webView[1].setWebViewClient(new MyWebViewClient());
      webView[1].getSettings().setJavaScriptEnabled(true);
      webView[1].getSettings().setBuiltInZoomControls(true);
      webView[1].getSettings().setPluginsEnabled(true);
      // File access is off here, while the ad view keeps its default setting.
      webView[1].getSettings().setAllowFileAccess(false);
      webView[1].requestFocus(View.FOCUS_DOWN); 
      webView[1].setDownloadListener(new MyDownloadListener());
      
      Runnable load = new Runnable() {
		  public void run() {
			  webView[1].loadUrl(getIntent().getStringExtra(EXTRA_WEB_BROWSER_URL));
		  }
      };
      runOnUiThread(load);      
      
      imageViewBack.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
        	  finish();
          }
      });
      
      // Assigned after both loads start, but WebView callbacks run later on this same thread, so
      // dialogLoading is set before any cancel call. The final true lets the user dismiss it.
      dialogLoading = ProgressDialog.show(this, "", "Loading. Please wait...", false, true);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back with history is consumed; Back with no history and all other keys fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView[1].canGoBack()) {
        	webView[1].goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.web_browser, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	
	public class MyDownloadListener implements DownloadListener {
	    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimeType);
			try {
				// ActivityNotFoundException is ignored, so a download with no matching handler
				// does nothing.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
	    }
	}
	
	public class MyWebViewClient extends WebViewClient {	
		@Override
		public boolean shouldOverrideUrlLoading (WebView webView, String url){
			// Only the vnd.youtube scheme is handed off; every other URL, whatever its scheme, is
			// reloaded in this view.
			if (url.startsWith("vnd.youtube")){
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
		
		public void onLoadResource(WebView webView, String url) {
			// A case-insensitive substring test anywhere in the URL, so "pic.PNG?s=1" or even
			// "x.gifts/page" counts as an image and closes the dialog before the page finishes.
			if (url.toLowerCase().contains(".png") || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".gif")){
				dialogLoading.cancel();
			}
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			dialogLoading.cancel();
		}
	}
	
	public class MyWebViewClientAd extends WebViewClient {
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
	   		// Any load error hides the ad view entirely.
	   		webView.setVisibility(View.GONE);
		}
	}
}
