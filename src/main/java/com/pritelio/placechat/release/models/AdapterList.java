/*
 * A List whose elements are also indexed by getId() in a map, so each id appears at most once.
 * Adding an element whose id is already present takes the old element out of the list and appends
 * the new one at the end. Reads go to the list, removals update both structures, and getFromMap
 * and removeFromMap look up and remove by id. Every method locks on this.
 */
package com.pritelio.placechat.release.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class AdapterList<T extends Mappable> implements List<T> {

    private List<T> list = Collections.synchronizedList(new ArrayList<T>());
    private Map<Object, T> map = Collections.synchronizedMap(new HashMap<Object, T>());

    public AdapterList() {
    }

    /**
     * The copy is made before the map is filled, so duplicate ids in the source all stay in the
     * list while the map keeps only the last one.
     */
    public AdapterList(Collection<T> list) {
        synchronized (this) {
            this.list = new ArrayList<T>(list);
            for (T element : this.list) {
                this.map.put(element.getId(), element);
            }
        }
    }

    /**
     * location is ignored: the element is appended at the end, as with add(object).
     */
    public void add(int location, T object) {
        synchronized (this) {
            add(object);
        }
    }

    public boolean add(T object) {
        synchronized (this) {
            boolean result = false;
            // A null element is rejected and the call returns false.
            if (object != null) {
                // Example: with [a(id 1), b(id 2)], adding c with id 1 removes a, maps 1 to c, and
                // leaves [b, c].
                T previousObject = map.get(object.getId());
                if (previousObject != null) {
                    list.remove(previousObject);
                }
                map.put(object.getId(), object);
                result = list.add(object);
            }
            return result;
        }
    }

    public boolean addAll(int location, Collection<? extends T> collection) {
        synchronized (this) {
            for (T t : collection) {
                add(t);
            }
            // Returns true even when the collection is empty or every element was null.
            return true;
        }
    }

    public synchronized boolean addAll(Collection<? extends T> collection) {
        for (T t : collection) {
            add(t);
        }
        return true;
    }

    public synchronized void clear() {
        list.clear();
        map.clear();
    }

    public synchronized List<T> getList() {
        return list;
    }

    public synchronized Map<Object, T> getMap() {
        return map;
    }

    public synchronized T getFromMap(Object key) {
        return map.get(key);
    }

    /**
     * The map entry is removed first, then that same instance is removed from the list; an unknown
     * id returns null and changes nothing.
     */
    public synchronized T removeFromMap(Object key) {
        T retval = map.remove(key);
        if (retval != null) {
            list.remove(retval);
        }
        return retval;
    }

    public synchronized boolean contains(Object object) {
        return list.contains(object);
    }

    public synchronized boolean containsAll(Collection<?> collection) {
        return list.containsAll(collection);
    }

    public synchronized T get(int location) {
        T mappable = null;
        try{
        // An out-of-range index prints the stack trace and returns null instead of throwing.
        mappable = list.get(location);}catch (IndexOutOfBoundsException e){e.printStackTrace();}
        return mappable;
    }

    public synchronized int indexOf(Object object) {
        return list.indexOf(object);
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized Iterator<T> iterator() {
        return list.iterator();
    }

    public synchronized int lastIndexOf(Object object) {
        return list.lastIndexOf(object);
    }

    public synchronized ListIterator<T> listIterator() {
        return list.listIterator();
    }

    public synchronized ListIterator<T> listIterator(int location) {
        return list.listIterator(location);
    }

    public synchronized T remove(int location) {
        T object = list.remove(location);
        // list.remove throws on a bad index before the map is touched.
        map.remove(object.getId());
        return object;
    }

    public synchronized boolean remove(Object object) {
        boolean result = list.remove(object);
        // The argument must be a Mappable because of the cast; the map entry for its id is removed
        // even when the list held no such object.
        map.remove(((Mappable) object).getId());
        return result;
    }

    public synchronized boolean removeAll(Collection<?> collection) {
        // Returns true for any non-empty collection, whether or not anything was removed.
        if (!collection.isEmpty()) {
            for (Object object : collection) {
                list.remove(object);
                map.remove(((Mappable) object).getId());
            }
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException("this operation is not supported yet");
    }

    public synchronized T set(int location, T object) {
        throw new UnsupportedOperationException("this operation is not supported yet");
    }

    public synchronized int size() {
        return list.size();
    }

    public synchronized List<T> subList(int start, int end) {
        return list.subList(start, end);
    }

    public synchronized Object[] toArray() {
        return list.toArray();
    }

    /**
     * This method's T shadows the class's type parameter.
     */
    public synchronized <T> T[] toArray(T[] array) {
        return list.toArray(array);
    }

}
