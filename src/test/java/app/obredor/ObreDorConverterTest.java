/*
 * Tests ObreDorConverter on small in-memory GPX and KML documents parsed with the JDK DOM parser.
 * Filtering keeps only the waypoints, tracks and placemarks inside a bounding box, and returns the
 * whole document when the bounds are null. gpxToKmlWithStyle turns GPX waypoints and tracks into
 * KML placemarks grouped under Waypoints and Tracks folders, with a style number that shapes the
 * descriptions. writeXmlToFile writes what toXmlString gives. Most checks compare the text of all
 * name elements in document order.
 */
package app.obredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ObreDorConverterTest {
    /**
     * Box from 24 to 26 N and 120 to 122 E. Latitude 30, latitude 40 and the points at 10 E lie
     * outside it.
     */
    private static final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(24, 120), new LatLng(26, 122));

    /**
     * Waypoints in and nodesc and track inside lie in BOUNDS, while out and outside do not. nodesc
     * has ele and time but no desc, so its description has to be built.
     */
    private static final String GPX = "<gpx>"
            + "<wpt lat='25' lon='121'><ele>350.7</ele><name>in</name><desc>hut</desc><time>2024-05-01T02:03:04Z</time></wpt>"
            + "<wpt lat='30' lon='121'><name>out</name></wpt>"
            + "<wpt lat='25.5' lon='121.5'><ele>80</ele><name>nodesc</name><time>2024-05-01T02:03:04Z</time></wpt>"
            + "<trk><name>inside</name><trkseg><trkpt lat='25' lon='121'><ele>10</ele></trkpt><trkpt lat='25.1' lon='121.1'><ele>20</ele></trkpt></trkseg></trk>"
            + "<trk><name>outside</name><trkseg><trkpt lat='40' lon='10'/><trkpt lat='40.1' lon='10.1'/></trkseg></trk>"
            + "</gpx>";

    /**
     * The same in/out split as the GPX, but KML writes lon,lat,alt, so 121.5,25.0 is inside and
     * 10.0,40.0 is not.
     */
    private static final String KML = "<kml><Document>"
            + "<Placemark><name>p-in</name><Point><coordinates>121.5,25.0,100</coordinates></Point></Placemark>"
            + "<Placemark><name>p-out</name><Point><coordinates>10.0,40.0,100</coordinates></Point></Placemark>"
            + "<Placemark><name>l-in</name><LineString><coordinates>121,25,0 121.1,25.1,0</coordinates></LineString></Placemark>"
            + "<Placemark><name>l-out</name><LineString><coordinates>10,40,0 10.1,40.1,0</coordinates></LineString></Placemark>"
            + "</Document></kml>";

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Joins the text of each name element with ';', so folder names added by the converter show up
     * among the placemark names.
     */
    private static String names(Document doc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < doc.getElementsByTagName("name").getLength(); i++) {
            sb.append(doc.getElementsByTagName("name").item(i).getTextContent()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void filterGpxKeepsWaypointsAndTracksInsideBounds() throws Exception {
        // The track with both points in the box is kept; the one at 40 N is dropped, as is
        // waypoint out at 30 N.
        Document out = ObreDorConverter.filterGpx(parse(GPX), BOUNDS);
        assertEquals("in;nodesc;inside;", names(out));
    }

    @Test
    public void filterGpxWithoutBoundsReturnsTheWholeDocument() throws Exception {
        Document out = ObreDorConverter.filterGpx(parse(GPX), null);
        // Null bounds mean no filtering: all five names stay and the root is still gpx.
        assertEquals("in;out;nodesc;inside;outside;", names(out));
        assertEquals("gpx", out.getDocumentElement().getTagName());
    }

    @Test
    public void gpxToKmlFiltersPlacemarksIntoFolders() throws Exception {
        // Given a KML document, this keeps the placemarks inside BOUNDS and regroups them into a
        // Waypoints folder and a Tracks folder, and adds two Style elements.
        Document out = ObreDorConverter.gpxToKml(parse(KML), BOUNDS);
        assertEquals("Waypoints;p-in;Tracks;l-in;", names(out));
        assertEquals(2, out.getElementsByTagName("Style").getLength());
    }

    @Test
    public void gpxToKmlWithoutBoundsReturnsTheWholeKml() throws Exception {
        // Without bounds the KML comes back as it was, with no folders added.
        Document out = ObreDorConverter.gpxToKml(parse(KML), null);
        assertEquals("p-in;p-out;l-in;l-out;", names(out));
    }

    @Test
    public void gpxToKmlWithStyleBuildsPlacemarks() throws Exception {
        // No bounds are taken here, so out and outside are converted too. Points use the #waypoint
        // style and tracks use #multiTrack.
        Document out = ObreDorConverter.gpxToKmlWithStyle(parse(GPX), 2);
        assertEquals("Waypoints;in;out;nodesc;Tracks;inside;outside;", names(out));
        Element first = (Element) out.getElementsByTagName("Placemark").item(0);
        assertEquals("#waypoint", first.getElementsByTagName("styleUrl").item(0).getTextContent());
        // GPX lat 25, lon 121, ele 350.7 becomes KML order lon,lat,ele: 121,25,350.7. The desc
        // text hut becomes the description.
        assertEquals("121,25,350.7", first.getElementsByTagName("coordinates").item(0).getTextContent());
        assertEquals("hut", first.getElementsByTagName("description").item(0).getTextContent());
        Element track = (Element) out.getElementsByTagName("Placemark").item(3);
        assertEquals("#multiTrack", track.getElementsByTagName("styleUrl").item(0).getTextContent());
        // Track points are joined by single spaces, each written as lon,lat,ele.
        assertEquals("121,25,10 121.1,25.1,20", track.getElementsByTagName("coordinates").item(0).getTextContent());
        assertTrue(out.getElementsByTagName("href").item(0).getTextContent().endsWith("pink-circle.png"));
        Element nodesc = (Element) out.getElementsByTagName("Placemark").item(2);
        // Without a desc, style 2 builds a description ending in H plus the elevation in metres:
        // ele 80 gives H80m.
        assertTrue(nodesc.getElementsByTagName("description").item(0).getTextContent().endsWith("H80m"));
    }

    @Test
    public void styleOneAddsTimeAndElevationToAPlainDescription() throws Exception {
        // Style 1 appends the time and H plus the elevation without its fraction, so 350.7 gives
        // H350m. The regex leaves the day and hour open, so the check does not hang on the time
        // zone used to format the time.
        Document out = ObreDorConverter.gpxToKmlWithStyle(parse(GPX), 1);
        String desc = out.getElementsByTagName("description").item(0).getTextContent();
        assertTrue(desc, desc.matches("hut \\d{4}-05-0\\d \\d\\d:03:04 H350m"));
    }

    @Test
    public void writesWhatWasBuilt() throws Exception {
        Document kml = ObreDorConverter.gpxToKmlWithStyle(parse(GPX), 0);
        File file = File.createTempFile("out", ".kml");
        // writeXmlToFile returns true once written. The file must equal toXmlString as UTF-8 and
        // parse back to the same names.
        assertTrue(ObreDorConverter.writeXmlToFile(file.getPath(), kml));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals(ObreDorConverter.toXmlString(kml), written);
        assertEquals(names(kml), names(parse(written)));
        // A null document turns into an empty string.
        assertEquals("", ObreDorConverter.toXmlString(null));
    }
}
