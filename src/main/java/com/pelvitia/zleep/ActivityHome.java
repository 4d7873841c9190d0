/*
 * Home screen that shows the last-played sound place in a collapsing header, lists places by
 * category in tabs, and plays or stops that place through the ZleepPlayer service. onCreate wires
 * the views, tabs, permissions, billing and ads, and onStart rebuilds the header from the stored
 * last-played ID and the current play state. A tap on the play button stops playback, plays the
 * place, or, for a locked paid place, opens a dialog that offers a demo or a purchase. Billing
 * callbacks copy purchase state into IsleepEngine and restart the app after a relevant purchase.
 * The player service binding is taken in onResume or on play and released in onPause.
 */
package com.pelvitia.zleep;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.orhanobut.logger.Logger;
import com.scwang.wave.MultiWaveHeader;
import com.pelvitia.controls.PlaceCategoryAdapter;
import com.pelvitia.model.Place;
import com.pelvitia.services.ZleepPlayer;
import com.pelvitia.utils.IsleepEngine;

import java.util.List;

public class ActivityHome extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ServiceConnection , BillingProcessor.IBillingHandler {



    private static final String TAG = "ActivityHome" ;
    private TextView nowPlaying;
    private TextView appName;
    private FloatingActionButton play;
    private TextView playStatus;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private MultiWaveHeader waveHeader;
    /**
     * Set only in onBillingInitialized; purchasePlace and removeAds start a purchase only when it
     * is true, so taps before billing setup do nothing beyond the optional message.
     */
    private boolean readyToPurchase = false;
    private BillingProcessor bp;
    /**
     * Place shown in the header and acted on by the play button, the purchase dialog and
     * onProductPurchased; it is reloaded in initLastPlayed on every onStart.
     */
    private Place lastPlayed;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ImageView toolbarImage;
    private TabLayout tabs;
    private ViewPager viewPager;
    private PlaceCategoryAdapter placeCategoryAdapter;
    private NavigationView navigationView;
    /**
     * Header scrim color taken from the palette of the last-played image and reused as the
     * purchase dialog's title background; it stays 0, a fully transparent color, until the first
     * palette finishes.
     */
    private int darkVibrantColor = 0;
    /**
     * Binding handle for the player service; playEnvironment releases an existing one before
     * binding again, and onPause releases it.
     */
    private ZleepPlayer.ServiceToken serviceToken;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG + "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zleep_home);
        toolbarImage = findViewById(R.id.iv_toolbarImage);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        play = findViewById(R.id.fb_play);
        play.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        nowPlaying = findViewById(R.id.tv_now_playing);
        playStatus = findViewById(R.id.tv_play_status);
        viewPager = findViewById(R.id.container);
        waveHeader = findViewById(R.id.waveHeader);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        tabs = findViewById(R.id.tabs);
        // Tabs are built here, before setSupportActionBar; the billing processor is created
        // afterwards, and its onBillingInitialized callback fills in the purchase flags later.
        setUpViewPager();
        setAppBarHeight();
        checkPermissions();
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.as_above);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bp = new BillingProcessor(this, getResources().getString(R.string.pub_key), this);
        // Setup finishes asynchronously in onBillingInitialized, which is what sets
        // readyToPurchase.
        bp.initialize();
        initAds();

    }

    private void setAppBarHeight() {
        Logger.i(TAG + "setAppBarHeight");
        AppBarLayout abl= findViewById(R.id.appBar);
        Resources r = getResources();
        // For example, a screen 2000 px tall gives an app bar of 800 px; the later cast to int
        // drops any fraction.
        float dimenInPixel = r.getDisplayMetrics().heightPixels/2.5f;
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) abl.getLayoutParams();
        // Changes the existing layout params object in place rather than assigning new params.
        lp.height = (int) dimenInPixel;
    }
    private void initAds() {
        // When the ads-removed flag is set, the remove-ads menu entry is hidden and no ad is
        // requested; otherwise an ad is loaded into the banner view.
        if(IsleepEngine.getAdsRemoveStatus()){
            //Ads are removed
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.mn_remove_ads);
            menuItem.setVisible(false);
        }else{

            AdRequest adRequest = new AdRequest.Builder().build();
            ((AdView) findViewById(R.id.ad_view)).loadAd(adRequest);
            ((AdView) findViewById(R.id.ad_view)).setAdListener(new AdListener() {
            });


        }
    }

    private void checkPermissions() {
        // Runtime permission prompts exist only from API 23 (M), so on older versions the whole
        // check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WAKE_LOCK)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            List<PermissionDeniedResponse> deniedPermissionResponse = report.getDeniedPermissionResponses();
                            // Only denials are reported, and each denied permission of the two
                            // requested triggers its own snackbar.
                            for (PermissionDeniedResponse item : deniedPermissionResponse) {
                                if (Manifest.permission.READ_PHONE_STATE.equals(item.getPermissionName())) {
                                    showSnackBar("Can't stop playback during calling");

                                }
                                if (Manifest.permission.WAKE_LOCK.equals(item.getPermissionName())) {
                                    showSnackBar("Permission is required to Play Sound");

                                }
                            }
                        }


                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues straight to the system prompt without showing any
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();



        }

    }

    private void initLastPlayed() {
        Logger.i(TAG + "initLastPlayed");
        // The list for category ID -1 is the fallback source when no last-played ID is stored.
        List<Place> allPlaces = IsleepEngine.getPlacesByCategoryID(-1);
        int id = IsleepEngine.getPreferencesInt(getResources().getString(R.string.last_played),-1);
        // The preference default -1 marks that nothing has been played yet; in that case the first
        // list entry is used, so the list must not be empty.
        if (id!=-1) {
            lastPlayed = IsleepEngine.getPlaceById(id);
        } else{
            lastPlayed=allPlaces.get(0);

        }
        // The image file is decoded twice, once for display and once for the palette.
        toolbarImage.setImageBitmap(BitmapFactory.decodeFile(lastPlayed.image));
        createPaletteAsync(BitmapFactory.decodeFile(lastPlayed.image));

        // Multiplying with a dim color darkens the header image.
        toolbarImage.setColorFilter(getResources().getColor(R.color.App_Dim_White), PorterDuff.Mode.MULTIPLY);
        nowPlaying.setText(lastPlayed.title);
        // Only the status text is set here; onStart sets the play icon and wave animation from the
        // same check.
        if (ZleepPlayer.isPlaying(this)) {
            playStatus.setText("Playing");
        } else {
            playStatus.setText("Stopped");
        }

    }


    private void createPaletteAsync(Bitmap bitmap) {
        // Palette generation runs in the background and the listener fires later, so the scrim
        // color and darkVibrantColor update after the header image is already showing.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette p) {
               darkVibrantColor =
                        p.getVibrantColor(getResources().getColor(R.color.App_Black));
                collapsingToolbarLayout.setContentScrimColor(darkVibrantColor);


            }
        });
    }

    @Override
    protected void onStart() {
        // The header is rebuilt on every start, so a place chosen elsewhere shows up on return to
        // this screen.
        initLastPlayed();
        if (ZleepPlayer.isPlaying(this)) {
            play.setImageResource(R.drawable.ic_pause);
            waveHeader.start();

        } else {
            play.setImageResource(R.drawable.ic_play);
            waveHeader.stop();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.i(TAG + "onResume");
        super.onResume();
        // Binds only while playback is running; when playback is stopped, binding happens later in
        // playEnvironment.
        if(ZleepPlayer.isPlaying(this)){

            this.serviceToken =
                    ZleepPlayer.bindToService(this);
        }


    }


    @Override
    protected void onPause() {
        super.onPause();
        if (serviceToken != null) {
            ZleepPlayer.unbindFromService(serviceToken);
        }

    }

    private void setUpViewPager() {
        Logger.i(TAG + "setUpViewPager");

        // One tab page per category returned by IsleepEngine.getAllCatgory, with tab titles taken
        // from the adapter by setupWithViewPager.
        placeCategoryAdapter = new PlaceCategoryAdapter(getSupportFragmentManager(), IsleepEngine.getAllCatgory());
        viewPager.setAdapter(placeCategoryAdapter);
        tabs.setupWithViewPager(viewPager);

    }

    @Override
    public void onBackPressed() {
        Logger.i(TAG + "onBackPressed");
        // Back first closes an open drawer and finishes the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Logger.i(TAG + "onNavigationItemSelected");
        switch (item.getItemId()) {
            case R.id.mn_contact_us:
                startGmail();
                break;
            case R.id.mn_remove_ads:
                removeAds();
                break;


            case R.id.mn_settings:
                startActivity(new Intent(ActivityHome.this, ActivitySleepMusicSettings.class));
                break;

        }
        // The drawer closes after every item, including IDs that match no case; returning false
        // leaves the item unhighlighted.
        drawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    private void startGmail() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Addresses a single fixed support recipient with a preset subject.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zleep App Support");
            emailIntent.setType("message/rfc822");
            // Restricting the intent to one mail package makes startActivity throw when that app
            // is missing, and the catch turns this into a snackbar.
            emailIntent.setPackage("com.google.android.gm");
            startActivity(emailIntent);
        } catch (Exception e) {
            showSnackBar("Gmail Application not found");

        }
    }


    /**
     * Long snackbar on the coordinator layout, in the app's green with a white OK action; the
     * action handler is empty, so OK only dismisses it.
     */
    public void showSnackBar(String msg) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_LONG)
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

    @Override
    public void onClick(View view) {
        Logger.i(TAG + "onClick");

        // A running player is stopped; otherwise the place plays if its signature lacks the app's
        // product prefix (a free place) or it is marked purchased, and the purchase dialog opens
        // in any other case.
        if (ZleepPlayer.isPlaying(this)) {
            stopEnvironment();
        } else {
            if (!lastPlayed.signature.startsWith("com.pelvitia.zleep") || IsleepEngine.getProductPurchaseStatus(lastPlayed.signature)) {
                playEnvironment();
            } else {
                showDialog();

            }
        }
    }
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        }

    @Override
    public void onServiceDisconnected(ComponentName name) {
// When the service connection drops, the screen resets to its stopped look.
play.setImageResource(R.drawable.ic_play);
        playStatus.setText("Stopped");
        waveHeader.stop();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // A purchase that matches the place on screen marks it bought and restarts the app; any
        // other product ID is stored as not purchased and is then checked separately against the
        // ad-removal product.
        if(productId.equals(lastPlayed.signature)){
            IsleepEngine.setProductPurchaseStatus(productId, true);
            restartApp();
        }else{
            IsleepEngine.setProductPurchaseStatus(productId,false);
        }
        // Buying the ad-removal product sets the ads flag and restarts, so initAds runs again in
        // the new process.
        if(productId.equals("com.pelvitia.zleep.adremove")){
            IsleepEngine.setAdsRemoveStatus(true);
            restartApp();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {


showSnackBar("Billing Error");

    }

    @Override
    public void onBillingInitialized() {
        this.readyToPurchase = true;
        // Each place whose signature has the product prefix gets its flag from whether billing
        // holds transaction details for it, so stored flags are overwritten at every billing
        // initialization.
        List<Place> allPlaces = IsleepEngine.getPlacesByCategoryID(-1);
        for (int i = 0; i < allPlaces.size(); i++) {
            if (allPlaces.get(i).signature.startsWith("com.pelvitia.zleep")) {
                if (bp.getPurchaseTransactionDetails(allPlaces.get(i).signature) != null) {
                    IsleepEngine.setProductPurchaseStatus(allPlaces.get(i).signature, true);
                } else {
                    IsleepEngine.setProductPurchaseStatus(allPlaces.get(i).signature, false);
                }
            }
        }
        // The ad-removal flag is also reset from the billing record, so initAds in a later run
        // follows it.
        if(bp.getPurchaseTransactionDetails("com.pelvitia.zleep.adremove")!=null){
            IsleepEngine.setAdsRemoveStatus(true);

        }else{
            IsleepEngine.setAdsRemoveStatus(false);
        }


            }


    @Override
    public boolean onSupportNavigateUp() {
        // Opens the drawer from the toolbar's up indicator and writes "1.0" into its app-name
        // view; returning true marks the event as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        appName = findViewById(R.id.tv_app_name);
        appName.setText("1.0");
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees each result first, and only results it does not claim go to
        // the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void playEnvironment() {
        // Starts playback through IsleepEngine, then rebinds so the screen holds exactly one
        // binding to the player service.
        IsleepEngine.playRelaxPlayer(lastPlayed, this);
        if(serviceToken!=null) {
            ZleepPlayer.unbindFromService(serviceToken);
        }
        this.serviceToken= ZleepPlayer.bindToService(this);
        play.setImageResource(R.drawable.ic_pause);
        playStatus.setText("Playing");
        waveHeader.start();
    }

    private void stopEnvironment() {
        // Stops through IsleepEngine without unbinding; the binding is released in onPause.
        IsleepEngine.stopRelaxPlayer(this);
        play.setImageResource(R.drawable.ic_play);
        playStatus.setText("Stopped");
        waveHeader.stop();
    }

    private void purchasePlace() {
        // The unavailable-service message does not return early; the purchase still starts if
        // billing has initialized.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showSnackBar("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.1");
        }

        if (this.readyToPurchase) {
            bp.purchase(this, lastPlayed.signature);
        }
    }
    private void removeAds() {
        if (!BillingProcessor.isIabServiceAvailable(this)) {

            showSnackBar("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.1");
        }

        // Same gating as purchasePlace, using the fixed ad-removal product ID.
        if (this.readyToPurchase) {
            bp.purchase(this, "com.pelvitia.zleep.adremove");
        }
    }
    private void showDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_purchase);

        Button buy = (Button) dialog.findViewById(R.id.bt_purchase);
        Button playDemo = (Button) dialog.findViewById(R.id.bt_play_demo);
        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        View view = dialog.findViewById(R.id.ll_title);
        // The header takes the palette color of the last-played image, or transparent if the
        // palette is not ready yet.
        view.setBackgroundColor(darkVibrantColor);

        title.setText("Unlock " + lastPlayed.title + " sound pack");

        // The demo button plays the locked place anyway, with no purchase check.
        playDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                playEnvironment();

            }
        });
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                purchasePlace();

            }
        });

        // Copies the dialog window's current attributes and changes only the width, so the dialog
        // fills the screen horizontally.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }
    private void restartApp(){
        // Schedules ActivitySplash 100 ms ahead through the alarm manager, then ends the process,
        // so the new run starts from the splash screen with the stored flags; FLAG_CANCEL_CURRENT
        // replaces any pending intent with the same request code.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, ActivitySplash.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)this.getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }



}
