/*
 * Shows one Place's detail screen and controls its playback. onCreate binds views, starts billing
 * and reads the Place from the launching intent, and a Palette built from the place image then
 * colors the screen; only after that does it build the sound pager. The play button switches
 * between playEnvironment, which starts the background player, binds to its service and runs a
 * countdown, and stopEnvironment. A shared "last_played" preference holding the place id tells the
 * button, onResume and updateSound whether this place is the one playing. Sound previews use a
 * separate MediaPlayer, and locked packs go through a purchase dialog and the billing callbacks.
 */
package com.pelvitia.zleep;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import cn.iwgang.countdownview.CountdownView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.scwang.wave.MultiWaveHeader;
import com.pelvitia.controls.SoundPlayerAdapter;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;
import com.pelvitia.services.ZleepPlayer;
import com.pelvitia.utils.IsleepEngine;

import java.util.Random;

public class ActivityPlaceDetail extends AppCompatActivity implements CountdownView.OnCountdownEndListener,
        AppBarLayout.OnOffsetChangedListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        ViewPager.OnPageChangeListener,
        ServiceConnection, BillingProcessor.IBillingHandler {

    private static final String TAG = "ActivityPlaceDetail";
    private ImageView image;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private FloatingActionButton play;
    private ViewPager viewPager;
    private LinearLayout timerGroup;
    private CountdownView countdown;
    private TextView soundCount;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Stays 0 until the palette callback sets it, so showDialog called before then paints its
     * heading with the value 0.
     */
    private int darkVibrantColor = 0;
    private Place place;
    private BottomNavigationView bottomNavigationView;
    private AppBarLayout appbar;
    /**
     * The Button whose icon marks the running preview; mediaPlayerRelease resets it to the play
     * icon and clears it.
     */
    private View previewButton;
    /**
     * Player for a single sound preview started by testSound, separate from the background player;
     * null when no preview is running.
     */
    private MediaPlayer mp;
    /**
     * Token from the latest bind; playEnvironment unbinds it before binding again, and onPause
     * unbinds it.
     */
    private ZleepPlayer.ServiceToken serviceToken;
    /**
     * Kept so the anonymous click listener can pass the activity as a context.
     */
    private ActivityPlaceDetail activityPlaceDetail;
    private SoundPlayerAdapter soundPlayerAdapter;
    private MultiWaveHeader waveHeader;
    private BillingProcessor bp;
    /**
     * Set only in onBillingInitialized; purchasePlace starts no purchase before then.
     */
    private boolean readyToPurchase = false;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG + "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);
        image = findViewById(R.id.iv_image);
        play = findViewById(R.id.fb_play);
        viewPager = findViewById(R.id.container);
        soundCount = findViewById(R.id.tv_sound_count);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        timerGroup = findViewById(R.id.ll_timer);
        countdown = findViewById(R.id.cv_countdown);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        countdown.setOnCountdownEndListener(this);
        appbar = findViewById(R.id.appBar);
        appbar.addOnOffsetChangedListener(this);
        waveHeader = findViewById(R.id.waveHeader);
        // Billing starts here; onBillingInitialized later refreshes this place's stored purchase
        // status and enables purchasing.
        bp = new BillingProcessor(this, getResources().getString(R.string.pub_key), this);
        bp.initialize();

        // The launching intent must carry a Place under the "place" key; every later step reads
        // it.
        place = getIntent().getExtras().getParcelable("place");
        activityPlaceDetail = this;
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping happens only when the player is running this same place; if another
                // place is playing, the tap starts this one instead.
                if (ZleepPlayer.isPlaying(activityPlaceDetail)
                        && IsleepEngine.getPreferencesInt(getResources().getString(R.string.last_played), -1) == place.id) {
                    stopEnvironment();
                    waveHeader.stop();
                } else {
                    // Packs whose signature starts with the package prefix are sold separately;
                    // unless bought, the tap opens the purchase dialog, which can still play a
                    // demo.
                    if (place.signature.startsWith("com.pelvitia.zleep") &&
                            !IsleepEngine.getProductPurchaseStatus(place.signature)) {
                        showDialog();
                    } else {
                        playEnvironment();
                    }
                }
            }
        });

        soundCount.setText(place.sounds.size() + " " + "Sounds");
        image.setImageBitmap(BitmapFactory.decodeFile(place.image));
        image.setColorFilter(getResources().getColor(R.color.App_Dim_White), PorterDuff.Mode.MULTIPLY);
        // The palette is built in the background; the pager and the app bar height wait for its
        // callback.
        createPaletteAsync(BitmapFactory.decodeFile(place.image));
        collapsingToolbarLayout.setTitle(place.title);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For an unbought place while nothing plays, a number from 1 to 5 is drawn and only 4 or 5
        // loads an interstitial, so two draws in five.
        if (!IsleepEngine.getProductPurchaseStatus(place.signature) && !ZleepPlayer.isPlaying(this)) {
            int num = new Random().nextInt(5) + 1;
            if (num > 3) {
                injectAdd();
            }
        }
    }

    /**
     * Takes the vibrant swatch, or black when there is none, for the toolbar scrim and the bottom
     * bar, then builds the pager with that color, so the sound pages appear only once generation
     * finishes.
     */
    private void createPaletteAsync(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                darkVibrantColor = palette.getVibrantColor(getResources().getColor(R.color.App_Black));
                collapsingToolbarLayout.setContentScrimColor(darkVibrantColor);
                bottomNavigationView.setBackgroundColor(darkVibrantColor);
                setUpViewPager();
                setAppBarHeight();
            }
        });
    }

    /**
     * Stops any preview first so the two players never sound together, then starts this place in
     * the background player. The fresh binding lets onServiceConnected restart the countdown from
     * the service's remaining time. The local countdown uses the "sleep_time" preference in
     * minutes plus one second: the default "5" gives 1000*60*5+1000 = 301000 ms. Storing the place
     * id as last played is what lets onResume and updateSound recognise this place.
     */
    private void playEnvironment() {
        mediaPlayerRelease();
        IsleepEngine.playRelaxPlayer(place, this);
        waveHeader.start();
        if (serviceToken != null) {
            ZleepPlayer.unbindFromService(serviceToken);
        }
        serviceToken = ZleepPlayer.bindToService(this);
        String time = IsleepEngine.getPreferencesString
                ("sleep_time", "5");
        int minutes = Integer.parseInt(time);
        play.setImageResource(R.drawable.ic_pause);
        IsleepEngine.setPreferencesInt(getResources().getString(R.string.last_played), place.id);
        countdown.start((1000 * 60 * minutes) + 1000);
        timerGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the background player and the timer display; callers stop the wave header
     * themselves.
     */
    private void stopEnvironment() {
        IsleepEngine.stopRelaxPlayer(getApplication());
        play.setImageResource(R.drawable.ic_play);
        countdown.stop();
        countdown.allShowZero();
        timerGroup.setVisibility(View.GONE);
    }

    /**
     * Sizes the app bar to the screen height divided by 2.5, so a 2000 px screen gives 800 px, by
     * editing its layout params in place.
     */
    private void setAppBarHeight() {
        Logger.i(TAG + "setAppBarHeight");
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        float heightPixels = displaymetrics.heightPixels;
        float appbarHeight = heightPixels / 2.5f;
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
        params.height = (int) appbarHeight;
    }

    /**
     * Saves the edited sound, then pushes the whole place to the running player only when this
     * place is the one playing.
     */
    private void updateSound(Sound sound, int position) {
        Logger.i(TAG + "updateSound");
        sound.save();
        if (ZleepPlayer.isPlaying(this)
                && IsleepEngine.getPreferencesInt(getResources().getString(R.string.last_played), -1) == place.id) {
            ZleepPlayer.updatePlace(place, this);
        }
    }

    /**
     * Long green snackbar whose OK action only closes it.
     */
    public void showSnackBar(String message) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        snackbar.setActionTextColor(getResources().getColor(R.color.App_White));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.App_Green));
        snackbar.show();
    }

    /**
     * Brings the button, timer and wave back in line with the player, since playback can start,
     * stop or switch places while this screen is hidden.
     */
    @Override
    protected void onResume() {
        Logger.i(TAG + "onResume");
        super.onResume();
        if (ZleepPlayer.isPlaying(this)) {
            if (IsleepEngine.getPreferencesInt(getResources().getString(R.string.last_played), -1) == place.id) {
                timerGroup.setVisibility(View.VISIBLE);
                play.setImageResource(R.drawable.ic_pause);
                waveHeader.start();
            } else {
                timerGroup.setVisibility(View.GONE);
                play.setImageResource(R.drawable.ic_play);
                waveHeader.stop();
            }
        } else {
            timerGroup.setVisibility(View.GONE);
            play.setImageResource(R.drawable.ic_play);
            waveHeader.stop();
        }

        // Rebinding for this place lets onServiceConnected restart the countdown that onStop
        // zeroed.
        if (ZleepPlayer.isPlaying(this)
                && IsleepEngine.getPreferencesInt(getResources().getString(R.string.last_played), -1) == place.id) {
            serviceToken = ZleepPlayer.bindToService(this);
        }
    }

    /**
     * Warns when in-app billing is unavailable, then starts the purchase flow only once billing
     * has initialized.
     */
    private void purchasePlace() {
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showSnackBar("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.1");
        }

        if (readyToPurchase) {
            bp.purchase(this, place.signature);
        }
    }

    /**
     * Called from the pages with an edited sound; a negative position is ignored, otherwise the
     * sound replaces that list entry and is saved and forwarded.
     */
    public void fragmentResult(Sound sound, int position) {
        Logger.i(TAG + "fragmentResult");
        if (position > -1) {
            place.sounds.set(position, sound);
            updateSound(sound, position);
        }
    }

    @Override
    public void onEnd(CountdownView cv) {
        // Hides the whole timer group, as stopEnvironment does, so a later play shows the countdown.
        timerGroup.setVisibility(View.GONE);
        play.setImageResource(R.drawable.ic_play);
        waveHeader.stop();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
    }

    /**
     * Zeroes the countdown display and frees any preview; onResume and a new binding restore the
     * timer later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        countdown.stop();
        countdown.allShowZero();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Checks the menu item at the page's index, so the menu order must match the page numbers used
     * in onNavigationItemSelected.
     */
    @Override
    public void onPageSelected(int position) {
        bottomNavigationView.getMenu().getItem(position).setChecked(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Stops and frees the preview player and resets the remembered button's icon; it does nothing
     * when neither exists.
     */
    private void mediaPlayerRelease() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
        if (previewButton != null) {
            ((Button) previewButton).setCompoundDrawablesWithIntrinsicBounds
                    (R.drawable.ic_play, 0, 0, 0);
            previewButton = null;
        }
    }

    /**
     * A null uri only ends the current preview. Otherwise the old preview is released, the tapped
     * button remembered, and any running background playback stopped so only the preview sounds.
     * On completion the player is released and the button icon reset.
     */
    public void testSound(Uri uri, View view) {
        if (uri == null) {
            mediaPlayerRelease();
        } else {
            mediaPlayerRelease();
            previewButton = view;
            if (ZleepPlayer.isPlaying(this)) {
                stopEnvironment();
                waveHeader.stop();
            }
            // MediaPlayer.create returns null when the uri cannot be prepared; then nothing plays.
            mp = MediaPlayer.create(this, uri);
            if (mp == null) {
                return;
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayerRelease();
                }
            });
            mp.start();
        }
    }

    /**
     * Treats the toolbar's up arrow as the back action.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Leaving the screen frees the preview and unbinds from the player service; onResume binds
     * again when this place is playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayerRelease();
        if (serviceToken != null) {
            ZleepPlayer.unbindFromService(serviceToken);
        }
    }

    /**
     * Skipped when ads have been removed; otherwise it loads an interstitial and shows it as soon
     * as loading completes.
     */
    private void injectAdd() {
        if (IsleepEngine.getAdsRemoveStatus()) {
            return;
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstitialRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    /**
     * The adapter gets the place and the palette color; registering this activity as page listener
     * keeps the bottom bar in step with swipes.
     */
    private void setUpViewPager() {
        Logger.i(TAG + "setUpViewPager");
        soundPlayerAdapter = new SoundPlayerAdapter(getSupportFragmentManager(), place, darkVibrantColor);
        viewPager.setAdapter(soundPlayerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Maps menu items to pages: audio 0, timer 1, settings 2, about 3; any other item returns
     * false and is not selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_about:
                viewPager.setCurrentItem(3);
                return true;
            case R.id.navigation_audio:
                viewPager.setCurrentItem(0);
                return true;
            case R.id.navigation_timer:
                viewPager.setCurrentItem(1);
                return true;
            case R.id.navigation_settings:
                viewPager.setCurrentItem(2);
                return true;
        }
        return false;
    }

    /**
     * Releases the billing processor before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    /**
     * Restarts the countdown from the service's remaining milliseconds when more than 1 remains,
     * so the timer matches a session that began earlier.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ZleeplInterface zleepl = ZleeplInterface.Stub.asInterface(iBinder);
        try {
            if (zleepl.getTimeUntilFinished() > 1) {
                countdown.start(zleepl.getTimeUntilFinished());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Losing the service resets the screen to its stopped state.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        play.setImageResource(R.drawable.ic_play);
        countdown.stop();
        waveHeader.stop();
        countdown.allShowZero();
        timerGroup.setVisibility(View.GONE);
    }

    /**
     * The billing processor gets first claim on each result; the rest go to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A purchase matching this place's signature is recorded as bought and the app restarts
     * through the splash; any other product id is recorded as not bought.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        String uuid = place.signature;
        if (productId.equals(uuid)) {
            IsleepEngine.setProductPurchaseStatus(productId, true);
            restartApp();
        } else {
            IsleepEngine.setProductPurchaseStatus(productId, false);
        }
    }

    /**
     * Schedules the splash activity 100 ms ahead with AlarmManager, then ends the process so the
     * app starts again with the new purchase status.
     */
    private void restartApp() {

        Intent intent = new Intent(ActivityPlaceDetail.this, ActivitySplash.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ActivityPlaceDetail.this,
                123456,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)(ActivityPlaceDetail.this).getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        showSnackBar("Billing Error");
    }

    /**
     * From here purchases may start; this place's stored status is set from whether billing holds
     * a transaction for its signature.
     */
    @Override
    public void onBillingInitialized() {
        readyToPurchase = true;
        if(bp.getPurchaseTransactionDetails(place.signature) != null ){
            IsleepEngine.setProductPurchaseStatus(place.signature, true);
        }else{
            IsleepEngine.setProductPurchaseStatus(place.signature, false);
        }
    }

    /**
     * Full-width dialog offering either a demo play without buying or the purchase flow; both
     * buttons dismiss it first.
     */
    public void showDialog() {

        final Dialog dialog = new Dialog(this);
        // requesting custom dialog style
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_purchase);
        Button button = dialog.findViewById(R.id.bt_purchase);
        Button bt_play_demo = dialog.findViewById(R.id.bt_play_demo);
        TextView title = dialog.findViewById(R.id.tv_title);
        View heading = dialog.findViewById(R.id.ll_title);
        heading.setBackgroundColor(darkVibrantColor);
        title.setText("Unlock " + place.title + " sound pack");

        bt_play_demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                playEnvironment();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                purchasePlace();
            }
        });

        // Widens the dialog by copying its window attributes and replacing only the width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }
}
