/*
 * Only logs and inflates the sleep music settings layout when created; it keeps no state and
 * handles no input itself.
 */
package com.pelvitia.zleep;

import android.app.Activity;
import android.os.Bundle;

import com.orhanobut.logger.Logger;

public class ActivitySleepMusicSettings extends Activity {

    private static final String TAG = "ActivitySleepMusicSettings";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG + "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sleep_music_settings);
    }
}
