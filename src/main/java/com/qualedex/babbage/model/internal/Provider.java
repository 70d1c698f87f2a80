/*
 * Declares one method that yields a C from any number of arguments.
 */
package com.qualedex.babbage.model.internal;

public interface Provider<C> {

  C get(Object... arguments);

}
