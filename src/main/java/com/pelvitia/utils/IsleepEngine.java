/*
 * Keeps the app-wide state and the data helpers that the rest of the app calls statically. Android
 * calls onCreate before the app's activities and services exist; it sets the application context,
 * the files folder path and the ActiveAndroid database, and the other methods here rely on all
 * three. Categories, places and sounds are saved with ids taken from row counts. Places are read
 * back with their sounds attached, and resetData wipes all three tables together. Thin wrappers
 * over the default SharedPreferences hold settings and per-signature purchase flags, which
 * playRelaxPlayer checks before handing a place id and sleep time to ZleepPlayer.
 */
package com.pelvitia.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.pelvitia.model.Category;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;
import com.pelvitia.services.ZleepPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IsleepEngine extends Application {

    private static final String TAG = "IsleepEngine:";
    /**
     * Set in onCreate; the preference and toast helpers pass it on, so calling them before the
     * Application is created hands them a null context.
     */
    private static Context appContext;
    /**
     * Absolute path ending in a slash, so callers append names directly, e.g. APP_DIR + "rain".
     */
    public static String APP_DIR;
    public static final String APP_TYPE = "APP_TYPE";
    public static final String APP_BASE_URL = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";
    private static ArrayList<String> signatureBuffer = new ArrayList<>();


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.addLogAdapter(new AndroidLogAdapter());
        Logger.i(TAG + "onCreate");
        appContext = getApplicationContext();
        // Every import path in Utils and every stored sound and image path is built from this
        // value.
        APP_DIR = IsleepEngine.appContext.getApplicationInfo().dataDir + "/files/";
        // Must run before any Select, Delete or save call in this class.
        ActiveAndroid.initialize(this);
    }

    /**
     * Recursively deleting Files and Folders.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            // Depth-first: children go before the directory itself, because File.delete fails on a
            // non-empty directory; the results of the child deletions are ignored.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // Only this final delete decides the result, which is false when path did not exist.
        return (path.delete());
    }


    // Delete directory whit all related files
    // Reset all file and DB
    public static void resetData() {
        // Files go first, then rows in the order sounds, places, categories, so each row is
        // cleared before the rows it points to.
        deleteDirectory(new File(APP_DIR));
        new Delete().from(Sound.class).execute();
        new Delete().from(Place.class).execute();
        new Delete().from(Category.class).execute();
        // Clears SQLite's AUTOINCREMENT counters so that numbering restarts at 1, in line with the
        // count + 1 ids the save methods assign.
        SQLiteUtils.execSql("DELETE FROM sqlite_sequence");
    }

    /**
     * The signature string itself is the preference key; getProductPurchaseStatus reads it back
     * and gives false when nothing was stored.
     */
    public static void setProductPurchaseStatus(String signature, boolean restore) {
        setPreferencesBoolean(signature, restore);
    }

    public static boolean getProductPurchaseStatus(String signature) {
        return getPreferencesBoolean(signature);
    }

    public static void setAdsRemoveStatus(boolean restore) {
        // Uses the same store as purchases, so getProductPurchaseStatus(Utils.removeProductAds)
        // reads this same flag.
        setPreferencesBoolean(Utils.removeProductAds, restore);
    }

    public static boolean getAdsRemoveStatus() {
        return getPreferencesBoolean(Utils.removeProductAds, false);
    }

    public static void setPreferencesString(String key, String id) {
        Logger.i(TAG + "setPreferencesString");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = SP.edit();
        editor.putString(key, id);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked; the int and boolean setters below do the same.
        editor.commit();
    }

    public static void setPreferencesInt(String key, int value) {
        Logger.i(TAG + "setPreferencesInt");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = SP.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setPreferencesBoolean(String key, boolean value) {
        Logger.i(TAG + "setPreferencesBoolean");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = SP.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getPreferencesString(String key, String defValue) {
        Logger.i(TAG + "getPreferencesString");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        return SP.getString(key, defValue);
    }

    public static int getPreferencesInt(String key, int defValue) {
        Logger.i(TAG + "getPreferencesInt");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        return SP.getInt(key, defValue);
    }

    public static boolean getPreferencesBoolean(String key, boolean defValue) {
        Logger.i(TAG + "getPreferencesInt");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        return SP.getBoolean(key, defValue);
    }

    /**
     * Same as getPreferencesBoolean(key, false).
     */
    public static boolean getPreferencesBoolean(String key) {
        Logger.i(TAG + "getPreferencesString");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        return SP.getBoolean(key, false);
    }


    /**
     * Empties the static signature list shared by the whole process.
     */
    public static void clearSignatureBuffer() {
        Logger.i(TAG + "clearSignatureBuffer");
        signatureBuffer.clear();
    }

    /**
     * Each place is saved first so that it has an id. Only its sounds whose path is not yet in the
     * Sound table are then inserted. Sound paths are built from APP_DIR and the archive's folder
     * name, so re-importing the same folder adds no duplicate sounds.
     */
    public static void addNewPlace(ArrayList<Place> plr) {
        Logger.i(TAG + "addNewPlace");
        for (int i = 0; i < plr.size(); i++) {
            plr.get(i).id = savePlace(plr.get(i));
            for (int s = 0; s < plr.get(i).sounds.size(); s++) {
                //if path is unique add it.
                if (new Select()
                        .from(Sound.class)
                        .where("path = ?", plr.get(i).sounds.get(s).path)
                        .execute().size() == 0) {
                    // The back-reference is set just before saving so the sound row points at the
                    // freshly saved place.
                    plr.get(i).sounds.get(s).place = plr.get(i);
                    saveSound(plr.get(i).sounds.get(s));
                }
            }
        }
    }

    /**
     * The id is the current row count plus one, e.g. 3 categories give 4; the value returned is
     * the row id from ActiveAndroid's save, which callers store back on the object.
     */
    public static int saveCategory(Category catgory) {
        Logger.i(TAG + "saveCategory");
        catgory.id = new Select().from(Category.class).execute().size() + 1;
        return catgory.save().intValue();
    }

    /**
     * Same count + 1 scheme as saveCategory, used again for sounds below.
     */
    public static int savePlace(Place place) {
        Logger.i(TAG + "savePlace");
        place.id = new Select().from(Place.class).execute().size() + 1;
        return place.save().intValue();
    }

    public static int saveSound(Sound sound) {
        Logger.i(TAG + "saveSound");
        sound.id = new Select().from(Sound.class).execute().size() + 1;
        return sound.save().intValue();
    }

    // Return List of places whit sounds
    public static List<Place> getPlacesByCategory(Category category) {
        Logger.i(TAG + "getPlacesByCategory");
        // The query does not load sounds; each place gets its own getSounds query below.
        List<Place> result = new Select().from(Place.class).where("category = ?", category.id).orderBy("title  ASC").execute();
        for (int i = 0; i < result.size(); i++) {
            result.get(i).sounds = getSounds(result.get(i));
        }
        return result;
    }

    public static List<Place> getPlacesByCategoryID(int id) {
        Logger.i(TAG + "getPlacesByCategoryID");
        List<Place> result;
        // -1 is the id of the "All" entry that getAllCatgory prepends, and it selects every place
        // whatever its category.
        if (id == -1) {
            result = new Select().from(Place.class).orderBy("title  ASC").execute();
        } else {
            result = new Select().from(Place.class).where("category = ?", id).orderBy("title  ASC").execute();
        }

        for (int i = 0; i < result.size(); i++) {
            result.get(i).sounds = getSounds(result.get(i));
        }
        return result;
    }

    public static Place getPlaceById(int placeID) {
        Logger.i(TAG + "getPlaceById");
        // Matches on the pid column; with no match get(0) throws IndexOutOfBoundsException, and
        // with several matches only the first is returned.
        List<Place> result = new Select().from(Place.class).where("pid = ?", placeID).execute();

        for (int i = 0; i < result.size(); i++) {
            result.get(i).sounds = getSounds(result.get(i));
        }
        return result.get(0);
    }

    public static Place getPlaceBySignature(String sig) {
        Logger.i(TAG + "getPlaceBySignature");
        // Exact signature match, with the same outcome on zero or several matches.
        List<Place> result = new Select().from(Place.class).where("signature = ?", sig).execute();

        for (int i = 0; i < result.size(); i++) {
            result.get(i).sounds = getSounds(result.get(i));
        }
        return result.get(0);
    }

    public static List<Sound> getSounds(Place place) {
        Logger.i(TAG + "getSounds");
        // Sorted by path, then by name.
        return new Select()
                .from(Sound.class)
                .where("place = ?", place.id)
                .orderBy("path ASC,name ASC")
                .execute();
    }

    public static List<Category> getAllCatgory() {
        Logger.i(TAG + "getAllCatgory");
        List<Category> result = new Select().from(Category.class).orderBy("name ASC").execute();
        // The "All" entry is only added to the returned list and never saved, so it appears first
        // with no Category row behind it.
        result.add(0, new Category(-1, "All"));
        return result;
    }

    public static void stopRelaxPlayer(Context c) {
        Logger.i(TAG + "stopRelaxPlayer");
        ZleepPlayer.stop(c);
    }

    public static void playRelaxPlayer(Place place, Context c) {
        // Stored as a string with default "5"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int sleep_time = Integer.parseInt(getPreferencesString("sleep_time", "5"));
        // A place whose signature carries this prefix and has no stored purchase flag always gets
        // 2, e.g. a setting of "30" still passes 2.
        if (place.signature.startsWith("com.pelvitia.zleep") && !getProductPurchaseStatus(place.signature)) {
            sleep_time = 2;
        }
        Logger.i(TAG + "playRelaxPlayer");
        ZleepPlayer.play(place.id, sleep_time, c);
    }

    //for import
    public static Category bindPlaceCategoryFromName(String catgoryName) {
        // Finds a category by exact name or creates and saves one, e.g. the first import naming
        // "Nature" adds a row that later imports reuse; with several matches the first wins.
        Logger.i(TAG + "bindPlaceCategoryFromName");
        List<Category> cat = new Select().from(Category.class).where("name = ?", catgoryName).execute();
        if (cat.size() == 0) {
            Category c = new Category();
            c.name = catgoryName;
            c.id = saveCategory(c);
            return c;
        } else {
            return cat.get(0);
        }
    }


    public static boolean checkSignatureInDb(String sig) {
        Logger.i(TAG + "checkSignatureInDb");
        // The signature is trimmed for the query but logged as passed; true when at least one
        // place has it.
        if (new Select().from(Place.class).where("signature = ?", sig.trim()).execute().size() == 0) {
            Logger.d(TAG + "checkSignatureInDb_val:" + sig);
            Logger.d(TAG + "checkSignatureInDb_status:" + false);
            return false;
        } else {
            Logger.d(TAG + "checkSignatureInDb_val:" + sig);
            Logger.d(TAG + "checkSignatureInDb_status:" + true);
            return true;
        }
    }

    private static boolean checkSignatureInBuffer(String sig) {
        Logger.i(TAG + "checkSignatureInBuffer");
        for (int i = 0; i < signatureBuffer.size(); i++) {
            if (signatureBuffer.get(i).equals(sig)) {
                Logger.d(TAG + "checkSignatureInBuffer_val:" + sig);
                Logger.d(TAG + "checkSignatureInBuffer_status:" + true);
                return true;
            }
        }
        Logger.d(TAG + "checkSignatureInBuffer_status:" + false);
        return false;
    }


    public static void showToastUserLong(String message) {
        Logger.i(TAG + "showToastUserLong");
        // Uses the application context so no activity is needed, but Toast.makeText must run on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    public static void showToastUserShort(String message) {
        Logger.i(TAG + "showToastUserShort");
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }


}
