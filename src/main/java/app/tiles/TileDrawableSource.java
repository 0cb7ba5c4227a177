package app.tiles;

import android.graphics.drawable.Drawable;

/**
 * What BitmapTileProvider draws from: the drawable of one tile, by its tileid.TileIds id, or null.
 */
public interface TileDrawableSource {
    Drawable getDrawable(long tileId);
}
