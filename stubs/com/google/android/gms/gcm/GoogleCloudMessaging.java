// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), which
// no registry serves. No network: register() makes a registration id on the device and keeps it
// in the app's preferences, so later calls return the same id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFS = "com.google.android.gms.gcm";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static GoogleCloudMessaging instance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** Returns this app's registration id, making one on the first call. */
	public synchronized String register(String... senderIds) throws IOException {
		// Sender ids are ignored and IOException is never thrown here, unlike Google Play
		// services, where register sends the sender ids to Google's servers and throws IOException
		// when that fails.
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}

	/**
	 * null unless the intent is a received GCM message; then its "message_type" extra, or
	 * MESSAGE_TYPE_MESSAGE when there is none.
	 */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
