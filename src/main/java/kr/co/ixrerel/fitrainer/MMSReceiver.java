/*
 * Brings a signed-in user to the body screen when an MMS arrives. It routes through IntroActivity,
 * so the session and grade checks happen before the main screen opens.
 */
package kr.co.ixrerel.fitrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

/**
 * An incoming MMS brings the signed-in user to the body screen, which reads the newest MMS itself
 * (PhysicalActivity.parseMMS).
 */
public class MMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver can run in a fresh process where no activity has set up the preferences, so
		// they are initialised here before the session is read.
		SettingPreference.createInstance(context);
		if (SettingPreference.getSessionId() == null)
			return;

		Log.i("MMSReceiver | MMS received");
		Intent i = new Intent(context, IntroActivity.class);
		// NEW_TASK is required when starting an activity from a non-activity context. SINGLE_TOP
		// reuses IntroActivity if it is already on top.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("screen", Constant.SCREEN_PHYSICAL);
		context.startActivity(i);
	}
}
