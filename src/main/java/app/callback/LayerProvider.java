package app.callback;

import layer.Layer;

/**
 * Exposes three layers: primary, secondary and fallback.
 */
public interface LayerProvider {
    Layer getPrimary();
    Layer getSecondary();

    Layer getFallback();
}
