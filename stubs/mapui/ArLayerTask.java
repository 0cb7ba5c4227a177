// Stand-in for the AR framework's setup task: the camera at a location, and the objects that the
// task adds to the world when the AR screen opens.
package mapui;

import android.app.Activity;
import android.location.Location;

import map.MapController;
import render.ObjectFactory;
import render.Renderer;
import world.World;

public abstract class ArLayerTask {
    protected final MapController camera;
    private Activity activity;

    public ArLayerTask(Location location) {
        camera = new MapController(location);
    }

    public abstract void addWorldObjects(Renderer renderer, World world, ObjectFactory factory);

    public Activity getActivity() {
        return activity;
    }

    /** Called by the AR screen that runs the task. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
