package cc.garlaro.garlaro11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cc.garlaro.garlaro11.server.StandInServer;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Topics, custom pointers, info windows and the weather layer of the map screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PointersTopicsWeatherTest {
    @Test
    public void topicClickTogglesItsCardAndTouchesIt_infoWindowClickOpensItsLink() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // The third value of the fix is 300 in every test of this class.
        s.fix(25.0290, 121.5660, 300);
        Marker topic = s.marker("Summit pavilion");
        // The topic's card is stored under its id, 1, the same id as the /topic/1 link checked at
        // the end.
        JSONObject card = (JSONObject) s.activity.topicMarkers.get(1);
        assertEquals(17, card.getInt("style"));

        s.map.clickMarker(topic);
        Screen.idle();
        // A click on the topic moves its card from style 17 to 11.
        assertEquals(11, card.getInt("style"));
        // A log under the tag "Hello" beginning with succ true shows that the topic was touched
        // after its info window opened.
        assertTrue(ShadowLog.getLogsForTag("Hello").stream()
                .anyMatch(log -> log.msg.startsWith("touch topic after open topic's infowin:{\"succ\":true")));

        s.map.clickInfoWindow(topic);
        // Clicking the info window starts an activity whose data is the topic's page on the
        // server.
        assertEquals(StandInServer.BASE_URL + "/topic/1", shadowOf(s.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTopicFirstSeenWithoutActivityTakesItsLaterMessage() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5660, 300);
        JSONObject hut = new JSONObject().put("name", "Hut").put("lat", 25.0300).put("lng", 121.5670);
        // The topic is first refreshed with no last_activity or message.
        s.activity.refreshTopics(new JSONObject().put("9", hut));
        // The same JSONObject gains an activity time and a message stamped 90, then the id "9" is
        // refreshed again.
        hut.put("last_activity", 100).put("last_message", "Open now").put("last_message_time", 90);
        s.activity.refreshTopics(new JSONObject().put("9", hut));

        SparseArray<?> messages = (SparseArray<?>) ((JSONObject) s.activity.topicMarkers.get(9)).get("msgs");
        // The card's messages are keyed by last_message_time, so the later message is found at key
        // 90.
        assertEquals("Open now", messages.get(90));
    }

    @Test
    public void infoWindowShowsTheMarkersTextAndItsLoadedImage() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5660, 300);
        Marker topic = s.marker("Summit pavilion");
        s.map.clickMarker(topic);
        Screen.idle();

        assertTrue(topic.isInfoWindowShown());
        StringBuilder texts = new StringBuilder();
        ImageView image = null;
        // views includes the root and all of its descendants, so every text and image in the info
        // window is seen.
        for (View view : views(s.activity.mapFragment.getView())) {
            if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) image = (ImageView) view;
        }
        // The topic's name and description appear as consecutive texts.
        assertTrue(texts.toString(), texts.toString().contains("Summit pavilion\nView point — open all day"));
        assertNotNull(image);
    }

    @Test
    public void weatherMenuShowsTheChosenLayerOverItsBoundsAndNoneRemovesIt() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5680, 300);

        // The shapes are copied first so that the weather overlay is the GroundOverlay not in this
        // list.
        java.util.List<Object> before = new java.util.ArrayList<>(s.map.getShapes());
        s.menu(R.id.menu_weather);
        // List position 0 is the radar layer and 1 is none.
        Screen.dialog().getListView().performItemClick(null, 0, 0);
        Screen.idle();
        GroundOverlay radar = (GroundOverlay) s.map.getShapes().stream()
                .filter(shape -> shape instanceof GroundOverlay && !before.contains(shape)).findFirst().orElseThrow();
        // The radar overlay covers 21.5 to 26.0 N and 119.0 to 123.0 E.
        assertEquals(new LatLngBounds(new LatLng(21.5, 119.0), new LatLng(26.0, 123.0)), radar.getBounds());

        s.menu(R.id.menu_weather);
        Screen.dialog().getListView().performItemClick(null, 1, 1);
        Screen.idle();
        // Choosing none removes that overlay from the map.
        assertFalse(s.map.getShapes().contains(radar));

        // and radar again after none
        s.menu(R.id.menu_weather);
        Screen.dialog().getListView().performItemClick(null, 0, 0);
        Screen.idle();
        // Choosing radar again adds a new overlay object rather than the removed one.
        assertTrue(s.map.getShapes().stream().anyMatch(shape -> shape instanceof GroundOverlay && !before.contains(shape) && shape != radar));
    }

    @Test
    public void drawnPointerIsSavedToTheUserFileAndPublished() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5680, 300);

        Marker arrow = savePointer(s, "Lookout");
        // The description typed in savePointer starts the marker's snippet, followed by a line
        // break.
        assertTrue(arrow.getSnippet().startsWith("over the valley\n"));
        // The marker's tag is the key of its entry in customPointers.
        assertNotNull(s.activity.customPointers.get((Integer) arrow.getTag()));
        String file = new String(Files.readAllBytes(userFile().toPath()), StandardCharsets.UTF_8);
        // The GPX file holds the name as an element, isPublic true inside the JSON description,
        // and the type user.
        assertTrue(file, file.contains("<name>Lookout</name>") && file.contains("\"isPublic\":true")
                && file.contains("<type>user</type>"));
        // The server lists the pointer under this screen's guid.
        assertTrue(server("getMyCustomPointers?guid=" + s.activity.guid).contains("\"title\":\"Lookout\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "de-rDE")
    public void ownPointerIsEditedAndDeletedOnTheServerAndInTheFile() throws Exception {
        // on a phone whose language writes decimal commas
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5680, 300);
        Marker arrow = savePointer(s, "Lookout");
        String file = new String(Files.readAllBytes(userFile().toPath()), StandardCharsets.UTF_8);
        // Even with German decimal commas, the file writes coordinates with a point.
        assertTrue(file, file.contains(" lat=\"25.0") && file.contains(" lon=\"121.5"));

        // Clicking the info window of an own pointer opens its edit dialog.
        s.map.clickInfoWindow(arrow);
        Screen.idle();
        AlertDialog edit = Screen.dialog();
        ((EditText) edit.findViewById(R.id.edit_pointer_name)).setText("Lookout 2");
        Screen.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lookout 2", arrow.getTitle());
        // After the edit the label is checked for white pixels.
        assertTrue(labelDrawnIn(s, arrow, R.color.white));
        assertTrue(server("getMyCustomPointers?guid=" + s.activity.guid).contains("\"title\":\"Lookout 2\""));

        // A long click on the info window asks for confirmation, and the positive button deletes
        // the pointer.
        s.map.longClickInfoWindow(arrow);
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(s.map.getShapes().contains(arrow));
        assertFalse(server("getMyCustomPointers?guid=" + s.activity.guid).contains("Lookout"));
        // Deleting the only pointer leaves no wpt element in the file.
        assertFalse(new String(Files.readAllBytes(userFile().toPath()), StandardCharsets.UTF_8).contains("<wpt"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedPointersLoadAgain_unpublishedOnesTurnPrivate_removedOnesDrop_othersComeFromTheServer() throws Exception {
        File file = userFile();
        // mkdirs returns false if the gpx folder already exists, which would fail this assertion.
        assertTrue(file.getParentFile().mkdirs());
        // The file holds a public user pointer and a pointer of type removed, with an empty JSON
        // description.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><gpx creator=\"garlaro11\" version=\"1.1\">"
                + "<wpt lat=\"25.0295\" lon=\"121.5675\"><time>2026-01-02T03:04:05Z</time><name>Old hut</name>"
                + "<desc>{\"uname\":\"demo\",\"desc\":\"ruins\",\"length\":100,\"angle\":30,\"anchorStart\":false,\"isPublic\":true}</desc>"
                + "<type>user</type></wpt><wpt lat=\"25.0285\" lon=\"121.5685\"><time>2026-01-02T03:05:05Z</time>"
                + "<name>Gone</name><desc>{}</desc><type>removed</type></wpt></gpx>").getBytes(StandardCharsets.UTF_8));

        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5680, 300);

        // The pointer read from the user file belongs to this user, and "Water", which only the
        // server has, does not.
        assertTrue(((JSONObject) s.activity.customPointers.get((Integer) s.marker("Old hut").getTag())).getBoolean("isOwner"));
        assertFalse(((JSONObject) s.activity.customPointers.get((Integer) s.marker("Water").getTag())).getBoolean("isOwner"));
        // own labels are written in red, others' in orange
        assertTrue(labelDrawnIn(s, s.marker("Old hut"), R.color.red) && !labelDrawnIn(s, s.marker("Old hut"), R.color.orange));
        // A pointer owned by another user gets an orange label.
        assertTrue(labelDrawnIn(s, s.marker("Water"), R.color.orange));
        // A waypoint of type removed gets no marker.
        assertNull(s.marker("Gone"));
        // the pointer's icon is as high as its length
        Bitmap icon = icon(s.marker("Old hut"));
        // A length of 100 in the description gives an icon 100 pixels high and 100 wide.
        assertEquals(100, icon.getHeight());
        assertEquals(100, icon.getWidth());
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // After loading, the file is written again: the own pointer is now private and the removed
        // one is gone.
        assertTrue(saved, saved.contains("\"isPublic\":false") && !saved.contains("Gone"));
    }

    @Test
    public void pointerSavedWithAnEmptyTitleTakesTheDefaultName() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0290, 121.5680, 300);

        stroke(s);
        AlertDialog dialog = Screen.dialog();
        // The name field's hint is the default name that an empty title takes.
        CharSequence defaultName = ((EditText) dialog.findViewById(R.id.new_trackname)).getHint();
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(s.marker(defaultName.toString()));
    }

    /** Draws a stroke on the map with the draw button and saves it under the name, as a user would. */
    private static Marker savePointer(Screen s, String name) {
        stroke(s);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.new_trackname)).setText(name);
        ((EditText) dialog.findViewById(R.id.descriptionPointer)).setText("over the valley");
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The marker is found again by the name it was saved under.
        return s.marker(name);
    }

    /** The draw button, a drag over the map's draw panel, and the next frame of the screen. */
    private static void stroke(Screen s) {
        // Clicking glTouchView turns on drawing; the panel to drag over is the last child of the
        // map fragment's container.
        s.activity.findViewById(R.id.glTouchView).performClick();
        ViewGroup container = s.activity.mapFragment.getContainer();
        View panel = container.getChildAt(container.getChildCount() - 1);
        long time = SystemClock.uptimeMillis();
        // A down at (100, 200), a move to (180, 230) and an up at (250, 250) over 200 ms, all
        // sharing one down time, form one stroke.
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 200, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 180, 230, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 250, 250, 0));
        View screen = s.activity.getWindow().getDecorView();
        // Drawing the whole window into a bitmap once gives the frame that follows the stroke;
        // idle then lets the name dialog appear.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Screen.idle();
    }

    /** Whether the pointer's label, as drawn for the map, has text pixels in the colour of the resource. */
    private static boolean labelDrawnIn(Screen s, Marker pointer, int colorId) throws Exception {
        // The pointer's text is a separate marker stored under "label" in its customPointers
        // entry.
        Bitmap bitmap = icon((Marker) ((JSONObject) s.activity.customPointers.get((Integer) pointer.getTag())).get("label"));
        int color = ContextCompat.getColor(s.app, colorId);
        // Every pixel is compared with the exact ARGB value, so only fully coloured pixels count,
        // not blended edges.
        for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {
            if (bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()) == color) return true;
        }
        return false;
    }

    /** The image that the marker shows on the map. */
    private static Bitmap icon(Marker marker) throws Exception {
        // The image is read from the marker's private icon field and the descriptor's bitmap
        // field; a renamed field throws NoSuchFieldException.
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field image = descriptor.getClass().getDeclaredField("bitmap");
        image.setAccessible(true);
        return (Bitmap) image.get(descriptor);
    }

    private static java.util.List<View> views(View view) {
        java.util.List<View> all = new java.util.ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    private static File userFile() {
        // Pointers are saved to gpx/waypoints.gpx under the app's external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gpx/waypoints.gpx");
    }

    private static String server(String call) throws Exception {
        // A plain GET to the server's /garlaro/locationsrv/ path returns the answer as a UTF-8
        // string.
        try (InputStream in = new URL(StandInServer.BASE_URL + "/garlaro/locationsrv/" + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
