// Stand-in for the support library's LongSparseArray, under the name the app's code uses; bridges
// to android.util.LongSparseArray (keys kept in ascending order).
package android.support.v4.g;

import android.util.LongSparseArray;

public class e<E> extends LongSparseArray<E> {

    /**
     * get: null when the key is absent.
     */
    public E a(long key) {
        return get(key);
    }

    /**
     * put: replaces the value of a key already present.
     */
    public void b(long key, E value) {
        put(key, value);
    }

    /**
     * size
     */
    public int b() {
        return size();
    }

    /**
     * valueAt: the value at an index, in ascending key order.
     */
    public E b(int index) {
        return valueAt(index);
    }

    /**
     * clear
     */
    public void c() {
        clear();
    }
}
