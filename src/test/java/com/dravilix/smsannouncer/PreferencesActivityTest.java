/*
 * Drives the settings screen under Robolectric, one freshly set-up activity per test. The tap
 * helper clicks the list row holding a given preference, as a user would. The tests then read what
 * the click caused from the activity's shadow: started intents, requests for results and toasts.
 * SmsAnnouncementTest reuses tap to switch announcing off.
 */
package com.dravilix.smsannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.dravilix.smsannouncer.ui.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Launches the settings screen, the manifest's launcher activity, and taps its preferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	/**
	 * JUnit builds a new instance for each test method, so every test starts from a newly set-up
	 * activity and fresh preferences.
	 */
	private final PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	/**
	 * The shadow queues every intent the activity starts, and getNextStartedActivity takes them
	 * off in order.
	 */
	private final ShadowActivity screen = shadowOf(activity);

	/** Taps the preference's row in the screen's list, as a user does. */
	static void tap(PreferencesActivity activity, int key) {
		Preference preference = activity.findPreference(activity.getString(key));
		ListView list = activity.getListView();
		// Rows are matched by identity. A preference with no row is never clicked and fails
		// silently. The position doubles as the row id.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference)
				list.performItemClick(null, i, i);
	}

	@Test
	public void opensWithItsFourPreferences() {
		assertTrue(((CheckBoxPreference) activity.findPreference(activity.getString(R.string.enable))).isChecked());
		for (int key : new int[]{R.string.engine, R.string.ttssettings, R.string.share})
			assertNotNull(activity.findPreference(activity.getString(key)));
		// Exactly four rows means the list holds these preferences and nothing else, such as a
		// category header.
		assertEquals(4, activity.getListView().getCount());
	}

	@Test
	public void shareStartsChooserAroundSendIntent() {
		tap(activity, R.string.share);
		Intent chooser = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("How do you want to share?", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals(activity.getString(R.string.sharesub_text), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void engineChecksTtsDataAndInstallsItWhenMissing() {
		tap(activity, R.string.engine);
		ShadowActivity.IntentForResult check = screen.getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// The activity must tag the data check with request code 100, and its result handler keys
		// on that code.
		assertEquals(100, check.requestCode);

		// receiveResult routes the result back to the activity's result handler. A pass result
		// only shows a toast, while a fail result starts the install action.
		screen.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals("Text-To-Speach Available on you device", ShadowToast.getTextOfLatestToast());

		screen.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, screen.getNextStartedActivity().getAction());
	}

	@Test
	public void engineWithoutCheckerShowsToastAndCloses() {
		// With resolution checking on, starting an intent that no registered activity answers
		// throws ActivityNotFoundException. The activity is expected to catch it, show a toast and
		// finish.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(activity, R.string.engine);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("'SpeechSynthesis Data Installer' is not available"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ttsSettingsOpensSettingsInNewTask() {
		tap(activity, R.string.ttssettings);
		Intent settings = screen.getNextStartedActivity();
		// An explicit component in the system settings package, flagged to open as its own task.
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"), settings.getComponent());
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void ttsSettingsFallsBackToActionThenToast() {
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName other = new ComponentName("other.settings", "other.settings.Tts");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter("com.android.settings.TTS_SETTINGS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
		tap(activity, R.string.ttssettings);
		assertEquals("com.android.settings.TTS_SETTINGS", screen.getNextStartedActivity().getAction());

		// Once the only answering activity is gone, both attempts fail and the error toast
		// appears.
		shadowOf(activity.getPackageManager()).removeActivity(other);
		tap(activity, R.string.ttssettings);
		assertEquals("Unable to launch TTS Settings", ShadowToast.getTextOfLatestToast());
	}
}
