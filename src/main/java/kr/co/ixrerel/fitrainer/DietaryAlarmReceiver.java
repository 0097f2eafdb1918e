/*
 * Turns a fired meal alarm into a notification that opens DietaryAlarmActivity, unless the user is
 * signed out. The request code in the "dietray_alarm" extra picks the meal name, which is
 * formatted into the alert text. The notification is then posted under an id taken from the
 * current time. When the "use_sound" preference is on, the default notification ringtone is also
 * played directly. SettingPreference is initialised first because every preference lookup below
 * depends on it.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;

public class DietaryAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before the getPreference calls below, since a broadcast receiver is its own
        // entry point into the app.
        SettingPreference.createInstance(context);

        int reqCode = intent.getIntExtra("dietray_alarm", 0);

        Log.d("Alarm fired! " + reqCode);

        // A missing "connect.sid" preference counts as signed out, so the alarm is dropped without
        // a notification.
        if (SettingPreference.getPreference("connect.sid") == null) { // signed out
            Log.d("User logged out. Ignored.");
            return;
        }


        String mealType;
        // Any code other than breakfast and lunch is dinner, including 0 when the extra is absent.
        if (reqCode == Constant.REQ_CODE_BREAKFAST) {
            mealType = context.getResources().getString(R.string.breakfast);
        } else if ( reqCode == Constant.REQ_CODE_LUNCH) {
            mealType = context.getResources().getString(R.string.lunch);
        } else {
            mealType = context.getResources().getString(R.string.dinner);
        }

        String alert = String.format(context.getResources().getString(R.string.dietary_alarm), mealType);

        // Current time in milliseconds, cast to int below, so successive alarms usually post
        // separate notifications instead of replacing one another.
        long NOTIFICATION_ID = System.currentTimeMillis();

        Intent notiIntent = new Intent(context, DietaryAlarmActivity.class);
        notiIntent.putExtra("date", new Date().getTime());
        notiIntent.putExtra("dietray_alarm", reqCode);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK makes the
        // alarm screen start a fresh task.
        notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Using the time-based id as request code keeps FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier, still pending notification's intent.
        PendingIntent pending = PendingIntent.getActivity(context, (int) NOTIFICATION_ID, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setTicker(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setContentText(alert)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);
        mBuilder.setContentIntent(pending);
        Notification noti = mBuilder.build();
        notificationManager.notify((int)NOTIFICATION_ID, noti);

        // Plays on top of the sound set on the builder; any failure is caught so the notification
        // already posted is unaffected.
        if (SettingPreference.getPreferenceBoolean("use_sound")) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                r.play();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
