package app.layout;

import util.ChartUtils;

/**
 * Class representing the x-axis labels settings.
 */
public class XAxis
        extends AxisBase {

    public int columns = 1;

    public int rows = 1;

    public int spacingX = 1;

    public int spacingY = 1;


    protected float height = 0;

    private boolean docked = false;

    /**
     * the position of the x-labels relative to the chart
     */
    private XAxisPosition side = XAxisPosition.TOP;

    /**
     * Height starts at 0 and has no setter here, so it stays 0 unless a subclass assigns it.
     */
    public float getHeight() {
        return height;
    }





    /**
     * enum for the position of the x-labels relative to the chart
     */
    public enum XAxisPosition {
        TOP ,
        BOTTOM,
        BOTH_SIDED,
        TOP_INSIDE,
        BOTTOM_INSIDE
    }



    /**
     * Returns the position of the XAxis object.
     */
    public XAxisPosition getSide() {
        return side;
    }



    public boolean isDocked() {
        return docked;
    }

    /**
     * No null check is made, so getSide() returns whatever was passed, null included.
     */
    public void setSide(XAxisPosition side) {
        this.side = side;
    }

    public XAxis() {
        super();

        // The label offset is given in dp and converted to pixels, so it scales with screen
        // density.
        this.yOffset = ChartUtils.convertDpToPixel(4f);

    }


}
