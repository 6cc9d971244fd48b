/*
 * Provides a dialog preference that sets the music stream volume with a slider. When the dialog
 * opens, it reads the saved level and falls back to the current stream volume when none is saved.
 * Each slider move applies the volume at once as a preview. OK saves the slider value, and cancel
 * restores the level read when the dialog opened. onCreateDialogView sets audioManager, seekBar
 * and volumeLevel, so it must run before the other callbacks.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private Context context; 
	/**
	 * This level is kept to restore the volume if the dialog is cancelled.
	 */
	private Integer volumeLevel;
	private AudioManager audioManager;
	private SharedPreferences preferences;

	public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs); 
        this.context = context;
    } 
	   
	@Override 
	protected View onCreateDialogView() {          
	    LinearLayout layout = new LinearLayout(context);
	    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    layout.setPadding(20,20,20,20);

	    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    this.preferences = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE);
	    // The level is stored as a string, and "-1" marks no saved value; a stored string that is
	    // not a number makes Integer.valueOf throw.
	    this.volumeLevel = Integer.valueOf(preferences.getString(Main.PREFERENCES_VOLUME, "-1"));
	    if (this.volumeLevel == -1) this.volumeLevel = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	    this.seekBar = new SeekBar(this.context);
	    // The listener is added before setProgress, so setting the initial progress already calls
	    // onProgressChanged, and a saved "7" sets the stream to 7 when the dialog opens.
	    this.seekBar.setOnSeekBarChangeListener(this);
	    // The maximum is set before the progress, so the level is checked against the stream's
	    // real range rather than the default of 100.
	    this.seekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    this.seekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        this.seekBar.setProgress(this.volumeLevel);
	    layout.addView(this.seekBar); 
	       
	    return layout;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    if (positiveResult) {
	        // Saved as a string such as "9", in the same form that onCreateDialogView reads.
	        persistString(this.seekBar.getProgress()+"");
	    } else {
	    	// On cancel, this undoes the preview changes made while dragging.
	    	this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel,	 AudioManager.FLAG_PLAY_SOUND);
	    }
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// FLAG_PLAY_SOUND plays a tone on each change, so the user hears the new level.
		this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(),	 AudioManager.FLAG_PLAY_SOUND);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
