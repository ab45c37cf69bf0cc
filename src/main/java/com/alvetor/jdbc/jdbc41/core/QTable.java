/*
 * Holds a table's schema, name and catalog, all fixed at construction, plus a list of columns that
 * grows through AddColumn in call order.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.simba.support.Pair;

import java.util.ArrayList;

/**
 * A table and its columns, each a pair of column name and engine type name.
 */
public class QTable {
  private final String m_schemaName;
  private final String m_tableName;
  private final String m_catalogName;
  /**
   * getColumns returns this list itself, not a copy, so callers can add to it or change it.
   */
  private final ArrayList<Pair<String, String>> m_columns = new ArrayList<Pair<String, String>>();

  public QTable(String schemaName, String tableName, String catalogName) {
    m_schemaName = schemaName;
    m_tableName = tableName;
    m_catalogName = catalogName;
  }

  /**
   * Duplicates are kept; nothing checks names or types.
   */
  public void AddColumn(String columnName, String columnType) {
    m_columns.add(new Pair<String, String>(columnName, columnType));
  }

  public ArrayList<Pair<String, String>> getColumns() {
    return m_columns;
  }

  public String getSchemaName() {
    return m_schemaName;
  }

  public String getTableName() {
    return m_tableName;
  }

  public String getCatalogName() {
    return m_catalogName;
  }
}
