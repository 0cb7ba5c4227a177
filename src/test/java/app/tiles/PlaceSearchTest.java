/*
 * Before each test, the offline map is copied into a temporary folder and a POI index with one
 * cafe is written next to it. Both are opened through SelectionState, and the store is released
 * after each test. Searches go through findNearby with a name tag and a first radius of 100 m. The
 * tests check that the cafe is found with its category and position, and that a point off the map
 * or an unknown name finds nothing.
 */
package app.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.DbConstants;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline place search: the .poi index beside the .map file, asked through SelectionState. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SelectionState dataStore;

    /** Writes region.poi beside region.map with mapsforge's own POI store. */
    public static void writePoiIndex(File map) throws Exception {
        // Swapping .map for .poi gives region.poi in the same folder as the map.
        String path = map.getPath().replace(".map", ".poi");
        // Opened writable, the store creates its tables; categories come with the index.
        AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(path, false).close();
        // The category row is added with the library's own insert statement: id 1, title Food, and
        // null in the last column.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(DbConstants.INSERT_CATEGORIES_STATEMENT, new Object[]{1, "Food", null});
        database.close();
        // A new manager is opened after the SQL insert, so getPoiCategoryByTitle can find the Food
        // row. The cafe goes in with id 7 at 48.005 N, 7.85 E.
        PoiPersistenceManager writer = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(path, false);
        Set<Tag> tags = new HashSet<>();
        tags.add(new Tag("name", "Cafe Central"));
        writer.insertPointOfInterest(new PointOfInterest(7, 48.005, 7.85, tags,
                Collections.singleton(writer.getCategoryManager().getPoiCategoryByTitle("Food"))));
        writer.close();
    }

    @Before
    public void openOfflineMap() throws Exception {
        File map = OfflineMapTest.offlineMap(folder);
        writePoiIndex(map);
        Application application = RuntimeEnvironment.getApplication();
        SelectionState.initialize(application);
        // Same setup order as the rendering test: initialize, then create with the map and the
        // default theme.
        dataStore = SelectionState.create(new File[]{map},
                new AssetsRenderTheme(application.getAssets(), "", "default.xml"), "default", null, "en");
    }

    @After
    public void release() {
        // Each test opens its own store in a new folder, so each one is released here.
        dataStore.release();
    }

    private Collection<PointOfInterest> search(LatLong from, String name) {
        ArrayList<Tag> tags = new ArrayList<>();
        tags.add(new Tag("name", name));
        // The name tag is the search filter; the third and fifth arguments are left null.
        return dataStore.findNearby(from, 100, null, tags, null, 5, true);
    }

    @Test
    public void aPlaceIsFoundByNameNearThePoint() {
        // 556 m away: the first radius of 100 m is widened until the place is in reach.
        Collection<PointOfInterest> found = search(new LatLong(48.0, 7.85), "Cafe Central");

        assertEquals(1, found.size());
        PointOfInterest place = found.iterator().next();
        assertEquals("Cafe Central", place.getName());
        assertEquals("Food", place.getCategory().getTitle());
        assertEquals(48.005, place.getLatitude(), 1e-6);
        assertEquals(7.85, place.getLongitude(), 1e-6);
    }

    @Test
    public void searchesOutsideTheMapOrForAnUnknownNameFindNothing() {
        // 47.5 N lies south of the map's area. 48.0 N is on the map, but no place there is named
        // Nowhere.
        assertTrue(search(new LatLong(47.5, 7.85), "Cafe Central").isEmpty());
        assertTrue(search(new LatLong(48.0, 7.85), "Nowhere").isEmpty());
    }
}
