/*
 * Builds tile URLs by substituting zoom, x and y into a template string, within the zoom range
 * given to the parent.
 */
package app.tiles;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class TemplateTileSource extends UrlTileProvider {
    private final String urlTemplate;

    public TemplateTileSource(int minZoom, int maxZoom, String template) {
        super(minZoom, maxZoom);
        this.urlTemplate = template;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // For the template tiles/{$z}/{$x}/{$y}.png with zoom 3, x 2 and y 5, the result is
            // tiles/3/2/5.png.
            return new URL(this.urlTemplate.replace("{$z}", "" + zoom).replace("{$x}", "" + x).replace("{$y}", "" + y));
        } catch (MalformedURLException e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.d("Hello", message);
            // A malformed URL is logged and yields null.
            return null;
        }
    }
}
