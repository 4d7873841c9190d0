/*
 * Splash screen that decides where the app goes next. If the background player is already running
 * it goes straight home. Otherwise initCheck forces a fresh sound import after first install or a
 * version change, runs LoadDataTask in the background and then opens the intro. When the data is
 * already imported, it sends the user home after a 4.5 second splash if online, or shows a retry
 * button if offline.
 */
package com.pelvitia.zleep;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.pelvitia.services.ZleepPlayer;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.utils.Utils;

public class ActivitySplash extends AppCompatActivity {

    private static final String PRODUCT_ID = "com.pelvitia.zleep";
    private static final String TAG = "ActivitySplash";
    private WebView webview;
    /**
     * Holds the delayed home navigation; onDestroy clears it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG + "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (ZleepPlayer.isPlaying(this)) {
            finishAndStartHome();
        } else {
            initCheck();
            webview = findViewById(R.id.webview);
            // Splash animation from the app's bundled asset HTML.
            webview.loadUrl("file:///android_asset/Splash.html");
            webview.setInitialScale(100);
            int currentapiVersion = Build.VERSION.SDK_INT;
            // From KitKat on, lets the window lay out beyond the screen bounds.
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

        }
    }

    /**
     * Returns 0 if the package lookup fails, the same value initCheck treats as never stored.
     */
    private int getAppVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A stored version of 0 means first run and only records the code; a different code records
     * the new one and sets SUCCESS_INIT to -1, forcing a reimport. The views are reset each time
     * because the retry buttons call this again.
     */
    private void initCheck() {
        if (IsleepEngine.getPreferencesInt("app_version", 0) == 0) {
            IsleepEngine.setPreferencesInt("app_version", getAppVersionCode());
        } else {
            if (IsleepEngine.getPreferencesInt("app_version", 0) != getAppVersionCode()) {
                IsleepEngine.setPreferencesInt("app_version", getAppVersionCode());
                IsleepEngine.setPreferencesInt("SUCCESS_INIT", -1);
            }
        }

        findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_retry).setVisibility(View.GONE);
        findViewById(R.id.tv_no_internet).setVisibility(View.GONE);

        // -1 means the data must be rebuilt: stored data is reset and the import runs; otherwise
        // the import is skipped.
        if (IsleepEngine.getPreferencesInt("SUCCESS_INIT", -1) == -1) {
            IsleepEngine.resetData();
            processSounds();
        } else {
            if(isNetworkConnected()) {
                // Shows the splash for 4500 ms before going home.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finishAndStartHome();
                    }
                }, 4500);
            }else{
                findViewById(R.id.spin_kit).setVisibility(View.GONE);
                findViewById(R.id.bt_retry).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_no_internet).setVisibility(View.VISIBLE);

                findViewById(R.id.bt_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initCheck();
                    }
                });
            }
        }
    }

    public void finishAndStartHome() {
        startActivity(new Intent(getApplicationContext(), ActivityHome.class));
        finish();
    }

    /**
     * Runs the asset import off the main thread.
     */
    public void processSounds() {
        new LoadDataTask(this).execute();
    }

    /**
     * Static nested task that holds the activity explicitly; doInBackground returns the import
     * exception instead of throwing, so onPostExecute on the main thread can report it.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Exception> {

        private ActivitySplash loadingActivity;

        private LoadDataTask(ActivitySplash loadingActivity) {
            this.loadingActivity = loadingActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... p) {
            Logger.i(TAG + "processSounds");
            try {
                Utils.importPlaceFromAsset(loadingActivity);
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {

            // On an import error the spinner gives way to a message and a retry button.
            if (e == null) {
                loadingActivity.initFirstStart();
            } else {
                loadingActivity.findViewById(R.id.spin_kit).setVisibility(View.GONE);
                ((TextView) loadingActivity.findViewById(R.id.tv_no_internet)).setText("Sounds could not be loaded");
                loadingActivity.findViewById(R.id.tv_no_internet).setVisibility(View.VISIBLE);
                loadingActivity.findViewById(R.id.bt_retry).setVisibility(View.VISIBLE);
                loadingActivity.findViewById(R.id.bt_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingActivity.initCheck();
                    }
                });
            }
        }
    }

    /**
     * After a successful import the intro opens instead of home.
     */
    private void initFirstStart() {
        startActivity(new Intent(getApplicationContext(), ActivityIntro.class));
        finish();
    }

    /**
     * Cancels any pending delayed navigation so it cannot start home after this screen is
     * destroyed, and loads null into the web view.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webview != null) {
            webview.loadUrl(null);
        }
        super.onDestroy();
    }

   /**
    * True only when an active network exists and reports itself connected.
    */
   private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }

}
