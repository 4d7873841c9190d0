/*
 * Writes pack archives with Packs, imports them, and checks what IsleepEngine reads back: places,
 * their sounds and file paths, categories with the All entry of id -1, signature lookups, reset
 * and zipping. Broken or escaping archives must be refused without leaving files or rows behind.
 */
package com.pelvitia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.pelvitia.Packs;
import com.pelvitia.model.Category;
import com.pelvitia.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Importing pack files and the data calls the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void importDropsMissingFilesAndReusesTheCategory() throws Exception {
        // The lake pack lists three sounds but holds only waves and ducks, and has no image.png;
        // import still succeeds.
        assertTrue(Utils.importNewPlace(Packs.write("lake",
                "data.json", Packs.json("Lake", "Nature", "free.lake", "waves.ogg", "gone.ogg", "ducks.ogg"),
                "waves.ogg", "w", "ducks.ogg", "d")));
        Packs.importPack("forest", "Forest", "Nature", "free.forest", "wind.ogg");

        Place lake = IsleepEngine.getPlaceBySignature("free.lake");
        assertNull("no image in the pack", lake.image);
        // gone.ogg is dropped; the two left come back ducks first, then waves, each under
        // APP_DIR/lake/.
        assertEquals(2, lake.sounds.size());
        assertEquals(IsleepEngine.APP_DIR + "lake/ducks.ogg", lake.sounds.get(0).path);
        assertEquals(IsleepEngine.APP_DIR + "lake/waves.ogg", lake.sounds.get(1).path);
        // All plus one Nature category, shared by lake and forest because both name Nature.
        assertEquals(2, IsleepEngine.getAllCatgory().size());
        assertEquals(lake.category.id, IsleepEngine.getPlaceBySignature("free.forest").category.id);
        // A successful import deletes its .sleep file.
        assertFalse("the imported archive is removed", new File(IsleepEngine.APP_DIR + "lake.sleep").exists());
    }

    @Test
    public void brokenOrEscapingArchivesAreRefused() throws Exception {
        File broken = new File(IsleepEngine.APP_DIR, "broken.sleep");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes());
        }
        // A .sleep file that isn't a zip makes the import return false.
        assertFalse(Utils.importNewPlace(broken));

        // An entry named ../x points outside the pack's folder; the import is refused, nothing
        // lands at APP_DIR/x, no escape folder is left and no place is added.
        assertFalse(Utils.importNewPlace(Packs.write("escape",
                "data.json", Packs.json("Escape", "Nature", "free.escape", "a.ogg"), "a.ogg", "a", "../x", "x")));
        assertFalse(new File(IsleepEngine.APP_DIR, "x").exists());
        assertFalse(new File(IsleepEngine.APP_DIR, "escape").exists());
        assertEquals(0, IsleepEngine.getPlacesByCategoryID(-1).size());
    }

    @Test
    public void categoriesAndPlacesAreReadBack() throws Exception {
        Packs.importPack("rain", "Rain", "Nature", "free.rain", "r1.ogg", "r2.ogg");
        Packs.importPack("city", "City", "Urban", "com.pelvitia.zleep.city", "c1.ogg");
        Packs.importPack("birds", "Birds", "Nature", "free.birds", "b1.ogg");

        List<Category> categories = IsleepEngine.getAllCatgory();
        // All comes first with id -1, then Nature and Urban.
        assertEquals(-1, categories.get(0).id);
        assertEquals("All", categories.get(0).name);
        assertEquals("Nature", categories.get(1).name);
        assertEquals("Urban", categories.get(2).name);

        List<Place> all = IsleepEngine.getPlacesByCategoryID(-1);
        assertEquals(3, all.size());
        // Category -1 returns all three places, Birds first although it was imported last.
        assertEquals("Birds", all.get(0).title);
        List<Place> nature = IsleepEngine.getPlacesByCategoryID(categories.get(1).id);
        assertEquals(2, nature.size());
        // Rain, imported before Birds, is second in Nature and keeps both sounds, r1 first.
        assertEquals("Rain", nature.get(1).title);
        assertEquals(2, nature.get(1).sounds.size());
        assertEquals(IsleepEngine.APP_DIR + "rain/r1.ogg", nature.get(1).sounds.get(0).path);
        assertEquals("Urban", IsleepEngine.getPlacesByCategoryID(categories.get(2).id).get(0).category.name);

        Place city = IsleepEngine.getPlaceBySignature("com.pelvitia.zleep.city");
        assertEquals("City", IsleepEngine.getPlaceById(city.id).title);
        assertEquals(1, IsleepEngine.getPlaceById(city.id).sounds.size());
        // Spaces around the signature don't stop it from matching.
        assertTrue(IsleepEngine.checkSignatureInDb(" free.birds "));
        assertFalse(IsleepEngine.checkSignatureInDb("free.none"));
    }

    @Test
    public void resetDataEmptiesTheFilesAndEveryTable() throws Exception {
        Packs.importPack("rain", "Rain", "Nature", "free.rain", "r1.ogg");
        // Reset removes APP_DIR and every place, leaving only All among the categories.
        IsleepEngine.resetData();
        assertFalse(new File(IsleepEngine.APP_DIR).exists());
        assertEquals(1, IsleepEngine.getAllCatgory().size());
        assertEquals(0, IsleepEngine.getPlacesByCategoryID(-1).size());

        Packs.importPack("sea", "Sea", "Water", "free.sea", "s1.ogg");
        Place sea = IsleepEngine.getPlaceBySignature("free.sea");
        // Place, category and sound ids each start again at 1 after the reset.
        assertEquals("numbering starts again", 1, sea.id);
        assertEquals(1, sea.category.id);
        assertEquals(1, sea.sounds.get(0).id);
    }

    @Test
    public void zipFolderPacksTheFolderFiles() throws Exception {
        Packs.importPack("rain", "Rain", "Nature", "free.rain", "r1.ogg");
        String zip = IsleepEngine.APP_DIR + "out.zip";
        Utils.zipFolder(IsleepEngine.APP_DIR + "rain", zip);
        try (ZipFile file = new ZipFile(zip)) {
            // The rain folder gives three entries, and r1.ogg holds "sound", the text Packs writes
            // for every sound file.
            assertEquals(3, file.size());
            assertEquals("sound", new String(ByteStreams.toByteArray(file.getInputStream(file.getEntry("r1.ogg")))));
        }
    }
}
