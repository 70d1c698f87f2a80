/*
 * Checked exception for malformed pipe-separated subject data; it carries only a message.
 */
package com.qualedex.babbage.model.internal;

public class PSVException extends Exception {
  
  public PSVException(String message) {
    super(message);
  }
}
