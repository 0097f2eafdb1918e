/*
 * Handles incoming push messages. It reads the message type, ignores everything but regular data
 * messages, and for those parses a JSON alert from the msg extra. Nothing is shown unless a login
 * session value is stored and the matching notification setting is on. A shown notification opens
 * the intro screen, optionally carrying a target screen name, may play the default notification
 * sound, and then tells the app's main screens to reload.
 */
package kr.co.ixrerel.fitrainer.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import kr.co.ixrerel.fitrainer.IntroActivity;
import kr.co.ixrerel.fitrainer.MainTrainerActivity;
import kr.co.ixrerel.fitrainer.MainUserActivity;
import kr.co.ixrerel.fitrainer.R;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("", "onReceive() " + intent.toString());
		// Sets up preferences from this context so the static lookups below can read them.
		SettingPreference.createInstance(context);

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String messageType = gcm.getMessageType(intent);
		Log.d("", "messageType=" + messageType);
		
		if(extras.isEmpty()) {
			
		} else if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			
		} else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			
		} else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			Log.d("", "extras=" + extras.toString());
			
			if(SettingPreference.getPreference("connect.sid") == null)			//아예 로그인이 안되어 있을 때에는 푸시를 보여주지 않습니다.
				return;
			
			try {
				String screen = "";
				
				// The msg extra holds a JSON string with a required alert and an optional payload
				// object; a missing key or bad JSON is caught below, and the message is then
				// dropped.
				String msgJson = extras.get("msg").toString();
				Log.d("", "msgJson="+msgJson);
				JSONObject json = new JSONObject(msgJson);
					
				String alert = json.getString("alert");
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// The current time in milliseconds, cast to int, serves as both the PendingIntent
				// request code and the notification id, so messages arriving at different moments
				// get separate notifications.
				long NOTIFICATION_ID = System.currentTimeMillis();
				Intent notiIntent = new Intent(context, IntroActivity.class);
				notiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				JSONObject payload = json.optJSONObject("payload");
				if(payload != null) {
					screen = payload.optString("screen");
					// optString returns an empty string when screen is missing, so no extra is
					// added in that case.
					if(!screen.isEmpty()) {
						notiIntent.putExtra("screen", screen);
					}
				}
				
				boolean useNoti;
				
				// Contact messages follow the use_contact setting; every other screen value,
				// including none, follows use_push.
				if(screen.equals("CONTACT")) {
					//문의 메시지는 별도의 설정을 따릅니다.
					useNoti = SettingPreference.getPreferenceBoolean("use_contact");
				} else {
					useNoti = SettingPreference.getPreferenceBoolean("use_push");
				}
	
				if(useNoti) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					PendingIntent contentIntent = PendingIntent.getActivity(context, (int)NOTIFICATION_ID, notiIntent, 0);
		
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(context.getResources().getString(R.string.app_name))
						.setTicker(alert)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
						.setContentText(alert)
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setAutoCancel(true);

					mBuilder.setContentIntent(contentIntent);
					Notification noti = mBuilder.build();
					notificationManager.notify((int)NOTIFICATION_ID, noti);
					
					// Plays the sound apart from the notification's own default sound when
					// use_sound is on; a failure there is only logged, so the refresh below still
					// runs.
					if(SettingPreference.getPreferenceBoolean("use_sound")) {
						try {
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
							r.play();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Runs only when a notification was shown; the static flags let the main
					// screens reload on their next check.
					Util.sendBroadcastRefresh(context);
					MainTrainerActivity.isRefreshRequired = true;
					MainUserActivity.isRefreshRequired = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
