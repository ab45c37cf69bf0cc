/*
 * Opens a JDBC connection to a Presto cluster that is managed through a remote service. It reads
 * the driver properties, makes sure the named cluster is running, fetches its address, user,
 * certificate and config, and passes a built URL to one of two bridging drivers chosen by cluster
 * version. All state is static and shared by every caller: setProperties and setUriPropertyMap
 * must run before getConnection, which also sets up the logger that openConnection and the helpers
 * use. Cluster state and start go through the SDK ClusterApi, while the connection-info and
 * cluster-detail lookups go through QUtilities.get with the proxy map from setProxySetting. After
 * connecting, session properties are set on the unwrapped driver connection.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.facebook.presto.jdbc.BridgingAlvetorPrestoDriver;
import com.facebook.presto.jdbc.PrestoConnection;
import com.google.shaded.qubole.common.base.Preconditions;
import com.google.shaded.qubole.common.base.Throwables;
import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.alvetor.QUtilities;
import com.alvetor.qds.sdk.java.api.ClusterApi;
import com.alvetor.qds.sdk.java.client.DefaultQdsConfiguration;
import com.alvetor.qds.sdk.java.client.QdsClient;
import com.alvetor.qds.sdk.java.client.QdsClientFactory;
import com.alvetor.qds.sdk.java.client.QdsConfiguration;
import com.alvetor.qds.sdk.java.entities.ClusterState;
import com.alvetor.qds.sdk.java.entities.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.shaded.qubole.commons.lang3.StringUtils;
import org.apache.shaded.qubole.commons.logging.LogFactory;
import org.apache.shaded.qubole.commons.logging.impl.Log4JLogger;
import org.apache.shaded.qubole.commons.logging.impl.LogFactoryImpl;
import org.glassfish.jersey.shaded.qubole.client.ClientConfig;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;

public final class DriverConnectUtil {

  /**
   * Timeouts in milliseconds for the SDK client: 20 s gives 20000 for connect and 120 s gives
   * 120000 for read.
   */
  private static final int DEFAULT_CONNECTION_TIMEOUT =
    (int) TimeUnit.SECONDS.toMillis(20);
  private static final int DEFAULT_READ_TIMEOUT =
    (int) TimeUnit.SECONDS.toMillis(120);

  /**
   * Shared by every caller in the JVM; each setter replaces the reference without copying it.
   */
  private static Map<String, String> uriPropertyMap = new HashMap<String, String>();
  private static Properties properties = new Properties();

  private static Log4JLogger log;

  public static void setUriPropertyMap(Map<String, String> map){
    uriPropertyMap = map;
  }

  public static void setProperties(Properties driverProperties){
    properties = driverProperties;
  }

  /**
   * Sets up logging from the current properties, so setProperties has to come first, then opens a
   * fresh, non-reconnect connection.
   */
  public static Connection getConnection(QDriver driverClass){

    //Setup Logger
    setupLogger();

    log.info("Alvetor JDBC Driver Version : " + driverClass.getClass().getPackage().getImplementationVersion());
    return DriverConnectUtil.openConnection(false);

  }

  /**
   * Log level defaults to 5 and path to null when they are absent. A loglevel that is not an
   * integer makes parseInt throw before any logging is set up. The log field is reassigned on
   * every call.
   */
  private static void setupLogger() {
    String logPath = null;
    int logLevel = 5;
    if(properties.containsKey("loglevel")) {
      logLevel = Integer.parseInt(properties.getProperty("loglevel"));
    }
    if(properties.containsKey("logpath")) {
      logPath = properties.getProperty("logpath");
    }

    try {
      LogUtilities.setup(logPath, logLevel);
    } catch (IOException e) {
      // On the first call log is still null, so the failure shows up only through the thrown
      // exception.
      if (log != null) {
        log.error("Unable to setup logger: ", e);
      }
      throw new RuntimeException(e);
    }

    LogFactory logFactory = new LogFactoryImpl();
    // Binds the logging facade to the Log4J implementation, so the cast on the next line succeeds.
    logFactory.setAttribute("org.apache.shaded.qubole.commons.logging.Log","org.apache.shaded.qubole.commons.logging.impl.Log4JLogger");
    log = (Log4JLogger)logFactory.getInstance(DriverConnectUtil.class);
  }


  /**
   * reconnect only decides which bridging-driver method is called. Required properties are
   * password (used as the API token), dsi (presto in any case) and a non-empty cluster_label.
   * endpoint, catalog_name (default hive) and database are optional. Any failure, including these
   * checks, is logged and rethrown as a RuntimeException whose message starts with Unable to
   * connect to cluster.
   */
  public static Connection openConnection(boolean reconnect){
    Connection connection = null;
    String catalogName = "hive";
    String database = null;
    File tempCaCertFile = null;
    try {
      String endPoint;
      if (properties.containsKey("endpoint")) {
        endPoint = properties.getProperty("endpoint");
      } else {
        endPoint = Alvetor.Q_ENDPOINT;
      }
      String apiToken;
      if(properties.containsKey("password")){
        apiToken = properties.getProperty("password");
      } else {
        throw new RuntimeException("Empty API token");
      }
      String dsi;
      if(properties.containsKey("dsi")) {
        dsi = properties.getProperty("dsi").toLowerCase();
      } else {
        throw new RuntimeException("Empty DSI");
      }
      // dsi is accepted case-insensitively and kept in lower case, as the cluster flavour, URL and
      // key names spell it.
      if (!dsi.equalsIgnoreCase("presto")) {
        throw new RuntimeException("Unsupported dsi for cloud agnostic driver");
      }

      String clusterLabel;
      String clusterVersion;
      if(properties.containsKey("cluster_label")) {
        clusterLabel = properties.getProperty("cluster_label");
      } else {
        throw new RuntimeException("Cluster label is mandatory");
      }
      if (clusterLabel.isEmpty()) {
        throw new RuntimeException("Cluster label can not be empty");
      }
      if (properties.containsKey("catalog_name")) {
        catalogName = properties.getProperty("catalog_name");
      }
      if (properties.containsKey("database")) {
        database = properties.getProperty("database");
      }

      StringBuilder parameters = new StringBuilder();
      // Builds the debug dump of every property except password and proxypassword, one key:value
      // pair per line.
      Enumeration e = properties.propertyNames();

      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        if(!key.equals("password") && !key.equals("proxypassword")) {
          parameters.append(key).append(":").append(properties.getProperty(key)).append("\n");
        }
      }

      log.debug("Properties : \n" + parameters.toString());

      Map<String, String> proxySettings = setProxySetting(properties, log);

      ClusterApi clusterApi = initClusterApi(apiToken, endPoint);
      String state = clusterApi.state(clusterLabel).invoke().get().getState();
      // A start is requested only when the cluster is not already UP. The loop below then polls
      // the state every 5000 ms until it is UP.
      if (!state.equals("UP")) {
        Message message = clusterApi.start(clusterLabel).invoke().get();
        log.info("Attempting to start cluter "+ clusterLabel + ": " + message.getMessage());
      }

      // Elapsed time is compared in minutes: 1,260,000 ms is 21 minutes, which passes the
      // 20-minute default and ends the wait. The check runs before each sleep, so the wait can run
      // past the limit by up to one poll.
      double start = System.currentTimeMillis();
      while (!state.equals("UP")) {
        double elapsed = System.currentTimeMillis() - start;
        if (elapsed / 60000.0 > getClusterTimeout(endPoint)) {
          throw new RuntimeException("Cluster bringup timed out");
        }
        Thread.sleep(5000);
        state = clusterApi.state(clusterLabel).invoke().get().getState();
      }

      // The first lookup gives the connection info; public_ip, username, user_level_configs and
      // cert are read from it as strings.
      String response = QUtilities.get("/api/v2/clusters/"+ clusterLabel +
                                        "/bypass_qds_connection_info", endPoint, apiToken, proxySettings);

      JSONParser parser = new JSONParser();
      JSONObject obj = (JSONObject) parser.parse(response);
      // Unlike QUtilities.HandleError, this check throws plain RuntimeExceptions and also throws
      // on a null reply.
      handleError(obj, log);
      String host = (String) obj.get("public_ip");
      String user = (String) obj.get("username");
      String token = (String) obj.get("user_level_configs");
      String certificate = (String) obj.get("cert");
      // The second lookup gives the cluster definition. Its engine_config flavour must equal dsi,
      // and the version is read from the dsi-named keys, for example presto_settings then
      // presto_version.
      response = QUtilities.get("/api/v2/clusters/"+ clusterLabel, endPoint, apiToken, proxySettings);
      obj = (JSONObject) parser.parse(response);
      handleError(obj, log);
      obj = (JSONObject) obj.get("engine_config");
      String flavour  = (String) obj.get("flavour");
      if (!flavour.equals(dsi)) {
        throw new RuntimeException(
          "Specified cluster is not a " + dsi + "cluster"
        );
      }
      obj = (JSONObject) obj.get(dsi + "_settings");
      clusterVersion = (String) obj.get(dsi + "_version");

      String adlsToken = "";
      // Only a value other than this literal is sent on as hive.alvetor_hadoop_config_overrides.
      if (!token.equals("e30=")) {
        adlsToken = token;
      }

      //Create a temp file to hold cluster master's CA certificate
      tempCaCertFile = File.createTempFile("ca_cert", ".tmp");

      // try-with-resources closes the writer before the path goes into the URL, so the certificate
      // is fully on disk when the driver reads it.
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempCaCertFile)))
      {
        writer.write(certificate);
      }

      Properties info = new Properties();
      info.put("user", user);
      info.put("password", properties.getProperty("password"));
      String certFilePath = tempCaCertFile.getAbsolutePath();

      // With backslash separators the path is rewritten with forward slashes, and spaces become
      // %20 so the path fits in the URL query; C:\Users\A B\ca_cert1.tmp becomes
      // C:/Users/A%20B/ca_cert1.tmp.
      if(File.separator.equals("\\")) {
        certFilePath = certFilePath.replace("\\","/");
      }
      certFilePath = certFilePath.replace(" ","%20");
      String dbUrl;
      if(database != null && !database.isEmpty()) {
        dbUrl = "jdbc:" + dsi + "://" + host + ":8443/" + catalogName + "/" + database + "?SSL=true&SSLTrustStorePath=" + certFilePath;
      } else {
        dbUrl = "jdbc:" + dsi + "://" + host + ":8443/" + catalogName + "/default?SSL=true&SSLTrustStorePath=" + certFilePath;
      }
      // Version 0.208 goes to the com.facebook.presto bridge and every other version to the
      // io.prestosql bridge. Only a fresh connect checks that the version parses as an integer of
      // at least 317, so a version such as 0.215 fails there with NumberFormatException.
      if (reconnect) {
        if (clusterVersion.equals("0.208")) {
          connection = (new BridgingAlvetorPrestoDriver()).reconnect(dbUrl, info);
        } else {
          connection = (new io.prestosql.jdbc.BridgingAlvetorPrestoDriver()).reconnect(dbUrl, info);
        }
      } else {
        if (clusterVersion.equals("0.208")) {
          connection = (new BridgingAlvetorPrestoDriver()).connect(dbUrl, info);
        } else {
          Preconditions.checkState(Integer.parseInt(clusterVersion) >= 317,
                                   "Unsupported Presto version found: " + clusterVersion);
          connection = (new io.prestosql.jdbc.BridgingAlvetorPrestoDriver()).connect(dbUrl, info);
        }
      }
      connection = getConnectionWithSessionProperties(connection, adlsToken, clusterVersion);
    } catch (Exception e) {
      if(log != null) {
        log.error(e.getMessage(), e);
      }
      throw new RuntimeException("Unable to connect to cluster, "+ e.getMessage(), e);
    } finally {
      if (tempCaCertFile != null) {
        tempCaCertFile.deleteOnExit(); //Certificate file is removed when the JVM exits
      }
    }
    return connection;
  }

  /**
   * Each setter lambda unwraps to the driver-specific connection class matching clusterVersion and
   * rethrows an SQLException unchecked through Throwables.propagate. The override token is set
   * only when it is non-empty, and query history only when the URI map has show_on_ui set to true.
   * The direct-connection flag is always set, and set last.
   */
  private static Connection getConnectionWithSessionProperties(
    Connection connection, String adlsToken, String clusterVersion
  ) {
    if (connection == null) {
      log.error("null connection");
      throw new RuntimeException("null connection returned");
    }

    boolean isAdls = !adlsToken.isEmpty();
    // show_on_ui is read from the URI map, not from the driver properties, and it matches only the
    // exact lowercase text true.
    boolean enableShowOnUi = uriPropertyMap.containsKey("show_on_ui") && uriPropertyMap.get("show_on_ui").equals("true");

    BiFunction<String, String, Void> sessionPropertySetter;

    if (clusterVersion.equals("0.208")) {
      sessionPropertySetter = (propertyName, propertyValue) -> {
        try {
          connection.unwrap(PrestoConnection.class).setSessionProperty(propertyName, propertyValue);
          return null;
        } catch (SQLException e) {
          throw Throwables.propagate(e);
        }
      };
    } else {
      sessionPropertySetter = (propertyName, propertyValue) -> {
        try {
          connection.unwrap(io.prestosql.jdbc.PrestoConnection.class).setSessionProperty(propertyName, propertyValue);
          return null;
        } catch (SQLException e) {
          throw Throwables.propagate(e);
        }
      };
    }

    if (isAdls) {
      sessionPropertySetter.apply("hive.alvetor_hadoop_config_overrides", adlsToken);
    }

    if (enableShowOnUi) {
      sessionPropertySetter.apply("alvetor_generate_query_hist", "true");
    }

    sessionPropertySetter.apply("alvetor_direct_driver_connection", "true");

    return connection;
  }

  /**
   * Proxy settings take effect only when proxy equals true in any case. An HTTP or HTTPS proxy
   * returns a map for QUtilities with all five keys present, using empty strings for missing
   * credentials. A socks proxy instead sets process-wide system properties, and with a username it
   * also installs a default Authenticator. It then returns null, like the no-proxy case, so
   * QUtilities clients get no proxy of their own.
   */
  public static Map<String,String> setProxySetting(Properties properties, Log4JLogger logger){

    String proxy = "";
    if(properties.containsKey("proxy")){
      proxy = properties.getProperty("proxy");
    }

    if(proxy.equalsIgnoreCase("true")){

      String proxyHost = "";
      String proxyPort = "";
      String proxyUsername = "";
      String proxyPassword = "";
      String proxyType = "http";

      // Host and port are both required; the warning prints them while they are still empty,
      // because they are assigned only when both are present.
      if(properties.containsKey("proxyhost") && properties.getProperty("proxyhost") != null && properties.containsKey("proxyport") && properties.getProperty("proxyport") != null){
        proxyHost = properties.getProperty("proxyhost");
        proxyPort = properties.getProperty("proxyport");
      }else{
        logger.warn("Proxy error, host " + proxyHost + ", port " + proxyPort);
        throw new RuntimeException("Proxy error in provided host " + proxyHost +" and port " + proxyPort);
      }

      // isNumeric rejects empty, signed and decimal text, so only digits reach the later
      // Integer.valueOf in QUtilities.
      if(!StringUtils.isNumeric(proxyPort)){
        logger.warn("Proxy port error in " + proxyPort);
        throw new RuntimeException("Proxy error due to port " + proxyPort);
      }

      if(properties.containsKey("proxyusername") && properties.getProperty("proxyusername") != null){
        proxyUsername = properties.getProperty("proxyusername");
      }

      if(properties.containsKey("proxypassword") && properties.getProperty("proxypassword") != null){
        proxyPassword = properties.getProperty("proxypassword");
      }

      if(properties.containsKey("proxytype") && properties.getProperty("proxytype") != null){
        proxyType = properties.getProperty("proxytype");
      }

      if(!proxyType.equalsIgnoreCase("socks")){
        //HTTP/HTTPS proxy
        Map<String,String> proxySettings = new HashMap<String,String>();

        proxySettings.put("proxytype", proxyType);
        proxySettings.put("proxyhost",proxyHost);
        proxySettings.put("proxyport",proxyPort);
        proxySettings.put("proxyusername",proxyUsername);
        proxySettings.put("proxypassword",proxyPassword);

        return proxySettings;
      } else {
        //Socks proxy
        System.setProperty("socksProxyHost", proxyHost);
        System.setProperty("socksProxyPort", proxyPort);

        if(!proxyUsername.isEmpty()){
          System.setProperty("java.net.socks.username", proxyUsername);
          System.setProperty("java.net.socks.password", proxyPassword);
          final String puser = proxyUsername;
          final String ppassword = proxyPassword;
          Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(puser, ppassword.toCharArray());
            }
          });
        }
      }
    }
    //No proxy settings for the HTTP client
    return null;
  }

  protected static ClusterApi initClusterApi(String apiToken,
                                             String alvetorEndPoint) {

    ClientConfig jerseyConfiguration = new ClientConfig();
    jerseyConfiguration.property("jersey.config.client.connectTimeout",
      DEFAULT_CONNECTION_TIMEOUT);
    jerseyConfiguration.property("jersey.config.client.readTimeout",
      DEFAULT_READ_TIMEOUT);

    String apiEndPoint;

    if (!alvetorEndPoint.endsWith("/")) {
      apiEndPoint = alvetorEndPoint + "/api";
    } else {
      apiEndPoint = alvetorEndPoint + "api";
    }

    QdsConfiguration configuration = new DefaultQdsConfiguration(apiEndPoint,
      apiToken, "v2", jerseyConfiguration);

    final QdsClient client = QdsClientFactory.newClient(configuration);
    return client.cluster();
  }

  /**
   * Minutes to wait for the cluster to reach UP: 35 when the endpoint text contains azure,
   * otherwise 20.
   */
  private static int getClusterTimeout(String endpoint) {
    int clusterTimeout;
    if (endpoint.contains("azure")) {
      clusterTimeout = 35;
    } else {
      clusterTimeout = 20;
    }
    return clusterTimeout;
  }

  /**
   * Uses the same error-field logic as QUtilities.HandleError, but every string error counts as a
   * failure, including one starting with Too many files to process. A null or non-object reply
   * throws rather than passing.
   */
  public static final void handleError(Object response, Log4JLogger log) {

    if (response != null && response instanceof JSONObject) {
      JSONObject json = (JSONObject) response;
    /*
        "error":{
           "error_code":421,
           "error_message":"user is logged out"
        },
     */

      Object errorObj = null;
      //if error is string
      if (json.get("error") instanceof String) {
        errorObj = json.get("error");
      } else if (json.get("error") instanceof JSONObject) {
        errorObj = json.get("error");
      }

      if (errorObj != null && errorObj instanceof JSONObject) {
        // A missing error_code gives a NullPointerException here, and a non-integer one a
        // ClassCastException, in place of the message-bearing exception below.
        long errorCode = (long) ((JSONObject) errorObj).get("error_code");
        String errorMessage = (String) ((JSONObject) errorObj).get("error_message");

        log.error("error code: " + errorCode + " error message: " + errorMessage);
        throw new RuntimeException("error code: " + errorCode + " error message: " + errorMessage);
      } else if (errorObj != null && errorObj instanceof String) {
        throw new RuntimeException(errorObj.toString());
      }
    } else if (!(response instanceof JSONObject)) {
      throw new RuntimeException("Exepcted response content to be in json format");
    }
  }

}
