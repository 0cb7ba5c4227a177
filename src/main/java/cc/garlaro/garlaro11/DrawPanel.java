/*
 * Captures one straight stroke drawn with a finger and shows it as a thick green line over the
 * view. A press stores the start point and a release stores the end point, and onDraw draws
 * between them and notifies the host MapStateListener. While drawEnabled is false, touches go
 * through normal View dispatch and nothing is drawn.
 */
package cc.garlaro.garlaro11;

import app.elevation.MapStateListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class DrawPanel extends View {
    Paint paint;
    /**
     * Raw list of PointF holding the press point followed by the release point; move events are
     * never recorded.
     */
    List points;

    public boolean drawEnabled;
    MapStateListener host;

    public DrawPanel(Context context) {
        super(context);
        points=new ArrayList();
        paint = new Paint();
        drawEnabled=false;
        // The Context must implement MapStateListener, otherwise this cast throws
        // ClassCastException when the panel is constructed.
        host=(MapStateListener)context;

        paint.setColor(Color.argb(255, 0, 192, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30);

    }

    /**
     * Returns the live list, not a copy, so callers see later strokes and clearPoints.
     */
    public List getPoints(){
        return points;
    }

    public void clearPoints(){
        points.clear();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if(drawEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clearing on every press makes each new stroke replace the previous one.
                    points.clear();
                    points.add(new PointF(event.getX(), event.getY()));
                    break;
                case MotionEvent.ACTION_UP:
                    points.add(new PointF(event.getX(), event.getY()));
                    Log.d("Hello","DrawPanel onTouchEvent points size:"+points.toString());
                    invalidate();
                    break;
            }

            // Returning true consumes every event, moves included, so nothing under the panel gets
            // touches while drawing is enabled.
            return true;
        }else
            return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(drawEnabled) {

            Log.d("Hello","ondraw points size:"+points.size());
            if (points.size() <= 1) return;

            PointF pt0=(PointF)points.get(0);
            PointF pt=(PointF)points.get(points.size()-1);
            // The line is drawn only if its ends differ by more than 50 px on either axis. For
            // example, a drag of 20 by 30 px draws nothing. onLayerReady runs on every redraw of a
            // line that qualifies.
            if(StrictMath.abs(pt0.x-pt.x)>50||StrictMath.abs(pt0.y-pt.y)>50){
                canvas.drawLine(pt0.x,pt0.y,pt.x,pt.y,paint);
                host.onLayerReady();
            }
        }

    }

}
