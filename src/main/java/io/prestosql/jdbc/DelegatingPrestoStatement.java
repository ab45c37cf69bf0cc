/*
 * Routes each JDBC Statement call through a trace or warning log line and then into one
 * PrestoStatement that this wrapper creates and owns. Return values and exceptions pass back
 * unchanged. Results are the one place where data is reshaped: executeQuery and getResultSet put a
 * DelegatingPrestoResultSet around the delegate's PrestoResultSet, so reading rows also goes
 * through the logging layer. The execute and update paths log a failure at error level and rethrow
 * the same exception object. Batch calls and getMoreResults(int) log warnings but still forward.
 * Settings such as max rows, fetch size and query timeout live only in the delegate, since the
 * wrapper keeps no per-instance state besides that reference.
 */
package io.prestosql.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.shaded.qubole.commons.logging.Log;
import org.apache.shaded.qubole.commons.logging.LogFactory;

/*
 * Statement that forwards every call to a PrestoStatement, logging each call
 * and any failure along the way.
 */

public class DelegatingPrestoStatement implements Statement {
  /**
   * Each wrapper owns its own PrestoStatement, and close closes it.
   */
  private PrestoStatement delegate;
  /**
   * Static, so all wrappers share one logger; the many trace calls produce output only when trace
   * level is enabled for this class.
   */
  private static Log log = LogFactory.getLog(DelegatingPrestoStatement.class);
  
