/*
 * Runs the main screen of a talking character. It loads frames and sounds by resource name, plays
 * frame animations on timers and speaks replies through text-to-speech. Typed or spoken input goes
 * either to a remote chat service or to a web search opened in WebBrowser. Touch handlers, worker
 * threads and timer callbacks share the fields status, stopAnimation, animationShow and botStatus,
 * and every UI change is posted to the main thread through Handlers. onStart creates the timers
 * and takes the wake lock, and onStop cancels and releases them, so the two must stay paired.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Main Class.
 */
public class Main extends Activity {

	/**
	 * Delay before the automatic "hi" is sent to the chat service after the first onStart.
	 */
	private final int BOT_STARTUP_WAIT = 3000; // in milliseconds
	private final int ANIMATION_STARTUP_WAIT = 500; // in milliseconds
	/**
	 * Tick period shared by the idle timer and the frame timer, so each frame stays on screen for
	 * about 150 ms.
	 */
	private final int ANIMATION_INTERVAL = 150; // in milliseconds
	/**
	 * Taps on the body areas closer together than this are ignored.
	 */
	private final int ANIMATION_TOUCH_DELAY = 300; // in milliseconds

	/**
	 * Values of status: STATUS_ANIMATION is a one-off or spoken animation, STATUS_IDLE lets the
	 * idle timer start the idle animation, and STATUS_ANIMATION_IDLE marks the idle animation as
	 * running so it is not restarted on every tick.
	 */
	private final int STATUS_ANIMATION = 1;
	private final int STATUS_IDLE = 3;
	private final int STATUS_ANIMATION_IDLE = 4;

	public final static String PREFERENCES_VOLUME = "Volume";
	private final String PREFERENCES_INFO_SHOW = "ShowInfo";
	private final String PREFERENCES_USER_ID = "UserId";
	private final String PREFERENCES_USER_PROFILE = "UserProfile";
	private final String PREFERENCES_BOT_VOICE_AS_TEXT = "BotVoiceAsText";

	/**
	 * Index into BOT_STATUS and value of botStatus. BOT_TALK sends input to the chat service, and
	 * BOT_GOOGLE saves it as a search query.
	 */
	private final int BOT_TALK = 0;
	private final int BOT_GOOGLE = 1;
	private final int[] BOT_STATUS = new int[] { R.drawable.bot_talk,
			R.drawable.bot_google };
	/**
	 * After the Google mode is entered through playAnimation, timer[2] switches back to BOT_TALK
	 * after this many milliseconds unless it is cancelled first.
	 */
	private final int BOT_RESET = 10000; // in milliseconds

	/**
	 * INPUT_TYPE_TEXT makes playInputText read the edit field and ignore its argument. The other
	 * two types use the text passed in.
	 */
	private final int INPUT_TYPE_MANUAL = -1;
	private final int INPUT_TYPE_TEXT = 0;
	private final int INPUT_TYPE_VOICE = 1;

	private final int VOICE_RECOGNITION_REQUEST_CODE = 9;

	/**
	 * 0 = idle animation<br>
	 * 1 = unused<br>
	 * 2 = bot google reset<br>
	 * 3 = layout animation interval<br>
	 * 4 = bot startup wait<br>
	 */
	private Timer[] timer = new Timer[5];
	/**
	 * The animation number last passed to playLayoutAnimation. The frame timer reads it once the
	 * animation stops to decide whether to open a page or go idle.
	 */
	private int animationShow;
	/**
	 * Index of the next frame to show. It wraps to 0 when it reaches the size of the current frame
	 * list.
	 */
	private int animationShowPosition;

	private int status;
	/**
	 * Set to true to make the running frame timer stop on its next tick. playLayoutAnimation
	 * clears it when a new animation starts.
	 */
	private boolean stopAnimation;
	private int botStatus;

	private PowerManager.WakeLock wakeLock;

	// sound
	private SoundPool soundPool;
	/**
	 * Sound pool ids indexed by animation number, with -1 where no raw resource exists, so the
	 * indices stay aligned with animationPool.
	 */
	private final ArrayList<Integer> soundFile = new ArrayList<Integer>();
	/**
	 * Stream of the most recent playSound call, kept so that stopPlaying can stop it.
	 */
	private int streamId = 0;

