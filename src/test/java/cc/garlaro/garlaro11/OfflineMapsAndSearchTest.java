/*
 * These tests cover offline vector maps, hill shading and place search, driven from the map
 * screen. Map and DEM files are written into the app's external maps folder before Screen.start,
 * because a file written after the screen starts is not part of the tests. chooseMap picks a map
 * through the menu's list dialog, and tile renders a zoom-16 tile from the activity's dataStore
 * for pixel and brightness checks. search fills the search dialog, waits for a result list and
 * picks its first entry, and assertPinned finds the marker that results in. KnownPlaces stands in
 * for the platform geocoder.
 */
package cc.garlaro.garlaro11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.tiles.OfflineMapTest;
import app.tiles.PlaceSearchTest;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tileid.TileIds;

/**
 * J8b offline vector maps and J11 place search, driven from the map screen. The offline folder
 * gets the class tests' offline.map (a forest around 48.0 N 7.85 E with "Cafe Central" at
 * 48.005 N 7.85 E).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OfflineMapsAndSearchTest.KnownPlaces.class)
public class OfflineMapsAndSearchTest {
    /**
     * The device's geocoder, knowing one place. Robolectric's ShadowGeocoder answers only the
     * listener form of getFromLocationName; the app's blocking call would wait for a geocoding
     * service that the host lacks and fail with a timeout.
     */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            // Only an exact match on this one name is answered; any other text gives an empty
            // list, and maxResults is not used.
            if (locationName.equals("Taipei 101")) {
                Address address = new Address(Locale.getDefault());
                address.setFeatureName(locationName);
                address.setAddressLine(0, "Xinyi Road, Taipei");
                address.setLatitude(25.0340);
                address.setLongitude(121.5645);
                found.add(address);
            }
            return found;
        }
    }

    /** Puts region.map into the app's offline folder, before the app starts. */
    private static File offlineMap() throws Exception {
        // The maps folder sits under the app's external files directory.
        File maps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "maps");
        File map = new File(maps, "region.map");
        // mkdirs runs before the copy because Files.copy does not create parent folders; a second
        // call in the same test would fail, as Files.copy refuses an existing target.
        maps.mkdirs();
        // The map comes from the classpath resource /app/tiles/offline.map; if the resource were
        // absent, getResourceAsStream would return null and the copy would throw.
        try (InputStream in = OfflineMapsAndSearchTest.class.getResourceAsStream("/app/tiles/offline.map")) {
            Files.copy(in, map.toPath());
        }
        return map;
    }

    /** A 3" DEM tile for 48..49 N 7..8 E: north-south ridges 4 cells wide. */
    private static void writeDem(File maps) throws Exception {
        // 1201 samples per side is the 3-arc-second grid for one degree: 3600 / 3 = 1200 intervals
        // plus the shared edge.
        int size = 1201;
        // Each sample takes two bytes, and ByteBuffer writes big-endian by default, which is the
        // byte order of .hgt files.
        ByteBuffer heights = ByteBuffer.allocate(size * size * 2);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                // Worked example: columns 0 to 3 give 0 m, 4 to 7 give 200 m (5 / 4 = 1, 1 % 2 =
                // 1, 1 * 200), and 8 to 11 give 0 m again.
                heights.putShort((short) (column / 4 % 2 * 200));
            }
        }
        new File(maps, "dem").mkdirs();
        // The name N48E007 gives the tile's south-west corner, matching 48 to 49 N and 7 to 8 E.
        try (FileOutputStream out = new FileOutputStream(new File(maps, "dem/N48E007.hgt"))) {
            out.write(heights.array());
        }
    }

    /** "Choose a map" from the menu, then the map of the given key. */
    private static void chooseMap(Screen screen, String key) {
        screen.menu(R.id.action_load_waypoints);
        // The index picked is the key's position in layerNames' key order, so this holds only
        // while the dialog lists maps in that order; an unknown key gives -1.
        Screen.pick(Screen.dialog().getListView(), new ArrayList<>(screen.activity.layerNames.keySet()).indexOf(key));
    }

    /**
     * Counting TileOverlay shapes shows whether a change replaced the map layer or stacked a
     * second one on it.
     */
    private static int tileOverlays(Screen screen) {
        int count = 0;
        for (Object shape : screen.map.getShapes()) {
            if (shape instanceof TileOverlay) count++;
        }
        return count;
    }

    /** The offline map's zoom-16 tile at 48.0 N 7.85 E: the forest, crossed by the road. */
    static Bitmap tile(Screen screen) {
        // mapsforge's Mercator tile numbering gives the zoom-16 tile column and row that contain
        // the point.
        int x = MercatorProjection.longitudeToTileX(7.85, (byte) 16), y = MercatorProjection.latitudeToTileY(48.0, (byte) 16);
        // The dataStore returns the rendered tile as a BitmapDrawable under the key that
        // TileIds.encode builds from zoom, x and y.
        return ((BitmapDrawable) screen.activity.dataStore.getDrawable(TileIds.encode(16, x, y))).getBitmap();
    }

    /** The summed brightness of that tile. */
    private static long tileBrightness(Screen screen) {
        Bitmap tile = tile(screen);
        long brightness = 0;
        // This reads the tile as 256 by 256 pixels: i % 256 is the column and i / 256 the row.
        for (int i = 0; i < 256 * 256; i++) {
            int color = tile.getPixel(i % 256, i / 256);
            brightness += Color.red(color) + Color.green(color) + Color.blue(color);
        }
        return brightness;
    }

    /** Searches the text from the menu's search dialog and picks the first place offered. */
    private static void search(Screen screen, String text) {
        // The action_refer_maps item opens the search dialog, whose text field is
        // editText_nickname.
        screen.menu(R.id.action_refer_maps);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.editText_nickname)).setText(text);
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // the offline search answers from a thread
        for (int i = 0; i < 10 && Screen.dialog() == dialog; i++) Screen.idle();
        // If the search dialog is still on top, nothing is picked, and a following assertPinned
        // fails with "no pin".
        if (Screen.dialog() != dialog) {
            Screen.pick(Screen.dialog().getListView(), 0);
        }
    }

    private static Marker assertPinned(Screen screen, String title, double latitude, double longitude) {
        for (Object shape : screen.map.getShapes()) {
            // The first marker whose title starts with the prefix is taken; String.valueOf turns a
            // null title into "null" rather than throwing.
            if (shape instanceof Marker && String.valueOf(((Marker) shape).getTitle()).startsWith(title)) {
                Marker pin = (Marker) shape;
                assertEquals(latitude, pin.getPosition().latitude, 1e-6);
                assertEquals(longitude, pin.getPosition().longitude, 1e-6);
                return pin;
            }
        }
        // No marker matched the prefix at all.
        throw new AssertionError("no pin " + title);
    }

    @Test
    public void mapFilesBecomeTheOfflineMapWithHillShadingFromTheDemFolder() throws Exception {
        // The DEM goes into a dem subfolder beside region.map before the screen starts.
        writeDem(offlineMap().getParentFile());
        Screen screen = Screen.start(Screen.LOCATION);

        chooseMap(screen, "offlinemap");
        assertEquals(1, tileOverlays(screen));
        // The brightness without shading is the baseline for the shaded render.
        long plain = tileBrightness(screen);

        screen.menu(R.id.action_help);
        AlertDialog settings = Screen.dialog();
        ((CheckBox) settings.findViewById(R.id.use_hill_shading)).setChecked(true);
        Screen.click(settings, AlertDialog.BUTTON_POSITIVE);

        // Turning hill shading on must replace the single overlay, not add one, and make the same
        // tile darker.
        assertEquals(1, tileOverlays(screen));
        assertTrue(tileBrightness(screen) < plain);
    }

    @Test
    public void aMapFileThatDoesNotOpenIsLeftOutAndTheOthersShow() throws Exception {
        // A file ending in .map that is not a map sits beside the real one and must not stop it
        // from showing.
        Files.write(new File(offlineMap().getParentFile(), "notes.map").toPath(), "not a map".getBytes(StandardCharsets.UTF_8));
        Screen screen = Screen.start(Screen.LOCATION);

        chooseMap(screen, "offlinemap");
        assertEquals(1, tileOverlays(screen));
        // The top-centre pixel of the tile has the forest colour defined by OfflineMapTest.
        assertEquals(OfflineMapTest.FOREST, tile(screen).getPixel(128, 0));
    }

    @Test
    public void placesFoundByCoordinatesGeocoderUserNameAndOfflineIndexArePinned() throws Exception {
        // writePoiIndex writes the place index beside the map; its path is the map's path with
        // .map replaced by .poi.
        PlaceSearchTest.writePoiIndex(offlineMap());
        Screen screen = Screen.start(Screen.LOCATION);

        // This name is answered by the KnownPlaces geocoder.
        search(screen, "Taipei 101");
        assertPinned(screen, "Taipei 101", 25.0340, 121.5645);
        // the stand-in server's user "walker"; the pin's title adds the time and place to the name
        search(screen, "walk");
        // The trailing space makes the prefix match only the name followed by the extra text.
        assertPinned(screen, "walker ", 25.0300, 121.5650);
        // Text of the form latitude,longitude is pinned at those coordinates directly.
        search(screen, "48.005,7.85");
        assertPinned(screen, "48.005,7.85", 48.005, 7.85);
        // The offline map is chosen before the search that must be answered from its index.
        chooseMap(screen, "offlinemap");
        search(screen, "Cafe Central");
        Marker pin = assertPinned(screen, "Cafe Central", 48.005, 7.85);

        // a tap on the pin's info window takes it away
        screen.map.clickInfoWindow(pin);
        // Clicking the info window removes the marker from the map's shapes.
        assertFalse(screen.map.getShapes().contains(pin));
    }

    @Test
    public void aPlaceThatCannotBeReadEndsTheSearchAndTheScreenTakesTouchesAgain() throws Exception {
        File map = offlineMap();
        PlaceSearchTest.writePoiIndex(map);
        // the index lists the place without a category
        SQLiteDatabase index = SQLiteDatabase.openDatabase(map.getPath().replace(".map", ".poi"), null, SQLiteDatabase.OPEN_READWRITE);
        // Emptying poi_category_map leaves the place without a category.
        index.execSQL("DELETE FROM poi_category_map");
        index.close();
        Screen screen = Screen.start(Screen.LOCATION);
        chooseMap(screen, "offlinemap");
        // The camera is centred on the offline map's area before searching.
        screen.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.0, 7.85)));
        Screen.idle();

        screen.menu(R.id.action_refer_maps);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.editText_nickname)).setText("Cafe Central");
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 10 && Screen.dialog() == dialog; i++) Screen.idle();

        // After the failed search the progress bar is gone and FLAG_NOT_TOUCHABLE is cleared, so
        // the window takes touches again.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, screen.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void aBlankSearchKeepsTheDialogOpen() throws Exception {
        Screen screen = Screen.start(Screen.LOCATION);
        screen.menu(R.id.action_refer_maps);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.editText_nickname)).setText("  ");

        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(dialog.isShowing());
        // No other dialog has been opened in front of the search dialog.
        assertSame(dialog, Screen.dialog());
    }
}
