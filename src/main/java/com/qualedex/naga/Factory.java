/*
 * Creates instances of C from a variable list of untyped arguments.
 */
package com.qualedex.naga;

public interface Factory<C> {

    C create(Object... args);

}
