// Stand-in for the AR framework's world: keeps the objects added to it, in order, for the screen
// (and a test) to see.
package world;

import java.util.ArrayList;
import java.util.List;

public class World {
    private final List<Object> objects = new ArrayList<>();

    public void add(Object object) {
        objects.add(object);
    }

    public List<Object> getObjects() {
        return objects;
    }
}
