/*
 * Re-registers the dietary alarm after the device finishes booting, but only when the use_dietary
 * setting is on.
 */
package kr.co.ixrerel.fitrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference store is set up first, because the static getter below reads from it.
        SettingPreference.createInstance(context);
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            //설정에서 식이 알람 사용 여부 체크
            if( SettingPreference.getPreferenceBoolean("use_dietary") ) {
                Util.registerDietaryAlarm(context);
            }
        }
    }
}
