package com.alvetor.jdbc.common.core;

import com.simba.support.MessageSource;

/**
 * Holds the messages that the plug-in side raises its errors with.
 */
public final class ULDriver {

  public static final MessageSource s_ULMessages = new MessageSource();

  private ULDriver() {
  }
}
