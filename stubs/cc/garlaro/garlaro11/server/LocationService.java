// Stand-in for the location service of the app's own server (…/locationsrv/…): users' last
// positions, names and messages, and custom pointers, kept in memory.
package cc.garlaro.garlaro11.server;

import static cc.garlaro.garlaro11.server.StandInServer.bound;
import static cc.garlaro.garlaro11.server.StandInServer.contains;
import static cc.garlaro.garlaro11.server.StandInServer.failure;
import static cc.garlaro.garlaro11.server.StandInServer.now;
import static cc.garlaro.garlaro11.server.StandInServer.object;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers server calls by name from memory: device records kept by guid in insertion order, and a
 * list of pointers, seeded at construction with one user and one public pointer. The calls
 * receive, showmyloc, getLastActivity, changeNameOnMap and sendMessage go through user(), so any
 * guid they first see becomes a new record. Rejected input returns failure(...), but a missing
 * required parameter throws IllegalArgumentException. Pointers are matched by timestamp and by
 * coordinates within 5e-7 degrees. getUsersInBound excludes the caller and hidden or unplaced
 * users, filters by name substring and optionally by map, sorts by approximate distance when lat
 * is sent, and cuts the list to limit.
 */
final class LocationService {
    private static final class User {
        String guid;
        int userId;
        String username = "";
        int mapId;
        Double lat, lon, ele;
        int showMyLoc = 1;
        long lastActivity;
        String lastMessage;
        long lastMessageTime;
    }

    private static final class Pointer {
        String guid, uid, uname, title, desc;
        double lat, lon, length, angle;
        long timestamp;
        int anchorStart, isPublic;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Pointer> pointers = new ArrayList<>();

    LocationService() {
        Map<String, String> walker = Map.of("guid", "standin-walker", "user_id", "8", "map_id", "101");
        User user = user(walker);
        user.username = "walker";
        user.lat = 25.0300;
        user.lon = 121.5650;
        user.ele = 180.0;
        user.lastActivity = now();
        user.lastMessage = "On my way up";
        user.lastMessageTime = user.lastActivity - 600;
        Pointer pointer = new Pointer();
        pointer.guid = "standin-walker";
        pointer.uid = "8";
        pointer.uname = "walker";
        pointer.title = "Water";
        pointer.desc = "Spring beside the steps";
        pointer.lat = 25.0310;
        pointer.lon = 121.5660;
        pointer.timestamp = now() - 3600;
        pointer.length = 120;
        pointer.angle = 45;
        pointer.anchorStart = 1;
        pointer.isPublic = 1;
        pointers.add(pointer);
    }

    Map<String, Object> call(String name, Map<String, String> p) {
        switch (name) {
            case "receive": {
                User user = user(p);
                position(user, p);
                user.lastActivity = now();
                return object("succ", true);
            }
            case "showmyloc":
                user(p).showMyLoc = Integer.parseInt(p.get("show_myloc"));
                return object("succ", true, "msg", "ok");
            case "removeUserActivity":
                return users.remove(p.getOrDefault("guid", "")) != null ? object("succ", true)
                        : failure("no activity of this device");
            case "getLastActivity": {
                boolean known = users.containsKey(p.get("guid"));
                User user = user(p);
                if (!known && p.containsKey("show_myloc")) user.showMyLoc = Integer.parseInt(p.get("show_myloc"));
                if (!p.getOrDefault("username", "").isEmpty()) user.username = p.get("username");
                if (p.containsKey("lat")) position(user, p);
                user.lastActivity = now();
                return object("succ", true, "show_myloc", user.showMyLoc, "last_message", user.lastMessage,
                        "last_message_time", user.lastMessageTime);
            }
            case "changeNameOnMap": {
                if (p.getOrDefault("username", "").trim().isEmpty()) return failure("empty name");
                User user = user(p);
                user.username = p.get("username");
                user.lastActivity = now();
                return object("succ", true, "msg", "ok");
            }
            case "sendMessage": {
                if (p.getOrDefault("message", "").trim().isEmpty()) return failure("empty message");
                User user = user(p);
                user.lastMessage = p.get("message");
                user.lastActivity = user.lastMessageTime = now();
                return object("succ", true, "msg", user.lastMessage, "last_activity", user.lastActivity);
            }
            case "getUsersInBound":
                return object("succ", true, "data", usersInBound(p));
            case "addCustomPointer": {
                Pointer pointer = new Pointer();
                pointer.guid = required(p, "guid");
                pointer.timestamp = Long.parseLong(required(p, "timestamp"));
                pointers.removeIf(old -> old.guid.equals(pointer.guid) && old.timestamp == pointer.timestamp);
                pointer.uid = p.getOrDefault("uid", "");
                pointer.uname = p.getOrDefault("uname", "");
                pointer.lat = Double.parseDouble(required(p, "lat"));
                pointer.lon = Double.parseDouble(required(p, "lon"));
                pointer.title = p.getOrDefault("title", "");
                pointer.desc = p.getOrDefault("desc", "");
                pointer.length = Double.parseDouble(p.getOrDefault("length", "0"));
                pointer.angle = Double.parseDouble(p.getOrDefault("angle", "0"));
                pointer.anchorStart = Integer.parseInt(p.getOrDefault("anchorStart", "0"));
                pointer.isPublic = Integer.parseInt(p.getOrDefault("isPublic", "1"));
                pointers.add(pointer);
                return object("succ", true, "msg", "added");
            }
            case "updateCustomPointer": {
                Pointer pointer = find(null, p.get("lat"), p.get("lon"), p.get("timestamp"));
                if (pointer == null) return failure("no such pointer");
                pointer.title = p.getOrDefault("title", pointer.title);
                pointer.desc = p.getOrDefault("desc", pointer.desc);
                return object("succ", true, "msg", "updated");
            }
            case "removeCustomPointer": {
                Pointer pointer = find(required(p, "guid"), p.get("lat"), p.get("lon"), p.get("timestamp"));
                if (pointer == null) return failure("no such pointer");
                pointers.remove(pointer);
                return object("succ", true, "msg", "removed");
            }
            case "removeRemainCustomPointer": {
                int removed = 0;
                for (String entry : required(p, "spacetime").split(" ")) {
                    String[] parts = entry.split(",");
                    Pointer pointer = parts.length == 3 ? find(null, parts[0], parts[1], parts[2]) : null;
                    if (pointer != null && pointers.remove(pointer)) removed++;
                }
                return object("succ", true, "msg", "removed " + removed);
            }
            case "getMyCustomPointers": {
                String guid = required(p, "guid");
                List<Object> mine = new ArrayList<>();
                for (Pointer pointer : pointers) if (pointer.guid.equals(guid)) mine.add(json(pointer));
                return object("succ", true, "data", mine);
            }
            case "getCustomPointersInBound": {
                double[] bound = bound(required(p, "bound"));
                List<Object> found = new ArrayList<>();
                for (Pointer pointer : pointers) {
                    if (contains(bound, pointer.lat, pointer.lon)
                            && (pointer.isPublic == 1 || pointer.guid.equals(p.get("guid")))) found.add(json(pointer));
                }
                return object("succ", true, "data", found);
            }
            default:
                return failure("unknown call " + name);
        }
    }

