// Stand-in for the host JDBC SDK's output helpers.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;

public final class DSITypeUtilities {
  private DSITypeUtilities() {
  }

  /**
   * Writes the characters from offset, at most maxSize of them (all when maxSize is not positive),
   * and returns whether characters remain after them.
   */
  public static boolean outputVarCharStringData(String value, DataWrapper data, long offset, long maxSize) {
    if (value == null) {
      data.setNull(Types.VARCHAR);
      return false;
    }
    int start = (int) Math.min(offset, value.length());
    int end = maxSize > 0 ? (int) Math.min(value.length(), start + maxSize) : value.length();
    data.setVarChar(value.substring(start, end));
    return end < value.length();
  }
}
