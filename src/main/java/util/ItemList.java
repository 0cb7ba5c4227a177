/*
 * Grows an Object array by doubling when it is full. count marks the used prefix; clear nulls only
 * that prefix and keeps the capacity, while release also goes back to a fresh 16-slot array.
 */
package util;

import java.util.Arrays;

/**
 * An array-backed list with a public element count.
 */
public class ItemList {
    public int count;
    private Object[] items = new Object[16];

    public void add(Object item) {
        if (count == items.length) items = Arrays.copyOf(items, count * 2);
        items[count++] = item;
    }

    public void addAll(ItemList other) {
        for (int i = 0; i < other.count; i++) add(other.get(i));
    }

    public Object get(int index) {
        return items[index];
    }

    public void clear() {
        Arrays.fill(items, 0, count, null);
        count = 0;
    }

    public void release() {
        clear();
        items = new Object[16];
    }
}
