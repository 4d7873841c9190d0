package com.pelvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.google.common.io.ByteStreams;
import com.pelvitia.services.ZleepSoundService;
import com.pelvitia.utils.IsleepEngine;
import com.pelvitia.utils.Utils;
import com.pelvitia.zleep.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes sound packs for the tests, in the shape the bundled one has.
 */
public final class Packs {
    private Packs() {
    }

    /** The data.json of a pack whose image is image.png and whose sounds are the given files. */
    public static String json(String title, String category, String signature, String... sounds) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < sounds.length; i++) {
            // Names go in unescaped, so a name must not hold quotes or backslashes. Every sound
            // gets type 0, priority 5, volume 0.5 and enabled.
            list.append(i == 0 ? "" : ",").append("{\"name\":\"").append(sounds[i]).append("\",\"path\":\"")
                    .append(sounds[i]).append("\",\"type\":0,\"priority\":5,\"volume\":0.5,\"enabled\":true}");
        }
        // The title is also unescaped, and the description is "About " plus the title.
        return "{\"sleep\":{\"Sounds\":[" + list + "],\"Data\":{\"title\":\"" + title + "\",\"category\":\""
                + category + "\",\"description\":\"About " + title + "\",\"author\":\"Tester\",\"signature\":\""
                + signature + "\",\"heat\":\"1\",\"image\":\"image.png\"}}}";
    }

    /** A pack file holding the entries given as name, content (text or bytes), name, content... */
    public static File write(String name, Object... entries) throws Exception {
        // Packs land in IsleepEngine.APP_DIR as <name>.sleep; the folder is made first in case it
        // is missing.
        File file = new File(IsleepEngine.APP_DIR, name + ".sleep");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in pairs; an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // Text is written as UTF-8; any content that is not text must be a byte[], or the
                // cast throws.
                zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Imports a pack with its image (the app's hd_sound art) and every sound file present. */
    public static void importPack(String name, String title, String category, String signature, String... sounds)
            throws Exception {
        // Four slots for data.json and the image, then two per sound. Two sounds give 8 entries.
        Object[] entries = new Object[4 + sounds.length * 2];
        entries[0] = "data.json";
        entries[1] = json(title, category, signature, sounds);
        entries[2] = "image.png";
        entries[3] = ByteStreams.toByteArray(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.hd_sound));
        for (int i = 0; i < sounds.length; i++) {
            entries[4 + i * 2] = sounds[i];
            // Every sound file holds the text "sound".
            entries[5 + i * 2] = "sound";
        }
        // A refused import fails here rather than in a later assertion.
        if (!Utils.importNewPlace(write(name, entries))) {
            throw new IllegalStateException("pack not imported: " + name);
        }
    }

    public static void idle() {
        // Runs the main-looper tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports the sound service as running or not, as Android's ActivityManager would. */
    public static void setPlaying(boolean playing) {
        // An empty list reports that no service is running.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (playing) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), ZleepSoundService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(services);
    }
}
