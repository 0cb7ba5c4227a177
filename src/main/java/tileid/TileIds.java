package tileid;

/**
 * One long per map tile: the zoom in the top bits, then x and y in 29 bits each.
 */
public final class TileIds {
    private static final int COORDINATE_BITS = 29;
    private static final long COORDINATE_MASK = (1L << COORDINATE_BITS) - 1;

    private TileIds() {
    }

    public static long encode(int zoom, int x, int y) {
        return ((long) zoom << (2 * COORDINATE_BITS)) | ((long) x << COORDINATE_BITS) | y;
    }

    public static int getZoom(long tileId) {
        return (int) (tileId >>> (2 * COORDINATE_BITS));
    }

    public static int getX(long tileId) {
        return (int) ((tileId >>> COORDINATE_BITS) & COORDINATE_MASK);
    }

    public static int getY(long tileId) {
        return (int) (tileId & COORDINATE_MASK);
    }
}
