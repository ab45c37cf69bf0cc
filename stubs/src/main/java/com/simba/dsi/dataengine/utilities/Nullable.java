// Stand-in for the host JDBC SDK's nullability kinds; the ordinals are JDBC's column nullability codes.
package com.simba.dsi.dataengine.utilities;

public enum Nullable {
  NO_NULLS, NULLABLE, UNKNOWN
}
