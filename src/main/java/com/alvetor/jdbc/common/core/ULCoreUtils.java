/*
 * Returns true only for a non-null string with at least one character.
 */
package com.alvetor.jdbc.common.core;

public final class ULCoreUtils {

  private ULCoreUtils() {
  }

  public static boolean checkNotNullNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
}
