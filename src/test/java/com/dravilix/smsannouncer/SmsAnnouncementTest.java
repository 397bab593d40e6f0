/*
 * Runs an SMS broadcast end to end: it builds a one-message broadcast, lets the registered
 * receiver handle it on the main looper, and then starts the announcer service with the intent the
 * receiver queued. The fake Contacts provider, registered under the contacts authority before each
 * test, decides whether the sender has a name. Because Robolectric never calls the engine's init
 * listener, each test fires it by hand and then waits for the spoken text. Other tests cover the
 * enable switch, call end, failed init and an unavailable language.
 */
package com.dravilix.smsannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;

import com.dravilix.smsannouncer.services.AnnoucerHelperService;
import com.dravilix.smsannouncer.ui.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** An SMS broadcast, delivered to the manifest's receiver, carried through to the spoken text. */
@RunWith(RobolectricTestRunner.class)
public class SmsAnnouncementTest {

	/** Stands in for the phone's contacts: it knows 5552 as Alice. */
	public static class Contacts extends ContentProvider {
		/**
		 * The cursor's columns are whatever projection the caller asked for. The receiver asks for
		 * the display name only, so every row has one value.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The last segment is the number the receiver appended to the phone-lookup URI.
			if ("5552".equals(uri.getLastPathSegment()))
				cursor.addRow(new Object[]{"Alice"});
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Application application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Registering under ContactsContract.AUTHORITY routes the receiver's PhoneLookup query
		// here and not to a real provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** An SMS_RECEIVED broadcast holding one SMS-DELIVER PDU from a four-digit number. */
	private void receiveSms(String number) {
		// The two address bytes carry the four digits, two per byte.
		byte[] pdu = {0, 4, 4, (byte) 0x81, semiOctets(number, 0), semiOctets(number, 2), 0, 0,
				0x62, 0x21, 0x61, 0x41, 0, 0, 0, 2, (byte) 0xE8, 0x34};
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[]{pdu});
		// Tells getMessagesFromIntent which PDU format to parse.
		sms.putExtra("format", "3gpp");
		application.sendBroadcast(sms);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver's
		// onReceive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte semiOctets(String digits, int at) {
		// Packs two decimal digits into one byte, the second digit in the high nibble. For "5552",
		// position 0 gives 0x55 and position 2 gives (2<<4)|5 = 0x25.
		return (byte) ((digits.charAt(at + 1) - '0') << 4 | (digits.charAt(at) - '0'));
	}

	/** Starts the service with the intent the receiver started, as Android does. */
	private AnnoucerHelperService startedService() {
		Intent started = shadowOf(application).getNextStartedService();
		// Runs onCreate, then onStartCommand with flags 0 and start id 1, the same order Android
		// uses.
		return Robolectric.buildService(AnnoucerHelperService.class, started).create().startCommand(0, 1).get();
	}

	private ShadowTextToSpeech engine() {
		// The service builds its own engine, so the most recent instance is the one the assertions
		// check.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/** Waits for the service's timer thread to speak, then lets the utterance complete. */
	private String spoken() throws InterruptedException {
		// Polls up to 40 times at 50 ms, about two seconds, because the text is spoken off the
		// test thread. Idling afterwards runs the main-thread callbacks that end the utterance.
		for (int i = 0; i < 40 && engine().getLastSpokenText() == null; i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return engine().getLastSpokenText();
	}

	@Test
	public void announcesKnownSenderByNameThenStops() throws InterruptedException {
		// Without an available default locale, the service's language check fails, as the last
		// test shows.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		receiveSms("5552");
		AnnoucerHelperService service = startedService();
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

		assertEquals("SMS from Alice", spoken());
		assertTrue(engine().isShutdown());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void announcesUnknownSenderDigitByDigit() throws InterruptedException {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		receiveSms("5551");
		startedService();
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

		// An unknown sender is spelled out one digit at a time, each digit followed by a space.
		assertEquals("SMS from 5 5 5 1 ", spoken());
	}

	@Test
	public void enableOffOnTheScreenStopsAnnouncing() {
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The tap flips the checkbox and stores false in the default preferences. The receiver
		// then returns before starting any service.
		PreferencesActivityTest.tap(screen, R.string.enable);
		receiveSms("5552");
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void callEndStopsSpeechAndService() {
		// A call-end request needs no SMS and no init, only the service's own engine.
		Intent end = new Intent(application, AnnoucerHelperService.class).putExtra(AnnoucerHelperService.INTENT_CALL_END, true);
		AnnoucerHelperService service = Robolectric.buildService(AnnoucerHelperService.class, end).create().startCommand(0, 1).get();
		assertTrue(engine().isStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedInitShowsToast() {
		receiveSms("5552");
		startedService();
		engine().getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("Initilization Failed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unsupportedLanguageShowsToastAndSpeaksNothing() throws InterruptedException {
		receiveSms("5552");
		startedService();
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("TTS not working", ShadowToast.getTextOfLatestToast());
		// Waits longer than a second so that any speech from the timer thread would already have
		// been recorded.
		Thread.sleep(1100);
		assertNull(engine().getLastSpokenText());
	}
}
