// Stand-in for the host JDBC SDK's type helpers: JDBC type codes and the ODBC verbose types and
// interval codes derived from them.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;

public final class TypeUtilities {
  private static final short SQL_DATETIME = 9;

  private TypeUtilities() {
  }

  /**
   * The java.sql.Types code named by a SQL type name, such as "VARCHAR"; OTHER for an unknown name.
   */
  public static int getTypeForSqlTypeString(String typeName) {
    try {
      return Types.class.getField(typeName.trim().toUpperCase()).getInt(null);
    } catch (ReflectiveOperationException e) {
      return Types.OTHER;
    }
  }

  public static boolean isIntegerType(int type) {
    return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
  }

  public static boolean isExactNumericType(int type) {
    return isIntegerType(type) || type == Types.DECIMAL || type == Types.NUMERIC;
  }

  public static boolean isApproximateNumericType(int type) {
    return type == Types.REAL || type == Types.FLOAT || type == Types.DOUBLE;
  }

  public static boolean isDateTimeType(int type) {
    return type == Types.DATE || type == Types.TIMESTAMP;
  }

  public static boolean isTimeType(int type) {
    return type == Types.TIME;
  }

  public static boolean isCharacterOrBinaryType(int type) {
    switch (type) {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.LONGNVARCHAR: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
        return true;
      default:
        return false;
    }
  }

  public static short getVerboseTypeFromConciseType(int type) {
    return getIntervalCodeFromConciseType(type) == 0 ? (short) type : SQL_DATETIME;
  }

  /** The ODBC datetime subcode: 1 for date, 2 for time, 3 for timestamp, 0 otherwise. */
  public static short getIntervalCodeFromConciseType(int type) {
    switch (type) {
      case Types.DATE:
        return 1;
      case Types.TIME:
        return 2;
      case Types.TIMESTAMP:
        return 3;
      default:
        return 0;
    }
  }
}
