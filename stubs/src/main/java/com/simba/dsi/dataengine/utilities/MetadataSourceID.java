// Stand-in for the host JDBC SDK's kinds of metadata source.
package com.simba.dsi.dataengine.utilities;

public enum MetadataSourceID {
  CATALOG_SCHEMA_ONLY, SCHEMA_ONLY, TABLES, COLUMNS
}
