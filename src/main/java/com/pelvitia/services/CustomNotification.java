/*
 * Builds, refreshes and removes the single ongoing notification that shows the current place and a
 * countdown. showCustomNotification must run first, because it creates the builder, the
 * notification manager and the base remote view. It stores these, with the notification id, in
 * static fields that updateCountdown and hideCustomNotification then reuse, and calls made before
 * it fail on those null fields and are caught inside. Tapping the notification opens the place
 * detail over the home screen, while its play button and a swipe-away both send the stop
 * broadcast.
 */
package com.pelvitia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.ActivityHome;
import com.pelvitia.zleep.ActivityPlaceDetail;
import com.pelvitia.zleep.R;

public class CustomNotification {

    private static String NOTIFICATION_CHANNEL_ID = "com.pelvitia.zleep";
    /**
     * Taken from the countDown argument of the latest show call and reused by updates and cancel,
     * so they all address the same notification.
     */
    private static int NOTIFICATION_ID_CUSTOM;
    public static final String NOTIFY_STOP = "com.pelvitia.zleep.Notification.stop";

    private static NotificationCompat.Builder builder;
    private static NotificationManager notificationManager;
    private static RemoteViews collapsedView;
    private static boolean lockScreenPlayer = true;

    public static Notification showCustomNotification(Context context, Place place, int countDown) {

        // Reads the lock_screen preference, true by default, to choose whether the notification is
        // shown or hidden on the lock screen.
        lockScreenPlayer = IsleepEngine.getPreferencesBoolean("lock_screen", true);

        // For example, a countDown of 30 makes 30 the id that later countdown updates and the
        // cancel call target.
        NOTIFICATION_ID_CUSTOM = countDown;
        collapsedView = new RemoteViews(context.getPackageName(), R.layout.bg_notification);

        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, ActivityPlaceDetail.class);
        notificationIntent.putExtra("place", place);

        Intent homeIntent = new Intent(context, ActivityHome.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Starts both activities with home below the place detail, so Back from the detail leads
        // home. Cancelling the current PendingIntent lets the new place extra take effect.
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, new Intent[]{
                homeIntent, notificationIntent
        }, PendingIntent.FLAG_CANCEL_CURRENT);


        builder.setCustomContentView(collapsedView);
        if (lockScreenPlayer) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        builder.setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_play);
            builder.setColor(context.getResources().getColor(R.color.App_Green));
        }

        builder.setContentTitle(place.title);
        builder.setContentText(context.getResources().getString(R.string.app_name));

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // From Android O on, a notification needs a channel. It is created here with no sound, and
        // creating it again with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NOTIFICATION_CHANNEL_ID = NOTIFICATION_CHANNEL_ID + "";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            builder.setOngoing(true);
        }

        collapsedView.setImageViewBitmap(R.id.iv_bg_image, BitmapFactory.decodeFile(place.image));
        collapsedView.setTextViewText(R.id.tv_place, place.title);

        // Must run before build so the delete intent set on the builder becomes part of the
        // notification.
        setListeners(collapsedView, context);

        Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID_CUSTOM, notification);
        return notification;
    }

    /**
     * Called with the remaining time. Exceptions, including those from null fields when no
     * notification was shown yet, are printed and ignored.
     */
    public static void updateCountdown(int min, int sec) {
        try {
            // A fresh copy each second, so the views do not pile up one update per tick.
            RemoteViews countdownView = collapsedView.clone();
            // Pads to two digits: min 5 and sec 7 show as 05 and 07, while 12 stays 12.
            if (min < 10) {
                countdownView.setTextViewText(R.id.tv_minutes, "0" + min);
            } else {
                countdownView.setTextViewText(R.id.tv_minutes, "" + min);
            }

            if (sec < 10) {
                countdownView.setTextViewText(R.id.tv_seconds, "0" + sec);
            } else {
                countdownView.setTextViewText(R.id.tv_seconds, "" + sec);
            }

            // Rebuilds from the same builder with the updated copy as its view.
            builder.setCustomContentView(countdownView);
            notificationManager.notify(NOTIFICATION_ID_CUSTOM, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels by the stored id, and any failure, such as having no prior show call, is only
     * logged.
     */
    public static void hideCustomNotification() {
        try {
            notificationManager.cancel(NOTIFICATION_ID_CUSTOM);
        } catch (Exception ex) {
            Logger.d(ex.getMessage());
        }
    }

    private static void setListeners(RemoteViews view, Context context) {
        Intent intent = new Intent(context, NotificationBroadcast.class);
        intent.setAction(NOTIFY_STOP);
        // The play button and dismissing the notification share this one stop broadcast, and
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_play, pending);
        builder.setDeleteIntent(pending);

    }
}
