// Stand-in for the chart library's AxisBase (MPAndroidChart, not served by the registry): the base
// of app.layout.XAxis, with the label offset field it sets.
package app.layout;

public abstract class AxisBase {

    /**
     * Offset of the axis labels on the y-axis, in pixels.
     */
    protected float yOffset;
}
