/*
 * Imports sound places packaged as archives, and also packs a folder into a zip.
 * importPlaceFromAsset copies each file from the sounds asset folder into IsleepEngine.APP_DIR and
 * passes it to importNewPlace. That method unzips it into a folder named after the file, reads the
 * folder's data.json and turns it into a Place with Sounds. It then drops entries whose files are
 * missing and saves the rest through IsleepEngine.addNewPlace. All paths come from
 * IsleepEngine.APP_DIR, so the Application must already be created, and both import methods print
 * caught exceptions instead of passing them on.
 */
package com.pelvitia.utils;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.pelvitia.model.Place;
import com.pelvitia.model.Sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";
    public static final String ASSET_FOLDER = "sounds";
    /**
     * Applied only when zip4j reports the archive as encrypted.
     */
    private static final String SLEEP_FILE_PASSWORD = "YOUR_SLEEP_FILE_PASSWORD";
    /**
     * The leading slash is there because this is appended straight to a folder path, e.g. APP_DIR
     * + "rain" + "/data.json".
     */
    private static final String JSON_FILE_NAME = "/data.json";

    //JSON PROPERTY
    public static final String JSON_ROOT_OBJ_NAME = "sleep";
    /**
     * Keys read by parseJson: the root object holds a Sounds array of sound objects and a Data
     * object of place fields such as title, category and signature.
     */
    public static final String JSON_SIGNATURE_OBJ_NAME = "signature";
    private static final String JSON_SOUND_OBJ_NAME = "Sounds";
    public static final String JSON_DATA_OBJ_NAME = "Data";
    private static final String JSON_PRIORITY_OBJ_NAME = "priority";
    private static final String JSON_TYPE_OBJ_NAME = "type";
    private static final String JSON_VOLUME_OBJ_NAME = "volume";
    private static final String JSON_ENABLED_OBJ_NAME = "enabled";
    private static final String JSON_PATH_OBJ_NAME = "path";
    /**
     * Key of each sound's name inside the Sounds array.
     */
    private static final String JSON_PLACE_OBJ_NAME = "name";
    private static final String JSON_TITLE_OBJ_NAME = "title";
    private static final String JSON_DESCRIPTION_OBJ_NAME = "description";
    private static final String JSON_CATEGORY_OBJ_NAME = "category";
    private static final String JSON_AUTHOR_OBJ_NAME = "author";
    private static final String JSON_HEAT_OBJ_NAME = "heat";
    private static final String JSON_IMAGE_OBJ_NAME = "image";

    /**
     * Preference key of the ads removal flag, read and written through
     * IsleepEngine.setAdsRemoveStatus and getAdsRemoveStatus.
     */
    public final static String removeProductAds = "com.pelvitia.zleep.adremove";

    public static void importPlaceFromAsset(Context c) throws IOException {
        try {
            // Entries are bare names, so each one is opened as sounds/<name> and copied to APP_DIR
            // under the same name.
            String[] list = c.getAssets().list(ASSET_FOLDER);
            if (list.length > 0) {
                for (String file : list) {
                    InputStream in = c.getAssets().open(ASSET_FOLDER + "/" + file);
                    FileOutputStream out = null;
                    try {
                        File outFile = new File(IsleepEngine.APP_DIR + file);
                        byte[] buffer = new byte[2048];
                        int read;

                        // Creates APP_DIR on first run, before anything is written into it.
                        if (!new File(IsleepEngine.APP_DIR).exists()) {
                            new File(IsleepEngine.APP_DIR).mkdirs();
                        }

                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        outFile.createNewFile();

                        out = new FileOutputStream(outFile);
                        // read returns -1 only at end of stream, so each chunk of up to 2048 bytes
                        // is written with its actual length.
                        while ((read = in.read(buffer)) > -1) {
                            out.write(buffer, 0, read);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }
                    // Runs after the streams are closed, even when the copy threw; its boolean
                    // result is not used.
                    importNewPlace(new File(IsleepEngine.APP_DIR + file));
                }
                // Written once after every listed asset has been handled; an empty asset folder
                // leaves it unset.
                IsleepEngine.setPreferencesInt("SUCCESS_INIT", 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean importNewPlace(File f) throws Exception {

        // e.g. rain.sleep gives rain, which names the extraction folder and prefixes every path
        // parseJson builds.
        String folderName = f.getName().replace(".sleep", "");
        // 1.unzip
        try {
            Logger.i(TAG + "importNewPlace");
            unzip(f, new File(IsleepEngine.APP_DIR + folderName));
            // 2.read JSON
            String jData = loadJSONFile(new File(IsleepEngine.APP_DIR + folderName + JSON_FILE_NAME));
            // 3.parse JSON <? get new Place
            Place p = parseJson(jData, folderName);
            // 4. drop files that are missing from the extracted folder
            // 5. insert into DB
            ArrayList<Place> pl = new ArrayList<>();
            // Validation runs after extraction, so it checks the extracted files on disk.
            pl.add(validateImport(p));
            IsleepEngine.addNewPlace(pl);
            // The copied archive is removed only when every step above succeeded; on an exception
            // it stays and false is returned.
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Extracts the (possibly encrypted) archive into the destination folder
    public static void unzip(File source, File destination) throws IOException {

        // A folder left by an earlier import is removed so no stale files survive into the new
        // extraction.
        if (destination.isDirectory()) {
            IsleepEngine.deleteDirectory(destination);
        }

        try {
            ZipFile zipFile = new ZipFile(source.getAbsolutePath());
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(SLEEP_FILE_PASSWORD);
            }
            String destinationPath = destination.getCanonicalPath();
            // Every entry is checked before anything is written. Its canonical path must equal the
            // destination or lie under the destination plus a separator. An entry named ../x
            // resolves outside and aborts the whole extraction, and the separator stops a sibling
            // such as rain2 from passing as inside rain.
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                String entryPath = new File(destination, entryName).getCanonicalPath();
                if (!entryPath.equals(destinationPath)
                        && !entryPath.startsWith(destinationPath + File.separator)) {
                    throw new ZipException("Entry is outside of the target folder: " + entryName);
                }
            }
            zipFile.extractAll(destination.getAbsolutePath());
        } catch (ZipException e) {
            // On a zip4j error the archive is deleted and the error printed; when the check above
            // throws, nothing has been extracted, so importNewPlace then fails to open data.json
            // and returns false.
            source.delete();
            e.printStackTrace();
        }
    }


    // Packs the files of a folder into a zip archive
    public static void zipFolder(String folder, String outZip) {

        try {
            FileOutputStream fos = new FileOutputStream(outZip);
            ZipOutputStream zos = new ZipOutputStream(fos);

            // Only the folder's direct children are added, each as an entry named by its file name
            // alone, so the archive is flat.
            File fl = new File(folder);
            File[] files = fl.listFiles();


            Log.d("", "Zip directory: " + fl.getName());

            for (int i = 0; i < files.length; i++) {
                Log.d("", "Adding file: " + files[i].getName());
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(files[i]);
                zos.putNextEntry(new ZipEntry(files[i].getName()));
                int length;

                // Stops when read returns 0 or -1; each chunk is at most 1024 bytes.
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
            }
            zos.close();

        } catch (IOException ioe) {
            Logger.e("zipFolder_error:" + ioe.getMessage());
        }
    }


    /**
     * template is the extraction folder name and prefixes every sound path and the image path,
     * e.g. template rain and path a.mp3 give APP_DIR + "rain/a.mp3". A missing key makes get throw
     * JSONException, and a non-numeric type or priority makes parseInt throw.
     */
    public static Place parseJson(String jsonData, String template) throws Exception {

        Sound sound;
        Place place = new Place();
        ArrayList<Sound> sounds = new ArrayList<Sound>();
        JSONObject jObj = new JSONObject(jsonData);

        // The Sounds array is looked up again on every pass, both for the loop bound and for the
        // element.
        for (int i = 0; i < ((JSONArray) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_SOUND_OBJ_NAME)).length(); i++) {
            JSONObject tmpObj = (JSONObject) ((JSONArray) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_SOUND_OBJ_NAME)).get(i);
            tmpObj.get(JSON_ENABLED_OBJ_NAME).toString().equals("true");
            sound = new Sound(); // create Sound object
            sound.name = tmpObj.get(JSON_PLACE_OBJ_NAME).toString();
            sound.path = IsleepEngine.APP_DIR + template + "/" + tmpObj.get(JSON_PATH_OBJ_NAME).toString();
            sound.type = Integer.parseInt(tmpObj.get(JSON_TYPE_OBJ_NAME).toString());
            sound.priority = Integer.parseInt(tmpObj.get(JSON_PRIORITY_OBJ_NAME).toString());
            sound.volume = Float.parseFloat(tmpObj.get(JSON_VOLUME_OBJ_NAME).toString());
            // Every parsed sound is stored as enabled.
            sound.enabled = true;
            sounds.add(sound);
        }

        String title = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_TITLE_OBJ_NAME).toString();
        String category = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_CATEGORY_OBJ_NAME).toString();
        String description = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_DESCRIPTION_OBJ_NAME).toString();
        String author = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_AUTHOR_OBJ_NAME).toString();
        String signature = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_SIGNATURE_OBJ_NAME).toString();
        String heat = ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_HEAT_OBJ_NAME).toString();
        String image = IsleepEngine.APP_DIR + template + "/" + ((JSONObject) ((JSONObject) jObj.get(JSON_ROOT_OBJ_NAME)).get(JSON_DATA_OBJ_NAME)).get(JSON_IMAGE_OBJ_NAME).toString();

        place.title = title;
        // May already insert a new Category row here, before the place is validated or saved.
        place.category = IsleepEngine.bindPlaceCategoryFromName(category);
        place.description = description;
        place.author = author;
        place.signature = signature;
        place.heat = heat;
        place.image = image;
        // The place has no id yet; IsleepEngine.addNewPlace assigns one when saving.
        place.sounds = sounds;

        return place;
    }

    public static Place validateImport(Place p) {
        // A missing image is set to null; the place itself is kept.
        if (!new File(p.image).exists()) {
            p.image = null;
        }

        for (int s = 0; s < p.sounds.size(); s++) {
            if (!new File(p.sounds.get(s).path).exists()) {
                // Removing a sound shifts later ones left, so s steps back to recheck the same
                // index; e.g. with a and b missing at 0 and 1, removing a moves b to 0 and s--
                // makes the next pass check it.
                p.sounds.remove(s);
                s--;
            }
        }
        return p;
    }

    //return JSON file data by file PATH
    public static String loadJSONFile(File file) throws Exception {
        InputStream is = new FileInputStream(file);
        // available() on a local file stream gives the bytes left in the file, which sizes the
        // buffer for a single read; the text is decoded as UTF-8 and pretty-printed by
        // Logger.json.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        Logger.json(json);
        return json;
    }


}
