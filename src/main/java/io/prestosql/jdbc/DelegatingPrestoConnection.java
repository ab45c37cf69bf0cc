/*
 * Each method writes a trace entry naming itself and then forwards its arguments unchanged to one
 * PrestoConnection built in the constructor, returning whatever it returns. The wrapper keeps no
 * state of its own, so open, closed, catalog, schema and transaction state are all read from and
 * written to that single delegate. Only the no-argument createStatement and getMetaData build new
 * objects, and both hand them the delegate rather than this wrapper. The remaining statement
 * factories return the delegate's own objects, so statements made through them skip the wrapper's
 * logging.
 */
package io.prestosql.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.shaded.qubole.commons.logging.Log;
import org.apache.shaded.qubole.commons.logging.LogFactory;

/*
 * Connection that forwards every call to a PrestoConnection, logging each call. createStatement()
 * returns a DelegatingPrestoStatement and getMetaData() a BridgingPrestoDatabaseMetaData.
 */
public class DelegatingPrestoConnection implements Connection {
  /**
   * Set once in the constructor and never replaced, so every call on this wrapper, including
   * close, reaches the same underlying connection.
   */
  private final PrestoConnection delegate;
  /**
   * Shared by all instances; entries are written at trace level, so they appear only when that
   * level is enabled for this class.
   */
  private static Log log = LogFactory.getLog(DelegatingPrestoConnection.class);

  /**
   * BridgingAlvetorPrestoDriver.connect builds the wrapper this way; if the PrestoConnection
   * constructor throws, the SQLException propagates and no wrapper is created.
   */
  DelegatingPrestoConnection(PrestoDriverUri uri, QueryExecutor executor) throws SQLException {
    delegate = new PrestoConnection(uri, executor);
  }

