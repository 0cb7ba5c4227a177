package app.elevation;

/**
 * The map screen's callback for a line drawn on the map by DrawPanel.
 */
public interface MapStateListener {
    void onLayerReady();
}
