/*
 * Robolectric tests of the home activity: its category tabs and place lists, the now-playing
 * header, the play button, the purchase dialog, the navigation drawer and the remove-ads item.
 * Before each test, setup imports the bundled asset place and a City Night pack, and keeps that
 * pack as city. Each test builds a fresh activity through home(), after setting any preferences it
 * wants shown. The static helpers read the built screen: visible texts, the play button's icon,
 * the snackbar text, and whether the wave header keeps redrawing. PlaceDetailTest also imports
 * texts and icon.
 */
package com.pelvitia.zleep;

import static com.pelvitia.Packs.idle;
import static com.pelvitia.Packs.setPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelvitia.Packs;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen: tabs, header, play / stop, purchase dialog, drawer and ads.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The Robolectric application, whose shadow records the activities and services started by
     * clicks so tests can read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pack imported as com.pelvitia.zleep.city; tests compare its id against service extras
     * and read its purchase status by signature.
     */
    private Place city;

    @Before
    public void importPacks() throws Exception {
        // Supplies the Rainy Night place that tests look up by the signature free.rainy_night.
        Utils.importPlaceFromAsset(app);
        // Adds a place in a second category named City, so the home screen has three tabs: All,
        // City and Nature.
        Packs.importPack("city", "City Night", "City", "com.pelvitia.zleep.city", "a.ogg");
        city = IsleepEngine.getPlaceBySignature("com.pelvitia.zleep.city");
    }

    /**
     * Walks the view tree depth-first and collects the text of each shown TextView, parents before
     * children, in child order. isShown is false when the view or any ancestor is hidden, so text
     * from pages or rows that are off-screen is left out.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop before any cast is made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns the resource id that the button's drawable was loaded from, so tests can compare it
     * with R.drawable.ic_play or R.drawable.ic_pause.
     */
    static int icon(FloatingActionButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the snackbar's text view by the Material library's id, searching under the given root.
     */
    static String snackbar(View root) {
        idle();
        return ((TextView) root.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Runs half a second of frames, drawing each as the screen would. */
    static void frames(Activity activity) {
        // Thirty steps of 17 ms advance the clock by 510 ms. Each step draws the whole window onto
        // a 320 by 470 bitmap, so each view's onDraw runs, and a view that invalidates itself
        // while drawing is seen.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Whether the wave keeps asking for frames to move in. */
    static boolean waving(Activity activity) {
        frames(activity);
        // Clears the invalidated flag after the first half second, so a one-off invalidate from
        // layout or first draw does not count. Only redraw requests made during the second batch
        // of frames make this return true.
        shadowOf((View) activity.findViewById(R.id.waveHeader)).clearWasInvalidated();
        frames(activity);
        return shadowOf((View) activity.findViewById(R.id.waveHeader)).wasInvalidated();
    }

    private ActivityHome home() {
        // setup() runs create, start and resume, so the activity reads the preferences set before
        // this call.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        idle();
        // Forgets the services started while the activity was built, so a test's next
        // getNextStartedService returns what its own click started.
        shadowOf(app).clearStartedServices();
        return home;
    }

    private String status(ActivityHome home) {
        return ((TextView) home.findViewById(R.id.tv_play_status)).getText().toString();
    }

    @Test
    public void tabsPerCategoryWithTheirPlaces() {
        ActivityHome home = home();
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Three tabs, in this order: All first, then one for each imported category.
        assertEquals(3, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText());
        assertEquals("City", tabs.getTabAt(1).getText());
        assertEquals("Nature", tabs.getTabAt(2).getText());

        ViewPager pager = home.findViewById(R.id.container);
        // Child 0 of the pager is the All page, which lists places from both categories.
        List<String> all = texts(pager.getChildAt(0));
        assertTrue(all.contains("City Night") && all.contains("Rainy Night"));
        tabs.getTabAt(2).select();
        idle();
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so position 2 is the Nature page.
        View nature = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        assertEquals(Collections.singletonList("Rainy Night"), texts(nature));

        ((ViewGroup) nature).getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPlaceDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("Rainy Night", ((Place) intent.getParcelableExtra("place")).title);

        // The new qualifiers apply only to activities built afterwards, so a second home() checks
        // the layout at a width of 280dp.
        RuntimeEnvironment.setQualifiers("w280dp");
        home = home();
        assertTrue("a window under 300dp still shows the places", texts(home.findViewById(R.id.container)).contains("Rainy Night"));
    }

    @Test
    public void headerShowsTheLastPlayedPlaceAndItsState() {
        ActivityHome home = home();
        assertEquals("City Night", ((TextView) home.findViewById(R.id.tv_now_playing)).getText().toString());
        assertEquals("Stopped", status(home));
        // While stopped, the wave header must not keep asking for frames.
        assertFalse(waving(home));

        // last_played holds a place id; pointing it at the free place changes the title shown in
        // the header.
        IsleepEngine.setPreferencesInt(app.getString(R.string.last_played), IsleepEngine.getPlaceBySignature("free.rainy_night").id);
        setPlaying(true);
        // A rebuilt activity is needed, because the header reads last_played and the playing state
        // when it is created.
        home = home();
        assertEquals("Rainy Night", ((TextView) home.findViewById(R.id.tv_now_playing)).getText().toString());
        assertEquals("Playing", status(home));
        assertEquals(R.drawable.ic_pause, icon((FloatingActionButton) home.findViewById(R.id.fb_play)));
        assertTrue(waving(home));
    }

    @Test
    public void playButtonPlaysAFreePlaceThenStops() {
        IsleepEngine.setPreferencesInt(app.getString(R.string.last_played), IsleepEngine.getPlaceBySignature("free.rainy_night").id);
        // sleep_time is stored as the string "10" and must reach the service as the int extra
        // delay, with the value 10.
        IsleepEngine.setPreferencesString("sleep_time", "10");
        ActivityHome home = home();
        FloatingActionButton play = home.findViewById(R.id.fb_play);
        play.performClick();
        // The first click starts the service with the play action, the place id from last_played
        // and the sleep delay.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("play", intent.getAction());
        assertEquals(IsleepEngine.getPlaceBySignature("free.rainy_night").id, intent.getIntExtra("placeID", 0));
        assertEquals(10, intent.getIntExtra("delay", 0));
        assertEquals(R.drawable.ic_pause, icon(play));
        assertEquals("Playing", status(home));

        // The playing state is set on and the recorded services are cleared, so the next click
        // must stop playback, and the only service recorded is that stop intent.
        setPlaying(true);
        shadowOf(app).clearStartedServices();
        play.performClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertEquals(R.drawable.ic_play, icon(play));
        assertEquals("Stopped", status(home));
    }

    @Test
    public void paidPlaceOffersADemoAndBuyingBuysNothing() {
        // No last_played is set here, so the header holds City Night, a pack that has not been
        // bought.
        ActivityHome home = home();
        home.findViewById(R.id.fb_play).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unlock City Night sound pack", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // A place that has not been bought opens the unlock dialog and starts no service.
        assertTrue(shadowOf(app).getNextStartedService() == null);
        dialog.findViewById(R.id.bt_play_demo).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(city.id, intent.getIntExtra("placeID", 0));
        // The demo is started with a delay of 2, not the sleep_time preference, and the dialog is
        // dismissed.
        assertEquals(2, intent.getIntExtra("delay", 0));
        assertFalse(dialog.isShowing());

        // A fresh activity gives a new dialog for the purchase path, because the first dialog was
        // dismissed.
        home = home();
        home.findViewById(R.id.fb_play).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_purchase).performClick();
        // Under Robolectric the billing service cannot be reached, so the purchase ends in a
        // snackbar. The pack stays unbought and no activity is started.
        assertTrue(snackbar(home.findViewById(R.id.coordinatorLayout)).startsWith("In-app billing service is unavailable"));
        assertFalse(IsleepEngine.getProductPurchaseStatus(city.signature));
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void drawerShowsTheVersionAndItsItemsWork() {
        ActivityHome home = home();
        // The home menu item opens the drawer; the frames let its slide-in finish before
        // isDrawerOpen is checked.
        shadowOf(home).clickMenuItem(android.R.id.home);
        frames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("1.0", ((TextView) home.findViewById(R.id.tv_app_name)).getText().toString());

        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.mn_contact_us, 0);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The contact intent is aimed at the Gmail package only.
        assertEquals("com.google.android.gm", mail.getPackage());
        // With activity checking on, startActivity throws when no installed app resolves the
        // intent. This makes the second contact tap take its Gmail-not-found path.
        shadowOf(app).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.mn_contact_us, 0);
        assertEquals("Gmail Application not found", snackbar(home.findViewById(R.id.coordinatorLayout)));
        // Turns checking off again, so later startActivity calls are recorded without needing an
        // app that resolves them.
        shadowOf(app).checkActivities(false);

        nav.getMenu().performIdentifierAction(R.id.mn_remove_ads, 0);
        // Remove ads starts a purchase, and like the pack purchase it fails with the billing
        // snackbar.
        assertTrue(snackbar(home.findViewById(R.id.coordinatorLayout)).startsWith("In-app billing service is unavailable"));
        nav.getMenu().performIdentifierAction(R.id.mn_settings, 0);
        assertEquals(ActivitySleepMusicSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAdsIsHiddenOnceBought() {
        ActivityHome home = home();
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mn_remove_ads).isVisible());
        // The item's visibility is read when the activity is built, so a new home() is needed to
        // see the change.
        IsleepEngine.setAdsRemoveStatus(true);
        home = home();
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mn_remove_ads).isVisible());
    }
}
