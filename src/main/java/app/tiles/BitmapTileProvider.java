/*
 * Serves map tiles by fetching a drawable for each tile from a TileDrawableSource and compressing
 * its bitmap to JPEG. getTile delegates to renderJpeg and wraps the bytes in a Tile. When no
 * drawable exists for a tile, getTile returns null.
 */
package app.tiles;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

public class BitmapTileProvider implements TileProvider {
    private final TileDrawableSource source;

    public BitmapTileProvider(TileDrawableSource mapSource) {
        this.source = mapSource;
    }

    private byte[] renderJpeg(int tileX, int tileY, int zoomLvl) {
        byte[] jpeg = null;

        // The id is built from zoom first, then x and y, which differs from the x, y, zoom order
        // getTile receives.
        long id = tileid.TileIds.encode(zoomLvl, tileX, tileY);
        Drawable d = this.source.getDrawable(id);
        if (d != null) {
            // The source must return a BitmapDrawable; any other drawable type throws
            // ClassCastException here.
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting.
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            jpeg = stream.toByteArray();
        }

        return jpeg;
    }

    @Override
    public Tile getTile(int tileX, int tileY, int zoomLvl) {
        byte[] raw = renderJpeg(tileX, tileY, zoomLvl);
        if (raw == null) {
            return null;
        }
        // The tile is always declared as 256 by 256, whatever the bitmap's size.
        return new Tile(256, 256, raw);
    }
}
