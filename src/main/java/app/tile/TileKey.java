package app.tile;

import org.mapsforge.core.model.Tile;

import java.io.File;

/**
 * This holds a key representing a <code>tile</code>.
 * <p>Overrides the <code>hashcode</code> and
 * <code>equals(Object)</code> methods: equality is based on
 * {@link #tile tile} and {@link #offline offline}, the hash code on the tile.</p>
 */
public abstract class TileKey {

    /**
     * The tile of this key
     */
    public final Tile tile;

    public final boolean offline;


    /**
     * The key representation of this, built from zoom, x and y
     */
    private final String key;

    /**
     * Construct a new key for a tile.
     *
     * @param tile a non-null tile.
     */
    public TileKey(Tile tile, boolean offline) {
        // Fails early because the tile's zoom, x and y are read right below.
        if (tile == null)
            throw new IllegalArgumentException("tile must not be null");

        this.tile = tile;
        this.offline = offline;
        this.key = buildKey(tile.zoomLevel, tile.tileX, tile.tileY);
    }

    /**
     * Joins zoom, x and y with the platform file separator. For example, zoom 12, x 5 and y 7 give
     * "12/5/7" where '/' is the separator.
     */
    private static String buildKey(byte zoom, long x, long y) {
        return String.valueOf(zoom) + File.separatorChar + x + File.separatorChar + y;
    }

    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TileKey))
            return false;

        TileKey other = (TileKey) o;

        // Keys are equal only when the tiles are equal and the offline flags match. The built key
        // string is not compared.
        return !((offline != other.offline) || !tile.equals(other.tile));

    }

    /**
     * Hashing the tile alone stays consistent with equals. Keys that differ only in offline share
     * a hash.
     */
    @Override public int hashCode() {
        return tile.hashCode();
    }


}
