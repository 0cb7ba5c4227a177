/*
 * Renders one tile of the bundled offline.map through SelectionState and BitmapTileProvider with
 * the default render theme from assets. Robolectric's native graphics mode makes real pixels get
 * drawn. The test takes the zoom-16 tile holding a point on the road and decodes the returned
 * image. It counts pixels on the road's row that match the primary-road colour, then checks that a
 * pixel 64 rows away is forest. The map-copy helper is shared with other tests.
 */
package app.tiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.model.TileProvider;

/**
 * offline.map (made with mapsforge-map-writer 0.4.1, map file version 3) holds a forest over
 * 47.981..48.019 N, 7.801..7.899 E, a primary road "Main Road" along 48.0 N and a cafe node
 * "Cafe Central" at 48.005 N 7.85 E.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest {
    /**
     * Colours of the built-in theme for forest and for primary roads, compared with near().
     */
    public static final int FOREST = 0xFFA5CBA5;
    static final int PRIMARY_ROAD = 0xFFF2B049;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Copies the test map into the offline folder; a .poi index may be put beside it. */
    static File offlineMap(TemporaryFolder folder) throws Exception {
        File map = new File(folder.getRoot(), "region.map");
        // The resource stream is closed once the copy is done; region.map is the name other tests
        // build the .poi path from.
        try (InputStream in = OfflineMapTest.class.getResourceAsStream("offline.map")) {
            Files.copy(in, map.toPath());
        }
        return map;
    }

    /**
     * Alpha is ignored; each of red, green and blue must be within 15 of the expected value.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 16
                && Math.abs(Color.green(color) - Color.green(expected)) < 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
    }

    @Test
    public void aMapFileBecomesTilesDrawnWithTheBuiltInTheme() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // SelectionState is initialised with the application before create opens the map file with
        // the theme, style name and language.
        SelectionState.initialize(application);
        SelectionState dataStore = SelectionState.create(new File[]{offlineMap(folder)},
                new AssetsRenderTheme(application.getAssets(), "", "default.xml"), "default", null, "en");
        TileProvider tileProvider = new BitmapTileProvider(dataStore);

        LatLong onRoad = new LatLong(48.0, 7.85);
        byte zoom = 16;
        // Tile numbers at zoom 16 for the road point; 256 is the tile size in pixels.
        Tile tile = new Tile(MercatorProjection.longitudeToTileX(onRoad.longitude, zoom),
                MercatorProjection.latitudeToTileY(onRoad.latitude, zoom), zoom, 256);
        com.google.android.gms.maps.model.Tile image = tileProvider.getTile(tile.tileX, tile.tileY, zoom);
        // The store is released right after the tile is fetched; the checks work only on the
        // returned bytes.
        dataStore.release();

        assertNotNull(image);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        // The road runs along 48.0 N, so the row of this point inside the tile is the row the road
        // crosses.
        Point road = MercatorProjection.getPixelRelativeToTile(onRoad, tile);
        int roadY = (int) road.y;
        int roadPixels = 0;
        for (int x = 0; x < 256; x++) {
            if (near(bitmap.getPixel(x, roadY), PRIMARY_ROAD)) {
                roadPixels++;
            }
        }
        // More than half of the 256 pixels in that row must carry the road colour.
        assertTrue("road pixels: " + roadPixels, roadPixels > 128);
        // Moving 64 rows toward the tile's middle always stays between 0 and 255 and lands in the
        // forest beside the road.
        int forestY = roadY < 128 ? roadY + 64 : roadY - 64;
        assertTrue(Integer.toHexString(bitmap.getPixel(128, forestY)), near(bitmap.getPixel(128, forestY), FOREST));
    }
}
