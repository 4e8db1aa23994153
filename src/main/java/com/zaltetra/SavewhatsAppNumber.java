/*
 * Works as a pass-through screen. It reads the number from its starting intent, then either shows
 * a short message when there is none or hands an insert request to the contacts app. It closes
 * itself in the same onCreate call, so it never shows a layout of its own.
 */
package com.zaltetra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

/**
 * Saves the WhatsApp number given in the "number" extra to the phone's contacts: it opens the
 * contacts insert screen with that number and the app's name filled in, then finishes.
 */
public class SavewhatsAppNumber extends Activity {

	private static final String TAG = "SavewhatsAppNumber";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String number = getIntent().getStringExtra("number");

		// A number made only of spaces counts as missing, so no contact screen opens for it.
		if (number == null || number.trim().isEmpty()) {
			showMessage("Whatsapp number not available.");
		} else {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME,
					getApplicationInfo().loadLabel(getPackageManager()).toString());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			// Without a contacts app the start throws, and the message is shown instead of the
			// insert screen.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No contacts app", e);
				showMessage("No contacts app to save the number.");
			}
		}

		// Runs on every path, so the user lands back on the previous screen or in the contacts
		// app.
		finish();
	}

	public void showMessage(String s) {
		// The application context keeps the toast showing after finish() has destroyed this
		// activity.
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

}
