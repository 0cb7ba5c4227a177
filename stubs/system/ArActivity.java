// Stand-in for the AR framework's camera screen: it runs its task's addWorldObjects on a World
// that keeps the objects, and shows no camera image. Marker sizes come from distance and zoom.
package system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import mapui.ArLayerTask;
import render.ObjectFactory;
import render.Renderer;
import world.World;

public class ArActivity extends Activity {
    private static final float TEXT_SIZE = 14;
    private static final float CHARACTER_WIDTH = 8;
    private static final float LINE_HEIGHT = 20;

    // the task handed from start() to the screen it opens
    private static ArLayerTask pendingTask;

    private final World world = new World();

    public static void start(Context context, ArLayerTask task) {
        pendingTask = task;
        context.startActivity(new Intent(context, ArActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArLayerTask task = pendingTask;
        pendingTask = null;
        if (task != null) {
            task.setActivity(this);
            task.addWorldObjects(new Renderer(), world, new ObjectFactory());
        }
    }

    public World getWorld() {
        return world;
    }

    /** Full size up to 1 km at zoom 16; smaller farther away and at lower zoom, never below a quarter. */
    public float getMarkerScale(double distance, int zoom) {
        float scale = (float) Math.min(1, 1000 / distance) * zoom / 16;
        return Math.max(scale, 0.25f);
    }

    /** The marker's label view, or null for a marker without a name. */
    public View createMarkerView(String name, float scale, double distance) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        TextView view = new TextView(this);
        view.setText(name);
        view.setTextSize(TEXT_SIZE * scale);
        return view;
    }

    /** The anchor of a label of textLength characters at scale: its bottom centre. */
    public Point getMarkerPosition(String key, int textLength, float scale, double distance, String label, boolean selected) {
        return new Point(Math.round(textLength * CHARACTER_WIDTH * scale / 2), Math.round(LINE_HEIGHT * scale));
    }
}
