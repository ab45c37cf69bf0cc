// Stand-in for the host JDBC SDK's message source: builds an ErrorException from a message key.
package com.simba.support;

import com.simba.support.exceptions.ErrorException;

public class MessageSource {
  public ErrorException createGeneralException(String key, String... parameters) {
    return new ErrorException(parameters.length == 0 ? key : key + ": " + String.join(", ", parameters));
  }
}
