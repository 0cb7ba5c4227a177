// Stand-in for the map side of the app's own server: accounts and their map lists, maps with
// their images and tracks, topics, service.json with tiles and weather images, and the login page.
package cc.garlaro.garlaro11.server;

import static cc.garlaro.garlaro11.server.StandInServer.BASE_URL;
import static cc.garlaro.garlaro11.server.StandInServer.bound;
import static cc.garlaro.garlaro11.server.StandInServer.bytes;
import static cc.garlaro.garlaro11.server.StandInServer.contains;
import static cc.garlaro.garlaro11.server.StandInServer.escapeXml;
import static cc.garlaro.garlaro11.server.StandInServer.failure;
import static cc.garlaro.garlaro11.server.StandInServer.html;
import static cc.garlaro.garlaro11.server.StandInServer.intersects;
import static cc.garlaro.garlaro11.server.StandInServer.json;
import static cc.garlaro.garlaro11.server.StandInServer.notFound;
import static cc.garlaro.garlaro11.server.StandInServer.now;
import static cc.garlaro.garlaro11.server.StandInServer.object;
import static cc.garlaro.garlaro11.server.StandInServer.png;
import static cc.garlaro.garlaro11.server.StandInServer.redirect;
import static cc.garlaro.garlaro11.server.StandInServer.toJson;

