/*
 * Answers metadata lookups for keys, privileges, version columns, indexes, functions and client
 * info with a row-less result instead of asking the parent class. All of them go through
 * getEmptyResult, which runs a zero-row query on the connection and hands the same ResultSet
 * object to each caller until it is closed. getBestRowIdentifier is the one override that passes
 * through to the parent.
 */
package io.prestosql.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BridgingPrestoDatabaseMetaData extends PrestoDatabaseMetaData {

  /**
   * Built on first use by getEmptyResult, then shared by every metadata call that returns it until
   * it is closed.
   */
  ResultSet empty = null;

  BridgingPrestoDatabaseMetaData(PrestoConnection connection) {
    super(connection);  
  }
 
  /**
   * Like the other empty overrides, this returns the shared ResultSet, so a caller that closes it
   * makes the next call run the query again.
   */
  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
      throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    return getEmptyResult();
  }

  /**
   * The only override here that still asks the parent for real data rather than returning the
   * shared empty result.
   */
  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
      throws SQLException {
    return super.getBestRowIdentifier(catalog, schema, table, scope, nullable);
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    return getEmptyResult();
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    return getEmptyResult();
  }
  
  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
      return getEmptyResult();
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
      return getEmptyResult();
  }

  // Lazily runs a query that returns no rows and reuses it for unsupported metadata calls, running
  // it again once a caller has closed it
  private ResultSet getEmptyResult() throws SQLException {
    if (empty == null || empty.isClosed()) {
      // The condition 1>2 is never true, so the result has one column and zero rows. It runs on a
      // new Statement from this metadata's connection.
      empty = this.getConnection().createStatement().executeQuery("SELECT 1 WHERE 1>2");
    }
    return empty;
  }
}
