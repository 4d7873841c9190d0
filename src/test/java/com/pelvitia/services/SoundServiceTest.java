/*
 * Drives ZleepSoundService with intents under Robolectric, using the bundled place with signature
 * free.rainy_night, a fake decoder that sets each file's length, and a main looper stepped in 100
 * ms steps. Media players are recorded when created and kept once they have a data source, so a
 * test can ask which files are started. The calls to send within a test share one
 * ServiceController, and the last one is destroyed after the test; a test that needs a new service
 * sets it to null first. The notification, the settings switches, the camera torch and the
 * phone-call receiver are also checked.
 */
package com.pelvitia.services;

import static com.pelvitia.Packs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitia.Packs;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.utils.Utils;
import com.pelvitia.zleep.ActivitySleepMusicSettings;
import com.pelvitia.zleep.R;
import com.pelvitia.zleep.ZleeplInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The sound service, its notification, the settings screen and calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Players created since the last step, filled by the create listener set in setUp and emptied
     * by tick.
     */
    private final List<MediaPlayer> created = new ArrayList<>();
    /**
     * Players that were given a file, in creation order, so index 0 is the first sound a test
     * started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Place place;
    /**
     * Null until the first send; while it is set, every intent reaches the same service instance.
     */
    private ServiceController<ZleepSoundService> controller;

    @Before
    public void setUp() throws Exception {
        // Imports the bundled place so the lookup by signature on the next line finds it.
        Utils.importPlaceFromAsset(app);
        place = IsleepEngine.getPlaceBySignature("free.rainy_night");
        // The host's decoder: the background lasts a minute, the other sounds five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(app, Uri.parse(place.sounds.get(0).path))) ? 60000 : 5000, 0));
        // Feeds every new MediaPlayer into created, where tick picks it up.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    @After
    public void destroyService() {
        // Ends the service of the last send so it doesn't keep running after the test.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The first call builds and creates the service around the intent; later calls only swap the
     * intent. Each call delivers one onStartCommand with flags 0 and start id 1 and returns the
     * service.
     */
    private ZleepSoundService send(Intent intent) {
        controller = controller == null ? Robolectric.buildService(ZleepSoundService.class, intent).create()
                : controller.withIntent(intent);
        return controller.startCommand(0, 1).get();
    }

    /**
     * The action names the command; placeID picks the place and delay the timer length in minutes,
     * e.g. 2 for the two-minute timer checked in the first test.
     */
    private static Intent play(String action, int placeId, int minutes) {
        return new Intent(action).putExtra("placeID", placeId).putExtra("delay", minutes);
    }

    /** Runs the clock, keeping the players that were given a sound. */
    private void tick(int seconds) {
        // Ten 100 ms steps per simulated second; after each step, players created in that step
        // that already have a file join players and the rest are dropped from created.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (MediaPlayer player : created) {
                if (shadowOf(player).getDataSource() != null) {
                    players.add(player);
                }
            }
            created.clear();
        }
    }

    /**
     * Names of the sounds whose players are in STARTED state; paused, stopped or released players
     * are left out.
     */
    private List<String> playing() {
        List<String> files = new ArrayList<>();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                files.add(fileOf(player));
            }
        }
        return files;
    }

    /**
     * Maps a player to a sound name by comparing its data source with each sound path of the first
     * place listed under category -1; null if none matches.
     */
    private String fileOf(MediaPlayer player) {
        for (Sound sound : IsleepEngine.getPlacesByCategoryID(-1).get(0).sounds) {
            if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(app, Uri.parse(sound.path)))) {
                return sound.name;
            }
        }
        return null;
    }

    /**
     * The notification posted under id 95, or null once it has been cancelled.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(95);
    }

    @Test
    public void playCountsDownAndLayersSoundsWithinTheRules() throws Exception {
        // Caps the sounds playing at once at two, which the loop further down checks every second.
        IsleepEngine.setPreferencesString("parallel_sounds", "2");
        ZleepSoundService service = send(play("play", place.id, 2));
        assertEquals("Rainy Night", notification().extras.getString(Notification.EXTRA_TITLE));
        // The service runs in the foreground under the same id 95 that notification() reads.
        assertEquals(95, shadowOf(service).getLastForegroundNotificationId());
        ZleeplInterface binder = ZleeplInterface.Stub.asInterface(service.onBind(null));
        assertTrue(binder.isPlaying());

        tick(1);
        // One second in, only the first sound, Rain, has a player; the decoder made it 60 s long
        // while the others last 5 s.
        assertEquals(1, players.size());
        assertEquals("Rain", fileOf(players.get(0)));
        // Rain plays once through rather than looping, because other sounds are to join it;
        // compare aSingleSoundLoops.
        assertFalse("other sounds follow", players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        tick(14);
        assertEquals("nothing else before 15 s of background", 1, players.size());
        // Two minutes minus the 15 s ticked is 105000 ms; the check accepts up to 106000.
        long left = binder.getTimeUntilFinished();
        assertTrue(left > 105000 && left <= 106000);
        FrameLayout shown = new FrameLayout(app);
        shown.addView(notification().contentView.apply(app, shown));
        // Between 105 and 106 s left reads 01:46: one minute and 45.x seconds is shown as 46
        // seconds.
        assertEquals("01", ((TextView) shown.findViewById(R.id.tv_minutes)).getText().toString());
        assertEquals("46", ((TextView) shown.findViewById(R.id.tv_seconds)).getText().toString());
        // Parceling the content view measures it; a view that kept every past update would grow
        // over the next ten seconds, while one rebuilt each time stays the same size.
        int size = size(notification());
        tick(10);
        assertEquals("each countdown update replaces the last", size, size(notification()));

        Set<String> played = new HashSet<>();
        // For seconds 15 to 61, every second must show at most two started players, Rain always
        // among them and no sound twice.
        for (int second = 15; second < 62; second++) {
            tick(1);
            List<String> now = playing();
            assertTrue(now.toString(), now.size() <= 2 && now.contains("Rain") && new HashSet<>(now).size() == now.size());
            played.addAll(now);
        }
        assertTrue("another sound joined", played.size() > 1);
        // The local count shadows the field of the same name; 62 s in, 58 s of the timer remain,
        // so the next 20 s must create no players.
        int created = players.size();
        tick(20);
        assertEquals("none once a minute is left", created, players.size());
    }

    /**
     * Bytes of the content view once written to a Parcel; the parcel is recycled before returning.
     */
    private static int size(Notification notification) {
        Parcel parcel = Parcel.obtain();
        notification.contentView.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void theOnlyEnabledExtraSoundPlaysAgainAndNoneLeavesTheBackground() throws Exception {
        Packs.importPack("pair", "Pair", "Water", "free.pair", "a.ogg", "b.ogg");
        Place pair = IsleepEngine.getPlaceBySignature("free.pair");
        // Replaces setUp's decoder so this pack's first sound, a, is the long background.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(app, Uri.parse(pair.sounds.get(0).path))) ? 60000 : 5000, 0));
        send(play("play", pair.id, 5));
        tick(60);
        // Every player after index 0 is a playing of b, since a holds index 0.
        int extras = players.size() - 1;
        assertTrue("b played " + extras + " times", extras > 1);

        // Saved to the database before the update intent so the service's reload sees b as
        // disabled.
        pair.sounds.get(1).enabled = false;
        pair.sounds.get(1).save();
        send(new Intent("update").putExtra("placeID", pair.id));
        tick(30);
        // No player is created in the 30 s after the update, while the background keeps going.
        assertEquals("no extra sound once none is enabled", extras + 1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aSingleSoundLoops() throws Exception {
        Packs.importPack("one", "One", "Nature", "free.one", "only.ogg");
        send(play("play", IsleepEngine.getPlaceBySignature("free.one").id, 1));
        tick(1);
        // With no other sound to follow, the only sound loops.
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void switchStopsTheOldPlaceAndPlaysTheNew() throws Exception {
        Packs.importPack("sea", "Sea", "Water", "free.sea", "a.ogg", "b.ogg", "c.ogg");
        Place sea = IsleepEngine.getPlaceBySignature("free.sea");
        send(play("play", place.id, 5));
        tick(2);
        MediaPlayer rain = players.get(0);
        // The switch stops the rain player at once, before any tick, and the new place's first
        // sound gets the next player.
        send(play("switch", sea.id, 5));
        assertFalse(rain.isPlaying());
        tick(2);
        // Index 1 is the first player after rain's, so it must hold sea's first sound.
        assertEquals(DataSource.toDataSource(app, Uri.parse(sea.sounds.get(0).path)), shadowOf(players.get(1)).getDataSource());
        assertEquals("Sea", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopOrTheTimersEndStopsEverything() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ZleepSoundService service = send(play("play", place.id, 5));
        tick(2);
        // Playing with a timer leaves one scheduled alarm, which stop must cancel.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // After stop: nothing plays, no alarm, no notification, the service stopped itself and its
        // binder reports not playing.
        send(new Intent("stop"));
        assertTrue(playing().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ZleeplInterface.Stub.asInterface(service.onBind(null)).isPlaying());

        // Drops the stopped service's controller so send builds and creates a new service.
        controller = null;
        service = send(play("play", place.id, 1));
        // 62 s outlasts the one-minute timer by two seconds; its end must leave the same state as
        // stop.
        tick(62);
        assertTrue(playing().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void muteSilencesUntilUnmuteOnlyWhenStopOnCallIsOn() throws Exception {
        send(play("play", place.id, 5));
        tick(2);
        // Mute stops the player without creating another, so players still holds just the first.
        send(new Intent("mute"));
        tick(5);
        assertTrue(playing().isEmpty());
        assertEquals(1, players.size());
        // UnMute creates a second player rather than restarting the first.
        send(new Intent("unMute"));
        tick(1);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());

        // With stop_on_call off, mute must leave the second player playing.
        IsleepEngine.setPreferencesBoolean("stop_on_call", false);
        send(new Intent("mute"));
        tick(2);
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void updateReloadsThePlaceSoNewVolumesTakeEffect() throws Exception {
        send(play("play", place.id, 5));
        tick(2);
        Sound rain = IsleepEngine.getPlaceById(place.id).sounds.get(0);
        rain.volume = 0.3f;
        rain.save();
        // The volume saved to the database reaches the playing player only through the update
        // intent.
        send(new Intent("update").putExtra("placeID", place.id));
        tick(1);
        assertEquals(0.3f, shadowOf(players.get(0)).getLeftVolume(), 0.001);
    }

    @Test
    public void notificationsStopButtonStopsThePlayer() throws Exception {
        send(play("play", place.id, 5));
        Notification notification = notification();
        // Clears earlier starts so the next started service is the one sent by the delete intent.
        shadowOf(app).clearStartedServices();
        // The delete intent fires when the notification is dismissed; it must start the service
        // with "stop" and the notification must be gone.
        notification.deleteIntent.send();
        idle();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertNull(notification());
    }

    /**
     * Finds the preference's row in the settings list and clicks it; the switch must start checked
     * and, after the click, be stored false under the same key the engine reads.
     */
    private void setSwitch(ActivitySleepMusicSettings screen, String key) {
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("settings");
        ListView list = settings.getView().findViewById(android.R.id.list);
        SwitchPreference preference = (SwitchPreference) settings.findPreference(key);
        assertTrue(preference.isChecked());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertFalse(IsleepEngine.getPreferencesBoolean(key, true));
    }

    @Test
    public void settingsScreenSwitchesOffLockScreenAndThunderFlash() throws Exception {
        ActivitySleepMusicSettings screen = Robolectric.buildActivity(ActivitySleepMusicSettings.class).setup().get();
        setSwitch(screen, "stop_on_call");
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Adds camera "0" with empty characteristics so the camera manager has a device to report
        // torch changes for.
        shadowOf(cameras).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        final List<Boolean> torch = new ArrayList<>();
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, new Handler(Looper.getMainLooper()));

        // With only a front camera declared, the torch must never turn on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        send(play("play", place.id, 3));
        // With lock_screen still on, the notification is public on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, notification().visibility);
        tick(80);
        assertFalse("a front camera alone has no flash", torch.contains(true));

        controller.destroy();
        controller = null;
        // Once a flash is declared, the torch must turn on during the 80 s and be off at the end.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        send(play("play", place.id, 3));
        tick(80);
        assertTrue("thunder flashes", torch.contains(true));
        assertFalse(torch.get(torch.size() - 1));

        controller.destroy();
        controller = null;
        torch.clear();
        // With both switches off, the notification becomes secret and the torch stays off even
        // with a flash.
        setSwitch(screen, "thunder_flash");
        setSwitch(screen, "lock_screen");
        send(play("play", place.id, 3));
        assertEquals(Notification.VISIBILITY_SECRET, notification().visibility);
        tick(80);
        assertFalse(torch.contains(true));
    }

    @Test
    public void callsMuteAndIdleUnmutesWhilePlaying() {
        // No service is reported running yet, so a ringing broadcast must start nothing.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        idle();
        assertNull("nothing plays", shadowOf(app).getNextStartedService());

        // Reports the sound service as running; from here ringing and off-hook must each start the
        // service with "mute", and idle with "unMute".
        Packs.setPlaying(true);
        app.sendBroadcast(ringing);
        idle();
        assertEquals("mute", shadowOf(app).getNextStartedService().getAction());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertEquals("mute", shadowOf(app).getNextStartedService().getAction());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertEquals("unMute", shadowOf(app).getNextStartedService().getAction());
    }
}
