/*
 * Converts and trims GPS track data held as DOM trees. filterGpx copies the waypoints and tracks
 * of a GPX document that fall inside a LatLngBounds into a fresh GPX document. gpxToKml does the
 * same for the Placemarks of a KML document. gpxToKmlWithStyle rebuilds a GPX document as KML
 * under one of three style templates picked by an integer. Each of these parses a fixed XML
 * template string into a new Document and imports deep copies of the chosen source nodes, so the
 * source tree is left untouched; the remaining methods serialize a finished Document to a byte
 * stream, a single-line string or a file, and parse, XPath and transform errors are logged and
 * surface as null, empty output or false.
 */
package app.obredor;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Declared abstract with only static members, so it acts as a holder for the conversion functions
 * and cannot be instantiated directly.
 */
public abstract class ObreDorConverter {
    /**
     * Returns a new GPX 1.1 document whose root holds each track that passes the sampling test
     * below and each waypoint strictly inside bounds, in source document order. Other top-level
     * content such as metadata or routes is not carried over. A null bounds returns a full copy of
     * the source root instead, and a template parse failure returns null.
     */
    public static Document filterGpx(Document gpx, LatLngBounds bounds) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // The template is an empty gpx root carrying the GPX 1.1 namespace; selected nodes are
        // appended to it as direct children.
        InputSource input = new InputSource(new StringReader("<?xml version='1.0' encoding='UTF-8'?> " +
                "   <gpx xmlns='http://www.topografix.com/GPX/1/1' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'  xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>   " +
                " </gpx>"));
        org.w3c.dom.Document document = null;
        try {
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            document = documentBuilder.parse(input);
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        // Null means the template could not be parsed; callers get null rather than an empty
        // document.
        if (document == null) return null;

        if (bounds == null) {
            // With no bounds the template root is swapped for a deep copy of the source root, so
            // the result is the whole input, namespace declarations included, owned by the new
            // document.
            document.replaceChild(document.importNode(gpx.getDocumentElement(), true), document.getDocumentElement());
            return document;
        }

        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodesFilter = null;
        try {
            // The union selects every trk unfiltered and only the wpt elements whose lat and lon
            // attributes lie strictly between the bounds edges. XPath converts the attribute
            // strings to numbers, so a missing or non-numeric attribute drops the point. Tracks
            // are filtered afterwards in Java. A failing expression leaves nodesFilter null, which
            // yields an empty gpx root.
            nodesFilter = (NodeList) xPath.evaluate("//trk|//wpt[@lat > " + bounds.southwest.latitude + " and @lat <" + bounds.northeast.latitude + " and @lon <" + bounds.northeast.longitude + " and @lon >" + bounds.southwest.longitude + "]", gpx, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.d("Hello", "xpath error: " + e.getMessage());
        }

        if (nodesFilter != null) Log.d("Hello", "after filter:" + nodesFilter.getLength());

        Element element = document.getDocumentElement();

        if (nodesFilter != null && nodesFilter.getLength() > 0) {
            for (int i = 0; i < nodesFilter.getLength(); i++) {
                Element elementFilter = (Element) nodesFilter.item(i);

                // Waypoints were already bounded by the XPath predicate and go straight to the
                // import; only tracks need this extra test.
                if (elementFilter.getTagName().equals("trk")) {
                    // a track is kept if its first point, or for long segments one of the quarter points, lies in bounds
                    NodeList trkseg = elementFilter.getElementsByTagName("trkseg");
                    boolean hit = false;
                    for (int j = 0; j < trkseg.getLength(); j++) {
                        Element elementTrkseg = (Element) trkseg.item(j);
                        NodeList trkpt = elementTrkseg.getElementsByTagName("trkpt");
                        int len = trkpt.getLength();
                        // Segments with zero or one point never count toward a hit, so a track
                        // made only of such segments is dropped.
                        if (len > 1) {
                            if (isInBounds(bounds, (Element) trkpt.item(0))) {
                                hit = true;
                                // This break leaves the segment loop at the first segment whose
                                // starting point is inside.
                                break;
                            } else if (len > 50) {
                                for (int k = 1; k <= 4; k++) {
                                    if (isInBounds(bounds, (Element) trkpt.item(len * k / 4 - 1))) {
                                        hit = true;
                                        // This break only ends the quarter loop; the segment loop
                                        // keeps running with hit already true, which does not
                                        // change the outcome.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A track whose segments all miss is not copied.
                    if (!hit) continue;
                }

                // importNode makes a deep copy owned by the new document; appending the source
                // node itself would throw, since it belongs to another document.
                Node newNode = document.importNode(elementFilter, true);
                element.appendChild(newNode);
            }
        }

        return document;
    }

    /**
     * Reads KML elements (Placemark, Point, LineString, Style, StyleMap) from the source and
     * returns a new KML document. Its Document element holds a Waypoints folder of point
     * Placemarks strictly inside bounds, a Tracks folder of line Placemarks that pass the sampling
     * test, then copies of every Style and StyleMap. Folders with nothing to hold are not created.
     * Null bounds returns a full copy of the source root; a template parse failure returns null.
     */
    public static Document gpxToKml(Document gpx, LatLngBounds bounds) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // The template already defines the multiTrack and waypoint styles; source styles copied
        // later are appended after the folders, next to these.
        InputSource input = new InputSource(new StringReader("<?xml version='1.0' encoding='UTF-8'?> " +
                "   <kml xmlns='http://www.opengis.net/kml/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>   " +
                " <Document>" +
                "        <Style id='multiTrack'>" +
                "            <LineStyle>" +
                "                    <color>90FF0000</color>" +
                "                    <width>11</width>" +
                "            </LineStyle>" +
                "        </Style>" +
                "        <Style id='waypoint'>" +
                "            <IconStyle>" +
                "                <scale>1</scale>" +
                "                    <Icon>" +
                "                        <href>https://maps.google.com/mapfiles/kml/paddle/blu-circle.png</href>" +
                "                    </Icon>" +
                "            </IconStyle>" +
                "        </Style>" +
                "    </Document>" +
                "    </kml>"));
        org.w3c.dom.Document document = null;
        try {
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            document = documentBuilder.parse(input);
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        if (document == null) return null;

        if (bounds == null) {
            // As in filterGpx, null bounds yields a full copy of the source root, here a KML root.
            document.replaceChild(document.importNode(gpx.getDocumentElement(), true), document.getDocumentElement());
            return document;
        }

        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList nodesFilter = null;
        try {
            double north = bounds.northeast.latitude;
            double east = bounds.northeast.longitude;
            double south = bounds.southwest.latitude;
            double west = bounds.southwest.longitude;
            // The text before the first comma of each coordinates element is compared against west
            // and east, and the text between the first and second comma against south and north,
            // all with strict inequalities after XPath's number conversion. For "121.5,25.0,300"
            // that is lon 121.5 and lat 25.0.
            String filter = "//Placemark[substring-before(Point/coordinates, ',') > " + west + " and substring-before(Point/coordinates, ',') < " + east + " and substring-before(substring-after(Point/coordinates, ','), ',') > " + south + " and substring-before(substring-after(Point/coordinates, ','), ',') < " + north + "]";
            nodesFilter = (NodeList) xPath.evaluate(filter, gpx, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.d("Hello", "xpath error: " + e.getMessage());
        }

        if (nodesFilter != null) {
            Log.d("Hello", "after filter:" + nodesFilter.getLength());
        }

        Element element = document.getDocumentElement();
        NodeList nodeList = element.getElementsByTagName("Document");
        // Folders and styles go inside the template's single Document element, not under the kml
        // root.
        element = (Element) nodeList.item(0);

        Element wptFolder;
        Element newElement;
        if (nodesFilter != null && nodesFilter.getLength() > 0) {
            // appendChild returns the appended node, so the new Folder can be captured and filled
            // in one step.
            wptFolder = (Element) element.appendChild(document.createElement("Folder"));
            newElement = (Element) wptFolder.appendChild(document.createElement("name"));
            newElement.setTextContent("Waypoints");
            for (int i = 0; i < nodesFilter.getLength(); i++) {
                Element elementFilter = (Element) nodesFilter.item(i);

                Node newNode = document.importNode(elementFilter, true);
                wptFolder.appendChild(newNode);
            }
        }

        // Reset so that a failed track query cannot reuse the waypoint result.
        nodesFilter = null;
        try {
            // Any Placemark with a LineString anywhere beneath it is a candidate, including one
            // nested in a MultiGeometry; only the first LineString's first coordinates element is
            // examined below.
            String filter = "//Placemark[descendant::LineString]";
            nodesFilter = (NodeList) xPath.evaluate(filter, gpx, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.d("Hello", "xpath error: " + e.getMessage());
        }

        Element trkFolder;
        if (nodesFilter != null && nodesFilter.getLength() > 0) {
            trkFolder = (Element) element.appendChild(document.createElement("Folder"));
            newElement = (Element) trkFolder.appendChild(document.createElement("name"));
            newElement.setTextContent("Tracks");
            for (int i = 0; i < nodesFilter.getLength(); i++) {
                Element elementFilter = (Element) nodesFilter.item(i);
                NodeList nodes = elementFilter.getElementsByTagName("LineString");
                if (nodes.getLength() == 0) continue;
                nodes = ((Element) nodes.item(0)).getElementsByTagName("coordinates");
                if (nodes.getLength() == 0) continue;
                String lineStr = nodes.item(0).getTextContent().trim();
                // Tuples are separated by whitespace of any length, so "121.5,25.0,10
                // 121.6,25.1,12" gives two entries; the trim above keeps leading whitespace from
                // producing an empty first entry.
                String[] coordinates = lineStr.split("\\s+");
                int len = coordinates.length;
                // A line of fewer than two points is skipped, and so is an empty coordinates
                // element, whose trimmed text splits into one empty entry.
                if (len < 2) continue;
                // a line is kept if its first point, or for long lines one of the quarter points, lies in bounds
                if (isOutsideBounds(bounds, coordinates[0].split(","))) {
                    // Lines under 50 tuples whose first point is outside are dropped without
                    // sampling. At 50 or more the quarter points are tried; for len = 60 those are
                    // indices 14, 29, 44 and 59.
                    if (len < 50) continue;
                    boolean hit = false;
                    for (int k = 1; k <= 4; k++) {
                        // isOutsideBounds reports true for a tuple with fewer than two parts, so
                        // such a sample never counts as a hit.
                        if (!isOutsideBounds(bounds, coordinates[len * k / 4 - 1].split(","))) {
                            hit = true;
                            break;
                        }
                    }
                    if (!hit) continue;
                }

                Node newNode = document.importNode(elementFilter, true);
                trkFolder.appendChild(newNode);
            }
        }

        nodesFilter = null;
        try {
            // Every Style and StyleMap anywhere in the source is copied to the end of the Document
            // element, so styleUrl references carried by the copied Placemarks can find their
            // targets; the template's own styles stay in front.
            String filter = "//Style|//StyleMap";
            nodesFilter = (NodeList) xPath.evaluate(filter, gpx, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.d("Hello", "xpath error: " + e.getMessage());
        }

        if (nodesFilter != null && nodesFilter.getLength() > 0) {
            for (int i = 0; i < nodesFilter.getLength(); i++) {
                Element elementFilter = (Element) nodesFilter.item(i);

                Node newNode = document.importNode(elementFilter, true);
                element.appendChild(newNode);
            }
        }

        return document;
    }

    /**
     * Builds KML from a GPX document without any bounds filter. Each wpt becomes a point Placemark
     * in a Waypoints folder, and each trkseg with two or more trkpt becomes a line Placemark in a
     * Tracks folder. All of them point at the waypoint and multiTrack styles of the template
     * chosen by waypointStyle. Returns null if the template cannot be parsed.
     */
    public static Document gpxToKmlWithStyle(Document gpx, int waypointStyle) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        InputSource input = getStyleSource(waypointStyle);
        org.w3c.dom.Document document = null;
        try {
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            document = documentBuilder.parse(input);
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        if (document == null) return null;

        Element element = document.getDocumentElement();
        NodeList nodeList = element.getElementsByTagName("Document");
        element = (Element) nodeList.item(0);

        // getElementsByTagName searches the whole source tree by tag name, so wpt elements at any
        // depth are converted, in document order.
        nodeList = gpx.getDocumentElement().getElementsByTagName("wpt");
        if (nodeList != null && nodeList.getLength() > 0) {
            Element wptFolder = (Element) element.appendChild(document.createElement("Folder"));
            if (wptFolder == null) return null;
            // matches an elevation already written in the description
            Pattern pattern = Pattern.compile("\\d+[m|公尺]", Pattern.CASE_INSENSITIVE);
            Element newElement = (Element) wptFolder.appendChild(document.createElement("name"));
            newElement.setTextContent("Waypoints");
            // Source times are read as UTC in the GPX "Z" form and written back with dateFormat,
            // which keeps the default time zone, so descriptions show device-local time.
            SimpleDateFormat dateFormatZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormatZ.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element wpt = (Element) nodeList.item(i);

                Element placeMark = (Element) wptFolder.appendChild(document.createElement("Placemark"));
                String name = "";
                Element childElement = (Element) placeMark.appendChild(document.createElement("name"));
                NodeList nodes = wpt.getElementsByTagName("name");
                if (nodes.getLength() > 0) name = nodes.item(0).getTextContent();
                childElement.setTextContent(name);
                childElement = (Element) placeMark.appendChild(document.createElement("styleUrl"));
                childElement.setTextContent("#waypoint");
                childElement = (Element) placeMark.appendChild(document.createElement("Point"));
                Element coordinatesElement = (Element) childElement.appendChild(document.createElement("coordinates"));
                NodeList elevation = wpt.getElementsByTagName("ele");
                // A waypoint without ele gets elevation "0", which also suppresses the height
                // suffix further down.
                String ele = (elevation.getLength() > 0) ? elevation.item(0).getTextContent() : "0";
                // A KML tuple orders longitude, latitude, elevation, the reverse of the GPX
                // attribute order; the attribute strings are copied without parsing.
                coordinatesElement.setTextContent(wpt.getAttribute("lon") + "," + wpt.getAttribute("lat") + "," + ele);
                childElement = (Element) placeMark.appendChild(document.createElement("description"));
                String desc = "";
                nodes = wpt.getElementsByTagName("desc");
                if (nodes.getLength() > 0) desc = nodes.item(0).getTextContent();
                // With no description, one is made from the time and the elevation. A time parsed
                // as UTC becomes local "yyyy-MM-dd HH:mm:ss", and ele "1234.7" adds " H1234m",
                // with the int cast dropping the fraction. Without a time the result starts with
                // that space, as in " H1234m".
                if (desc.isEmpty()) {
                    nodes = wpt.getElementsByTagName("time");
                    String time = "";
                    if (nodes.getLength() > 0) time = nodes.item(0).getTextContent();
                    if (!time.isEmpty()) {
                        try {
                            Date date = dateFormatZ.parse(time);
                            if (date != null) {
                                desc = dateFormat.format(date);
                            }
                        } catch (ParseException e) {
                            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                        }
                    }
                    // A non-numeric ele makes Float.parseFloat throw NumberFormatException, which
                    // this method does not catch.
                    if (!ele.isEmpty() && !ele.equals("0"))
                        desc += " H" + (int) Float.parseFloat(ele) + "m";
                } else if (waypointStyle == 1) {
                    // The pattern test runs on the description as written, before any time is
                    // appended, so only text already in the description can suppress the height.
                    boolean hit = pattern.matcher(desc).find();
                    try {
                        // The ParsePosition overload returns null instead of throwing when desc
                        // does not start with a UTC timestamp, so the time is appended only when
                        // the description does not already begin with one.
                        if (dateFormatZ.parse(desc, new ParsePosition(0)) == null) {
                            nodes = wpt.getElementsByTagName("time");
                            String time = "";
                            if (nodes.getLength() > 0) time = nodes.item(0).getTextContent();
                            if (!time.isEmpty()) {
                                // This overload throws ParseException for a malformed time; the
                                // catch then skips only the time, and the height step below still
                                // runs.
                                Date date = dateFormatZ.parse(time);
                                if (date != null) {
                                    desc += " " + dateFormat.format(date);
                                }
                            }
                        }
                    } catch (ParseException e) {
                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                    }

                    if (!hit && !ele.isEmpty() && !ele.equals("0"))
                        desc += " H" + (int) Float.parseFloat(ele) + "m";
                }
                childElement.setTextContent(desc);
            }
        }

        nodeList = gpx.getDocumentElement().getElementsByTagName("trk");
        if (nodeList.getLength() > 0) {
            Element trkFolder = (Element) element.appendChild(document.createElement("Folder"));
            if (trkFolder == null) return null;
            Element newElement = (Element) trkFolder.appendChild(document.createElement("name"));
            newElement.setTextContent("Tracks");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element trk = (Element) nodeList.item(i);
                NodeList trkseg = trk.getElementsByTagName("trkseg");
                for (int j = 0; j < trkseg.getLength(); j++) {
                    Element elementTrkseg = (Element) trkseg.item(j);
                    NodeList trkpt = elementTrkseg.getElementsByTagName("trkpt");
                    // A segment needs at least two points to form a line; shorter segments produce
                    // no Placemark.
                    if (trkpt.getLength() < 2) continue;

                    // Each qualifying segment becomes its own Placemark, so a track with three
                    // such segments yields three Placemarks sharing one name.
                    Element placeMark = (Element) trkFolder.appendChild(document.createElement("Placemark"));
                    String name = "";
                    Element childElement = (Element) placeMark.appendChild(document.createElement("name"));
                    // The name is the first name element anywhere under the trk, looked up again
                    // for every segment.
                    NodeList nodes = ((Element) nodeList.item(i)).getElementsByTagName("name");
                    if (nodes.getLength() > 0) name = nodes.item(0).getTextContent();
                    childElement.setTextContent(name);
                    childElement = (Element) placeMark.appendChild(document.createElement("styleUrl"));
                    childElement.setTextContent("#multiTrack");

                    Element lineString = (Element) placeMark.appendChild(document.createElement("LineString"));
                    Element trkptElement = (Element) trkpt.item(0);
                    NodeList elevation = trkptElement.getElementsByTagName("ele");
                    String ele = (elevation.getLength() > 0) ? elevation.item(0).getTextContent() : "0";
                    // The first tuple is written without a leading space and each later one with
                    // it, giving a single-space-separated list such as "121.5,25.0,10
                    // 121.6,25.1,12", the same form that gpxToKml splits on whitespace.
                    String lineStr = String.format("%s,%s,%s", trkptElement.getAttribute("lon"), trkptElement.getAttribute("lat"), ele);
                    StringBuilder lineStrBuilder = new StringBuilder(lineStr);
                    for (int k = 1; k < trkpt.getLength(); k++) {
                        trkptElement = (Element) trkpt.item(k);
                        elevation = trkptElement.getElementsByTagName("ele");
                        ele = (elevation.getLength() > 0) ? elevation.item(0).getTextContent() : "0";
                        lineStr = String.format(" %s,%s,%s", trkptElement.getAttribute("lon"), trkptElement.getAttribute("lat"), ele);
                        lineStrBuilder.append(lineStr);
                    }
                    childElement = (Element) lineString.appendChild(document.createElement("coordinates"));
                    childElement.setTextContent(lineStrBuilder.toString());
                }
            }
        }

        return document;
    }

    /**
     * Serializes the document with an identity Transformer into memory and returns a stream over
     * those bytes. The whole output is held in memory, and toByteArray makes a second copy.
     * Returns null for a null document, one without a root element, or a failed transform.
     */
    public static InputStream toInputStream(org.w3c.dom.Document input) {
        if (input != null && input.getDocumentElement() != null) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                ByteArrayOutputStream kmlStream = new ByteArrayOutputStream();
                StreamResult streamResult = new StreamResult(kmlStream);
                transformer.transform(new DOMSource(input), streamResult);
                return new ByteArrayInputStream(kmlStream.toByteArray());
            } catch (Exception e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }

        return null;
    }

    /**
     * Serializes to a string and removes every carriage return and line feed. This also strips
     * line breaks inside text content such as descriptions, not only those between tags. Returns
     * "" for a null document, one without a root, or a failed transform, so these cases cannot be
     * told apart by the result.
     */
    public static String toXmlString(org.w3c.dom.Document input) {
        String xmlString = "";
        if (input != null && input.getDocumentElement() != null) {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StringWriter stringWriter = new StringWriter();
                transformer.transform(new DOMSource(input), new StreamResult(stringWriter));
                xmlString = stringWriter.getBuffer().toString().replaceAll("[\n\r]", "");
            } catch (Exception e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }
        return xmlString;
    }

    /**
     * Parses lat and lon as doubles and defers to LatLngBounds.contains, which includes the edges
     * and handles bounds that cross the 180th meridian; a missing or non-numeric attribute throws
     * NumberFormatException.
     */
    public static boolean isInBounds(LatLngBounds bounds, Element trkpt) {
        return bounds.contains(new LatLng(Double.parseDouble(trkpt.getAttribute("lat")), Double.parseDouble(trkpt.getAttribute("lon"))));
    }

    // coordinate is a KML "lon,lat[,ele]" tuple split at the commas
    public static boolean isOutsideBounds(LatLngBounds bounds, String[] coordinate) {
        // Index 1 is the latitude and index 0 the longitude. A tuple with fewer than two parts
        // counts as outside without parsing, while non-numeric parts throw NumberFormatException.
        return coordinate.length < 2 || !bounds.contains(new LatLng(Double.parseDouble(coordinate[1]), Double.parseDouble(coordinate[0])));
    }

    /**
     * Picks the KML template by style number: 1 and 2 have their own templates, and every other
     * value, including 0 and negatives, falls to the default, which matches gpxToKml's built-in
     * template. Each template defines the multiTrack and waypoint style ids that the generated
     * Placemarks refer to. A new InputSource is built per call because its reader can be consumed
     * only once.
     */
    private static InputSource getStyleSource(int style) {
        String kmlStr;
        switch (style) {
            case 1:
                // white stars
                kmlStr = "<?xml version='1.0' encoding='UTF-8'?> " +
                        "   <kml xmlns='http://www.opengis.net/kml/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>   " +
                        " <Document>" +
                        "        <Style id='multiTrack'>" +
                        "            <LineStyle>" +
                        "                    <color>90C00000</color>" +
                        "                    <width>11</width>" +
                        "            </LineStyle>" +
                        "        </Style>" +
                        "        <Style id='waypoint'>" +
                        "            <IconStyle>" +
                        "                <scale>2</scale>" +
                        "                    <Icon>" +
                        "                        <href>https://maps.google.com/mapfiles/kml/paddle/wht-stars-lv.png</href>" +
                        "                    </Icon>" +
                        "            </IconStyle>" +
                        "        </Style>" +
                        "    </Document>" +
                        "    </kml>";
                break;
            case 2:
                // pink circle
                kmlStr = "<?xml version='1.0' encoding='UTF-8'?> " +
                        "   <kml xmlns='http://www.opengis.net/kml/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>   " +
                        " <Document>" +
                        "        <Style id='multiTrack'>" +
                        "            <LineStyle>" +
                        "                    <color>C000FF00</color>" +
                        "                    <width>11</width>" +
                        "            </LineStyle>" +
                        "        </Style>" +
                        "        <Style id='waypoint'>" +
                        "            <IconStyle>" +
                        "                <scale>1.2</scale>" +
                        "                    <Icon>" +
                        "                        <href>https://maps.google.com/mapfiles/kml/paddle/pink-circle.png</href>" +
                        "                    </Icon>" +
                        "            </IconStyle>" +
                        "        </Style>" +
                        "    </Document>" +
                        "    </kml>";
                break;
            default:
                // blue circle
                kmlStr = "<?xml version='1.0' encoding='UTF-8'?> " +
                        "   <kml xmlns='http://www.opengis.net/kml/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>   " +
                        " <Document>" +
                        "        <Style id='multiTrack'>" +
                        "            <LineStyle>" +
                        "                    <color>90FF0000</color>" +
                        "                    <width>11</width>" +
                        "            </LineStyle>" +
                        "        </Style>" +
                        "        <Style id='waypoint'>" +
                        "            <IconStyle>" +
                        "                <scale>1</scale>" +
                        "                    <Icon>" +
                        "                        <href>https://maps.google.com/mapfiles/kml/paddle/blu-circle.png</href>" +
                        "                    </Icon>" +
                        "            </IconStyle>" +
                        "        </Style>" +
                        "    </Document>" +
                        "    </kml>";
        }

        return new InputSource(new StringReader(kmlStr));
    }

    /**
     * Writes the single-line string from toXmlString with FileWriter, which encodes with the
     * platform default charset. If serialization fails, toXmlString gives "", so an empty file is
     * still written and true returned; false means only that opening or writing the file failed.
     */
    public static boolean writeXmlToFile(String filePath, org.w3c.dom.Document input) {
        try (FileWriter fileWriter = new FileWriter(filePath)) {
            fileWriter.write(toXmlString(input));
            return true;
        } catch (Exception e) {
            Log.d("Hello", "Write XMLDOM to File error :" + e.getMessage());
            return false;
        }
    }
}
