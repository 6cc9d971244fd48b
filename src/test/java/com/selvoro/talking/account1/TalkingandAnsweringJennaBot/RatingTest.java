/*
 * Tests the Rating activity. A rating of 4 or 5 stars offers the market page in a dialog. A rating
 * of 2 switches the same screen to a comment step whose next press finishes the activity. The
 * close button also finishes it. Two tests post through the HTTP service shared with MainTest.
 * They find each sent rating by its comment text, because that service collects the ratings of
 * every test.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.BotService;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

	/**
	 * Sets the bar and presses send once. It returns the activity so the caller can inspect the
	 * dialog or the step that follows.
	 */
	private Activity rate(float stars) {
		Activity rating = Robolectric.buildActivity(Rating.class).setup().get();
		((RatingBar) rating.findViewById(R.id.RatingBarRating)).setRating(stars);
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		return rating;
	}

	@Test
	public void fourStarsOfferTheMarketPage() {
		Activity rating = rate(4f);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the looper so the button's handling, including the intent it starts, has run
		// before the assertions.
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=" + rating.getPackageName(),
				shadowOf(rating).getNextStartedActivity().getDataString());
		// Accepting leaves Rating open. Declining the dialog on a second Rating finishes that
		// activity instead.
		assertFalse(rating.isFinishing());

		Activity again = rate(5f);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(again.isFinishing());
	}

	@Test
	public void fewerStarsTurnToTheCommentStep() {
		Activity rating = rate(2f);
		assertEquals(rating.getString(R.string.rating_text_intro2),
				((TextView) rating.findViewById(R.id.TextViewRatingIntro)).getText().toString());
		// The comment step hides the bar and the comment label and swaps the intro text. The
		// activity stays open until the next press.
		assertEquals(View.GONE, rating.findViewById(R.id.RatingBarRating).getVisibility());
		assertEquals(View.GONE, rating.findViewById(R.id.TextViewRatingComment).getVisibility());
		assertFalse(rating.isFinishing());
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		assertTrue(rating.isFinishing());
	}

	@Test
	public void closeFinishes() {
		Activity rating = Robolectric.buildActivity(Rating.class).setup().get();
		rating.findViewById(R.id.ButtonRatingClose).performClick();
		assertTrue(rating.isFinishing());
	}

	private static Map<String, String> received(BotService service, String comment) {
		// Holds the list's monitor while iterating, because the test thread reads the list while
		// requests may still be arriving.
		synchronized (service.ratings) {
			for (Map<String, String> rating : service.ratings) {
				if (comment.equals(rating.get("text"))) {
					return rating;
				}
			}
		}
		// null means the rating has not arrived yet. waitFor keeps polling until it is not null.
		return null;
	}

	@Test
	public void everyPressSendsItsStepCommentAndWholeStars() throws Exception {
		BotService service = MainTest.service();
		Activity rating = Robolectric.buildActivity(Rating.class).setup().get();
		((RatingBar) rating.findViewById(R.id.RatingBarRating)).setRating(3.5f);
		((EditText) rating.findViewById(R.id.EditTextRating)).setText("nice bot");
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		MainTest.waitFor(() -> received(service, "nice bot") != null);
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("type", "1");
		// The 3.5-star rating is expected to arrive as 3, with the half star dropped.
		expected.put("rating", "3");
		expected.put("text", "nice bot");
		// The maps are compared whole, regardless of order, so any extra or missing field fails
		// the test.
		expected.put("app_name", "JennaBot!");
		assertEquals(expected, received(service, "nice bot"));

		((EditText) rating.findViewById(R.id.EditTextRating)).setText("more jokes");
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		MainTest.waitFor(() -> received(service, "more jokes") != null);
		// A second press on the same activity sends type 2, so the type counts the presses made on
		// one Rating.
		assertEquals("2", received(service, "more jokes").get("type"));
	}

	@Test
	public void aLowRatingSendsTheCommentThatItsCommentStepClears() throws Exception {
		BotService service = MainTest.service();
		// the comment step clears the text box as the press sends it, from its own thread: tried often
		for (int i = 0; i < 20; i++) {
			String comment = "too quiet " + i;
			Activity rating = Robolectric.buildActivity(Rating.class).setup().get();
			((EditText) rating.findViewById(R.id.EditTextRating)).setText(comment);
			((RatingBar) rating.findViewById(R.id.RatingBarRating)).setRating(2f);
			rating.findViewById(R.id.ButtonRatingSend).performClick();
			MainTest.waitFor(() -> received(service, comment) != null);
			assertEquals("1", received(service, comment).get("type"));
		}
	}
}
