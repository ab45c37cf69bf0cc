/*
 * Connects straight to the cluster's Presto coordinator over TLS with each of the two
 * BridgingAlvetorPrestoDriver classes, and checks the statement, result-set and metadata wrappers
 * they return. Setup reads the cluster's CA certificate from the service's bypass connection info,
 * writes it to a temporary PEM file, and names that file in the URL as SSLTrustStorePath. Most
 * tests loop over a connection from each driver, so the same expectations hold for both families.
 */
package com.facebook.presto.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvetor.jdbc.TestCloud;
import com.alvetor.jdbc.common.alvetor.QUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both bridging drivers, com.facebook's for 0.208 clusters and io.prestosql's for later ones.
 */
public class PrestoBridgeTest {
  /**
   * Built once in setup and shared by every test.
   */
  private static String url;
  /**
   * User presto, with the API token as the password.
   */
  private static final Properties INFO = new Properties();

  @BeforeClass
  public static void startCloud() throws Exception {
    TestCloud.start();
    JSONObject info = (JSONObject) new JSONParser().parse(QUtilities.get(
        "/api/v2/clusters/presto340/bypass_qds_connection_info", TestCloud.ENDPOINT, TestCloud.TOKEN, null));
    File cert = File.createTempFile("ca_cert", ".pem");
    cert.deleteOnExit();
    Files.write(cert.toPath(), ((String) info.get("cert")).getBytes("UTF-8"));
    // Port 8443 with SSL=true; the saved certificate is what lets the client trust the
    // coordinator.
    url = "jdbc:presto://localhost:8443/hive/default?SSL=true&SSLTrustStorePath=" + cert.getAbsolutePath();
    INFO.setProperty("user", "presto");
    INFO.setProperty("password", TestCloud.TOKEN);
  }

  /**
   * Index 0 is the com.facebook bridge and index 1 the io.prestosql bridge; callers close both.
   */
  private static Connection[] connectBoth() throws SQLException {
    return new Connection[] {new BridgingAlvetorPrestoDriver().connect(url, INFO),
      new io.prestosql.jdbc.BridgingAlvetorPrestoDriver().connect(url, INFO)};
  }

  @Test
  public void bridgingDriversConnectWithQuerySourceAndClose() throws Exception {
    Driver[] drivers = {new BridgingAlvetorPrestoDriver(), new io.prestosql.jdbc.BridgingAlvetorPrestoDriver()};
    for (Driver driver : drivers) {
      // A URL of another scheme gets null, as java.sql.Driver requires, so DriverManager can try
      // other drivers.
      assertNull(driver.connect("jdbc:other://localhost/", INFO));
      PrintStream out = System.out;
      ByteArrayOutputStream requests = new ByteArrayOutputStream();
      try (Connection connection = driver.connect(url, INFO)) {
        // System.out is captured only while the query runs and is restored in finally even if the
        // query fails.
        System.setOut(new PrintStream(requests, true));
        connection.createStatement().executeQuery("SELECT 1").close();
      } finally {
        System.setOut(out);
      }
      // The printed requests must carry Query-Source=alvetor_driver.
      assertTrue(requests.toString(), requests.toString().contains("Query-Source=alvetor_driver"));
      ((java.io.Closeable) driver).close();
    }
  }

