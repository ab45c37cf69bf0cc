package io.prestosql.jdbc;

/*
 * ResultSet that forwards every call to a PrestoResultSet, logging each call; the forwarding
 * lives in the com.facebook.presto.jdbc class of the same name.
 */
public class DelegatingPrestoResultSet extends com.facebook.presto.jdbc.DelegatingPrestoResultSet {

  DelegatingPrestoResultSet(PrestoResultSet delegate) {
    super(delegate);
  }
}