    /** The record of the device named by guid, made on first use; user_id and map_id are taken when sent. */
    private User user(Map<String, String> p) {
        User user = users.computeIfAbsent(required(p, "guid"), guid -> new User());
        user.guid = p.get("guid");
        if (p.containsKey("user_id") && !p.get("user_id").isEmpty()) user.userId = Integer.parseInt(p.get("user_id"));
        if (p.containsKey("map_id")) user.mapId = Integer.parseInt(p.get("map_id"));
        return user;
    }

    private static void position(User user, Map<String, String> p) {
        user.lat = Double.valueOf(required(p, "lat"));
        user.lon = Double.valueOf(required(p, "lon"));
        user.ele = p.containsKey("ele") ? Double.valueOf(p.get("ele")) : null;
    }

    private Map<String, Object> usersInBound(Map<String, String> p) {
        double[] bound = bound(required(p, "bound"));
        boolean sameMap = "true".equals(p.get("samemapuseronly")) || "1".equals(p.get("samemapuseronly"));
        int mapId = Integer.parseInt(p.getOrDefault("map_id", "0"));
        String name = p.getOrDefault("username", "").toLowerCase();
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (user.lat == null || user.showMyLoc != 1 || !contains(bound, user.lat, user.lon)
                    || user.guid.equals(p.get("guid")) || (sameMap && user.mapId != mapId)
                    || !user.username.toLowerCase().contains(name)) continue;
            found.add(user);
        }
        if (p.containsKey("lat")) {
            double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
            double scale = Math.cos(Math.toRadians(lat));
            found.sort(Comparator.comparingDouble(user -> Math.pow(user.lat - lat, 2) + Math.pow((user.lon - lon) * scale, 2)));
        }
        int limit = Integer.parseInt(p.getOrDefault("limit", String.valueOf(found.size())));
        Map<String, Object> data = new LinkedHashMap<>();
        for (User user : found.subList(0, Math.min(limit, found.size()))) {
            data.put(user.guid, object("user_id", user.userId, "username", user.username, "map_id", user.mapId,
                    "lat", user.lat, "lon", user.lon, "ele", user.ele, "last_activity", user.lastActivity,
                    "last_message", user.lastMessage, "last_message_time", user.lastMessageTime));
        }
        return data;
    }

    /** The pointer at lat/lon (to six decimals) made at timestamp, of owner guid unless guid is null. */
    private Pointer find(String guid, String lat, String lon, String timestamp) {
        double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lon);
        long time = Long.parseLong(timestamp);
        for (Pointer pointer : pointers) {
            if (pointer.timestamp == time && Math.abs(pointer.lat - latitude) < 5e-7 && Math.abs(pointer.lon - longitude) < 5e-7
                    && (guid == null || pointer.guid.equals(guid))) return pointer;
        }
        return null;
    }

    private static Map<String, Object> json(Pointer pointer) {
        return object("timestamp", pointer.timestamp, "uid", pointer.uid, "uname", pointer.uname, "lat", pointer.lat,
                "lon", pointer.lon, "title", pointer.title, "desc", pointer.desc, "length", pointer.length,
                "angle", pointer.angle, "anchorStart", pointer.anchorStart, "isPublic", pointer.isPublic);
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + key);
        return value;
    }
}