  /**
   * Package-private, so only code in io.prestosql.jdbc can build one. Each call makes a fresh
   * PrestoStatement on the given connection, so two wrappers never share a delegate even when they
   * share a connection.
   */
  DelegatingPrestoStatement(PrestoConnection connection){
    delegate = new PrestoStatement(connection);
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    log.trace("Entering executeQuery");
    // The catch rethrows e unchanged. The try body can only throw SQLException or unchecked
    // exceptions, so Java's precise rethrow lets the method keep its plain throws SQLException
    // clause.
    try {
      // The cast relies on the delegate returning a PrestoResultSet; the wrapper adds logging to
      // row access.
      return new DelegatingPrestoResultSet((PrestoResultSet)delegate.executeQuery(sql));
    } catch (Exception e) {
      // Unlike the other execute paths, this logs the outer message, not the cause's.
      log.error(e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public void close() throws SQLException {
    log.trace("Entering close");
    // Only the delegate is closed; whatever that does to result sets already handed out is decided
    // by PrestoStatement, because the wrappers sit on the delegate's results.
    delegate.close();
  }

  @Override
  public int getMaxFieldSize() throws SQLException {
    log.trace("Entering getMaxFieldSize");
    return delegate.getMaxFieldSize();
  }

  @Override
  public void setMaxFieldSize(int max) throws SQLException {
    log.trace("Entering setMaxFieldSize");
    delegate.setMaxFieldSize(max);
  }

  @Override
  public int getMaxRows() throws SQLException {
    log.trace("Entering getMaxRows");
    return delegate.getMaxRows();
  }
  
  @Override
  public long getLargeMaxRows() throws SQLException {
    log.trace("Entering getLargeMaxRows");
    return delegate.getLargeMaxRows();
  }

  @Override
  public void setMaxRows(int max) throws SQLException {
    log.trace("Entering setMaxRows");
    delegate.setMaxRows(max);
  }

  @Override
  public void setLargeMaxRows(long max) throws SQLException {
    log.trace("Entering setLargeMaxRows");
    delegate.setLargeMaxRows(max);
  }

  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException {
    log.trace("Entering setEscapeProcessing");
    delegate.setEscapeProcessing(enable);
  }

  @Override
  public int getQueryTimeout() throws SQLException {
    log.trace("Entering getQueryTimeout");
    return delegate.getQueryTimeout();
  }

  @Override
  public void setQueryTimeout(int seconds) throws SQLException {
    log.trace("Entering setQueryTimeout");
    delegate.setQueryTimeout(seconds);
  }

  @Override
  public void cancel() throws SQLException {
    log.trace("Entering cancel");
    // Forwards the full cancel; partialCancel at the end of the class is a separate path to the
    // delegate.
    delegate.cancel();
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
  public void setCursorName(String name) throws SQLException {
    log.trace("Entering setCursorName");
    delegate.setCursorName(name);
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    log.trace("Entering execute");
    try {
      // A true return means a result set is waiting, and callers reach it through getResultSet,
      // which wraps it.
      return delegate.execute(sql);
    } catch (Exception e) {
      // Logs the cause's message when there is one, since it usually holds the server-side error
      // text. The full exception still goes to the log.
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      // Rethrowing the same object keeps its stack trace, SQLState and cause for the caller.
      throw e;
    }
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    log.trace("Entering getResultSet");
    // Every call wraps the delegate's result anew, so repeated calls return distinct wrapper
    // objects. No result gives null.
    PrestoResultSet result = (PrestoResultSet)delegate.getResultSet();
    // The null check is needed because the delegate returns null when the current result is an
    // update count or there are no more results. Wrapping null would push the failure off to the
    // first row access.
    ResultSet rs = result == null ? null : new DelegatingPrestoResultSet(result);
    return rs;
  }

  @Override
  public int getUpdateCount() throws SQLException {
    log.trace("Entering getUpdateCount");
    // No try/catch here or in the other getters, so their failures reach the caller without an
    // error log line; only the execute and update paths log errors.
    return delegate.getUpdateCount();
  }

  @Override
  public long getLargeUpdateCount() throws SQLException {
    log.trace("Entering getLargeUpdateCount");
    return delegate.getLargeUpdateCount();
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    log.trace("Entering getMoreResults");
    // Any result this moves to is fetched through getResultSet, which wraps it again.
    return delegate.getMoreResults();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    log.trace("Entering setFetchDirection");
    delegate.setFetchDirection(direction);
  }

  @Override
  public int getFetchDirection() throws SQLException {
    log.trace("Entering getFetchDirection");
    return delegate.getFetchDirection();
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    log.trace("Entering setFetchSize");
    delegate.setFetchSize(rows);
  }

  @Override
  public int getFetchSize() throws SQLException {
    log.trace("Entering getFetchSize");
    return delegate.getFetchSize();
  }

  @Override
  public int getResultSetConcurrency() throws SQLException {
    log.trace("Entering getResultSetConcurrency");
    return delegate.getResultSetConcurrency();
  }

  @Override
  public int getResultSetType() throws SQLException {
    log.trace("Entering getResultSetType");
    return delegate.getResultSetType();
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    // Only logs a warning; the call still reaches the delegate, which decides whether to fail.
    log.warn("addBatch(String sql), Batches not supported");
    delegate.addBatch(sql);
  }

  @Override
  public void clearBatch() throws SQLException {
    log.warn("clearBatch(), Batches not supported");
    delegate.clearBatch();
  }

  @Override
  public int[] executeBatch() throws SQLException {
    log.warn("executeBatch(), Batches not supported");
    // The delegate's array, or its exception, comes back untouched after the warning.
    return delegate.executeBatch();
  }

  @Override
  public Connection getConnection() throws SQLException {
    log.trace("Entering getConnection");
    return delegate.getConnection();
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    // Warned rather than traced, and still forwarded unchanged to the delegate.
    log.warn("Entering getMoreResults(int current), multiple open results not supported");
    return delegate.getMoreResults(current);
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    log.trace("Entering getGeneratedKeys");
    // Unlike getResultSet, this hands back the delegate's ResultSet without a wrapper, so reading
    // rows from it is not logged.
    return delegate.getGeneratedKeys();
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    log.trace("Entering executeUpdate");
    // Catches only SQLException, unlike execute(String) and executeQuery, which catch Exception,
    // so unchecked exceptions here pass through without an error log.
    try {
      return delegate.executeUpdate(sql);
    } catch (SQLException e) {
      // Example: an SQLException whose cause is an IOException with message "timeout" logs
      // "timeout"; one with no cause logs its own message. If a cause exists but has a null
      // message, null is logged.
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    log.trace("Entering executeUpdate");
    try {
      return delegate.executeUpdate(sql, autoGeneratedKeys);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    log.trace("Entering executeUpdate");
    try {
      return delegate.executeUpdate(sql, columnIndexes);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    log.trace("Entering executeUpdate");
    try {
      return delegate.executeUpdate(sql, columnNames);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public long executeLargeUpdate(String sql) throws SQLException {
    log.trace("Entering executeLargeUpdate");
    try {
      // The large variants return long, so counts past the int range come back whole; logging and
      // rethrow work as in executeUpdate.
      return delegate.executeLargeUpdate(sql);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    log.trace("Entering executeLargeUpdate");
    try {
      return delegate.executeLargeUpdate(sql, autoGeneratedKeys);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
    log.trace("Entering executeLargeUpdate");
    try {
      return delegate.executeLargeUpdate(sql, columnIndexes);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
    log.trace("Entering executeLargeUpdate");
    try {
      return delegate.executeLargeUpdate(sql, columnNames);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    log.trace("Entering execute");
    try {
      // Same cause-first error logging and rethrow as the other execute overloads.
      return delegate.execute(sql, autoGeneratedKeys);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    log.trace("Entering execute");
    try {
      return delegate.execute(sql, columnIndexes);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    log.trace("Entering execute");
    try {
      return delegate.execute(sql, columnNames);
    } catch (SQLException e) {
      log.error(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    log.trace("Entering getResultSetHoldability");
    return delegate.getResultSetHoldability();
  }

  @Override
  public boolean isClosed() throws SQLException {
    log.trace("Entering isClosed");
    // Reports the delegate's state, which changes only through close or the delegate itself, since
    // the wrapper has no closed flag.
    return delegate.isClosed();
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException {
    log.trace("Entering setPoolable");
    // Stored only in the delegate; isPoolable reads it back from there.
    delegate.setPoolable(poolable);

  }

  @Override
  public boolean isPoolable() throws SQLException {
    log.trace("Entering isPoolable");
    return delegate.isPoolable();
  }

  @Override
  public void closeOnCompletion() throws SQLException {
    log.trace("Entering closeOnCompletion");
    // The flag is held by the delegate, so isCloseOnCompletion below reports the delegate's
    // setting.
    delegate.closeOnCompletion();
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    log.trace("Entering isCloseOnCompletion");
    return delegate.isCloseOnCompletion();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrap and isWrapperFor answer for the delegate, not this wrapper, and are not logged.
    return delegate.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return delegate.isWrapperFor(iface);
  }

  /**
   * Not part of Statement; callers need this concrete type to reach it.
   */
  public String getUpdateType() throws SQLException {
    log.trace("Entering getUpdateType");
    // Forwards with no result shaping; whatever the delegate holds after the last update is
    // returned as is.
    return delegate.getUpdateType();
  }

  @Override
  public long[] executeLargeBatch() throws SQLException {
    log.warn("executeLargeBatch not implemented");
    // Despite the warning text, the call still reaches the delegate, so the outcome is whatever it
    // returns or throws.
    return delegate.executeLargeBatch();
  }
  
  /**
   * Not part of Statement; reachable only through this concrete type.
   */
  public void partialCancel() throws SQLException {
    log.trace("Entering partialCancel");
    // Like cancel, this forwards with no logging beyond trace and keeps no state here.
    delegate.partialCancel();
  }

}
