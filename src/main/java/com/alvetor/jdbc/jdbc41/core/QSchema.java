/*
 * A schema name paired with the catalog it belongs to; both are fixed at construction.
 */
package com.alvetor.jdbc.jdbc41.core;

public class QSchema {
  private final String m_schemaName;
  private final String m_catalogName;

  public QSchema(String schemaName, String catalogName) {
    m_schemaName = schemaName;
    m_catalogName = catalogName;
  }

  public String getSchemaName() {
    return m_schemaName;
  }

  public String getCatalogName() {
    return m_catalogName;
  }
}
