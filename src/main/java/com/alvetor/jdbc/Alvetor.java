package com.alvetor.jdbc;

/**
 * Service-wide constants and the mapping of engine type names to SQL type names.
 */
public final class Alvetor {

  /** The service API that is used when the driver properties name no endpoint. */
  public static final String Q_ENDPOINT = "https://api.alvetor.com";

  private Alvetor() {
  }

  /**
   * Maps an engine type as system.jdbc.columns gives it, e.g. "varchar(10)", "decimal(10,2)" or
   * "array(integer)", to the SQL type name of its kind, e.g. "VARCHAR", "DECIMAL" or "ARRAY".
   */
  public static String getSQLDataTypeFromAlvetorDataType(String alvetorDataType) {
    String type = alvetorDataType.trim().toLowerCase();
    int parameters = type.indexOf('(');
    if (parameters >= 0) {
      type = type.substring(0, parameters).trim();
    }
    switch (type) {
      case "tinyint":
      case "smallint":
      case "integer":
      case "bigint":
      case "boolean":
      case "real":
      case "double":
      case "decimal":
      case "char":
      case "varchar":
      case "varbinary":
      case "date":
      case "time":
      case "timestamp":
      case "array":
        return type.toUpperCase();
      case "int":
        return "INTEGER";
      case "float":
        return "REAL";
      case "string":
      case "json":
        return "VARCHAR";
      case "time with time zone":
        return "TIME_WITH_TIMEZONE";
      case "timestamp with time zone":
        return "TIMESTAMP_WITH_TIMEZONE";
      case "row":
        return "STRUCT";
      default:
        return "OTHER";
    }
  }
}
