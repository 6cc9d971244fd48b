/*
 * Shows a screen of ad views, one for each entry in Options.AD_FIRST_LINK, plus a close view that
 * finishes the activity. Each ad view opens its link, URL-encoded into a redirect address, as a
 * view intent. View i is looked up by a numbered resource name, so the position in the view array
 * is the same as the position in the link array.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.net.URLEncoder;

public class FirstAd extends Activity {
	
	/**
	 * Fixed when the class loads, so the layout must hold exactly this many numbered ad views,
	 * from ViewFirstAdAd1 upward.
	 */
	private static final int ADS = Options.AD_FIRST_LINK.length;

	private View viewClose;
	private View[] view = new View[ADS];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_ad);
		
		viewClose = findViewById(R.id.ViewFirstAdClose);
		for (int i = 0; i < ADS; i++) {
			// Resource names are numbered from 1, so at i = 0 the lookup is for "ViewFirstAdAd1",
			// and that view is paired with AD_FIRST_LINK[0].
			view[i] = findViewById(this.getResources().getIdentifier("ViewFirstAdAd"+(i+1), "id", this.getPackageName()));
			view[i].setOnClickListener(adClickListener);
		}

		viewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirstAd.this.finish();
			}
		});
	}
	
    /*
     * SET LINK FOR ADS WWW-LINK-REDIRECT
     */
    private View.OnClickListener adClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		int viewId = v.getId();
    		
    		/* SEND THE AD LINK */
    		for (int i = 0; i < ADS; i++) {
    			// The clicked view's id picks the index, and that index picks the link; the loop
    			// stops at the first match.
    			if (view[i].getId() == viewId) {
    	            Intent intent = new Intent(Intent.ACTION_VIEW, 
    	                Uri.parse("http://redirect.android.talkbot.example/android/data/redirect/redirect_url.pl?friendsgallery&url="+URLEncoder.encode(Options.AD_FIRST_LINK[i])));
    	            // NO_HISTORY keeps the launched activity out of the back stack once the user
    	            // leaves it.
    	            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	            startActivity(intent);
    		        break;
    			}
    		}
    	}
    };
}
