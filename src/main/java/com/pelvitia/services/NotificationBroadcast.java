/*
 * Receives the stop broadcast from the notification's play button or from its dismissal, stops
 * playback through IsleepEngine, then removes the notification.
 */
package com.pelvitia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitia.utils.IsleepEngine;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(CustomNotification.NOTIFY_STOP)) {
            IsleepEngine.stopRelaxPlayer(context);
            CustomNotification.hideCustomNotification();
        }
    }
}
