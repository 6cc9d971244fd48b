/*
 * Exercises Main end to end under Robolectric: first start, volume, menu, touch zones, animation
 * frames, the icon gallery, and chat with a local HTTP service reached through the JVM proxy
 * properties. Every test builds its activities through main(), which records each controller so
 * that stopMain can pause, stop and destroy them after the test and clear the proxy host. Main
 * answers from timers and background threads. Assertions on speech, frames, sounds and started
 * intents therefore go through waitFor, which sleeps and drains the main looper until the
 * condition holds. The service is shared and keeps messages from every test, so lastMessage reads
 * only the newest one.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import stubs.BotService;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Opens the store Main reads and writes: the application's package name plus _preferences.
	 * Tests seed and inspect values here, such as UserId and BotVoiceAsText.
	 */
	private final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

	/**
	 * One instance is shared by all tests in the JVM, including RatingTest through service(). It
	 * is created on first use, and nothing here stops it.
	 */
	private static BotService service;

	/** The stand-in, started once on a free port; the proxy setting sends the app's requests to it. */
	static synchronized BotService service() throws IOException {
		if (service == null) {
			service = BotService.start(0);
		}
		// The properties are set on every call, not just the first, because stopMain clears
		// http.proxyHost after each test. A test that restarts Main must therefore call service()
		// again, as the greeting test does.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		return service;
	}

	/**
	 * Holds every Main a test builds, so stopMain can tear all of them down even when a test
	 * creates several.
	 */
	private final List<ActivityController<Main>> started = new ArrayList<ActivityController<Main>>();

	private Main main() {
		// setup() runs create, start, resume and visible, so side effects of starting have already
		// happened when this returns. One such side effect is the first-start Info launch.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		started.add(controller);
		return controller.get();
	}

	@After
	public void stopMain() {
		// onStop cancels Main's timers, whose threads would otherwise post into the next test; without
		// the proxy, the greeting of a test that does not chat reaches no bot
		for (ActivityController<Main> controller : started) {
			controller.pause().stop().destroy();
		}
		// Emptying the list lets a test call stopMain itself partway through without the later
		// @After call tearing the same controllers down twice.
		started.clear();
		System.clearProperty("http.proxyHost");
	}

	/** Runs the main looper until the condition holds: Main's timers and threads post to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows at most 300 rounds of 50 ms, about 15 seconds, before the final assertion fails.
		// The condition is checked before the first sleep, so a condition that already holds costs
		// no waiting.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String spoken() {
		// Reads the last TextToSpeech instance created, so when several Mains are alive the newest
		// one's speech is returned. Tests compare against null to mean nothing has been spoken
		// yet.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	static String frame(Main main) {
		ImageView animation = (ImageView) main.findViewById(R.id.ImageViewMainAnimation);
		// Maps the shown drawable's source resource id back to its entry name, for example a0_14.
		// Tests then match the animation number by prefix and the frame number by suffix.
		return main.getResources().getResourceEntryName(shadowOf(animation.getDrawable()).getCreatedFromResId());
	}

	private static void touch(Main main, int id) throws InterruptedException {
		// Main ignores touches within 300 ms of the last one
		Thread.sleep(350);
		// Sends only an ACTION_DOWN at 0,0 with no matching up event. That down event is what Main
		// reacts to.
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static void clickIcon(Main main, int drawable) {
		Gallery gallery = (Gallery) main.findViewById(R.id.GalleryMainTouchIcon);
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			// Builds each icon view fresh from the adapter and matches it by view id. The adapter
			// is expected to give each icon the id of its drawable.
			View icon = gallery.getAdapter().getView(i, null, gallery);
			if (icon.getId() == drawable) {
				gallery.performItemClick(icon, i, i);
				return;
			}
		}
		fail("no icon " + drawable);
	}

	private static Intent nextStarted(Main main) throws InterruptedException {
		// Peeks first so the wait does not consume the intent, then takes it once it has appeared.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	private static ShadowSoundPool sounds(Main main) {
		// Reads Main's private soundPool field by reflection, so renaming that field breaks the
		// sound assertions.
		return shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool"));
	}

	@Test
	public void firstStartOpensInfoOnceAndKeepsTheUserId() {
		Main first = main();
		Intent info = shadowOf(first).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		String userId = preferences.getString("UserId", null);
		// A fresh install is expected to store a digits-only id at least 14 characters long.
		assertTrue(userId.matches("\\d{14,}"));

		Main second = main();
		// The second start launches nothing and keeps the same id, so both the Info launch and the
		// id creation are expected only on the first start.
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals(userId, preferences.getString("UserId", null));
	}

	@Test
	public void withNoSavedLevelTheVolumeIsRaisedToEightyPercent() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		main();
		// The expected level uses integer arithmetic. For example, a maximum of 15 expects 15 * 80
		// / 100 = 12.
		assertEquals(max * 80 / 100, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		// Starting from the maximum, Main keeps it there, so the 80 percent rule does not lower a
		// louder stream.
		main();
		assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void menuOpensInfoPreferencesAndTheMarketSearch() {
		Main main = main();
		// Discards the first-start Info launch so the menu's own intents are next in line.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		assertEquals(Info.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		assertEquals(UserPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_more);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void botVoiceAsTextDecidesWhetherAnswersAreShown() throws Exception {
		Main main = main();
		TextView textView = (TextView) main.findViewById(R.id.TextViewBotVoiceAsText);
		main.playText("Hello there", null, 100);
		// The text view is checked right after playText returns, so the answer is expected to be
		// shown synchronously.
		assertEquals(View.VISIBLE, textView.getVisibility());
		assertEquals("Hello there", textView.getText().toString());
		// each answer is spoken from its own thread: let the first finish before the second starts
		waitFor(() -> "Hello there".equals(spoken()));

		// The setting changes after Main has started. The next answer must honour it without a
		// restart.
		preferences.edit().putBoolean("BotVoiceAsText", false).commit();
		main.playText("Quiet now", null, 100);
		waitFor(() -> "Quiet now".equals(spoken()));
		assertEquals(View.GONE, textView.getVisibility());
		// The view is hidden but not cleared, so it still holds the previous answer.
		assertEquals("Hello there", textView.getText().toString());
	}

	@Test
	public void searchModeOpensTheSearchForTheNextInputAndTimesOut() throws Exception {
		Main main = main();
		shadowOf(main).getNextStartedActivity();
		ImageView status = (ImageView) main.findViewById(R.id.ImageViewBotStatus);
		// Each tap on the status image toggles between search mode and talk mode, and its drawable
		// shows which one is active.
		status.performClick();
		assertEquals(R.drawable.bot_google, shadowOf(status.getDrawable()).getCreatedFromResId());
		status.performClick();
		assertEquals(R.drawable.bot_talk, shadowOf(status.getDrawable()).getCreatedFromResId());

		// Touching the head is expected to enter search mode and ask for a query.
		touch(main, R.id.ViewMainHead);
		assertEquals(R.drawable.bot_google, shadowOf(status.getDrawable()).getCreatedFromResId());
		waitFor(() -> "What do you want to see?".equals(spoken()));
		((EditText) main.findViewById(R.id.EditTextMainTextInput)).setText("red cats & dogs");
		main.findViewById(R.id.ButtonMainInputTextSay).performClick();
		waitFor(() -> "Here it is".equals(spoken()));
		Intent browser = nextStarted(main);
		assertEquals(WebBrowser.class.getName(), browser.getComponent().getClassName());
		// The query is form-encoded: spaces become plus signs and the ampersand becomes %26.
		assertEquals("http://redirect.android.botservice.example/android/data/redirect/google_imfeelinglucky.pl?st=red+cats+%26+dogs",
				browser.getStringExtra(WebBrowser.EXTRA_WEB_BROWSER_URL));

		status.performClick();
		clickIcon(main, R.drawable.touch_icon_google);
		assertEquals(R.drawable.bot_google, shadowOf(status.getDrawable()).getCreatedFromResId());
		// Once the gallery icon turns search mode on and no input follows, the status is expected
		// to fall back to talk mode on its own. The nine-second sleep comes before the polling
		// wait starts.
		Thread.sleep(9000);
		waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.bot_talk);
	}

	@Test
	public void stomachAndFeetReactToTouches() throws Exception {
		Main main = main();
		touch(main, R.id.ViewMainStomach);
		// The spoken form carries a leading ".. " that the shown text does not have.
		waitFor(() -> ".. Don't touch!".equals(spoken()));
		assertEquals("Don't touch!", ((TextView) main.findViewById(R.id.TextViewBotVoiceAsText)).getText().toString());
		waitFor(() -> frame(main).startsWith("a3_"));
		waitFor(() -> sounds(main).wasResourcePlayed(R.raw.a3));

		InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first, so touching the feet can be seen to hide it.
		keyboard.showSoftInput(main.findViewById(R.id.EditTextMainTextInput), 0);
		touch(main, R.id.ViewMainFeet);
		waitFor(() -> frame(main).startsWith("a4_"));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		waitFor(() -> sounds(main).wasResourcePlayed(R.raw.a4));
	}

	@Test
	public void idleFramesLoopAndTalkingFramesLastUntilSpeechEnds() throws Exception {
		Main main = main();
		// Seeing a0_14 and then a0_1 shows that the idle frames wrap around to the start.
		waitFor(() -> frame(main).equals("a0_14"));
		waitFor(() -> frame(main).equals("a0_1"));
		main.playText("Hello", null, 100);
		// the host's speech ends at once: hold its end back until the talking frames have looped
		for (int i = 0; i < 100 && !"Hello".equals(spoken()); i++) {
			Thread.sleep(10);
		}
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		UtteranceProgressListener speaking = shadowOf(speech).getUtteranceProgressListener();
		// With the listener detached, the end of speech is no longer reported on its own. The
		// saved listener is called later, when the test chooses.
		speech.setOnUtteranceProgressListener(null);
		waitFor(() -> frame(main).equals("a1_13"));
		waitFor(() -> frame(main).equals("a1_1"));
		// Calling onDone on the saved listener with utterance id 1 is what ends the talking
		// frames. Idle frames are expected afterwards.
		speaking.onDone("1");
		waitFor(() -> frame(main).equals("a0_14"));
		// animation 2 has no frames: it ends at once and the idle frames go on from the start
		main.playAnimation(2);
		waitFor(() -> frame(main).equals("a0_1"));
	}

	@Test
	public void iconGalleryTellsShowsAndOpens() throws Exception {
		Main main = main();
		shadowOf(main).getNextStartedActivity();
		assertEquals(13, ((Gallery) main.findViewById(R.id.GalleryMainTouchIcon)).getAdapter().getCount());
		int[] icons = { R.drawable.touch_icon_jokes, R.drawable.touch_icon_question, R.drawable.touch_icon_pickuplines };
		String[][] pools = { Options.TEXT_POOL_JOKE, Options.TEXT_POOL_QUESTION, Options.TEXT_POOL_PICKUPLINES };
		for (int i = 0; i < icons.length; i++) {
			List<String> pool = Arrays.asList(pools[i]);
			clickIcon(main, icons[i]);
			// Answers are picked from pools, so only membership in the pool is checked, not which
			// entry was chosen.
			waitFor(() -> pool.contains(spoken()));
		}

		clickIcon(main, R.drawable.touch_icon_video);
		waitFor(() -> "I have an interesting video for you".equals(spoken()));
		Intent video = nextStarted(main);
		assertEquals(WebBrowser.class.getName(), video.getComponent().getClassName());
		assertTrue(Arrays.asList(Options.TEXT_POOL_YOUTUBE).contains(video.getStringExtra(WebBrowser.EXTRA_WEB_BROWSER_URL)));

		clickIcon(main, R.drawable.ad_dodo);
		// Each friend-app icon opens a dialog naming its app. The dialog's positive button starts
		// a view of the matching Options.AD_INTERN_LINK entry: index 3 for this icon and index 1
		// for the next.
		android.app.AlertDialog friend = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(friend).getMessage().toString().contains("Talking Didi the Dodo"));
		friend.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Options.AD_INTERN_LINK[3], nextStarted(main).getDataString());
		clickIcon(main, R.drawable.ad_pinguin);
		friend = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(friend).getMessage().toString().contains(Options.AD_INTERN_TITLE[1]));
		friend.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Options.AD_INTERN_LINK[1], nextStarted(main).getDataString());

		clickIcon(main, R.drawable.touch_icon_info);
		assertEquals(Info.class.getName(), nextStarted(main).getComponent().getClassName());
		clickIcon(main, R.drawable.touch_icon_preferences);
		assertEquals(UserPreferences.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	private static Map<String, String> lastMessage() {
		// Returns the newest message the service received. This needs at least one message,
		// because an empty list makes the index -1 and the call throws.
		return service.messages.get(service.messages.size() - 1);
	}

	private static String shown(Main main) {
		return ((TextView) main.findViewById(R.id.TextViewBotVoiceAsText)).getText().toString();
	}

	private static void say(Main main, String text) {
		((EditText) main.findViewById(R.id.EditTextMainTextInput)).setText(text);
		main.findViewById(R.id.ButtonMainInputTextSay).performClick();
	}

	@Test
	public void botIsGreetedAndAnswersAreSpokenShownAndRemembered() throws Exception {
		// service() has to run before main(), so the greeting sent while Main starts goes through
		// the proxy.
		service();
		Main main = main();
		String userId = preferences.getString("UserId", null);
		waitFor(() -> "Hi! I am Jenna. What is your name?".equals(spoken()));
		// The greeting is sent as the text hi, with the stored UserId as id.
		assertEquals("hi", lastMessage().get("text"));
		assertEquals(userId, lastMessage().get("id"));
		assertEquals("Hi! I am Jenna. What is your name?", shown(main));

		say(main, "my name is Tom");
		waitFor(() -> "Nice to meet you, Tom!".equals(spoken()));
		assertEquals("my name is Tom", lastMessage().get("text"));
		// The shown and spoken forms of an answer differ: the shown one keeps its smiley and
		// quotes, while the spoken one drops or rewords them.
		assertEquals("Nice to meet you, Tom! :-)", shown(main));
		EditText editText = (EditText) main.findViewById(R.id.EditTextMainTextInput);
		editText.setText("I like cats");
		// The IME send action is expected to submit the text the same way the say button does.
		editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> "Why do you say you like cats?".equals(spoken()));
		// The profile field carries a message count and the learned name, so Main keeps this state
		// across requests.
		assertEquals("messages=2;name=Tom", lastMessage().get("profile"));
		assertEquals("Why do you say \"I like cats\"?", shown(main));

		int sent = service.messages.size();
		// Empty input is expected to send nothing. The 300 ms pause is the window given for a
		// request to appear.
		say(main, "");
		Thread.sleep(300);
		assertEquals(sent, service.messages.size());

		// Restarts Main. stopMain tears it down and clears the proxy host, so service() is called
		// again before the new Main starts. The new profile then reports 3 messages and keeps the
		// stored name.
		stopMain();
		service();
		main();
		waitFor(() -> "Hi Tom! Nice to see you again.".equals(spoken()));
		assertEquals("messages=3;name=Tom", lastMessage().get("profile"));
	}

	@Test
	public void functionAnswersPlayTheirAnimationOrSpeakTheirText() throws Exception {
		service();
		Main main = main();
		// Waits for the greeting first, so none of the later waits is satisfied by it.
		waitFor(() -> spoken() != null);
		say(main, "tell me a joke");
		waitFor(() -> Arrays.asList(Options.TEXT_POOL_JOKE).contains(spoken()));
		say(main, "jump for me");
		// Some function answers play an animation instead of speaking.
		waitFor(() -> frame(main).startsWith("a4_"));
		say(main, "you are stupid");
		waitFor(() -> "Don't be rude!".equals(spoken()));
	}

	@Test
	public void voiceInputIsSentLikeTypedText() throws Exception {
		service();
		Main without = main();
		// With no speech recognizer registered, the voice button is hidden.
		assertEquals(View.GONE, without.findViewById(R.id.ImageButtonMainInputTextVoice).getVisibility());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "recognizer.example";
		recognizer.activityInfo.name = "Recognizer";
		// Registering an activity for the recognize action makes the next Main show the voice
		// button.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		Main main = main();
		waitFor(() -> spoken() != null);
		shadowOf(main).getNextStartedActivity();
		View voice = main.findViewById(R.id.ImageButtonMainInputTextVoice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		assertEquals("free_form", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("my name is Ann", "my name is Dan")));
		// Two candidates are returned, and the answer is expected to name only the first one.
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, heard);
		waitFor(() -> "Nice to meet you, Ann!".equals(spoken()));

		// In search mode the recognizer is expected to be asked with the web search language model
		// instead of free form.
		main.findViewById(R.id.ImageViewBotStatus).performClick();
		voice.performClick();
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH,
				shadowOf(main).getNextStartedActivity().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
	}
}
