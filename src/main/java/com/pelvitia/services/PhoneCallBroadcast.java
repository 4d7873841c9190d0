package com.pelvitia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Mutes the playing sounds while the phone rings or a call is on, and unmutes them once it is idle.
 */
public class PhoneCallBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // While nothing plays, call states are ignored, so neither mute nor unmute is sent.
        if (!ZleepPlayer.isPlaying(context)) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            ZleepPlayer.mute(context);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            ZleepPlayer.unMute(context);
        }
    }
}
