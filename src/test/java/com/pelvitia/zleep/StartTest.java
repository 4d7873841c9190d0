/*
 * Robolectric tests of the splash screen's start paths and of the intro. The preferences
 * app_version and SUCCESS_INIT are set before the splash is built, and they choose the path: none
 * set means a first start that imports the bundled pack, a matching pair means a later start that
 * checks the network, and a different app_version means a reset followed by a new import.
 * nextActivity polls for the activity that the splash's import finally starts. The intro test
 * checks that both of its exit buttons lead to home.
 */
package com.pelvitia.zleep;

import static com.pelvitia.Packs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.pelvitia.Packs;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The splash screen's first and later starts, and the intro.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application whose shadow records the activities started by the splash and the intro.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Idles the main looper until the splash's import task has started the next screen. */
    private Intent nextActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstStartImportsTheBundledPackThenOpensTheIntro() throws Exception {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash shows a local HTML asset in a WebView.
        assertEquals("file:///android_asset/Splash.html",
                shadowOf((android.webkit.WebView) splash.findViewById(R.id.webview)).getLastLoadedUrl());
        // app_version is already written once setup returns, before the import has finished.
        assertEquals(1, IsleepEngine.getPreferencesInt("app_version", 0));

        assertEquals(ActivityIntro.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // SUCCESS_INIT is set to 1 once the import has finished.
        assertEquals(1, IsleepEngine.getPreferencesInt("SUCCESS_INIT", -1));
        List<Place> places = IsleepEngine.getPlacesByCategoryID(-1);
        // With nothing imported before, the bundled Rainy Night is the only place: it is in Nature
        // and has three sounds, and its image file exists.
        assertEquals(1, places.size());
        assertEquals("Rainy Night", places.get(0).title);
        assertEquals("Nature", places.get(0).category.name);
        assertEquals(3, places.get(0).sounds.size());
        assertTrue(new File(places.get(0).image).exists());
        // The archive copied into APP_DIR for unpacking is deleted afterwards.
        assertFalse("the copied archive is removed", new File(IsleepEngine.APP_DIR + "rain.sleep").exists());
    }

    @Test
    public void laterStartWithANetworkOpensHomeAfterTheSplashDelay() {
        // Both preferences are set to their current values, so the splash skips the import and
        // takes the later-start path.
        IsleepEngine.setPreferencesInt("app_version", 1);
        IsleepEngine.setPreferencesInt("SUCCESS_INIT", 1);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // No activity has started at 4400 ms, but home has by 4600 ms, so the splash delay falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ActivityHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartWithoutANetworkOffersRetry() {
        IsleepEngine.setPreferencesInt("app_version", 1);
        IsleepEngine.setPreferencesInt("SUCCESS_INIT", 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be given back later in the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the splash hide its spinner and show the no-internet message
        // and a retry button.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_no_internet).getVisibility());
        splash.findViewById(R.id.bt_retry).performClick();
        // A retry while still offline starts nothing, even after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("still no network", shadowOf(app).getNextStartedActivity());

        // Once the network is back, retry shows the spinner, hides the button and opens home
        // within five seconds.
        shadowOf(cm).setActiveNetworkInfo(network);
        splash.findViewById(R.id.bt_retry).performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.bt_retry).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ActivityHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAfterAVersionChangeResetsAndImportsAgain() throws Exception {
        // A stored version of 7 differs from the current 1, which makes the splash reset the
        // stored packs and import again.
        IsleepEngine.setPreferencesInt("app_version", 7);
        IsleepEngine.setPreferencesInt("SUCCESS_INIT", 1);
        // An extra pack that the reset must remove, both its directory and its place record.
        Packs.importPack("old", "Old Place", "Old", "free.old", "a.ogg");

        Robolectric.buildActivity(ActivitySplash.class).setup();
        assertEquals(ActivityIntro.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(1, IsleepEngine.getPreferencesInt("app_version", 0));
        assertFalse(new File(IsleepEngine.APP_DIR + "old").exists());
        List<Place> places = IsleepEngine.getPlacesByCategoryID(-1);
        assertEquals(1, places.size());
        assertEquals("Rainy Night", places.get(0).title);
        // After the new import, two categories remain.
        assertEquals(2, IsleepEngine.getAllCatgory().size());
    }

    @Test
    public void introShowsFourSlidesAndSkipOrDoneOpensHome() throws Exception {
        // Marks a pack as bought and ads as removed, so the test can check that the intro resets
        // both.
        Packs.importPack("paid", "Paid", "City", "com.pelvitia.zleep.paid", "a.ogg");
        IsleepEngine.setProductPurchaseStatus("com.pelvitia.zleep.paid", true);
        IsleepEngine.setAdsRemoveStatus(true);

        // Runs the same checks once with skip and once with done, each on a new intro.
        for (int button : new int[]{com.github.paolorotolo.appintro.R.id.skip, com.github.paolorotolo.appintro.R.id.done}) {
            ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
            idle();
            assertEquals(4, ((androidx.viewpager.widget.ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager))
                    .getAdapter().getCount());
            // Billing finds no purchase, so both flags are false again after the intro opens.
            assertFalse("billing finds no purchase", IsleepEngine.getProductPurchaseStatus("com.pelvitia.zleep.paid"));
            assertFalse(IsleepEngine.getAdsRemoveStatus());

            intro.findViewById(button).performClick();
            // Either button opens home and finishes the intro.
            assertEquals(ActivityHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(intro.isFinishing());
        }
    }
}
