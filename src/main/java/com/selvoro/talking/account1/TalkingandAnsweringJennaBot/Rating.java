/*
 * Collects a star rating and a comment and reports each to a rating server on a background thread.
 * ratingType holds the state between presses of the send button. The first press sends type 1. At
 * 4 stars or more it then offers to open the store listing; below that it turns the screen into a
 * comment step. A second press in the comment step sends type 2 and closes the screen.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Rating extends Activity {
	private EditText editText;
	/**
	 * Starts at 1 (star step) and becomes 2 once the comment step is shown.
	 */
	private int ratingType = 1;
	private RatingBar ratingBar;
	private TextView textViewIntro;
	private TextView textViewComment;
	private Button button;
	private Button buttonClose;
	private StringBuilder paramUrl;
	private String appNameUrl;

	private Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);
		this.textViewIntro = findViewById(R.id.TextViewRatingIntro);
		this.ratingBar = findViewById(R.id.RatingBarRating);
		this.editText = findViewById(R.id.EditTextRating);
		this.button = findViewById(R.id.ButtonRatingSend);
		this.buttonClose = findViewById(R.id.ButtonRatingClose);
		this.textViewComment = findViewById(R.id.TextViewRatingComment);
		
		paramUrl = UserInfos.UserParams(this);
		// Turns the app name into a host label: "Jenna Bot 2" becomes "jennabot2".
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]","");
		
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
	    		// Sent before ratingType can change, so the first press always reports type 1 with
	    		// the current star count.
	    		sendRating(ratingType);
				if (ratingType == 1) {
					// Ratings of 4 or 4.5 stars go to the store prompt, and 3.5 or lower go to the
					// comment step.
					if (ratingBar.getRating() >= 4f) {
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setMessage(getString(R.string.rating_text_market));
						builder.setCancelable(true);
						builder.setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									    // Opens the listing but does not finish this screen; only
									    // the negative button closes it.
									    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
								   }
							   });
						builder.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Rating.this.finish();
								   }
							   });

						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// The next press of send takes the else branch below, which sends type 2
						// and finishes.
						ratingType = 2;
						ratingBar.setVisibility(View.GONE);
						textViewComment.setVisibility(View.GONE);
						textViewIntro.setText(R.string.rating_text_intro2);
						// The stars and the old text are cleared, so the type 2 report carries
						// only the new comment.
						editText.setText("");
					}
				} else {
					Rating.this.finish();	
				}
			}
		});
		
		this.buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Rating.this.finish();
			}
		});
	}
	
	protected void sendRating(final int paramType) {
        // Read here, on the UI thread, before the comment step clears the text box.
        final String text = editText.getText().toString();
        // Runs on its own thread because Android does not allow network calls on the main thread.
        Thread thread = new Thread() {
        	public void run() {
        		try {
                    // The rating is cut to an int (4.5 is sent as 4), the text is URL-encoded, and
                    // paramUrl is appended as further query parameters.
                    URL url = new URL("http://"+appNameUrl+".android.talkbot.example/android/rating/talking.pl?type="+paramType+"&text="+URLEncoder.encode(text)+"&rating="+(int)ratingBar.getRating()+"&"+paramUrl);
                    URLConnection conn = url.openConnection();
                    // Waits at most 3000 ms to connect. Every exception below is caught and
                    // dropped, so a failed send does not change the screen.
                    conn.setConnectTimeout(3000);
                    conn.setUseCaches(false);
                    conn.connect();
                    // The response is opened only to complete the request, and is closed without
                    // being read.
                    final InputStream is = conn.getInputStream();

   		            is.close();
        		} catch (MalformedURLException e) {
        		} catch (IOException e) {
        		} catch (Exception e) {
				}
        	}
        };
        thread.start();
	}
}
