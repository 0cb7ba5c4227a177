/*
 * Reads raster tiles from an MBTiles SQLite file opened read-only. getTile looks up one blob by
 * zoom, column and flipped row, and wraps it in a 256 by 256 Tile. If no row matches, getTile
 * returns null. getDatabase exposes the handle.
 */
package app.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

public class MbTilesProvider implements TileProvider {
    private SQLiteDatabase database;

    public MbTilesProvider(String path) {
        try {
            // On failure, database stays null and every getTile returns null.
            this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            Log.d("Hello", "MBTilesTileProvider openDatabase error:" + e.getMessage());
        }
    }

    // MBTiles stores rows in TMS order, so the y index is flipped.
    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (this.database == null) {
            return null;
        }
        // For zoom 2 and y 0, the row queried is (4 - 0) - 1 = 3.
        Cursor query = this.database.query("tiles", new String[]{"tile_data"}, "zoom_level = ? AND tile_column = ? AND tile_row = ?", new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(((1 << zoom) - y) - 1)}, null, null, null);
        byte[] blob = null;
        if (query != null) {
            // Only the first matching row is read.
            if (query.moveToFirst()) {
                blob = query.getBlob(0);
            }
            // The cursor is closed whether or not a row was found.
            query.close();
        }
        return blob != null ? new Tile(256, 256, blob) : null;
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }
}
