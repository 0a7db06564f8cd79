/*
 * Stand-in for the support library's ArraySet, which the served version lacks: a plain Set that
 * hands on to the JDK's HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
