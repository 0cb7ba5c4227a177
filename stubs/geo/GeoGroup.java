// Stand-in for the AR framework's group of geo objects: keeps what is added, in order.
package geo;

import java.util.ArrayList;
import java.util.List;

public class GeoGroup {
    private final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    public List<Object> getItems() {
        return items;
    }
}
