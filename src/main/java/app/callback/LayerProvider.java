/*
 * Declares three getters, each returning a map data Layer.
 */
package app.callback;

import com.google.maps.android.data.Layer;

public interface LayerProvider {
    Layer getPrimary();
    Layer getSecondary();

    Layer getFallback();
}
