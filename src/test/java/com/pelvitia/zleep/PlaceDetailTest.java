/*
 * Robolectric tests of the place detail activity and its four pager pages: the sound list, the
 * timer wheel, the playback settings and the about page. open() starts the screen with a Place
 * extra and polls until the pager has an adapter, since the pages are set up only after the place
 * image's colour is found. Tests that need a running sound service call runService first; it
 * builds ZleepSoundService and registers the service's binder for bindService. color() works out
 * the expected Palette vibrant colour again, so tests can compare the tint of the bar, the rows
 * and the border with it.
 */
package com.pelvitia.zleep;

import static com.pelvitia.Packs.idle;
import static com.pelvitia.zleep.HomeTest.icon;
import static com.pelvitia.Packs.setPlaying;
import static com.pelvitia.zleep.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvitia.Packs;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;
import com.pelvitia.services.ZleepSoundService;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.utils.Utils;

import cn.iwgang.countdownview.CountdownView;
import de.hdodenhof.circleimageview.CircleImageView;
import github.hellocsl.cursorwheel.CursorWheelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The place screen and its four pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {
    /**
     * The application whose shadow records started services and activities, and hands out the
     * service binder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bundled Rainy Night place that most tests open; it has three sounds.
     */
    private Place place;
    /**
     * The activity built by the latest open() call; the page and click helpers read from it.
     */
    private ActivityPlaceDetail screen;
    /**
     * The screen's ViewPager, stored by open() and driven by page().
     */
    private ViewPager pager;
    /**
     * Set only by runService; tests that never call it run without a bound service.
     */
    private ZleepSoundService service;

    @Before
    public void importPack() throws Exception {
        Utils.importPlaceFromAsset(app);
        place = IsleepEngine.getPlaceBySignature("free.rainy_night");
    }

    /** Opens the place's screen and waits for its image colour, which sets up the pages. */
    private void open(Place place) throws InterruptedException {
        // The place travels under the extra key place, the same key the home screen uses when it
        // opens this screen.
        screen = Robolectric.buildActivity(ActivityPlaceDetail.class,
                new Intent(app, ActivityPlaceDetail.class).putExtra("place", place)).setup().get();
        pager = screen.findViewById(R.id.container);
        // Sleeps 20 ms between idles, up to 250 times (about 5 seconds), and stops as soon as an
        // adapter is set. The real sleep gives the colour work time to finish off the main thread.
        for (int i = 0; i < 250 && pager.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Clears services started while opening, so later assertions see only those started by the
        // test's clicks.
        shadowOf(app).clearStartedServices();
    }

    /** Runs the sound service with the intent and hands its binder to those who bind, as Android would. */
    private void runService(Intent intent) {
        // create() and then startCommand(0, 1) run onStartCommand with the given intent. An empty
        // Intent carries no action, which leaves the service running without a play request.
        service = Robolectric.buildService(ZleepSoundService.class, intent).create().startCommand(0, 1).get();
        // Binds this component name to the service's own binder, so the activity's bindService
        // gets the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZleepSoundService.class), service.onBind(null));
    }

    private View page(int position) {
        // Selecting the position makes the adapter create that page's fragment. The lookup then
        // uses FragmentPagerAdapter's android:switcher tag.
        pager.setCurrentItem(position);
        idle();
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    private int color() {
        // The same Palette call on the place image, with App_Black as the fallback when no vibrant
        // colour is found.
        return Palette.from(BitmapFactory.decodeFile(place.image)).generate()
                .getVibrantColor(app.getResources().getColor(R.color.App_Black));
    }

    @Test
    public void opensWithTitleSoundCountAndPagesInTheImageColour() throws Exception {
        open(place);
        assertEquals("Rainy Night", ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsingToolbar)).getTitle().toString());
        // The count comes from the place's three sounds.
        assertEquals("3 Sounds", ((TextView) screen.findViewById(R.id.tv_sound_count)).getText().toString());
        BottomNavigationView bar = screen.findViewById(R.id.navigation);
        assertEquals(color(), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(4, pager.getAdapter().getCount());

        // The bottom bar and the pager stay in step both ways: about selects page 3 and timer page
        // 1, and paging to 2 checks the third menu item.
        bar.setSelectedItemId(R.id.navigation_about);
        assertEquals(3, pager.getCurrentItem());
        bar.setSelectedItemId(R.id.navigation_timer);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertTrue(bar.getMenu().getItem(2).isChecked());
    }

    @Test
    public void playShowsTheTimerAndStopsWhenThisPlacePlays() throws Exception {
        // Five minutes of sleep time is sent as delay 5, and the countdown starts at 5 × 60 000 =
        // 300 000 ms.
        IsleepEngine.setPreferencesString("sleep_time", "5");
        runService(new Intent());
        open(place);
        CountdownView countdown = screen.findViewById(R.id.cv_countdown);
        screen.findViewById(R.id.fb_play).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("play", play.getAction());
        assertEquals(place.id, play.getIntExtra("placeID", 0));
        assertEquals(5, play.getIntExtra("delay", 0));
        // Playing from this screen also stores the place as last_played.
        assertEquals(place.id, IsleepEngine.getPreferencesInt(app.getString(R.string.last_played), -1));
        assertEquals(R.drawable.ic_pause, icon(screen.findViewById(R.id.fb_play)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_timer).getVisibility());
        idle();
        // Remaining time must be above 300 000 ms and at most 301 000 ms: the full five minutes,
        // plus under one second.
        assertTrue(countdown.getRemainTime() > 300000 && countdown.getRemainTime() <= 301000);

        // 302 seconds passes the 300-second countdown, so the button turns back to play by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(302));
        assertEquals("the countdown ended", R.drawable.ic_play, icon(screen.findViewById(R.id.fb_play)));
        // A tap after the countdown has ended starts again and shows both the timer row and the
        // countdown.
        screen.findViewById(R.id.fb_play).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_timer).getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());

        // The playing state is set on and the recorded services are cleared, so this tap sends
        // only a stop, which also hides the timer row.
        setPlaying(true);
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.fb_play).performClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_timer).getVisibility());
    }

    @Test
    public void countdownTakesTheRunningServicesTimeLeft() throws Exception {
        // The service starts playing with a delay of 5 minutes, and 60 seconds pass before the
        // screen opens.
        runService(new Intent("play").putExtra("placeID", place.id).putExtra("delay", 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The playing state and last_played together mark this place as the one playing, which is
        // what makes the screen read the service's time left.
        setPlaying(true);
        IsleepEngine.setPreferencesInt(app.getString(R.string.last_played), place.id);

        open(place);
        long left = ((CountdownView) screen.findViewById(R.id.cv_countdown)).getRemainTime();
        // About 300 - 60 = 240 seconds should remain. The range from 235 000 to 241 000 ms allows
        // for the few seconds spent opening.
        assertTrue("left: " + left, left > 235000 && left <= 241000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_timer).getVisibility());
    }

    @Test
    public void paidPlaceNotBoughtOffersADemo() throws Exception {
        // A place with the paid-style signature that is not bought, so its play button offers the
        // unlock dialog.
        Packs.importPack("city", "City Night", "City", "com.pelvitia.zleep.city", "a.ogg");
        open(IsleepEngine.getPlaceBySignature("com.pelvitia.zleep.city"));
        screen.findViewById(R.id.fb_play).performClick();
        assertEquals("Unlock City Night sound pack",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_play_demo).performClick();
        // The demo is started with delay 2, the same as on the home screen.
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("delay", 0));
    }

    @Test
    public void previewPlaysOneSoundAloneUntilTappedAgainOrEnded() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a length of 2000 ms, so idling for 3 seconds later runs a
        // preview to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Records each created MediaPlayer; the last one in the list is the current preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(place);
        ViewGroup list = (ViewGroup) page(0);
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("Rain", "Thunder", "Birds")));
        Button thunder = list.getChildAt(1).findViewById(R.id.bt_preview);

        // With the playing state set on, a preview tap must first send stop to the service.
        setPlaying(true);
        thunder.performClick();
        assertEquals("the environment stops", "stop", shadowOf(app).getNextStartedService().getAction());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(thunder.getCompoundDrawables()[0]).getCreatedFromResId());
        thunder.performClick();
        // A second tap on the same row releases its player, leaving it in the END state, and sets
        // the icon back to play.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.ic_play, shadowOf(thunder.getCompoundDrawables()[0]).getCreatedFromResId());

        thunder.performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Three seconds is more than the 2000 ms length, so completion fires and resets the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("the sound ended", R.drawable.ic_play, shadowOf(thunder.getCompoundDrawables()[0]).getCreatedFromResId());
        thunder.performClick();
        assertTrue("a tap after the end plays again", players.get(players.size() - 1).isPlaying());

        MediaPlayer last = players.get(players.size() - 1);
        // Preparing the third sound's file now throws IOException, which gives the failure path
        // for the row at index 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new File(place.sounds.get(2).path))), new IOException());
        list.getChildAt(2).findViewById(R.id.bt_preview).performClick();
        // The previous preview is released even though the new one could not be prepared.
        assertEquals("a sound that can't be prepared stops the one before and plays nothing", ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void soundSettingsAreSavedAndSentToThePlayingService() throws Exception {
        runService(new Intent());
        setPlaying(true);
        IsleepEngine.setPreferencesInt(app.getString(R.string.last_played), place.id);
        open(place);
        ViewGroup list = (ViewGroup) page(0);
        // Row 0 hides its occurrence control while row 1 shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ll_occurrence).getVisibility());
        View thunder = list.getChildAt(1);
        assertEquals(View.VISIBLE, thunder.findViewById(R.id.ll_occurrence).getVisibility());

        ((SeekBar) thunder.findViewById(R.id.sb_volume)).setProgress(40);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("update", update.getAction());
        assertEquals(place.id, update.getIntExtra("placeID", 0));
        ((SeekBar) thunder.findViewById(R.id.sb_occurrence)).setProgress(1);
        // Reads the place back from storage: progress 40 is saved as a volume of 0.4 and
        // occurrence 1 as priority 1.
        Sound saved = IsleepEngine.getPlaceById(place.id).sounds.get(1);
        assertEquals(0.4f, saved.volume, 0.001);
        assertEquals(1, saved.priority);
        // Saving changes the stored sounds in place; the place still has three.
        assertEquals(3, IsleepEngine.getPlaceById(place.id).sounds.size());
    }

    @Test
    public void timerWheelStoresTheChosenMinutes() throws Exception {
        IsleepEngine.setPreferencesString("sleep_time", "15");
        open(place);
        View timer = page(1);
        TextView center = timer.findViewById(R.id.id_wheel_menu_center_item);
        // The centre shows the stored sleep_time with a new line before Minutes.
        assertEquals("15\nMinutes", center.getText().toString());
        CursorWheelLayout wheel = timer.findViewById(R.id.circle_menu);
        // The wheel has 11 items; the item at index 10 reads 50.
        assertEquals(11, wheel.getChildCount());
        assertEquals("50", ((TextView) wheel.getChildAt(10)).getText().toString());

        // Clicking the item at index 6 stores "30" as sleep_time and updates the centre text to
        // match.
        wheel.getChildAt(6).performClick();
        assertEquals("30", IsleepEngine.getPreferencesString("sleep_time", ""));
        assertEquals("30\nMinutes", center.getText().toString());
    }

    @Test
    public void playbackRowsStoreAndHighlightTheirChoice() throws Exception {
        // new_sound "3000" makes the row's child at index 2 the highlighted one.
        IsleepEngine.setPreferencesString("new_sound", "3000");
        open(place);
        View playback = page(2);
        ViewGroup interval = playback.findViewById(R.id.ll_sound_interval);
        ViewGroup parallel = playback.findViewById(R.id.ll_sound_parallel);
        assertEquals(color(), ((ColorDrawable) interval.getChildAt(2).getBackground()).getColor());
        assertEquals(color(), ((ColorDrawable) parallel.getChildAt(2).getBackground()).getColor());

        // Clicking child 4 stores "5000", moves the highlight from child 2 to child 4, and leaves
        // the parallel row's highlight unchanged.
        interval.getChildAt(4).performClick();
        assertEquals("5000", IsleepEngine.getPreferencesString("new_sound", ""));
        assertEquals(color(), ((ColorDrawable) interval.getChildAt(4).getBackground()).getColor());
        assertFalse(color() == ((ColorDrawable) interval.getChildAt(2).getBackground()).getColor());
        assertEquals(color(), ((ColorDrawable) parallel.getChildAt(2).getBackground()).getColor());
        // The first parallel choice stores "2" under parallel_sounds.
        parallel.getChildAt(0).performClick();
        assertEquals("2", IsleepEngine.getPreferencesString("parallel_sounds", ""));
    }

    @Test
    public void aboutShowsTheDescriptionInThePageColour() throws Exception {
        open(place);
        View about = page(3);
        assertEquals(place.description, ((TextView) about.findViewById(R.id.tv_info)).getText().toString());
        // The about page's image border uses the same vibrant colour as the bar.
        assertEquals(color(), ((CircleImageView) about.findViewById(R.id.profile_image)).getBorderColor());
    }

    @Test
    public void interstitialAdOnAPlaceNotBoughtShowsNothing() throws Exception {
        for (int i = 0; i < 10; i++) {
            open(place); // about two opens in five ask for the ad
        }
        // Whatever the ad path does on a place that has not been bought, it starts no activity and
        // shows no dialog.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }
}
