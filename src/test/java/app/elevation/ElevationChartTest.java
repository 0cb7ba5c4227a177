/*
 * Robolectric tests for the elevation chart activity. Each test writes GPX files into the app's
 * files directory and starts the activity with an intent extra that maps file path to track name.
 * The tests then inspect the ViewPager2 pages. Each page's root view holds a totals TextView at
 * child 0 and a ProfileView at child 1, whose distance and elevation fields are checked. The
 * toolbar title follows the selected page, and the first toolbar menu item makes the activity
 * finish.
 */
package app.elevation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cc.garlaro.garlaro11.ElevationChart;
import cc.garlaro.garlaro11.R;

@RunWith(RobolectricTestRunner.class)
public class ElevationChartTest {

    /**
     * Wraps the given trkpt elements in a GPX 1.1 document with one track and one segment, and
     * returns the file path, which is the key the activity is given.
     */
    private String writeGpx(String name, String points) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><gpx xmlns='http://www.topografix.com/GPX/1/1'>"
                + "<trk><trkseg>" + points + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    // the chart started as the map screen starts it, with a map of GPX path to track name
    private ElevationChart start(HashMap<String, String> tracks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElevationChart.class).putExtra("tracks", tracks);
        ActivityController<ElevationChart> controller = Robolectric.buildActivity(ElevationChart.class, intent).setup();
        // Idling the main looper runs the pending fragment transactions, so the pages exist before
        // the test looks them up by tag.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private ElevationFragment.ProfileView profile(Fragment page) {
        // Child 1 of the page's root is taken as the profile; the cast fails if the page layout
        // puts something else there.
        return (ElevationFragment.ProfileView) ((ViewGroup) page.requireView()).getChildAt(1);
    }

    private String totals(Fragment page) {
        return ((TextView) ((ViewGroup) page.requireView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void showsOnePagePerTrackWithItsElevationProfile() throws Exception {
        HashMap<String, String> tracks = new HashMap<>();
        // 0.01 degree of latitude is about 1112 m
        tracks.put(writeGpx("hill.gpx", "<trkpt lat='25.00' lon='121.5'><ele>100</ele></trkpt>"
                + "<trkpt lat='25.01' lon='121.5'><ele>350.5</ele></trkpt>"
                + "<trkpt lat='25.02' lon='121.5'></trkpt>"
                + "<trkpt lat='25.03' lon='121.5'><ele>200</ele></trkpt>"), "Hill");
        tracks.put(writeGpx("flat.gpx", "<trkpt lat='0' lon='0'><ele>5</ele></trkpt>"
                + "<trkpt lat='0' lon='0.01'><ele>5</ele></trkpt>"), "Flat");
        ElevationChart chart = start(tracks);

        ViewPager2 pager = chart.findViewById(R.id.view_pager_track);
        assertEquals(2, pager.getAdapter().getItemCount());
        // HashMap iteration order is not insertion order, so page i is matched against the i-th
        // key of the same map the intent carried.
        Object[] keys = tracks.keySet().toArray();
        assertEquals(tracks.get(keys[0]), ((TextView) chart.findViewById(R.id.txtElevationChartTitle)).getText().toString());

        for (int i = 0; i < keys.length; i++) {
            // FragmentStateAdapter tags each page fragment with "f" plus its item id, which here
            // is the position.
            Fragment page = chart.getSupportFragmentManager().findFragmentByTag("f" + i);
            ElevationFragment.ProfileView profile = profile(page);
            assertTrue(totals(page).startsWith(tracks.get(keys[i]) + "\n"));
            if (tracks.get(keys[i]).equals("Hill")) {
                // the point without ele counts for the distance only
                assertEquals(3, profile.distances.length);
                // Three legs of about 1112 m give 3336 m, and 3336 m shows as 3.34 km. The 5 m
                // tolerance allows for the distance formula.
                assertEquals(3336, profile.maxDistance, 5);
                assertEquals(100, profile.minElevation, 0);
                assertEquals(350.5, profile.maxElevation, 0);
                assertTrue(totals(page).contains("3.34 km"));
            } else {
                // Two points give two samples; 0.01 degree of longitude on the equator is also
                // about 1112 m.
                assertEquals(2, profile.distances.length);
                assertEquals(1112, profile.maxDistance, 2);
            }
        }

        // false skips the scroll animation; idling lets the page-change callback set the new
        // title.
        pager.setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(tracks.get(keys[1]), ((TextView) chart.findViewById(R.id.txtElevationChartTitle)).getText().toString());

        // Performs the first toolbar menu item through MenuBuilder, as a tap would, and expects
        // the activity to finish.
        Toolbar toolbar = chart.findViewById(R.id.toolbar_elevation);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
        assertTrue(chart.isFinishing());
    }

    @Test
    public void startedWithoutTracksShowsNoPage() {
        // No tracks extra at all: the activity still starts and its pager has no pages.
        ElevationChart chart = Robolectric.buildActivity(ElevationChart.class).setup().get();
        assertEquals(0, ((ViewPager2) chart.findViewById(R.id.view_pager_track)).getAdapter().getItemCount());
    }

    @Test
    public void trackWithoutPointsShowsNoDataInsteadOfAChart() throws Exception {
        HashMap<String, String> tracks = new HashMap<>();
        // An empty trkseg yields a track with no points.
        tracks.put(writeGpx("empty.gpx", ""), "Empty");
        ElevationChart chart = start(tracks);

        Fragment page = chart.getSupportFragmentManager().findFragmentByTag("f0");
        assertEquals(0, profile(page).distances.length);
        // The totals then hold the track name and, on the second line, the no-data string. The
        // profile gets empty arrays.
        assertEquals("Empty\n" + chart.getString(R.string.no_elevation_data), totals(page));
    }
}
