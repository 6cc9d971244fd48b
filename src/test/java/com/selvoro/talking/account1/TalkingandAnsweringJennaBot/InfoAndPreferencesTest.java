/*
 * Drives Info and UserPreferences under Robolectric. It checks Info's texts, its preferences image
 * and its close menu item, and the preference screen's Volume and BotVoiceAsText entries. It also
 * moves the bar in the Volume dialog of SeekBarPreference to check four rules: the music stream
 * follows the bar while it moves, the positive button stores the level as a string, the negative
 * button puts the stored level back, and Main applies the stored level when it starts.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoAndPreferencesTest {

	@Test
	public void infoShowsItsTextOpensPreferencesAndCloses() {
		Activity info = Robolectric.buildActivity(Info.class).setup().get();
		assertEquals(info.getString(R.string.info_title), ((TextView) info.findViewById(R.id.TextViewInfoTitle)).getText().toString());
		assertEquals(info.getString(R.string.info_text), ((TextView) info.findViewById(R.id.TextViewInfoText)).getText().toString());
		info.findViewById(R.id.ImageViewInfoPreferences).performClick();
		assertEquals(UserPreferences.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		shadowOf(info).clickMenuItem(R.id.menu_close);
		assertTrue(info.isFinishing());
	}

	@Test
	public void preferencesListTheirSettingsAndClose() {
		PreferenceActivity preferences = Robolectric.buildActivity(UserPreferences.class).setup().get();
		assertTrue(preferences.findPreference("Volume") instanceof SeekBarPreference);
		// With nothing stored for it yet, the box is expected to start checked.
		assertTrue(((CheckBoxPreference) preferences.findPreference("BotVoiceAsText")).isChecked());
		shadowOf(preferences).clickMenuItem(R.id.menu_close);
		assertTrue(preferences.isFinishing());
	}

	/**
	 * Clicking the preference through its screen opens its dialog. getDialog then returns that
	 * open dialog, which the test casts to AlertDialog to reach its buttons.
	 */
	private AlertDialog openVolumeDialog(PreferenceActivity preferences) {
		SeekBarPreference volume = (SeekBarPreference) preferences.findPreference("Volume");
		volume.performClick(preferences.getPreferenceScreen());
		return (AlertDialog) volume.getDialog();
	}

	@Test
	public void volumeDialogAppliesStoresAndRestoresTheLevel() {
		PreferenceActivity preferences = Robolectric.buildActivity(UserPreferences.class).setup().get();
		// Opens the store that UserPreferences writes to, so a value put here is what the dialog
		// reads when it opens.
		SharedPreferences stored = preferences.getSharedPreferences(preferences.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		stored.edit().putString("Volume", "5").commit();
		AudioManager audioManager = (AudioManager) preferences.getSystemService(Context.AUDIO_SERVICE);
		// The stream starts at 1, so reading 5 right after the dialog opens shows the dialog
		// applied the stored level rather than keeping the current one.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

		AlertDialog dialog = openVolumeDialog(preferences);
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		seekBar(dialog).setProgress(9);
		assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Draining the looper lets the button's handling and the stored write finish before the
		// value is read back.
		ShadowLooper.idleMainLooper();
		assertEquals("9", stored.getString("Volume", null));

		dialog = openVolumeDialog(preferences);
		seekBar(dialog).setProgress(2);
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("9", stored.getString("Volume", null));

		// The stream is reset to 1 before Main starts, so reading 9 afterwards shows that Main
		// itself restored the stored level.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static SeekBar seekBar(AlertDialog dialog) {
		// SeekBarPreference's dialog view: a LinearLayout holding the bar
		return (SeekBar) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
	}
}
