/*
 * Lets activities bind to ZleepSoundService and send it commands as intent actions. Binding first
 * starts the service, then binds with a ServiceBinder that stores the service interface in the
 * shared static mService and forwards connect and disconnect to the activity. The returned token
 * must be handed back to unbindFromService. play, stop, mute, unMute and updatePlace each build an
 * intent with an action and extras for the service to handle.
 */
package com.pelvitia.services;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvitia.model.Place;
import com.pelvitia.zleep.ZleeplInterface;

import java.util.WeakHashMap;

public class ZleepPlayer {
    /**
     * Weak keys let an entry go once its wrapper is unreachable, while a held ServiceToken keeps
     * the wrapper, and so the entry, alive.
     */
    private static final WeakHashMap<Context, ServiceBinder> mConnectionMap = new WeakHashMap<>();
    /**
     * Shared by every binding: it is set by whichever connection connects last and cleared on
     * disconnect or when the last binding is removed.
     */
    public static ZleeplInterface mService;

    public static final class ServiceToken {
        public ContextWrapper mWrappedContext;

        public ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    public static final ServiceToken bindToService(Context context) {
        // The context must be an AppCompatActivity that also implements ServiceConnection, or
        // these casts throw ClassCastException.
        AppCompatActivity realActivity = (AppCompatActivity)context;

        ContextWrapper cw = new ContextWrapper(realActivity);
        Intent startIntent = new Intent(cw, ZleepSoundService.class);
        cw.startService(startIntent);

        ServiceBinder binder = new ServiceBinder((ServiceConnection) context, cw.getApplicationContext());

        // Flags are 0, so the bind does not create the service and relies on the startService call
        // above. A failed bind returns null and records nothing.
        if (cw.bindService(new Intent().setClass(cw, ZleepSoundService.class), binder, 0)) {
            mConnectionMap.put(cw, binder);
            return new ServiceToken(cw);
        }

        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        ContextWrapper cw = token.mWrappedContext;

        ServiceBinder binder = mConnectionMap.remove(cw);
        // An unknown or already used token is ignored.
        if (binder == null) {return;}

        cw.unbindService(binder);
        if (mConnectionMap.isEmpty()) {mService = null;}
    }

    public static void play(int placeID, int fadeIn, Context context) {

        Intent intent = new Intent(context, ZleepSoundService.class);
        // SWITCH is chosen whenever the service is already running, and PLAY otherwise.
        if (isPlaying(context)) {
            intent.setAction(ZleepSoundService.SWITCH);
        } else {
            intent.setAction(ZleepSoundService.PLAY);
        }

        intent.putExtra(ZleepSoundService.PLACE_ID, placeID);
        intent.putExtra(ZleepSoundService.DELAY, fadeIn);

        // From Android O on, a service started with startForegroundService must call
        // startForeground soon after, or the system stops it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {

        Intent intent = new Intent(context, ZleepSoundService.class);
        intent.setAction(ZleepSoundService.STOP);
        context.startService(intent);
    }

    public static void mute(Context context) {

        Intent intent = new Intent(context, ZleepSoundService.class);
        intent.setAction(ZleepSoundService.MUTE);
        context.startService(intent);

    }

    public static void unMute(Context context) {
        Intent intent = new Intent(context, ZleepSoundService.class);
        intent.setAction(ZleepSoundService.UNMUTE);
        context.startService(intent);
    }

    public static void updatePlace(Place place, Context context) {

        Intent intent = new Intent(context, ZleepSoundService.class);
        intent.setAction(ZleepSoundService.UPDATE);
        // Only the place id travels in the intent, not the Place object.
        intent.putExtra(ZleepSoundService.PLACE_ID, place.id);
        context.startService(intent);
    }

    /**
     * Checks only whether a ZleepSoundService is running, not whether sound is playing.
     */
    public static boolean isPlaying(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ZleepSoundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;
        private final Context mContext;

        public ServiceBinder(ServiceConnection callback, Context context) {
            mCallback = callback;
            mContext = context;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the AIDL proxy before notifying the callback, so the callback
            // can already use mService.
            mService = ZleeplInterface.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            mService = null;
        }
    }
}
