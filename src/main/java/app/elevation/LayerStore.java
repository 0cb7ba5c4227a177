/*
 * Supplies a marker's info-window contents to the Google Maps SDK: returning null from
 * getInfoWindow keeps the default window frame, and getInfoContents fills that frame with a
 * vertical layout of the title, the snippet and the held bitmap.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The map's info-window adapter: a marker's title and snippet, and the image loaded for it.
 */
public class LayerStore implements GoogleMap.InfoWindowAdapter {
    private final Context context;
    private Bitmap bitmap;

    public LayerStore(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    /**
     * The bitmap is not tied to any marker: whatever is held when getInfoContents runs is shown
     * under the marker being opened.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            // Snippets are read as HTML, so tags such as <br> become line breaks.
            snippet.setText(Html.fromHtml(marker.getSnippet(), Html.FROM_HTML_MODE_LEGACY));
            layout.addView(snippet);
        }
        if (bitmap != null) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(bitmap);
            layout.addView(image);
        }
        return layout;
    }
}
