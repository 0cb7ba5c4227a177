package session;

/**
 * The app's session singleton; the map screen ends it when it is destroyed.
 */
public class SessionManager {
    public static SessionManager instance;

    public static void shutdown() {
        instance = null;
    }
}