import cc.garlaro.garlaro11.server.StandInServer.Reply;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MapService {
    private static final class Account {
        int id;
        String name, password;
        final Set<Integer> maps = new LinkedHashSet<>();
        final Set<String> serials = new HashSet<>(), sessions = new HashSet<>();
    }

    /** A map: a source image placed by control points (none when width is 0), base and custom images, a referred map and a track. */
    private static final class MapData {
        int id, width, height, referId;
        String name, author, bound, baseBound, referBound;
        List<Object> ctrls;
        final Map<Integer, Object[]> bases = new LinkedHashMap<>();    // id → {name, zoom}
        final Map<Integer, Object[]> customs = new LinkedHashMap<>();  // id → {name, bound, width, height, ctrls list}
        double[][] track;                                              // {lat, lon, ele} points
    }

    private static final class Topic {
        int id, ele, views;
        String name, description, logo, website, feedurl;
        double lat, lng;
        long lastActivity, lastMessageTime;
        String lastMessage;
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, MapData> maps = new LinkedHashMap<>();
    private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();         // "source/101", "base/101/1", "layer/1", "files/…"
    private final Map<String, String> weatherBounds = new LinkedHashMap<>();
    private final Map<String, Object> onlineMaps = new LinkedHashMap<>();
    private final List<Object> offlineLinks = new ArrayList<>();

    MapService() {
        Account demo = new Account();
        demo.id = 7;
        demo.name = "demo";
        demo.password = "demo";
        demo.maps.add(101);
        accounts.add(demo);

        MapData trailA = map(101, "Trail map A", "25.0400,121.5500,25.0200,121.5800", 512, 384, 0xFF4CAF50);
        trailA.baseBound = "25.0450,121.5450,25.0150,121.5850";
        trailA.bases.put(1, new Object[]{"Base 1:25000", 15});
        files.put("base/101/1", png(400, 300, 0xFFFFC107));
        trailA.bases.put(2, new Object[]{"Base 1:5000", 17});
        files.put("base/101/2", png(400, 300, 0xFF8BC34A));
        trailA.customs.put(1, new Object[]{"Trail overlay", "25.0350,121.5600,25.0250,121.5700", 200, 200,
                ctrls("25.0350,121.5600,25.0250,121.5700", 200, 200)});
        files.put("layer/1", png(200, 200, 0x802196F3));
        trailA.referId = 102;
        trailA.referBound = "25.0600,121.5500,25.0400,121.5800";
        trailA.track = new double[][]{{25.0220, 121.5520, 120}, {25.0260, 121.5580, 210}, {25.0300, 121.5650, 260},
                {25.0340, 121.5720, 310}, {25.0380, 121.5780, 350}};
        MapData trailB = map(102, "Trail map B", "25.0600,121.5500,25.0400,121.5800", 256, 256, 0xFFE91E63);
        trailB.track = new double[][]{{25.0420, 121.5520, 90}, {25.0500, 121.5650, 200}, {25.0580, 121.5780, 150}};
        files.put("files/trail-101.gpx", gpx(trailA));
        MapData trailC = map(103, "Trail C", "25.0700,121.5500,25.0600,121.5800", 0, 0, 0);
        trailC.track = new double[][]{{25.0610, 121.5550, 150}, {25.0650, 121.5650, 240}, {25.0690, 121.5750, 310}};

        topic(1, "Summit pavilion", 25.0290, 121.5660, 320, "<b>View point</b> &mdash; open all day", "Clear sky today");
        topic(2, "Tea house", 25.0500, 121.5650, 150, "Tea and rest", "");
        files.put("files/logo-1.png", png(64, 64, 0xFF795548));
        topics.get(1).logo = BASE_URL + "/files/logo-1.png";
        topics.get(1).feedurl = BASE_URL + "/topic/1";

        onlineMaps.put("TM25K_1989", object("id", "TM25K_1989", "ts", "sinica", "type", "jpg"));
        onlineMaps.put("cycle", object("id", "cycle", "ts", "OSM", "layer", "cycle"));
        offlineLinks.add(object("ItemName", "Trail map A track", "ItemInfo", BASE_URL + "/files/trail-101.gpx",
                "ItemType", "track"));
        offlineLinks.add(object("ItemName", "Trail map B", "ItemInfo", BASE_URL + "/map/connect/preview/102",
                "ItemType", "link"));
        offlineLinks.add(object("ItemName", "Offline map", "ItemInfo", BASE_URL + "/files/offline-map.zip", "ItemType", "map"));
        files.put("files/offline-map.zip", zip("area.map", resource("offline.map")));
        weatherBounds.put("radar", "26.0000,119.0000,21.5000,123.0000");
        files.put("weather/radar", png(400, 460, 0x6000BCD4));
    }

    Reply connect(String call, Map<String, String> p) {
        String[] parts = call.split("/");
        int id = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        switch (parts[0]) {
            case "authorize":
                return json(authorize(p));
            case "subscribe":
                return json(subscribe(id, p));
            case "getMapData":
                return json(maps.containsKey(id) ? object("succ", true, "data", mapData(maps.get(id))) : failure("no such map"));
            case "MapsOverlaps": {
                double[] bound = bound(p.get("bound"));
                List<Object> found = new ArrayList<>();
                for (MapData map : maps.values()) {
                    if (intersects(bound, bound(map.bound))) {
                        found.add(object("id", String.valueOf(map.id), "name", map.name, "author_name", map.author,
                                "bound", map.bound, "url", sourceUrl(map), "gpstrack", map.track == null ? null : map.name));
                    }
                }
                return json(object("succ", true, "data", found));
            }
            case "getTopicsInBound": {
                double[] bound = bound(p.get("bound"));
                Map<String, Object> found = new LinkedHashMap<>();
                for (Topic topic : topics.values()) {
                    if (contains(bound, topic.lat, topic.lng)) {
                        found.put(String.valueOf(topic.id), object("name", topic.name, "lat", topic.lat, "lng", topic.lng,
                                "ele", topic.ele, "ds", topic.description, "logo", topic.logo, "website", topic.website,
                                "feedurl", topic.feedurl, "fbpageid", null, "last_activity", topic.lastActivity,
                                "last_message", topic.lastMessage, "last_message_time", topic.lastMessageTime));
                    }
                }
                return json(object("succ", true, "data", found));
            }
            case "preview": {
                MapData map = maps.get(id);
                return map == null ? notFound() : html("<h1>" + escapeXml(map.name) + "</h1><p>" + escapeXml(map.author)
                        + "</p><p>" + map.bound + "</p>" + (map.width == 0 ? "" : "<img src=\"" + sourceUrl(map) + "\" width=\"320\">"));
            }
            default:
                return json(failure("unknown call " + call));
        }
    }

    /** A view of the topic: counted unless nocount is true, and its last activity becomes now. */
    Map<String, Object> touchTopic(String id, Map<String, String> p) {
        Topic topic = topics.get(Integer.parseInt(id));
        if (topic == null) return failure("no such topic");
        if (!"true".equals(p.get("nocount"))) topic.views++;
        topic.lastActivity = now();
        return object("succ", true, "views", topic.views, "last_activity", topic.lastActivity);
    }

    Reply topicPage(String id) {
        Topic topic = topics.get(Integer.parseInt(id));
        return topic == null ? notFound() : html("<h1>" + escapeXml(topic.name) + "</h1><p>" + topic.description
                + "</p><p>" + escapeXml(topic.lastMessage) + "</p>");
    }

    Map<String, Object> serviceJson() {
        Map<String, Object> weather = new LinkedHashMap<>();
        weatherBounds.forEach((key, bound) -> weather.put(key, object("bound", bound)));
        return object("OnlineMaps", onlineMaps, "OfflineMapLinks", offlineLinks, "Weather", weather);
    }

    Reply weather(String key) {
        return bytes("image/png", files.get("weather/" + key));
    }

    /** GET shows the form; a POST with a right name and password binds the session id to the account. */
    Reply loginPage(Map<String, String> p) {
        String sid = p.getOrDefault("sid", ""), retUrl = p.getOrDefault("retURL", "");
        String error = "";
        if (p.containsKey("user")) {
            Account account = account(p.get("user"));
            if (account != null && account.password.equals(p.get("pwd"))) {
                if (!sid.isEmpty()) account.sessions.add(sid);
                return retUrl.isEmpty() ? html("<p>Logged in as " + escapeXml(account.name) + "</p>") : redirect(retUrl);
            }
            error = "<p>Wrong user name or password</p>";
        }
        return html(error + "<form method=\"post\" action=\"/user/login\"><input name=\"user\" value=\""
                + escapeXml(p.getOrDefault("account", "")) + "\"><input name=\"pwd\" type=\"password\">"
                + "<input type=\"hidden\" name=\"sid\" value=\"" + escapeXml(sid) + "\">"
                + "<input type=\"hidden\" name=\"retURL\" value=\"" + escapeXml(retUrl) + "\">"
                + "<button type=\"submit\">Login</button></form>");
    }

    /** Tiles of service.json's online maps: {@code <layer>/<z>/<x>/<y>.png} and sinica's {@code img=<id>-<type>-<z>-<x>-<y>}. */
    Reply sinicaTile(String image) {
        String[] parts = image.split("-");
        return parts.length == 5 ? tile(parts[0], parts[3], parts[4]) : notFound();
    }

    private Reply tile(String layer, String x, String y) {
        if (!onlineMaps.containsKey(layer)) return notFound();
        int shade = (Integer.parseInt(x) + Integer.parseInt(y)) % 2 == 0 ? 0xFFDDEEDD : 0xFFCCDDCC;
        return bytes("image/png", png(256, 256, layer.equals("cycle") ? shade ^ 0x00220000 : shade));
    }

    /**
     * Map files: {@code <bucket>/source/<customer>/<mapId>[/<user>]}, {@code <bucket>/base/<customer>/<mapId>/<baseId>[/<user>]},
     * {@code <bucket>/layer/<customer>/<customId>[/<user>]}, {@code <bucket>/overlay/track/<mapId>/<user>} (KML) and {@code …/<user>/0/1} (GPX);
     * also {@code files/<name>} and tiles.
     */
    Reply file(String[] path) {
        if (path.length == 2 && path[0].equals("files")) {
            return bytes(path[1].endsWith(".gpx") ? "application/gpx+xml" : path[1].endsWith(".zip") ? "application/zip" : "image/png",
                    files.get("files/" + path[1]));
        }
        if (path.length == 4 && path[3].endsWith(".png")) return tile(path[0], path[2], path[3].replace(".png", ""));
        if (path.length < 4) return notFound();
        switch (path[1]) {
            case "source":
                return bytes("image/png", files.get("source/" + path[3]));
            case "base":
                return path.length < 5 ? notFound() : bytes("image/png", files.get("base/" + path[3] + "/" + path[4]));
            case "layer":
                return bytes("image/png", files.get("layer/" + path[3]));
            case "overlay": {
                // <user>/0/1 asks for the GPX file; without it the track comes as KML
                MapData map = maps.get(Integer.parseInt(path[3]));
                if (map == null || map.track == null) return notFound();
                return path.length > 5 ? bytes("application/gpx+xml", gpx(map)) : bytes("application/vnd.google-earth.kml+xml", kml(map));
            }
            default:
                return notFound();
        }
    }

    private Map<String, Object> authorize(Map<String, String> p) {
        Account account = account(p.getOrDefault("user", ""));
        String sid = p.getOrDefault("sid", ""), password = p.getOrDefault("pwd", ""), serial = p.getOrDefault("serial", "");
        if (account == null && !sid.isEmpty()) {
            for (Account candidate : accounts) if (candidate.sessions.contains(sid)) account = candidate;
        }
        if (account == null || !(!password.isEmpty() && password.equals(account.password) || account.sessions.contains(sid)
                || password.isEmpty() && account.serials.contains(serial))) {
            return failure("wrong user name or password");
        }
        if (!serial.isEmpty()) account.serials.add(serial);
        StringBuilder xml = new StringBuilder("<maps user_id=\"" + account.id + "\" user=\"" + escapeXml(account.name) + "\">");
        for (int id : account.maps) xml.append(mapXml(maps.get(id)));
        return object("succ", true, "msg", "ok", "xml", xml.append("</maps>").toString());
    }

    /** The code is the app's: characters 5 to 14 of md5(user + two-digit day of month). */
    private Map<String, Object> subscribe(int mapId, Map<String, String> p) {
        String user = p.getOrDefault("user", "");
        Account account = null;
        for (Account candidate : accounts) if (String.valueOf(candidate.id).equals(user)) account = candidate;
        if (account == null) return failure("unknown user");
        String day = String.format(Locale.getDefault(), "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        if (!md5Hex(user + day).substring(5, 15).equals(p.get("code"))) return failure("bad code");
        if (!maps.containsKey(mapId)) return failure("no such map");
        account.maps.add(mapId);
        return object("succ", true, "msg", "subscribed");
    }

    private Account account(String user) {
        for (Account account : accounts) {
            if (account.name.equals(user) || String.valueOf(account.id).equals(user)) return account;
        }
        return null;
    }

    private Map<String, Object> mapData(MapData map) {
        Map<String, Object> bases = new LinkedHashMap<>(), customs = new LinkedHashMap<>();
        map.bases.forEach((id, base) -> bases.put(String.valueOf(id), object("id", id, "name", base[0], "zoom", base[1])));
        map.customs.forEach((id, custom) -> customs.put(String.valueOf(id), object("id", id, "name", custom[0],
                "bound", custom[1], "width", custom[2], "height", custom[3], "ctrls", toJson(custom[4]))));
        double[][] track = map.track;
        return object("id", map.id, "name", map.name, "bound", map.bound, "base_bound", map.baseBound, "maptype", "1",
                "author_name", map.author, "sp", track == null ? null : track[0][0] + "," + track[0][1],
                "ep", track == null ? null : track[track.length - 1][0] + "," + track[track.length - 1][1],
                "postlink", BASE_URL + "/map/connect/preview/" + map.id, "url", sourceUrl(map), "ctrls", toJson(map.ctrls),
                "width", map.width, "height", map.height, "source_wmts", bases, "source_custom", customs,
                "gpstrack", track == null ? null : map.name);
    }

    /** The map element of the app's maps document (one line, ids unique across the document). */
    private String mapXml(MapData map) {
        double[] b = bound(map.bound);
        StringBuilder xml = new StringBuilder("<map id=\"" + map.id + "\" name=\"" + escapeXml(map.name) + "\" author_name=\""
                + escapeXml(map.author) + "\" bound=\"" + map.bound + "\" tlx=\"" + b[1] + "\" tly=\"" + b[0] + "\" brx=\""
                + b[3] + "\" bry=\"" + b[2] + "\" maptype=\"1\" postlink=\"" + BASE_URL + "/map/connect/preview/" + map.id + "\"");
        if (map.baseBound != null) xml.append(" base_bound=\"").append(map.baseBound).append('"');
        if (map.track != null) {
            double[][] t = map.track;
            xml.append(" sp=\"").append(t[0][0]).append(',').append(t[0][1]).append("\" ep=\"")
                    .append(t[t.length - 1][0]).append(',').append(t[t.length - 1][1]).append('"');
        }
        xml.append('>');
        if (map.width > 0) {
            xml.append("<source id=\"m").append(map.id).append("\" name=\"").append(escapeXml(map.name)).append("\">")
                    .append(ctrlsXml(map.ctrls, map.width, map.height)).append("</source>");
        }
        map.bases.forEach((id, base) -> xml.append("<base id=\"b").append(id).append("\" name=\"").append(escapeXml((String) base[0]))
                .append("\" zoom=\"").append(base[1]).append("\"/>"));
        map.customs.forEach((id, custom) -> xml.append("<custom id=\"c").append(id).append("\" name=\"")
                .append(escapeXml((String) custom[0])).append("\" bound=\"").append(custom[1]).append("\">")
                .append(ctrlsXml((List<?>) custom[4], (Integer) custom[2], (Integer) custom[3])).append("</custom>"));
        if (map.referId != 0) {
            xml.append("<refer id=\"r").append(map.referId).append("\" name=\"").append(escapeXml(maps.get(map.referId).name))
                    .append("\" bound=\"").append(map.referBound).append("\"/>");
        }
        if (map.track != null) xml.append("<track id=\"g").append(map.id).append("\" name=\"track\"/>");
        return xml.append("</map>").toString();
    }

    /** A file kept beside this class (offline.map: a small mapsforge map around 48.0 N 7.85 E). */
    private static byte[] resource(String name) {
        try (InputStream in = MapService.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A zip archive of one file. */
    private static byte[] zip(String name, byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static String ctrlsXml(List<?> ctrls, int width, int height) {
        StringBuilder xml = new StringBuilder("<ctrls width=\"" + width + "\" height=\"" + height + "\">");
        for (Object point : ctrls) {
            Map<?, ?> values = (Map<?, ?>) point;
            xml.append("<pt x=\"").append(values.get("x")).append("\" y=\"").append(values.get("y")).append("\" lat=\"")
                    .append(values.get("lat")).append("\" lon=\"").append(values.get("lon")).append("\"/>");
        }
        return xml.append("</ctrls>").toString();
    }

    /** Control points pinning three image corners to the bound's corners. */
    private static List<Object> ctrls(String bound, int width, int height) {
        double[] b = bound(bound);
        return List.of(object("x", 0, "y", 0, "lat", b[0], "lon", b[1]),
                object("x", width, "y", 0, "lat", b[0], "lon", b[3]),
                object("x", 0, "y", height, "lat", b[2], "lon", b[1]));
    }

    private MapData map(int id, String name, String bound, int width, int height, int color) {
        MapData map = new MapData();
        map.id = id;
        map.name = name;
        map.author = "stand-in";
        map.bound = bound;
        map.width = width;
        map.height = height;
        map.ctrls = ctrls(bound, width, height);
        maps.put(id, map);
        if (width > 0) files.put("source/" + id, png(width, height, color));
        return map;
    }

    private void topic(int id, String name, double lat, double lng, int ele, String description, String message) {
        Topic topic = new Topic();
        topic.id = id;
        topic.name = name;
        topic.lat = lat;
        topic.lng = lng;
        topic.ele = ele;
        topic.description = description;
        topic.logo = "";
        topic.website = BASE_URL + "/topic/" + id;
        topic.lastActivity = now();
        topic.lastMessage = message;
        topic.lastMessageTime = message.isEmpty() ? 0 : topic.lastActivity - 300;
        topics.put(id, topic);
    }

    /** Null for a map with a track and no image. */
    private static String sourceUrl(MapData map) {
        return map.width == 0 ? null : BASE_URL + "/maps/source/garlaro/" + map.id;
    }

    private static byte[] gpx(MapData map) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"stand-in\">\n<trk><name>")
                .append(escapeXml(map.name)).append("</name><trkseg>");
        for (double[] point : map.track) {
            gpx.append("<trkpt lat=\"").append(point[0]).append("\" lon=\"").append(point[1]).append("\"><ele>")
                    .append(point[2]).append("</ele></trkpt>");
        }
        return gpx.append("</trkseg></trk>\n</gpx>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] kml(MapData map) {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
                .append(escapeXml(map.name)).append("</name><Placemark><name>").append(escapeXml(map.name))
                .append("</name><LineString><coordinates>");
        for (double[] point : map.track) kml.append(point[1]).append(',').append(point[0]).append(',').append(point[2]).append(' ');
        return kml.append("</coordinates></LineString></Placemark></Document></kml>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
