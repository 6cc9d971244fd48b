package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

	private Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void firstStartOpensInfoOnceAndKeepsTheUserId() {
		Main first = main();
		Intent info = shadowOf(first).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		String userId = preferences.getString("UserId", null);
		assertTrue(userId.matches("\\d{14,}"));

		Main second = main();
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals(userId, preferences.getString("UserId", null));
	}

	@Test
	public void withNoSavedLevelTheVolumeIsRaisedToEightyPercent() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		main();
		assertEquals(max * 80 / 100, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		main();
		assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void menuOpensInfoPreferencesAndTheMarketSearch() {
		Main main = main();
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		assertEquals(Info.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		assertEquals(UserPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_more);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void botVoiceAsTextDecidesWhetherAnswersAreShown() {
		Main main = main();
		TextView textView = (TextView) main.findViewById(R.id.TextViewBotVoiceAsText);
		main.playText("Hello there", null, 100);
		assertEquals(View.VISIBLE, textView.getVisibility());
		assertEquals("Hello there", textView.getText().toString());

		preferences.edit().putBoolean("BotVoiceAsText", false).commit();
		main.playText("Quiet now", null, 100);
		assertEquals(View.GONE, textView.getVisibility());
	}
}
