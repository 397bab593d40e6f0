/*
 * Turns an incoming SMS broadcast into a start request for the announcer service. It reads the
 * sender address from the first message in the intent, resolves it to a contact display name
 * through the phone-lookup provider, and passes the name, the number and an unknown flag to the
 * service as extras. Nothing happens while the enable preference is stored as false.
 */
package com.dravilix.smsannouncer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.dravilix.smsannouncer.R;
import com.dravilix.smsannouncer.services.AnnoucerHelperService;

/*
 * Starts the announcement of an incoming SMS while the enable preference is on.
 * */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing preference reads as true, so announcing is on until the user turns it off.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.enable), true))
			return;

		// Only the first message's sender is read.
		String number = Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getOriginatingAddress();

		// Look the sender up in the contacts; no match or no answer means unknown.
		String name = null;
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(lookup,
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}

		Intent announce = new Intent(context, AnnoucerHelperService.class);
		announce.putExtra(AnnoucerHelperService.INTENT_CALL_START, true);
		announce.putExtra("contact_name", name);
		announce.putExtra("phonenumber", number);
		// True both when the cursor came back null and when it had no row.
		announce.putExtra("unknowncall", name == null);
		context.startService(announce);
	}
}
