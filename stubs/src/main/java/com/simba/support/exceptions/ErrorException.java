// Stand-in for the host JDBC SDK's checked error.
package com.simba.support.exceptions;

public class ErrorException extends Exception {
  public ErrorException(String message) {
    super(message);
  }
}
