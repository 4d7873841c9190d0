/*
 * Plays a place's soundscape for a set number of minutes: the sound at index 0 is a background
 * track, and the other enabled sounds are overlays chosen at random. onStartCommand dispatches on
 * the intent action. A start loads the place, reads preferences, schedules a repeating alarm and
 * starts a CountDownTimer whose one-second ticks drive all playback. Every player is recorded in
 * mediaDB, and that list is also the lock used by stop, mute, cleanup and playSound. Bound clients
 * read the remaining time and the playing flag through the binder stub, and thunder sounds can
 * pulse the camera torch.
 */
package com.pelvitia.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.orhanobut.logger.Logger;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.zleep.ZleeplInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ZleepSoundService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = ZleepSoundService.class.getSimpleName();

    /**
     * Intent actions handled by onStartCommand; PLACE_ID and DELAY are keys for the intent extras,
     * not actions.
     */
    public static final String PLAY = "play";
    public static final String STOP = "stop";
    public static final String SWITCH = "switch";
    public static final String DELAY = "delay";
    public static final String MUTE = "mute";
    public static final String UNMUTE = "unMute";
    public static final String PLACE_ID = "placeID";
    public static final String UPDATE = "update";

    private Place mPlayingPlace;
    /**
     * Pairs a sound path with its player, so playSound can refuse a second player for a file that
     * is already listed.
     */
    public class MediaDB{
        public MediaDB(String file, MediaPlayer mediaPlayer) {
            this.file = file;
            this.mediaPlayer = mediaPlayer;
        }
        public String file;
        public MediaPlayer mediaPlayer;
    }

    /**
     * The stub keeps only a weak reference to this service.
     */
    private final IBinder mBinder = new ServiceStub(this);
    private int mServiceStartId = -1;
    /**
     * Static so the static ServiceStub can read it without going through the service reference.
     */
    private static boolean mIsPlaying = false;
    /**
     * Countdown length in minutes; replaced by the DELAY extra when one is present.
     */
    private int mTime = 10;
    /**
     * min and max bound the random overlay pick to indices 1 through sounds.size() - 1, so index
     * 0, the background, is never picked as an overlay.
     */
    private int min = 1;

    private ArrayList<MediaDB> mediaDB = new ArrayList<MediaDB>();
    private int max;
    /**
     * Milliseconds between overlay picks; compared with soundIntervalStep, which grows by 1000 on
     * each tick.
     */
    private int mNewSoundInterval = 1000;
    /**
     * Upper limit on mediaDB entries, and the background player counts toward it.
     */
    private int maximumSoundThread = 4;

    private PowerManager.WakeLock mWakeLock;
    private CountDownTimer mCountDownTimer;
    private boolean mute = false;
    /**
     * Milliseconds left, served to bound clients; 0 means stopped.
     */
    private long TimeUntilFinished = 0;

    private int mSeed;
    /**
     * The last overlay index that actually played, kept so the next pick can differ from it.
     */
    private int mSeedOld;
    private int  soundIntervalStep = 0;
    /**
     * Set only by onPrepared for the background player; until it is set, multi-sound ticks add no
     * overlays.
     */
    private boolean masterPlayerInit = false;
    private MediaPlayer masterMediaPlayer;

    private boolean isFlashAvailable;
    private String mCameraId;
    private CameraManager mCameraManager;
    private boolean thunderFlash = true;
    private boolean handleCall = true;

    private static final class ServiceStub extends ZleeplInterface.Stub {
        private final WeakReference<ZleepSoundService> mService;

        private ServiceStub(ZleepSoundService service) {
            mService = new WeakReference<ZleepSoundService>(service);
        }

        @Override
        public long getTimeUntilFinished() throws RemoteException {
            return mService.get().TimeUntilFinished;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return mIsPlaying;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so the single release in onDestroy drops the lock however often
        // it was acquired.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Preferences are re-read on every call. STOP, MUTE, UNMUTE, UPDATE and a null action return
     * early. SWITCH stops the players without calling stopSelf and then falls through to the start
     * path.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        thunderFlash=IsleepEngine.getPreferencesBoolean("thunder_flash", true);
        handleCall = IsleepEngine.getPreferencesBoolean("stop_on_call", true);

        // The keep-alive alarm resends the start intent with its action cleared, so those
        // deliveries end here.
        if (intent.getAction() == null) return Service.START_NOT_STICKY;

        if (intent.getAction().equals(STOP)) {
            stopPlayer(true);
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals(MUTE)) {
            // Muting is applied only when the stop_on_call preference is on.
            if (handleCall) {
                mute = true;
            }
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals(UNMUTE)) {
            mute = false;
            return Service.START_NOT_STICKY;
        } else if (intent.getAction().equals(UPDATE)) {
            // Swaps the place in use; the running timer reads the new place on its next tick.
            mPlayingPlace = IsleepEngine.getPlaceById(intent.getExtras().getInt(PLACE_ID));
            return Service.START_NOT_STICKY;
        }else if(intent.getAction().equals(SWITCH)){
           stopPlayer(false);
        }

        // While playing, a PLAY intent changes nothing beyond the start id and preferences.
        if (!mIsPlaying) {
            //flash light
            isFlashAvailable = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (isFlashAvailable) {
                try {
                    mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                    // Uses the first camera id from the list for the torch.
                    mCameraId = mCameraManager.getCameraIdList()[0];
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            // If the extras are missing, the exception is swallowed and the previous mTime and
            // place remain.
            try{
            mTime = intent.getExtras().getInt(DELAY);
            mPlayingPlace = IsleepEngine.getPlaceById(intent.getExtras().getInt(PLACE_ID));
            }catch (Exception e){

            }
            // Preferences are stored as strings; a value that is not numeric makes parseInt throw.
            mNewSoundInterval = Integer.parseInt(IsleepEngine.getPreferencesString("new_sound", "2000"));
            maximumSoundThread=Integer.parseInt(IsleepEngine.getPreferencesString("parallel_sounds", "4"));

            if(mPlayingPlace!=null){
            max = mPlayingPlace.sounds.size() - 1;
            mIsPlaying = false;
            mediaDB.clear();
            runServiceContinuously(intent);
            startSoundEmitter();}
            // The notification is built and posted even when no place was found; it is made a
            // foreground notification only on Android O and later.
            Notification notification = CustomNotification.showCustomNotification(getApplicationContext(), mPlayingPlace, 95);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(95, notification);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task stops playback and the service.
     */
    public void onTaskRemoved(Intent intent) {
        stopPlayer(true);
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer(true);
        mWakeLock.release();
    }

    /**
     * Removes every listed player that is no longer playing, not only mp. The x-- after each
     * removal re-checks the element that shifted into slot x. An exception from isPlaying is
     * treated the same as a finished player. Afterwards mp itself is reset and released.
     */
    private void cleanPlayerDB(MediaPlayer mp){
        synchronized (mediaDB) {
            for (int x = 0; x < mediaDB.size(); x++) {
                try {
                    if (!mediaDB.get(x).mediaPlayer.isPlaying()) mediaDB.remove(x--);
                } catch (Exception e) {
                    mediaDB.remove(x--);
                }
            }
            try {
                mp.reset();
            } catch (Exception e) {
            }
            try {
                mp.release();
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    /**
     * Starts the session timer. Setting TimeUntilFinished to 1 gives clients a nonzero value
     * before the first tick arrives.
     */
    private void startSoundEmitter() {
        TimeUntilFinished = 1;
        Logger.d("RelaxSoundPlayer", "startSoundEmitter called");
        mIsPlaying = true;
        // The wake-lock timeout matches the timer length: 10 minutes gives 601000 ms.
        mWakeLock.acquire((mTime * 60 * 1000) + 1000);
                mCountDownTimer = new CountDownTimer((mTime * 60 * 1000) + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    TimeUntilFinished = millisUntilFinished;
                    // Minutes and seconds are taken from the milliseconds; for example, 599000 ms
                    // shows as 9 and 59.
                    CustomNotification.updateCountdown((int) millisUntilFinished / 1000 / 60, (int) (millisUntilFinished / 1000) % 60);
                    // While muted, every tick releases all players and skips the sound logic.
                    if (mute) {
                        pauseMediaPlayers();
                        return;
                    }

                    // A place with only one sound plays it as a looping background and has no
                    // overlays.
                    if(mPlayingPlace.sounds.size()==1){
                        if(!masterPlayerInit) playBackground(mPlayingPlace.sounds.get(0).path, mPlayingPlace.sounds.get(0).volume,true);
                    }else {
                        if (!masterPlayerInit) {
                            // With overlays, the background does not loop, and this tick returns
                            // so that overlays wait until onPrepared marks the background ready.
                            playBackground(mPlayingPlace.sounds.get(0).path, mPlayingPlace.sounds.get(0).volume,false);
                            return;
                        } else {
                            // Volume is re-applied on every tick, so a change to the place's
                            // volume is heard within a second.
                            masterMediaPlayer.setVolume(mPlayingPlace.sounds.get(0).volume, mPlayingPlace.sounds.get(0).volume);

                            //Keep music smooth: near the end of the track, jump back to 30000
                            if ((masterMediaPlayer.getDuration() - masterMediaPlayer.getCurrentPosition()) < 5000) {
                                masterMediaPlayer.seekTo(30000);
                            }
                            // Overlays start only once the background is past 15 s and more than a
                            // minute of the session remains.
                            if (masterMediaPlayer.getCurrentPosition() > 15000 && millisUntilFinished > 60000) {
                                // With new_sound set to 2000, the step goes to 1000, then to 2000,
                                // and on the third tick it is no longer below 2000, so a pick
                                // happens and the step resets: about one pick every three seconds.
                                if (soundIntervalStep < mNewSoundInterval) {
                                    soundIntervalStep = soundIntervalStep + 1000;
                                } else {
                                    soundIntervalStep = 0;
                                    int enabledSounds = 0;
                                    for (int i = min; i <= max; i++) {
                                        if (mPlayingPlace.sounds.get(i).enabled) enabledSounds++;
                                    }
                                    // Stops here when no overlay is enabled, because the do-while
                                    // below could never end.
                                    if (enabledSounds == 0) return;
                                    do {
                                        // Picks an index from min to max, i.e. 1 to sounds.size()
                                        // - 1, so index 0 (the background) is never chosen; with 5
                                        // sounds, nextInt(4) + 1 gives 1..4. Repeats until the
                                        // pick is enabled and, if another one is, differs from the
                                        // previous one.
                                        mSeed = new Random().nextInt((max - min) + 1) + min;
                                    } while ((mSeedOld == mSeed && enabledSounds > 1) || !mPlayingPlace.sounds.get(mSeed).enabled);
                                    // Rolls from 1 to 5 and plays when the roll is at most the
                                    // sound's priority. Priority 3 plays on 3 picks out of 5,
                                    // priority 5 plays on every pick, and priority 0 never plays.
                                    // mSeedOld changes only when the sound actually plays.
                                    if (new Random().nextInt(5) + 1 <= mPlayingPlace.sounds.get(mSeed).priority) {
                                        playSound(mPlayingPlace.sounds.get(mSeed).path, mPlayingPlace.sounds.get(mSeed).volume);
                                        mSeedOld = mSeed;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any error is logged, and the timer keeps ticking.
                    Logger.e("startSoundEmitter_Tick", e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                Logger.d("RelaxSoundPlayer", "onFinish");
                // At the end of the countdown, everything is stopped and the service stops itself.
                stopPlayer(true);
            }
        }.start();
    }

    /**
     * Cancels the keep-alive alarm first so no further restarts are delivered. It then stops and
     * drops every listed player, including the background. isQuiting false keeps the service alive
     * for SWITCH.
     */
    private void stopPlayer(boolean isQuiting) {
        synchronized (mediaDB){
            if(alarmManager!=null) alarmManager.cancel(pendingServiceIntent);
            TimeUntilFinished = 0;
            mIsPlaying = false;
            Logger.d("RelaxSoundPlayer", "stopPlayer");
            if (mCountDownTimer != null) mCountDownTimer.cancel();
            for (int x = 0; x < mediaDB.size(); x++) {
                try {
                    mediaDB.get(x).mediaPlayer.stop();
                } catch (Exception e) {
                }
                try {
                    mediaDB.get(x).mediaPlayer.release();
                } catch (Exception e) {
                }
                try {
                    mediaDB.get(x).mediaPlayer.reset();
                } catch (Exception e) {
                }
            }
            mediaDB.clear();
            masterPlayerInit = false;
            masterMediaPlayer = null;
        }
        CustomNotification.hideCustomNotification();
        if (isQuiting) {
            stopSelf();
        }
    }

    private void playSound(String file, Float volume) {
        synchronized (mediaDB) {
            boolean continued = false;
            // The torch pulse fires before the checks below, so it also fires when the sound is
            // then skipped.
            if(file.toLowerCase().indexOf("thunder")>0) thunderFlash();
            Logger.d("RelaxSoundPlayer", "playSound");
            if (!new File(file).exists()) {
                Logger.e("playSound", file + ":File not found");
                return;
            }
            // New overlays are skipped once the player limit is reached.
            if (mediaDB.size() >= maximumSoundThread) {
                return;
            }
            for (MediaDB item : mediaDB) {
                if (item.file.equals(file)) {
                    continued = true;
                }
            }
            // A file that already has a listed player is not played a second time.
            if (continued) return;

            try {
                float balance = new Random().nextFloat();
                Logger.d("File", new File(file).getName());
                MediaPlayer mp = MediaPlayer.create(this, Uri.parse(file));
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Pans the sound at random: a balance of 0.3 at volume 0.8 gives 0.24 on the left
                // and 0.56 on the right.
                mp.setVolume(volume * balance, volume * (1 - balance));
                mp.setOnPreparedListener(this);
                mediaDB.add(new MediaDB(file, mp));
            Logger.d("Player Count", mediaDB.size() + "");
                mp.setOnCompletionListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("playSound", e.getMessage());
            }
        }
    }

    /**
     * Creates the background player only when none exists. It is listed in mediaDB, so it counts
     * toward the player limit and stopPlayer stops it.
     */
    private void playBackground(String file, float volume, boolean loop) {
            Logger.d("RelaxSoundPlayer", "playBackground");
            if (masterMediaPlayer == null){
                masterMediaPlayer = MediaPlayer.create(this, Uri.parse(file));
                masterMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                masterMediaPlayer.setVolume(volume,volume);
                masterMediaPlayer.setLooping(loop);
                mediaDB.add(new MediaDB(file, masterMediaPlayer));
                masterMediaPlayer.setOnPreparedListener(this);
            }
    }

    /**
     * Releases and drops every player while muted; after unmute, the next tick creates the
     * background again.
     */
    private void pauseMediaPlayers() {
        synchronized (mediaDB){

            for (MediaDB item : mediaDB) {
                try {
                    if (item.mediaPlayer != null && item.mediaPlayer.isPlaying()) item.mediaPlayer.stop();
                    item.mediaPlayer.release();
                } catch (Exception e) {
                }
            }
            // Muting releases and drops every player; after unmute the next tick rebuilds the
            // background from scratch.
            mediaDB.clear();
            masterPlayerInit = false;
            if (masterMediaPlayer != null) masterMediaPlayer.release();
            masterMediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
                cleanPlayerDB(mp);
                if(mp.equals(masterMediaPlayer)) {
                    masterPlayerInit = false;
                    masterMediaPlayer = null;
                }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (mp.equals(masterMediaPlayer)) masterPlayerInit = true;
    }

    /**
     * runs the service and makes it continuously alive if process is killed it will create a new one and trigger onStartCommand in the first 5 seconds
     */
    private PendingIntent pendingServiceIntent;
    private AlarmManager alarmManager;
    /**
     * Clearing the action makes alarm deliveries land on the early return in onStartCommand. The
     * alarm repeats every 5000 ms starting now, wakes the device, and is cancelled in stopPlayer.
     */
    private void runServiceContinuously(Intent intent){
        intent.setAction(null);
        pendingServiceIntent = PendingIntent.getService(this, 0, intent, 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Date date = new Date();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), 5000, pendingServiceIntent);
    }

    /**
     * Depends on mCameraManager and mCameraId, which onStartCommand sets when the device has a
     * flash.
     */
    private void switchFlashLight(boolean status) {
        try {
            mCameraManager.setTorchMode(mCameraId, status);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void thunderFlash(){
        if(isFlashAvailable && thunderFlash){
            try {
                // The pulse lasts from 200 to 800 ms. The switch-off is posted to a Handler on the
                // calling thread's looper.
                int pulse = new Random().nextInt(601) + 200;
                switchFlashLight(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchFlashLight(false);
                    }
                }, pulse);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
