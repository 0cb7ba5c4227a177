/*
 * End-to-end Robolectric tests of the main map screen, driven through the Screen helper. They
 * cover opening GPX and KML files from the system picker, a view intent or the in-app chooser, and
 * adding an MBTiles tile overlay. They also cover the layer dialog and its saved switches, the map
 * type dialog with online tile maps, downloading and unpacking an offline map, and fetching the
 * map service list. Files are written into the activity's appDirectory and content URIs are served
 * by Robolectric's content resolver. Tiles and lists come from StandInServer, which is stopped
 * after every test.
 */
package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.tiles.MbTilesProvider;
import app.tiles.OfflineMapTest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import cc.garlaro.garlaro11.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FilesAndLayersTest {

    @After
    public void stopServer() {
        // Runs after each test, so no test depends on a server left running by another.
        StandInServer.stop();
    }

    /** A GPX walk of 20 points 20 m apart heading north from (25.0460,121.5320), a waypoint in view and one far away. */
    private static String walk() {
        // Spring at 25.0480 N lies beside the track and in view; Far at 24 N, 120 E lies outside
        // it and gets no marker.
        StringBuilder gpx = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><gpx version='1.1' creator='test'>"
                + "<wpt lat='25.0480' lon='121.5322'><name>Spring</name></wpt>"
                + "<wpt lat='24.0000' lon='120.0000'><name>Far</name></wpt><trk><name>Walk</name><trkseg>");
        // 0.00018 degree of latitude is about 20 m, so point i is at 25.0460 + i × 0.00018 with
        // elevation 10 + i and time 08:i:00. The 19 legs make 380 m over 19 minutes.
        for (int i = 0; i < 20; i++) {
            gpx.append(String.format(Locale.ROOT, "<trkpt lat='%.5f' lon='121.5320'><ele>%d</ele><time>2024-05-01T08:%02d:00Z</time></trkpt>",
                    25.0460 + i * 0.00018, 10 + i, i));
        }
        return gpx.append("</trkseg></trk></gpx>").toString();
    }

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static TileProvider provider(TileOverlay overlay) throws Exception {
        // Reads the provider out of the overlay's tileProvider field by reflection, so tests can
        // ask it for tiles directly.
        Field field = TileOverlay.class.getDeclaredField("tileProvider");
        field.setAccessible(true);
        return (TileProvider) field.get(overlay);
    }

    /** The list of the dialog shown last (the in-app file chooser's too). */
    private static ListView list() {
        // Searches the decor view of the dialog shown last, so it also finds the chooser's list.
        return listView(Screen.dialog().getWindow().getDecorView());
    }

    private static ListView listView(View view) {
        // Depth-first over the view tree: returns the first ListView found, or null when there is
        // none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listView(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each row is the text of its adapter item, which is what tapRow matches against.
        for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(String.valueOf(list().getAdapter().getItem(i)));
        return rows;
    }

    /** A tap on the first row of the latest dialog's list that contains the text. */
    private static void tapRow(String text) {
        List<String> rows = rows();
        // Only the first matching row is clicked; when none matches, the error lists all rows.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list().performItemClick(null, i, list().getAdapter().getItemId(i));
                Screen.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    @Test
    public void systemPickerOpensAGpxTrackShownInViewWithLabelsArrowsAndElevationChart() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // a document of another app, as the system picker hands it over
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/walk.gpx");
        // The resolver hands out a fresh stream of the walk on each open, so both the map and the
        // chart can read the document.
        shadowOf(s.app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(walk().getBytes(StandardCharsets.UTF_8)));
        // This menu item starts a GET_CONTENT picker for a result; the test answers it with the
        // URI as RESULT_OK data.
        s.menu(R.id.action_new_3Dmap);
        Intent picker = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(s.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Screen.idle();

        // The toast names the document walk.gpx, the last segment of its URI.
        assertEquals("walk.gpx " + s.activity.getString(R.string.file_opened), ShadowToast.getTextOfLatestToast());
        Marker spring = s.marker("Spring");
        assertNotNull(spring);
        assertNull(s.marker("Far"));
        assertEquals(1, s.shapes(Polyline.class).size());
        // the waypoint's label, and one direction arrow 280 m and 14 minutes on
        List<Marker> labels = new ArrayList<>(), arrows = new ArrayList<>();
        for (Marker marker : s.shapes(Marker.class)) {
            // A label is an untitled marker at the waypoint's position; an arrow is a marker whose
            // snippet starts with the trail text.
            if (marker.getTitle() == null && marker.getPosition().equals(spring.getPosition())) labels.add(marker);
            if (marker.getSnippet() != null && marker.getSnippet().startsWith(s.activity.getString(R.string.trail))) arrows.add(marker);
        }
        assertEquals(1, labels.size());
        assertEquals(1, arrows.size());
        // 280 m is 14 legs of 20 m taking 14 minutes, one point per minute. The total equals the
        // leg because this is the only arrow.
        String leg = "280" + s.activity.getString(R.string.meter) + "(14" + s.activity.getString(R.string.minute) + ")";
        assertEquals(s.activity.getString(R.string.trail) + leg + " " + s.activity.getString(R.string.trail_total) + leg, arrows.get(0).getSnippet());
        // The camera ends on the track's last point: 25.0460 + 19 × 0.00018 = 25.04942.
        assertEquals(25.0460 + 19 * 0.00018, s.map.getCameraPosition().target.latitude, 1e-9);

        // the chart reads the document through its content uri: 19 legs of 20 m, 10 to 29 m high
        assertEquals("walk.gpx\n" + s.activity.getString(R.string.distance_label) + "0.38 " + s.activity.getString(R.string.unit_km) + "\n"
                + s.activity.getString(R.string.elevation_label) + "10 - 29 m", chartTotals(s, uri));
    }

    /** The elevation chart as the menu starts it: the totals above the page of the track. */
    private static String chartTotals(Screen s, Uri track) {
        // The elevation item starts ElevationChart with a tracks extra, a HashMap keyed by track
        // path or URI string.
        s.menu(R.id.action_elevation);
        Intent intent = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(ElevationChart.class.getName(), intent.getComponent().getClassName());
        // The page index is the key's place in the map's key set, matching how the chart orders
        // its pages.
        List<?> tracks = new ArrayList<>(((HashMap<?, ?>) intent.getSerializableExtra("tracks")).keySet());
        ElevationChart chart = Robolectric.buildActivity(ElevationChart.class, intent).setup().get();
        Screen.idle();
        // Child 0 of the page view is the totals text.
        View page = chart.getSupportFragmentManager().findFragmentByTag("f" + tracks.indexOf(track.toString())).requireView();
        return ((TextView) ((ViewGroup) page).getChildAt(0)).getText().toString();
    }

    @Test
    public void viewIntentOpensAKmlFile() throws Exception {
        // Another app's content URI, served by the resolver before the screen is launched with a
        // VIEW intent for it.
        Uri uri = Uri.parse("content://com.example.files/shared/hut.kml");
        String kml = "<?xml version='1.0' encoding='UTF-8'?><kml xmlns='http://www.opengis.net/kml/2.2'><Document>"
                + "<Placemark><name>Hut</name><Point><coordinates>121.5400,25.0500,300</coordinates></Point></Placemark>"
                + "<Placemark><name>Path</name><LineString><coordinates>\n\t\t\t\t121.5380,25.0480,250 121.5390,25.0490,280 121.5400,25.0500,300 \n\t\t\t</coordinates></LineString></Placemark>"
                + "</Document></kml>";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));
        Screen s = new Screen().launch(new Intent(Intent.ACTION_VIEW, uri), Screen.LOCATION);

        assertNotNull(s.marker("Hut"));
        assertEquals(1, s.shapes(Polyline.class).size());
        // The camera target is 25.0500 N, 121.5400 E, which is both the Hut and the line's last
        // point.
        assertEquals(new LatLng(25.0500, 121.5400), s.map.getCameraPosition().target);
        // the chart takes the line's altitudes, not the hut's point: two legs of about 150 m
        assertTrue(chartTotals(s, uri).endsWith("\n" + s.activity.getString(R.string.distance_label) + "0.30 "
                + s.activity.getString(R.string.unit_km) + "\n" + s.activity.getString(R.string.elevation_label) + "250 - 300 m"));
    }

    @Test
    public void aFileThatIsNeitherGpxNorKmlOnlyShowsAToast() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // A .gpx name with HTML inside: opening gives the fail_to_open toast with code 3 and adds
        // no shape to the map.
        write(s.activity.appDirectory, "notes.gpx", "<?xml version='1.0'?><html><body>not a track</body></html>");
        int shapes = s.map.getShapes().size();
        // This item opens the in-app chooser over the files of appDirectory.
        s.menu(R.id.menu_open_file);
        tapRow("notes.gpx");

        assertEquals(s.activity.getString(R.string.fail_to_open) + ":3", ShadowToast.getTextOfLatestToast());
        assertEquals(shapes, s.map.getShapes().size());
    }

    @Test
    public void mbtilesFileIsATileOverlayUntilUncheckedInTheLayerDialog() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        File file = new File(s.activity.appDirectory, "area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tiles table is created, and the provider serves tiles from it without any
        // metadata table.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // MBTiles rows count from the south: tile y=0 of zoom 1 is row 1
        db.execSQL("INSERT INTO tiles VALUES (1, 1, 1, x'89504E47')");
        db.close();
        s.menu(R.id.menu_open_file);
        tapRow("area.mbtiles");

        List<TileOverlay> overlays = s.shapes(TileOverlay.class);
        assertEquals(1, overlays.size());
        MbTilesProvider tiles = (MbTilesProvider) provider(overlays.get(0));
        // For getTile(1, 0, 1), row = 2^1 − 1 − 0 = 1, which matches the inserted row and returns
        // its 4 bytes. Column 0 has no row, so (0, 0, 1) gives null.
        Tile tile = tiles.getTile(1, 0, 1);
        assertEquals(4, tile.data.length);
        assertNull(tiles.getTile(0, 0, 1));
        // Settings' refresh asks for the location again and keeps what is open
        s.menu(R.id.action_help);
        AlertDialog settings = Screen.dialog();
        // Clicks the refresher, then closes Settings with its neutral button, after which the
        // overlay must still be listed.
        settings.findViewById(R.id.diagram_refresher).performClick();
        Screen.click(settings, AlertDialog.BUTTON_NEUTRAL);

        s.menu(R.id.action_close_Layer);
        AlertDialog dialog = Screen.dialog();
        // The overlay is the only open layer, listed as the picture label, " : " and the file
        // name.
        assertEquals(List.of(s.activity.getString(R.string.picture) + " : area.mbtiles"), rows());
        tapRow("area.mbtiles");
        // Unchecking it and confirming removes the overlay and closes the provider's database.
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.shapes(TileOverlay.class).isEmpty());
        assertFalse(tiles.getDatabase().isOpen());
    }

    @Test
    public void layerDialogListsTheMapsLayersKeepsOneBaseAndSavesEachSwitch() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // The upgrade item asks for a login; after demo/demo its list offers Trail map A, whose
        // layers the layer dialog then shows.
        s.menu(R.id.action_pay_upgrade);
        AlertDialog login = Screen.dialog();
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        ((EditText) login.findViewById(R.id.editText2)).setText("demo");
        Screen.click(login, AlertDialog.BUTTON_POSITIVE);
        tapRow("Trail map A");

        s.menu(R.id.action_close_Layer);
        AlertDialog dialog = Screen.dialog();
        // Six rows. Only one base can be checked, so tapping a second base after Base 1:25000
        // shows the exclusive toast and leaves row 2 unchecked.
        assertEquals(6, rows().size());
        tapRow("Base 1:25000");
        tapRow("Base 1:5000");
        assertEquals(s.activity.getString(R.string.toast_refer_exclusive), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.getListView().isItemChecked(2));
        tapRow("Trail overlay");
        // the button's click alone: what the dialog saves, before the checked layers are loaded
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).runOneTask();
        SharedPreferences prefs = s.prefs();
        // Each switch is saved under a key made of map id 101 and a layer code. The map key and
        // two of the layer keys are true; the refused base and the layer left unchecked are false.
        assertTrue(prefs.getBoolean("m101", false));
        assertTrue(prefs.getBoolean("101-b1", false));
        assertFalse(prefs.getBoolean("101-b2", true));
        assertTrue(prefs.getBoolean("101-c1", false));
        assertFalse(prefs.getBoolean("101-g101", true));
        Screen.idle();
        // then the checked base and custom images are loaded and shown over the map
        for (String layer : new String[]{"base", "custom"}) {
            // Both the base image and the custom image number 1 are visible and among the map's
            // shapes.
            GroundOverlay image = (GroundOverlay) s.activity.layerRegistry.get(layer, 1);
            assertTrue(layer, image.isVisible() && s.map.getShapes().contains(image));
        }
    }

    @Test
    public void mapTypeDialogSetsAGoogleTypeOrAnOnlineTileMapFromServiceJson() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // service.json's online maps and the traffic layer, with their copyright: tiles from the stand-in server
        int[][] choices = {{R.string.prefix_cycle, R.string.tile_usage_policy}, {R.string.prefix_TM25K_1989, R.string.defaultTag},
                {R.string.map_type_traffic, 0}};
        for (int[] choice : choices) {
            s.menu(R.id.action_load_waypoints);
            tapRow(s.activity.getString(choice[0]));
            List<TileOverlay> overlays = s.shapes(TileOverlay.class);
            assertEquals(1, overlays.size());
            // Any tile, here x 3, y 4 at zoom 5, must come back from the server.
            assertNotNull(provider(overlays.get(0)).getTile(3, 4, 5));
            assertEquals(choice[1] == 0 ? "" : s.activity.getString(choice[1]), ((TextView) s.activity.findViewById(R.id.button_map)).getText().toString());
        }
        // The last choice, traffic, is saved as presetMapType Google_Traffic.
        assertEquals("Google_Traffic", s.prefs().getString("presetMapType", ""));

        s.menu(R.id.action_load_waypoints);
        // A Google map type such as terrain removes the online tile overlay.
        tapRow(s.activity.getString(R.string.map_type_terrain));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, s.map.getMapType());
        assertTrue(s.shapes(TileOverlay.class).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedOfflineMapIsUnzippedIntoTheMapsFolderAndRescanned() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.menu(R.id.action_load_tracks);
        // The offline map is queued with the device's DownloadManager; the shadow request lets the
        // test set progress and completion.
        tapRow("Offline map");

        // the device's download service: the queued request, its progress, the file, done
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(shadowOf(s.app.getSystemService(DownloadManager.class)).getRequest(0));
        shadowRequest.setTotalSize(200);
        shadowRequest.setBytesSoFar(100);
        shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
        Screen.idle();
        TextView snackbar = s.activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // 100 of 200 bytes shows as 50% in the snackbar.
        assertEquals(s.activity.getString(R.string.download_progress) + "50%", snackbar.getText().toString());
        // The test fetches the request's URI itself and writes the bytes to the request's
        // destination.
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            Files.write(new File(shadowRequest.getDestination().getPath()).toPath(), in.readAllBytes());
        }
        // The resolver answers the display-name query with offline-map.zip, the name the finished
        // download goes by.
        RoboCursor name = new RoboCursor();
        name.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][]{{"offline-map.zip"}});
        shadowOf(s.app.getContentResolver()).setCursor(name);
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Screen.idle();
        assertEquals(s.activity.getString(R.string.download_finished), ShadowToast.getTextOfLatestToast());
        // Unpacking puts area.map in the maps folder under appDirectory.
        assertTrue(new File(s.activity.appDirectory, "maps/area.map").exists());
        // the offline maps are scanned again a second later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        s.menu(R.id.action_load_waypoints);
        // Choosing the local map type renders tiles from the rescanned offline maps.
        tapRow(s.activity.getString(R.string.localMap));
        // the downloaded map draws its forest around 48.0 N 7.85 E
        assertEquals(OfflineMapTest.FOREST, OfflineMapsAndSearchTest.tile(s).getPixel(128, 0));
    }

    @Test
    public void refreshMapsFetchesTheServiceListOnceAndThenOpensItsChooserAtOnce() throws Exception {
        // The first sync fetches the service list from the server; its chooser offers weather
        // radar and none.
        Screen s = Screen.start(Screen.LOCATION);
        s.menu(R.id.action_sync_maps);
        List<String> choices = List.of(s.activity.getString(R.string.prefix_weather_radar), s.activity.getString(R.string.none));
        assertEquals(choices, rows());
        Screen.dialog().dismiss();

        // known now: the next time needs no request
        StandInServer.stop();
        s.menu(R.id.action_sync_maps);
        // With the server stopped, the chooser still opens at once with the same rows.
        assertTrue(Screen.dialog().isShowing());
        assertEquals(choices, rows());
    }
}