  @Test
  public void statementWrapperExecutesUpdatesAndRethrows() throws Exception {
    for (Connection connection : connectBoth()) {
      // The table name comes from the connection's package, so the two families never share a
      // table.
      String table = "bridge_" + connection.getClass().getPackage().getName().replace('.', '_');
      try (Statement statement = connection.createStatement()) {
        statement.execute("DROP TABLE IF EXISTS " + table);
        assertEquals(0, statement.executeUpdate("CREATE TABLE " + table + " (id integer, name varchar(10))"));
        assertEquals(2, statement.executeUpdate("INSERT INTO " + table + " VALUES (1, 'one'), (2, 'two')"));
        // getUpdateType and partialCancel are not on java.sql.Statement, so they are reached
        // through reflection.
        assertEquals("INSERT", statement.getClass().getMethod("getUpdateType").invoke(statement));
        // executeLargeUpdate returns a long, so the expected value is 1L.
        assertEquals(1L, statement.executeLargeUpdate("INSERT INTO " + table + " VALUES (3, NULL)"));
        // An update leaves no result set.
        assertNull(statement.getResultSet());
        assertTrue(statement.execute("SELECT count(*) FROM " + table));
        ResultSet rs = statement.getResultSet();
        assertTrue(rs instanceof DelegatingPrestoResultSet);
        assertTrue(rs.next());
        assertEquals(3, rs.getLong(1));
        // getMoreResults moves past the only result, after which getResultSet is null.
        assertFalse(statement.getMoreResults());
        assertNull(statement.getResultSet());
        try {
          statement.executeQuery("SELECT nosuch FROM " + table);
          fail();
        } catch (SQLException e) {
          assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
        try {
          // Batches are refused; matching "atch" accepts either "Batch" or "batch".
          statement.addBatch("SELECT 1");
          fail();
        } catch (SQLException e) {
          assertTrue(e.getMessage(), e.getMessage().contains("atch"));
        }
        // Cancelling when nothing is running must not throw, for either cancel.
        statement.cancel();
        statement.getClass().getMethod("partialCancel").invoke(statement);
      }
      connection.close();
    }
  }

  @Test
  public void resultSetWrapperReadsRowsByIndexAndLabel() throws Exception {
    for (Connection connection : connectBoth()) {
      try (Statement statement = connection.createStatement();
           ResultSet rs = statement.executeQuery("SELECT 7 AS num, 'text' AS word, CAST(1.50 AS decimal(5,2)) AS price,"
               + " CAST(NULL AS varchar) AS missing")) {
        assertTrue(rs instanceof DelegatingPrestoResultSet);
        assertTrue(rs.next());
        // Values can be read by index or by label; the NULL varchar returns null and sets wasNull.
        assertEquals(7, rs.getInt(1));
        assertEquals("text", rs.getString("word"));
        assertEquals(new BigDecimal("1.50"), rs.getBigDecimal("price"));
        assertNull(rs.getString(4));
        assertTrue(rs.wasNull());
        assertEquals(4, rs.getMetaData().getColumnCount());
        assertFalse(rs.next());
      }
      connection.close();
    }
  }

  @Test
  public void metaDataIsEmptyWherePrestoLacksItAndRealElsewhere() throws Exception {
    Connection[] connections = connectBoth();
    // The table is created through the com.facebook connection and then read through both.
    connections[0].createStatement().execute("CREATE TABLE IF NOT EXISTS bridge_meta (id integer)");
    DatabaseMetaData bridged = connections[1].getMetaData();
    // The io.prestosql metadata returns an empty result for primary keys, and the very same
    // ResultSet object for index info and functions.
    ResultSet keys = bridged.getPrimaryKeys("hive", "default", "bridge_meta");
    assertFalse(keys.next());
    assertSame(keys, bridged.getIndexInfo("hive", "default", "bridge_meta", false, false));
    assertSame(keys, bridged.getFunctions("hive", "default", "%"));
    // Closed only after all three checks, since they share one object.
    keys.close();
    assertFalse(bridged.getImportedKeys("hive", "default", "bridge_meta").next());
    for (Connection connection : connections) {
      // getTables and getColumns return real rows on both families, finding the table and its
      // integer column.
      ResultSet tables = connection.getMetaData().getTables("hive", "default", "bridge_meta", null);
      assertTrue(tables.next());
      assertEquals("bridge_meta", tables.getString("TABLE_NAME"));
      ResultSet columns = connection.getMetaData().getColumns("hive", "default", "bridge_meta", null);
      assertTrue(columns.next());
      assertEquals("integer", columns.getString("TYPE_NAME"));
    }
    for (DatabaseMetaData metaData : new DatabaseMetaData[] {connections[0].getMetaData(), bridged}) {
      try {
        metaData.getBestRowIdentifier("hive", "default", "bridge_meta", 0, true);
        fail();
      } catch (SQLException expected) {
        // passed to Presto's own metadata, which has no row identifiers
      }
    }
    try {
      connections[0].getMetaData().getPrimaryKeys("hive", "default", "bridge_meta");
      fail();
    } catch (SQLException expected) {
      // com.facebook's connection gives Presto's own metadata
    }
    for (Connection connection : connections) {
      connection.close();
    }
  }
}
