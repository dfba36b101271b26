package collections;

import java.util.ArrayList;

/**
 * A list of at most capacity items: past it, adding drops the oldest.
 */
public class BoundedList<T> {
    private final int capacity;
    private final ArrayList<T> items;

    public BoundedList(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayList<>(capacity + 1);
    }

    public void add(T item) {
        items.add(item);
        if (items.size() > capacity) {
            items.remove(0);
        }
    }

    public T get(int index) {
        return items.get(index);
    }

    public void set(int index, T item) {
        items.set(index, item);
    }

    public int size() {
        return items.size();
    }
}