	private ImageView imageViewAnimation;
	/**
	 * 0 = head<br>
	 * 1 = stomach<br>
	 * 2 = feet
	 */
	private View[] view = new View[3];
	private Gallery gallery;
	private EditText editText;
	private TextToSpeech textToSpeech;
	private Button buttonSay;
	private ImageButton imageButtonInputTextVoice;
	private ImageView imageViewBotStatus;
	private TextView textView;
	/**
	 * One list of drawable ids per animation number, in frame order, filled in onCreate.
	 */
	private ArrayList<ArrayList<Integer>> animationPool = new ArrayList<ArrayList<Integer>>();
	private Display display;
	/**
	 * Once true, the automatic startup greeting is not scheduled again. Tapping the status icon
	 * also sets it.
	 */
	private boolean botStarted;
	/**
	 * Time before which body taps are ignored; each accepted tap moves it ANIMATION_TOUCH_DELAY
	 * into the future.
	 */
	private long lastAnimationTouch;
	/**
	 * Drawable ids shown in the gallery: touch icons first, then the friend icons. Each id also
	 * becomes the view id that the click listener switches on.
	 */
	private ArrayList<Integer> touchIconPool = new ArrayList<Integer>();

	private InputMethodManager inputMethodManager;

	private SharedPreferences preferences;
	private String userId;
	private String userProfile;

	/**
	 * Last input received in Google mode. The frame timer URL-encodes it into the search page
	 * address once the touch-the-screen animation ends.
	 */
	private String queryGoogle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//
		// INITIALIZATION
		//
		// view
		preferences = getSharedPreferences(
				getPackageName() + "_preferences", MODE_PRIVATE);
		// Index order matters only for the loop that attaches the same touch listener to all three
		// areas, which dispatches on view id.
		view[0] = findViewById(R.id.ViewMainHead);
		view[1] = findViewById(R.id.ViewMainStomach);
		view[2] = findViewById(R.id.ViewMainFeet);
		imageViewAnimation = findViewById(R.id.ImageViewMainAnimation);
		gallery = findViewById(R.id.GalleryMainTouchIcon);
		editText = findViewById(R.id.EditTextMainTextInput);
		buttonSay = findViewById(R.id.ButtonMainInputTextSay);
		imageViewBotStatus = findViewById(R.id.ImageViewBotStatus);
		imageButtonInputTextVoice = findViewById(R.id.ImageButtonMainInputTextVoice);
		textView = findViewById(R.id.TextViewBotVoiceAsText);

		// wake lock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");

		// display
		display = getWindowManager().getDefaultDisplay();

		// input method management
		inputMethodManager = (InputMethodManager) getSystemService(Main.INPUT_METHOD_SERVICE);

		// animation + sounds
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		// Frames are looked up as "a<x>_<i>" and stop at the first missing index. For example, if
		// a2_0 through a2_5 exist and a2_6 does not, animation 2 gets 6 frames. The optional sound
		// is the raw resource "a<x>".
		int resId;
		for (int x = 0; x < Options.ANIMATION_TOTAL; x++) {
			// animation
			ArrayList<Integer> animationPoolChild = new ArrayList<Integer>();
			for (int i = 0; i < 999; i++) {
				resId = getResources().getIdentifier("a" + x + "_" + i,
						"drawable", getPackageName());
				if (resId > 0) {
					animationPoolChild.add(resId);
				} else {
					break;
				}
			}
			// Inserting at index x keeps the list index equal to the animation number, which
			// playLayoutAnimation relies on.
			animationPool.add(x, animationPoolChild);

			// sound
			resId = getResources().getIdentifier("a" + x, "raw",
					getPackageName());
			if (resId > 0) {
				soundFile.add(soundPool.load(this, resId, 1));
			} else {
				soundFile.add(-1);
			}
		}

