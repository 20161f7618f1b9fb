// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/** A set kept in a small array list; cheap for a few entries. Not thread-safe. */
public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> items = new ArrayList<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E e) {
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
