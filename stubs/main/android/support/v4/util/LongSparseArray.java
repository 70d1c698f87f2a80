// Stand-in for the support library's LongSparseArray; bridges to android.util.LongSparseArray
// (keys kept in ascending order), whose members carry the same names.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