		// text to speech
		textToSpeech = new TextToSpeech(this, new OnInitListener() {
			// Once the engine reports success, it is set to US English at normal rate and given an
			// empty flushing utterance.
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					textToSpeech.setLanguage(Locale.US);
					textToSpeech.setSpeechRate(1f);
					textToSpeech.speak("", TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});

		//
		// SETTINGS
		//
		// on touch listener
		for (View v : view) {
			v.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					if (motion.getAction() == MotionEvent.ACTION_DOWN) {
						// Debounce: after an accepted tap, lastAnimationTouch is now plus 300 ms,
						// so a tap at +200 ms is ignored and one at +350 ms plays.
						if (System.currentTimeMillis() > lastAnimationTouch) {
							lastAnimationTouch = System.currentTimeMillis()
									+ ANIMATION_TOUCH_DELAY;
							switch (view.getId()) {
							case R.id.ViewMainHead:
								playAnimation(Options.ANIMATION_TTS_GOOGLE);
								break;
							case R.id.ViewMainStomach:
								// The stomach speaks the don't-touch text with animation 3.
								// playText treats animation 3 specially: it plays its own frames
								// and sound instead of the talking frames.
								playText(".. " + Options.TTS_TEXT_DONT_TOUCH, Options.TTS_TEXT_DONT_TOUCH, 3);
								break;
							case R.id.ViewMainFeet:
								inputMethodManager
										.hideSoftInputFromWindow(editText
												.getWindowToken(), 0);
								playAnimation(4);
								break;
							}
						}
					}
					// Returning false leaves the event unconsumed.
					return false;
				}
			});
		}

		// info show
		if (preferences.getBoolean(PREFERENCES_INFO_SHOW, true)) {
			Intent intent = new Intent(this, Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			// update setting
			Editor editor = preferences.edit();
			editor.putBoolean(PREFERENCES_INFO_SHOW, false);
			editor.commit();
		}

		// user id
		if (preferences.getString(PREFERENCES_USER_ID, null) == null) {
			// A new id is the current time in milliseconds followed by one random digit from 0 to
			// 8. For example, 1234567890 and 7 give "12345678907". It is stored and reused on
			// every later launch.
			userId = String.valueOf(System.currentTimeMillis())
					+ (new Random().nextInt(9));
			Editor editor = preferences.edit();
			editor.putString(PREFERENCES_USER_ID, userId);
			editor.commit();
		} else {
			userId = preferences.getString(PREFERENCES_USER_ID, null);
		}
		// Profile text returned by the chat service. It is sent with each request, replaced by
		// every reply and saved in onDestroy.
		userProfile = preferences.getString(PREFERENCES_USER_PROFILE, "");

		// volume
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The volume preference is stored as a string, and "-1" means the user has not chosen one.
		int volumeSelected = Integer.valueOf(preferences.getString(
				PREFERENCES_VOLUME, "-1"));
		if (volumeSelected == -1) {
			// minimum volume of 80%
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// With no choice, music volume is raised to at least 80% of its maximum. For example,
			// if the maximum is 15 the minimum is 12, so a current level of 10 becomes 12 and 13
			// stays unchanged.
			int volumeMinimum = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100;
			if (volume < volumeMinimum) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volumeMinimum, AudioManager.FLAG_PLAY_SOUND);
			}
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeSelected, AudioManager.FLAG_PLAY_SOUND);
		}

		// touch icon gallery
		final int end = Options.TOUCH_ICON_POOL.length;
		for (int i = 0; i < end; i++) {
			touchIconPool.add(Options.TOUCH_ICON_POOL[i]);
		}
		final int endAd = Options.AD_INTERN_POOL.length;
		for (int i = 0; i < endAd; i++) {
			touchIconPool.add(Options.AD_INTERN_POOL[i]);
		}
		gallery.setAdapter(new ImageAdapter(this));
		// Starts the gallery on the third icon.
		gallery.setSelection(2);
		gallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The view id is the drawable id set in ImageAdapter.getView, so the cases compare
				// against drawable resources rather than layout ids.
				switch (view.getId()) {
				// animations
				case R.drawable.touch_icon_google:
					playAnimation(Options.ANIMATION_TTS_GOOGLE);
					break;
				case R.drawable.touch_icon_info:
					Intent intent = new Intent(view.getContext(), Info.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					break;
				case R.drawable.touch_icon_preferences:
					startActivity(new Intent(view.getContext(),
							UserPreferences.class));
					break;
				case R.drawable.touch_icon_dance:
					playAnimation(2);
					break;
				case R.drawable.touch_icon_jokes:
					playAnimation(Options.ANIMATION_TTS_JOKE);
					break;
				case R.drawable.touch_icon_pickuplines:
					playAnimation(Options.ANIMATION_TTS_PICKUPLINES);
					break;
				case R.drawable.touch_icon_question:
					playAnimation(Options.ANIMATION_TTS_QUESTION);
					break;
				case R.drawable.touch_icon_video:
					playAnimation(Options.ANIMATION_TTS_YOUTUBE);
					break;
				// friends
				case R.drawable.ad_babsy:
					showFriend(0);
					break;
				case R.drawable.ad_dodo:
					showFriend(3);
					break;
				case R.drawable.ad_giraffe:
					showFriend(4);
					break;
				case R.drawable.ad_james:
					showFriend(2);
					break;
				case R.drawable.ad_ostrich:
					showFriend(5);
					break;
				case R.drawable.ad_pinguin:
					showFriend(1);
					break;
				}
			}
		});

		// editText
		editText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				switch (view.getId()) {
				case R.id.EditTextMainTextInput:
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						// The empty argument is ignored because INPUT_TYPE_TEXT reads the edit
						// field.
						playInputText("", INPUT_TYPE_TEXT);
					}
					break;
				}
				return false;
			}
		});
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			// Focus changes end the pending return to talk mode, and gaining focus stops the
			// current frame animation on its next tick.
			public void onFocusChange(View view, boolean hasFocus) {
				// cancel bot google timer
				if (timer[2] != null) {
					timer[2].cancel();
				}
				if (hasFocus) {
					stopAnimation = true;
				}
			}
		});

		// say button
		buttonSay.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// cancel bot google timer
				if (timer[2] != null) {
					timer[2].cancel();
				}
				// Marking an animation as running keeps the idle timer from starting the idle
				// animation while the reply is fetched.
				status = STATUS_ANIMATION;
				playInputText("", INPUT_TYPE_TEXT);
			}
		});

		// image view bot status
		imageViewBotStatus.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				botStarted = true;
				// cancel bot start timer
				if (timer[4] != null) {
					timer[4].cancel();
				}
				// cancel bot google timer
				if (timer[2] != null) {
					timer[2].cancel();
				}
				// Tapping the icon cycles the mode: with two entries, BOT_TALK goes to BOT_GOOGLE
				// and back to BOT_TALK.
				botStatus++;
				if (botStatus >= BOT_STATUS.length) {
					botStatus = BOT_TALK;
				}
				imageViewBotStatus.setImageResource(BOT_STATUS[botStatus]);
			}
		});

		// voice recognition
		final PackageManager pm = getPackageManager();
		// The voice button is shown only if some activity can handle speech recognition. Otherwise
		// it is hidden and has no listener.
		List<ResolveInfo> activities = pm
				.queryIntentActivities(new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			imageButtonInputTextVoice
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// stop any current animation
							stopPlaying();
							status = STATUS_IDLE;

							// cancel bot start timer
							if (timer[4] != null) {
								timer[4].cancel();
							}
							// cancel bot google timer
							if (timer[2] != null) {
								timer[2].cancel();
							}
							inputMethodManager.hideSoftInputFromWindow(
									editText.getWindowToken(), 0);
							Intent intent = new Intent(
									RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
									"en-US");
							// Talk mode asks for a free-form language model and Google mode for
							// the web-search model. The result comes back in onActivityResult.
							switch (botStatus) {
							case BOT_TALK:
								intent
										.putExtra(
												RecognizerIntent.EXTRA_LANGUAGE_MODEL,
												"free_form");
								break;
							case BOT_GOOGLE:
								intent
										.putExtra(
												RecognizerIntent.EXTRA_LANGUAGE_MODEL,
												RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
								break;
							}
							intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
									getString(R.string.inputtext_dialog_voice_info));
							Main.this
									.startActivityForResult(
											intent,
											Main.this.VOICE_RECOGNITION_REQUEST_CODE);
						}
					});
		} else {
			imageButtonInputTextVoice.setVisibility(View.GONE);
		}

	}

	/**
	 * On start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// start
		imageViewAnimation.setImageResource(R.drawable.a0_0);
		// resetBot restores talk mode each time the screen becomes visible.
		resetBot();
		lastAnimationTouch = System.currentTimeMillis();
		wakeLock.acquire();
		// animation
		status = STATUS_IDLE;
		final Handler handler = new Handler();
		// A new Timer is created on every start because onStop cancels the old one and a cancelled
		// Timer cannot be reused. Ticks run on a background thread and are posted to the main
		// thread.
		timer[0] = new Timer();
		timer[0].schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// The idle animation starts only from STATUS_IDLE. playAnimation then
						// moves status to STATUS_ANIMATION_IDLE, so later ticks do nothing until
						// something returns status to idle.
						if (status == STATUS_IDLE) {
							playAnimation(Options.ANIMATION_NUMBER_IDLE);
						}
					}
				});
			}
		}, ANIMATION_STARTUP_WAIT, ANIMATION_INTERVAL);

		// if the bot is not yet started
		if (botStarted == false) {
			botStarted = true;
			// start the bot
			final Handler handlerBot = new Handler();
			timer[4] = new Timer();
			timer[4].schedule(new TimerTask() {
				@Override
				public void run() {
					handlerBot.post(new Runnable() {
						public void run() {
							// The greeting goes through the normal input path, so it produces a
							// spoken reply just as typed text does.
							playInputText("hi", INPUT_TYPE_MANUAL);
						}
					});
				}
			}, BOT_STARTUP_WAIT);
		}

	}

	/**
	 * On stop.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// stop
		stopPlaying();
		// Every timer slot is cancelled, including those that were never created, which are
		// skipped as null.
		for (Timer t : timer) {
			if (t != null) {
				t.cancel();
			}
		}
		wakeLock.release();

	}

	/**
	 * On destroy.
	 */
	@Override
	public void onDestroy() {
		// The profile is written only here, so replies received since the last destroy exist only
		// in memory until this point.
		super.onDestroy();
		soundPool.release();
		textToSpeech.shutdown();

		// save user profile
		Editor editor = preferences.edit();
		editor.putString(PREFERENCES_USER_PROFILE, userProfile);
		editor.commit();
	}

	/**
	 * Play animation.
	 */
	public void playAnimation(int animation) {
		// The idle animation only marks itself as running. Every other animation stops the current
		// sound and speech first and sets stopAnimation so that any pending utterance callback
		// does not disturb the new frames.
		if (animation == Options.ANIMATION_NUMBER_IDLE) {
			status = STATUS_ANIMATION_IDLE;
		} else {
			status = STATUS_ANIMATION;
			stopAnimation = true;
			stopPlaying();
			// google
			if (animation == Options.ANIMATION_TTS_GOOGLE) {
				// cancel bot start timer
				if (timer[4] != null) {
					timer[4].cancel();
				}
				// cancel bot google timer
				if (timer[2] != null) {
					timer[2].cancel();
				}
				botStatus = BOT_GOOGLE;
				imageViewBotStatus.setImageResource(BOT_STATUS[botStatus]);
				playText(Options.TTS_TEXT_GOOGLE, null, animation);

				// reset bot after timeout
				final Handler handler = new Handler();
				timer[2] = new Timer();
				timer[2].schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								resetBot();
							}
						});
					}
				}, BOT_RESET);
				return;
			} else if (animation == Options.ANIMATION_TTS_QUESTION) {
				playText(Options.TEXT_POOL_QUESTION[new Random()
						.nextInt(Options.TEXT_POOL_QUESTION.length)], null,
						animation);
				return;
			} else if (animation == Options.ANIMATION_TTS_JOKE) {
				playText(Options.TEXT_POOL_JOKE[new Random()
						.nextInt(Options.TEXT_POOL_JOKE.length)], null,
						animation);
				return;
			} else if (animation == Options.ANIMATION_TTS_PICKUPLINES) {
				playText(Options.TEXT_POOL_PICKUPLINES[new Random()
						.nextInt(Options.TEXT_POOL_PICKUPLINES.length)], null,
						animation);
				return;
			} else if (animation == Options.ANIMATION_TTS_YOUTUBE) {
				playText(Options.TTS_TEXT_YOUTUBE, null, animation);
				return;
			}
		}

		// animation
		playLayoutAnimation(animation);

		// play sound
		playSound(animation);

	}

	/**
	 * playInputText.
	 * 
	 * @param text
	 * @param inputType
	 */
	public void playInputText(String text, int inputType) {
		// For typed input the field is read, newlines become spaces, and the field is cleared and
		// unfocused. For example, "hi\nthere" is sent as "hi there". Voice and manual input keep
		// the text argument.
		switch (inputType) {
		case INPUT_TYPE_TEXT:
			inputMethodManager.hideSoftInputFromWindow(
					editText.getWindowToken(), 0);
			text = editText.getText().toString().replaceAll("\n", " ");
			editText.setText("");
			editText.clearFocus();
			break;
		case INPUT_TYPE_VOICE:
			break;
		}
		// Empty input does nothing. The request runs on a new thread because it does network I/O,
		// and the Handler created here posts the result back to the calling thread.
		if (text.equals("") == false) {
			// call api
			final String paramText = text;
			final Handler handler = new Handler();
			Thread thread = new Thread() {
				public void run() {
					// talk
					if (botStatus == BOT_TALK) {
						URL url = null;
						try {
							url = new URL(
									"http://ai.android.botservice.example/ai/ai.pl?id="
											+ URLEncoder.encode(userId, "UTF-8")
											+ "&profile="
											+ URLEncoder.encode(userProfile, "UTF-8")
											+ "&text="
											+ URLEncoder.encode(paramText,
													"UTF-8"));

							URLConnection conn = url.openConnection();
							conn.setConnectTimeout(10000);
							conn.setUseCaches(false);
							conn.connect();
							InputStream is = conn.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(is);
							// The reply is read byte by byte into a growing buffer until end of
							// stream. The bytes are then decoded with the platform default
							// charset.
							ByteArrayBuffer baf = new ByteArrayBuffer(50);

							int current = 0;
							while ((current = bis.read()) != -1) {
								baf.append((byte) current);
							}

							bis.close();
							is.close();

							// The reply holds three parts joined by the separator: text to speak,
							// text to show, and the new profile. Any exception, including a reply
							// with fewer parts, ends in the catch blocks below, and nothing is
							// played.
							String[] splitText = new String(baf.toByteArray())
									.split("PROFILEPROFILEPROFILEPROFILE");
							final String textVoice = splitText[0];
							final String textShow = splitText[1];
							userProfile = splitText[2];

							// check for function
							if (textVoice.contains("KC_FUNCTION")) {
								final String textFunction = textVoice.substring(textVoice.indexOf("KC_FUNCTION") + "KC_FUNCTION".length());
								final String[] splitFunction = textFunction.split("\\|\\|\\|");
								handler.post(new Runnable() {
									public void run() {
										// only animation
										if (splitFunction.length == 1) {
											playAnimation(Integer.valueOf(splitFunction[0]));
										}
										else {
											playText(splitFunction[1], null, Integer.valueOf(splitFunction[0]));
										}
									}
								});
								return;
							}

							// play speech analysis
							handler.post(new Runnable() {
								public void run() {
									playText(textVoice, textShow, Options.ANIMATION_TTS_TALK);
								}
							});

						} catch (MalformedURLException e) {
						} catch (IOException e) {
						} catch (Exception e) {
						}

						// google
					} else if (botStatus == BOT_GOOGLE) {
						// In Google mode nothing is fetched. The query is saved, and the
						// touch-the-screen prompt plays. When that animation ends, the frame timer
						// opens the search page.
						queryGoogle = paramText;
						handler.post(new Runnable() {
							public void run() {
								playText(Options.TTS_TEXT_TOUCH, null, Options.ANIMATION_TTS_GOOGLE);
							}
						});
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Speaks the text with an animation and optionally shows it.
	 */
	public void playText(final String textVoice, String textShow,
			final int animation) {
		// With no separate display text, the spoken text is shown.
		if (textShow == null) {
			textShow = textVoice;
		}

		// start animation using stopAnimation = true
		status = STATUS_ANIMATION;
		stopAnimation = true;
		stopPlaying();

		// animation and sound
		int animationKey = Options.ANIMATION_NUMBER_TALK_BOT;
		// Video, and Google when it shows the touch prompt, play their own frames with the
		// touch-the-screen sound. Animation 3 plays its own frames and sound. Everything else uses
		// the talking-bot frames with no sound, until speech completion stops them.
		if (animation == Options.ANIMATION_TTS_YOUTUBE || (animation == Options.ANIMATION_TTS_GOOGLE && textShow.equals(Options.TTS_TEXT_TOUCH))) {
			animationKey = animation;
			playLayoutAnimation(animationKey);
			playSound(Options.ANIMATION_TOUCH_THE_SCREEN);
		}
		else if (animation == 3) {
			animationKey = animation;
			playLayoutAnimation(animationKey);
			playSound(animationKey);
		}
		else {
			playLayoutAnimation(animationKey);
		}

		// The animation key doubles as the utterance id, so the completion callback can tell which
		// kind of speech finished.
		final int animationShow = animationKey;
		// new thread
		final Handler handler = new Handler();
		Thread thread = new Thread() {
			public void run() {
				// stop the animation once speech is done
				textToSpeech
						.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
							public void onUtteranceCompleted(String utteranceId) {
								final int utteranceIdInt = Integer.valueOf(utteranceId);
								// animation
								if (utteranceIdInt != Options.ANIMATION_TTS_YOUTUBE && utteranceIdInt != Options.ANIMATION_TTS_GOOGLE && utteranceIdInt != 3) {
									stopAnimation = true;
								}
								handler.post(new Runnable() {
									public void run() {
										textView.setVisibility(View.GONE);
									}
								});
							}
						});
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						String.valueOf(animationShow));
				// QUEUE_FLUSH drops any speech still queued, so only the latest reply is heard.
				textToSpeech.speak(textVoice, TextToSpeech.QUEUE_FLUSH, params);
			}
		};
		thread.start();

		// show text
		if (preferences.getBoolean(PREFERENCES_BOT_VOICE_AS_TEXT, true)) {
			textView.setText(textShow);
			textView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Play layout animation.
	 */
	public void playLayoutAnimation(int animation) {
		// cancel timer if any
		if (timer[3] != null) {
			// Only one frame animation runs at a time: any earlier frame timer is cancelled before
			// a new one is started in timer[3].
			timer[3].cancel();
		}
		// get animation key
		this.animationShow = animation;
		int animationKey = animationShow;
		// Video and Google display the touch-the-screen frames, while animationShow keeps the
		// original number so that the end-of-animation switch can open the right page.
		if (animation == Options.ANIMATION_TTS_YOUTUBE || animation == Options.ANIMATION_TTS_GOOGLE) {
			animationKey = Options.ANIMATION_TOUCH_THE_SCREEN;
		}
		// reset animationShowPosition and stopAnimation
		animationShowPosition = 0;
		stopAnimation = false;
		final Handler handler = new Handler();
		timer[3] = new Timer();
		final int animationDisplay = animationKey;
		timer[3].schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// At the end of the frame list the index wraps to 0. A one-off animation
						// then stops after a single cycle, but the talk sets and the idle
						// animation keep looping until stopAnimation is set elsewhere.
						if (animationShowPosition >= animationPool.get(animationDisplay).size()) {
							animationShowPosition = 0;
							if (status == STATUS_ANIMATION
									&& animationDisplay != Options.ANIMATION_NUMBER_TALK
									&& animationDisplay != Options.ANIMATION_NUMBER_TALK_BOT) {
								stopAnimation = true;
							}
						}
						if (stopAnimation == false) {
							try {
								imageViewAnimation
										.setImageResource(animationPool.get(animationDisplay).get(animationShowPosition++));
							}
							catch (ArrayIndexOutOfBoundsException e) {
							}
						} else {
							// The timer cancels itself once stopped. Because the switch reads the
							// field animationShow, a newer call to playLayoutAnimation decides
							// what happens.
							timer[3].cancel();
							switch (animationShow) {
							case Options.ANIMATION_TTS_YOUTUBE:
								Intent intentYoutube = new Intent(getBaseContext(), WebBrowser.class);
								intentYoutube.putExtra(WebBrowser.EXTRA_WEB_BROWSER_URL,
										Options.TEXT_POOL_YOUTUBE[new Random().nextInt(Options.TEXT_POOL_YOUTUBE.length)]);
								intentYoutube.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intentYoutube);
								break;
							case Options.ANIMATION_TTS_GOOGLE:
								Intent intentGoogle = new Intent(getBaseContext(),
										WebBrowser.class);
								// If encoding fails, the query stays empty and the search page
								// opens with no term.
								String query = "";
								try {
									query = URLEncoder.encode(queryGoogle, "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
								intentGoogle.putExtra(WebBrowser.EXTRA_WEB_BROWSER_URL,
										"http://redirect.android.botservice.example/android/data/redirect/google_imfeelinglucky.pl?st="
												+ query);
								intentGoogle.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intentGoogle);
								break;
							default:
								// Any other animation returns status to idle, so the idle timer
								// restarts the idle animation on its next tick.
								status = STATUS_IDLE;
								stopPlaying();
								break;
							}
						}
					}
				});
			}
		}, 0, ANIMATION_INTERVAL);
	}

	/**
	 * Stop playing.
	 */
	public void stopPlaying() {
		// Stops only the last sound stream, stops speech if it is running and hides the shown
		// text. The frame timer is left alone.
		soundPool.stop(streamId);
		if (textToSpeech.isSpeaking()) {
			textToSpeech.stop();
		}
		textView.setVisibility(View.GONE);
	}

	/**
	 * Reset bot.
	 */
	public void resetBot() {
		// Switches back to talk mode and its icon. Called at start and by the timer BOT_RESET
		// milliseconds after Google mode begins.
		if (botStatus != BOT_TALK) {
			imageViewBotStatus.setImageResource(BOT_STATUS[BOT_TALK]);
			botStatus = BOT_TALK;
		}
	}

	/**
	 * Shows a yes/no dialog naming the friend at adInternId. Yes opens the matching entry of
	 * Options.AD_INTERN_LINK with ACTION_VIEW, and No only closes the dialog.
	 */
	public void showFriend(final int adInternId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.ad_intern_dialog_title), Options.AD_INTERN_TITLE[adInternId]));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.all_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(Options.AD_INTERN_LINK[adInternId])));
					}
				});
		builder.setNegativeButton(getString(R.string.all_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Play sound.
	 * 
	 * @param animation
	 */
	public void playSound(final int animation) {
		// Plays the sound loaded for the animation number, once, at full volume on both channels.
		// The call runs on a new thread, and the stream id is saved for stopPlaying.
		Thread thread = new Thread() {
			public void run() {
				streamId = soundPool.play(soundFile.get(animation), 1, 1, 1, 0,
						1f);
			}
		};
		thread.start();
	}

	// /////////////////////////////////////////////////////////
	//
	// Sub-Classes, -Threads, ...
	//
	// /////////////////////////////////////////////////////////

	/**
	 * Image adapter.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context context;

		/**
		 * Constructor.
		 * 
		 * @param contextPassed
		 *            context
		 */
		public ImageAdapter(Context contextPassed) {
			context = contextPassed;
		}

		/**
		 * Get count.
		 */
		public int getCount() {
			// The count is the combined icon list filled in onCreate.
			return touchIconPool.size();
		}

		/**
		 * Get item
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Get item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get view.
		 * 
		 * @return view
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new square view is built for every position, with each side one fifth of the
			// display width. For example, a width of 1080 gives 216-pixel icons.
			ImageView imageView = new ImageView(context);
			// show
			imageView.setImageResource(touchIconPool.get(position));
			// The view id is set to the drawable id so that the gallery click listener can
			// dispatch on it.
			imageView.setId(touchIconPool.get(position));
			// size
			imageView.setLayoutParams(new Gallery.LayoutParams(display.getWidth()
					/ 5, display.getWidth() / 5));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return imageView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// match for voice recognition
		if (requestCode == this.VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// Only a successful voice request is handled, and only the first recognition result is
			// sent on, which the recognizer returns as its best match.
			playInputText(
					data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
							.get(0), this.INPUT_TYPE_VOICE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the three handled items, so other items are not reported as
		// consumed.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_info:
			Intent intent = new Intent(this, Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			result = true;
			break;
		case R.id.menu_preferences:
			startActivity(new Intent(this, UserPreferences.class));
			result = true;
			break;
		case R.id.menu_more:
			Intent intentMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:\"Sample Publisher\""));
			intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentMarket);
			result = true;
			break;
		}
		return result;
	}
}
