/*
 * Tests TileKey's equality and hash through a HashSet. Two keys match only when both the mapsforge
 * Tile and the offline flag are equal, and a null tile is rejected with IllegalArgumentException.
 */
package app.tile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.mapsforge.core.model.Tile;

public class TileKeyTest {

    private static TileKey key(Tile tile, boolean offline) {
        // Every key comes from this one anonymous subclass, so the set only compares keys of one
        // class.
        return new TileKey(tile, offline) {
        };
    }

    @Test
    public void keysMatchOnTheTileAndTheOfflineFlag() {
        Set<TileKey> cache = new HashSet<>();
        cache.add(key(new Tile(5, 7, (byte) 12, 256), false));

        assertTrue(cache.contains(key(new Tile(5, 7, (byte) 12, 256), false)));
        assertFalse(cache.contains(key(new Tile(5, 7, (byte) 12, 256), true)));
        assertFalse(cache.contains(key(new Tile(5, 8, (byte) 12, 256), false)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aKeyNeedsATile() {
        key(null, false);
    }
}
