// Stand-in for com.github.pengrad:mapscaleview's MapScaleView (not on the registry): a bar with
// its length in metres or kilometres for the map's zoom and latitude.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {
    // the equator's length spread over the 256 dp that the world is wide at zoom 0
    private static final double METRES_PER_DP_AT_ZOOM_0 = 40075016.686 / 256;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String label = "";
    private float barLength;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
    }

    /** The longest round length (1, 2 or 5 times a power of ten metres) that fits the view. */
    public void update(float zoom, double latitude) {
        double metresPerPixel = METRES_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom) / density;
        double maxMetres = metresPerPixel * (getWidth() > 0 ? getWidth() : 100 * density);
        double metres = Math.pow(10, Math.floor(Math.log10(maxMetres)));
        if (5 * metres <= maxMetres) {
            metres *= 5;
        } else if (2 * metres <= maxMetres) {
            metres *= 2;
        }
        barLength = (float) (metres / metresPerPixel);
        label = metres >= 1000 ? Math.round(metres / 1000) + " km" : Math.round(metres) + " m";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineY = paint.getTextSize() + 2 * paint.getStrokeWidth();
        canvas.drawText(label, 0, paint.getTextSize(), paint);
        canvas.drawLine(0, lineY, barLength, lineY, paint);
    }
}
