package com.dalverio.jce.provider.hsmcsp;

/**
 * Raised on a failed exchange with the device or an error reply from it.
 */
public class GeneralException extends Exception {

  public GeneralException(String message) {
    super(message);
  }
}
