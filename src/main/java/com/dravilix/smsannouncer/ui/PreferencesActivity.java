/*
 * Settings screen built from the prefs XML resource, with click handlers that share the app, check
 * text-to-speech voice data and open the system TTS settings. The data check is launched for a
 * result under CHECK_TTS_AVAILABILITY, and onActivityResult either reports the data as present or
 * starts the installer. The activity registers itself as a shared-preference listener in onCreate
 * and unregisters in onDestroy, so those two calls stay paired.
 */
package com.dravilix.smsannouncer.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.dravilix.smsannouncer.R;

/*
 * Class to hold the settings
 * */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener{


	public static final String PREF_SETTINGS_KEY = "settings_key";

	/**
	 * Request code that links the data-check launch to its branch in onActivityResult.
	 */
	private static final int CHECK_TTS_AVAILABILITY = 100;
	private String NO_TTS_AVAILABLE = "'SpeechSynthesis Data Installer' is not available on your system, you may have to install it manually yourself. You may also be able to install it my going to the 'Home Screen' then (Menu -> Settings -> Voice Input & output -> Text-to-speech settings)";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// share button
		Preference sharePref = findPreference(getString(R.string.share));
		// Sends an ACTION_SEND through a chooser; returning true marks the click as handled.
		sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				getString(R.string.share_text);
				String subject = getString(R.string.sharesub_text);
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/html");
				// The chosen share activity is cleared from this task when the task is reset from
				// the launcher.
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_SUBJECT, subject );
				share.putExtra(Intent.EXTRA_TEXT, "Hey there Im using SMS Announcer app! Download it from play store and enjoy: https://play.google.com/store/apps/details?id=com.dravilix.smsannouncer");
				startActivity(Intent.createChooser(share, "How do you want to share?"));
				return true;
			}
		});
		
		// enable preference
		
		findPreference(getString(R.string.enable));
		sharePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects every change, so the preference keeps its stored value.
				return false;
			}
		});

		// TTS data check
		Preference engine = findPreference(getString(R.string.engine));
		engine.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				try{
					Intent checkIntent = new Intent();
					checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					// If the launch fails, for example because no activity handles the action, the
					// long NO_TTS_AVAILABLE message is shown and the screen closes.
					startActivityForResult(checkIntent, CHECK_TTS_AVAILABILITY);
				}catch(Exception e){
					Toast.makeText(PreferencesActivity.this, NO_TTS_AVAILABLE, Toast.LENGTH_LONG).show();
					finish();
				}
				return true;
			}
		});

		/*Ttsettings*/
		Preference ttssettings = findPreference(getString(R.string.ttssettings));
		ttssettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// First tries the explicit settings component; if that throws, it falls back
					// to the action string; if both fail, only a toast is shown.
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
					Intent i = new Intent();
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setComponent(cn);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} catch (Exception e) {
					try {
						Intent tts = new Intent();
						tts.setAction("com.android.settings.TTS_SETTINGS");
						tts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(tts);
					} catch (Exception s) {
						Toast.makeText(PreferencesActivity.this, "Unable to launch TTS Settings", Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHECK_TTS_AVAILABILITY){
			// Any other result code, including a cancelled check, goes to the installer.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
				// TTS data is available
				Toast.makeText(PreferencesActivity.this, "Text-To-Speach Available on you device", Toast.LENGTH_LONG).show();
			else {
				// missing data, install it
				try{
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					// A failed installer launch is only printed and gives the user no message.
					startActivity(installIntent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// unregister the preference change listener
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Required by the listener interface; it receives every change while registered but does
	 * nothing.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Required by OnDismissListener; dismissals are ignored.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

	}

}
