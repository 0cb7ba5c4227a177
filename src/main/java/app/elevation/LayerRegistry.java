package app.elevation;

import android.util.SparseArray;

import java.util.HashMap;

/**
 * The screen's registry of map objects: kind ("source", "base", "track", …) → id → object. The
 * arrays it returns are live: callers remove entries from them in place.
 */
public class LayerRegistry {
    private final HashMap<String, SparseArray<Object>> layers = new HashMap<>();

    public void put(String type, int id, Object value) {
        SparseArray<Object> array = layers.get(type);
        if (array == null) {
            array = new SparseArray<>();
            layers.put(type, array);
        }
        array.put(id, value);
    }

    public Object get(String type, int id) {
        SparseArray<Object> array = layers.get(type);
        return array == null ? null : array.get(id);
    }

    public SparseArray<Object> getLayers(String type) {
        return layers.get(type);
    }
}