  @Override
  public Statement createStatement() throws SQLException {
    // The log text is the same for all three createStatement overloads, so trace output cannot
    // tell them apart.
    log.trace("Entering createStatement");
    // A new DelegatingPrestoStatement is made on each call, and every one of them shares this
    // wrapper's delegate connection.
    return new DelegatingPrestoStatement(delegate);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    log.trace("Entering prepareStatement");
    // The delegate's PreparedStatement is returned as is, so calls on it are not logged by this
    // layer.
    return delegate.prepareStatement(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    log.trace("Entering prepareCall");
    return delegate.prepareCall(sql);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    log.trace("Entering nativeSQL");
    return delegate.nativeSQL(sql);
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    log.trace("Entering setAutoCommit");
    // Autocommit and transaction calls are forwarded directly, so they follow whatever rules
    // PrestoConnection applies.
    delegate.setAutoCommit(autoCommit);
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    log.trace("Entering getAutoCommit");
    return delegate.getAutoCommit();
  }

  @Override
  public void commit() throws SQLException {
    log.trace("Entering commit");
    delegate.commit();
  }

  @Override
  public void rollback() throws SQLException {
    log.trace("Entering rollback");
    delegate.rollback();
  }

  @Override
  public void close() throws SQLException {
    log.trace("Entering close");
    // Closing forwards to the delegate, and isClosed reads the delegate too, so after this call
    // isClosed reports what the delegate reports.
    delegate.close();
  }

  @Override
  public boolean isClosed() throws SQLException {
    log.trace("Entering isClosed");
    return delegate.isClosed();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    log.trace("Entering getMetaData");
    // A new metadata object is built on every call, on top of the delegate connection rather than
    // on this wrapper.
    return new BridgingPrestoDatabaseMetaData(delegate);
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    log.trace("Entering setReadOnly");
    delegate.setReadOnly(readOnly);
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    log.trace("Entering isReadOnly");
    return delegate.isReadOnly();
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    log.trace("Entering setCatalog");
    delegate.setCatalog(catalog);
  }

  @Override
  public String getCatalog() throws SQLException {
    log.trace("Entering getCatalog");
    return delegate.getCatalog();
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    log.trace("Entering setTransactionIsolation");
    // The isolation level is passed as given, with no check against the Connection constants.
    delegate.setTransactionIsolation(level);
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    log.trace("Entering getTransactionIsolation");
    return delegate.getTransactionIsolation();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    log.trace("Entering getWarnings");
    return delegate.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException {
    log.trace("Entering clearWarnings");
    delegate.clearWarnings();
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    log.trace("Entering createStatement");
    // Unlike the no-argument overload, this returns the delegate's own Statement, so statements
    // created with explicit result set options are not wrapped in DelegatingPrestoStatement.
    return delegate.createStatement(resultSetType, resultSetConcurrency);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    log.trace("Entering prepareStatement");
    return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    log.trace("Entering prepareCall");
    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    log.trace("Entering getTypeMap");
    return delegate.getTypeMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    log.trace("Entering setTypeMap");
    delegate.setTypeMap(map);
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    log.trace("Entering setHoldability");
    delegate.setHoldability(holdability);
  }

  @Override
  public int getHoldability() throws SQLException {
    log.trace("Entering getHoldability");
    return delegate.getHoldability();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    log.trace("Entering setSavepoint");
    return delegate.setSavepoint();
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    log.trace("Entering setSavepoint");
    return delegate.setSavepoint(name);
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    log.trace("Entering rollback");
    delegate.rollback(savepoint);
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    log.trace("Entering releaseSavepoint");
    delegate.releaseSavepoint(savepoint);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    log.trace("Entering createStatement");
    // Like the two-argument overload, this returns an unwrapped statement from the delegate.
    return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    log.trace("Entering prepareStatement");
    return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    log.trace("Entering prepareCall");
    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    log.trace("Entering prepareStatement");
    return delegate.prepareStatement(sql, autoGeneratedKeys);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    log.trace("Entering prepareStatement");
    return delegate.prepareStatement(sql, columnIndexes);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    log.trace("Entering prepareStatement");
    return delegate.prepareStatement(sql, columnNames);
  }

  @Override
  public Clob createClob() throws SQLException {
    log.trace("Entering createClob");
    return delegate.createClob();
  }

  @Override
  public Blob createBlob() throws SQLException {
    log.trace("Entering createBlob");
    return delegate.createBlob();
  }

  @Override
  public NClob createNClob() throws SQLException {
    log.trace("Entering createNClob");
    return delegate.createNClob();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    log.trace("Entering createSQLXML");
    return delegate.createSQLXML();
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    log.trace("Entering isValid");
    // The timeout is forwarded unchanged, so its handling, including zero or negative values, is
    // the delegate's.
    return delegate.isValid(timeout);
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    log.trace("Entering setClientInfo");
    // This compiles only because the delegate's setClientInfo declares no checked exception
    // broader than SQLClientInfoException.
    delegate.setClientInfo(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    log.trace("Entering setClientInfo");
    delegate.setClientInfo(properties);
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    log.trace("Entering getClientInfo");
    return delegate.getClientInfo(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    log.trace("Entering getClientInfo");
    return delegate.getClientInfo();
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    log.trace("Entering createArrayOf");
    // The elements array is passed by reference, not copied here, so later changes to it by the
    // caller are visible to whatever the delegate keeps.
    return delegate.createArrayOf(typeName, elements);
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    log.trace("Entering createStruct");
    return delegate.createStruct(typeName, attributes);
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    log.trace("Entering setSchema");
    delegate.setSchema(schema);
  }

  @Override
  public String getSchema() throws SQLException {
    log.trace("Entering getSchema");
    return delegate.getSchema();
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    log.trace("Entering abort");
    // The executor goes to the delegate unchanged; this wrapper does nothing else on abort.
    delegate.abort(executor);
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    log.trace("Entering setNetworkTimeout");
    // Both the executor and the millisecond value are forwarded as given.
    delegate.setNetworkTimeout(executor, milliseconds);
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    log.trace("Entering getNetworkTimeout");
    return delegate.getNetworkTimeout();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Neither this method nor isWrapperFor writes a trace entry, and both return the delegate's
    // answer, which is based on PrestoConnection and not on this wrapper class.
    return delegate.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // The answer comes from the delegate, so a check against DelegatingPrestoConnection itself
    // gets whatever PrestoConnection returns for that class.
    return delegate.isWrapperFor(iface);
  }
}
