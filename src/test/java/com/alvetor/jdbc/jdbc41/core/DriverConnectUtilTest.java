/*
 * Drives jdbc:alvetor URLs through DriverManager against the shared cloud service. It checks which
 * Presto bridge fits the cluster version, starting a down cluster, the session properties set, the
 * message for each refused input, proxy settings, and logging. The API token travels as the
 * password property, and session contents are read back with SHOW SESSION.
 */
package com.alvetor.jdbc.jdbc41.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvetor.jdbc.TestCloud;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class DriverConnectUtilTest {

  @BeforeClass
  public static void startCloud() {
    TestCloud.start();
  }

  /**
   * Endpoint and dsi=presto come first. The refusal cases show that a later dsi in urlProperties
   * takes effect, and that an empty password there replaces the token from info.
   */
  private static Connection connect(String urlProperties) throws Exception {
    Properties info = new Properties();
    info.setProperty("password", TestCloud.TOKEN);
    return DriverManager.getConnection("jdbc:alvetor://presto?endpoint=" + TestCloud.ENDPOINT + "&dsi=presto&"
        + urlProperties, info);
  }

  /**
   * Maps each session property name to its value, taken from the first two columns of SHOW
   * SESSION.
   */
  private static Map<String, String> session(Connection connection) throws Exception {
    Map<String, String> session = new HashMap<String, String>();
    try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SHOW SESSION")) {
      while (rs.next()) {
        session.put(rs.getString(1), rs.getString(2));
      }
    }
    return session;
  }

  @Test
  public void connectsThroughTheBridgeThatFitsTheClusterVersion() throws Exception {
    // A presto208 cluster gets the com.facebook bridge and a presto340 cluster the io.prestosql
    // one; each must run a simple query and return 42.
    try (Connection old = connect("cluster_label=presto208"); Connection recent = connect("cluster_label=presto340")) {
      assertEquals(com.facebook.presto.jdbc.DelegatingPrestoConnection.class, old.getClass());
      assertEquals(io.prestosql.jdbc.DelegatingPrestoConnection.class, recent.getClass());
      for (Connection connection : new Connection[] {old, recent}) {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT 41 + 1")) {
          assertTrue(rs.next());
          assertEquals(42, rs.getInt(1));
        }
      }
    }
  }

  @Test
  public void startsADownClusterAndPollsUntilItIsUp() throws Exception {
    // Connecting to a cluster labelled as down still returns a working connection.
    try (Connection connection = connect("cluster_label=presto340down")) {
      assertEquals("true", session(connection).get("alvetor_direct_driver_connection"));
    }
  }

  @Test
  public void reconnectOpensAPlainPrestoConnection() throws Exception {
    // openConnection(true) follows the most recent connection. After presto208 it opens a
    // com.facebook PrestoConnection, and after presto340 an io.prestosql one, in both cases
    // without the Delegating wrapper.
    connect("cluster_label=presto208").close();
    try (Connection connection = DriverConnectUtil.openConnection(true)) {
      assertEquals(com.facebook.presto.jdbc.PrestoConnection.class, connection.getClass());
    }
    connect("cluster_label=presto340").close();
    try (Connection connection = DriverConnectUtil.openConnection(true)) {
      assertEquals(io.prestosql.jdbc.PrestoConnection.class, connection.getClass());
    }
  }

  @Test
  public void setsSessionPropertiesByUserConfigAndShowOnUi() throws Exception {
    try (Connection plain = connect("cluster_label=presto208");
         Connection full = connect("cluster_label=presto340adls&show_on_ui=true")) {
      Map<String, String> session = session(plain);
      assertEquals("true", session.get("alvetor_direct_driver_connection"));
      // Without extra options, only the direct-connection flag is set.
      assertEquals(1, session.size());
      session = session(full);
      assertEquals("true", session.get("alvetor_direct_driver_connection"));
      // show_on_ui=true adds query history, and the adls cluster adds a hive config override
      // value.
      assertEquals("true", session.get("alvetor_generate_query_hist"));
      assertEquals("eyJrIjoidiJ9", session.get("hive.alvetor_hadoop_config_overrides"));
    }
  }

  @Test
  public void refusesEachBadInputWithUnableToConnect() throws Exception {
    // Each pair is a set of URL properties and a fragment the message must contain. The cases are:
    // an empty URL password overriding the token, a dsi other than presto, a missing label, an
    // empty label, a cluster of another kind, an unsupported Presto version, an unknown cluster,
    // and a proxy port with nothing listening.
    String[][] cases = {
      {"cluster_label=presto340&password=", "HTTP 401"},
      {"cluster_label=presto340&dsi=hive", "Unsupported dsi"},
      {"dsi=presto", "Cluster label is mandatory"},
      {"cluster_label=", "Cluster label can not be empty"},
      {"cluster_label=spark24", "is not a prestocluster"},
      {"cluster_label=presto300", "Unsupported Presto version found: 300"},
      {"cluster_label=nosuch", "Cluster nosuch not found"},
      {"cluster_label=presto340&proxy=true&proxyhost=localhost&proxyport=1", "Connection refused"},
    };
    for (String[] refused : cases) {
      try {
        connect(refused[0]).close();
        fail(refused[0]);
      } catch (RuntimeException e) {
        // Every cause surfaces as a RuntimeException with the same "Unable to connect to cluster,
        // " prefix.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to connect to cluster, "));
        assertTrue(e.getMessage(), e.getMessage().contains(refused[1]));
      }
    }
    Properties noToken = new Properties();
    try {
      // No password property and no endpoint in the URL; the message must be exactly the
      // empty-token one.
      DriverManager.getConnection("jdbc:alvetor://presto?cluster_label=presto340&dsi=presto", noToken);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Unable to connect to cluster, Empty API token", e.getMessage());
    }
  }

  @Test
  public void sendsServiceRequestsThroughTheHttpProxy() throws Exception {
    // The proxy is the service's own port 18181, which the connection must get through.
    try (Connection connection = connect("cluster_label=presto340&proxy=true&proxyhost=localhost&proxyport=18181")) {
      assertEquals("true", session(connection).get("alvetor_direct_driver_connection"));
    }
  }

  @Test
  public void proxySettingsFollowTheProxyType() {
    Properties properties = new Properties();
    // Without a proxy property, no settings are built and null is returned.
    assertNull(DriverConnectUtil.setProxySetting(properties, null));
    properties.setProperty("proxy", "TRUE");
    // proxy is matched regardless of case ("TRUE"); the missing host and port appear as empty text
    // in the message.
    expectProxyError(properties, "Proxy error in provided host  and port ");
    properties.setProperty("proxyhost", "proxy.local");
    properties.setProperty("proxyport", "80.0");
    // The port must parse as a whole number, so 80.0 is refused.
    expectProxyError(properties, "Proxy error due to port 80.0");
    properties.setProperty("proxyport", "3128");
    properties.setProperty("proxytype", "https");
    // For https the map holds type, host, port, and an empty username when none is given.
    Map<String, String> settings = DriverConnectUtil.setProxySetting(properties, null);
    assertEquals("https", settings.get("proxytype"));
    assertEquals("proxy.local", settings.get("proxyhost"));
    assertEquals("3128", settings.get("proxyport"));
    assertEquals("", settings.get("proxyusername"));
    properties.setProperty("proxytype", "SOCKS");
    properties.setProperty("proxyusername", "ann");
    try {
      // SOCKS returns null and sets JVM-wide socks system properties instead, so the finally block
      // clears them and the default Authenticator to keep other tests unaffected.
      assertNull(DriverConnectUtil.setProxySetting(properties, null));
      assertEquals("proxy.local", System.getProperty("socksProxyHost"));
      assertEquals("3128", System.getProperty("socksProxyPort"));
      assertEquals("ann", System.getProperty("java.net.socks.username"));
    } finally {
      for (String key : new String[] {"socksProxyHost", "socksProxyPort", "java.net.socks.username",
          "java.net.socks.password"}) {
        System.clearProperty(key);
      }
      java.net.Authenticator.setDefault(null);
    }
  }

  private static void expectProxyError(Properties properties, String message) {
    try {
      // Passes only on a RuntimeException with exactly this message.
      DriverConnectUtil.setProxySetting(properties, new org.apache.shaded.qubole.commons.logging.impl.Log4JLogger("t"));
      fail();
    } catch (RuntimeException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void logLevelAndPathTakeEffect() throws Exception {
    File dir = Files.createTempDirectory("alvetor-log").toFile();
    try {
      // Level 6 writes the driver version line and method-entry lines to the log file under
      // logpath.
      connect("cluster_label=presto340&loglevel=6&logpath=" + dir.getAbsolutePath()).createStatement().close();
      String log = new String(Files.readAllBytes(new File(dir, LogUtilities.LOG_FILE_NAME).toPath()), "UTF-8");
      assertTrue(log.contains("Alvetor JDBC Driver Version"));
      assertTrue(log.contains("Entering createStatement"));
      // Level 4 must add no createStatement entries to the same file, so the split counts match.
      connect("cluster_label=presto340&loglevel=4&logpath=" + dir.getAbsolutePath()).createStatement().close();
      String quieter = new String(Files.readAllBytes(new File(dir, LogUtilities.LOG_FILE_NAME).toPath()), "UTF-8");
      assertEquals(log.split("Entering createStatement").length, quieter.split("Entering createStatement").length);
    } finally {
      // Restores level 3 with no path, so later tests do not log into this directory.
      LogUtilities.setup(null, 3);
    }
  }
}
