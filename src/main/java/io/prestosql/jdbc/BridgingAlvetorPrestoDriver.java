/*
 * JDBC driver that builds each connection on one shared OkHttp client whose interceptors add a
 * user agent and a Query-Source header to requests. connect and reconnect parse the URL and
 * properties the same way and derive a per-connection client from the shared one. connect wraps it
 * in a DelegatingPrestoConnection and reconnect in a plain PrestoConnection. close stops the
 * shared client's dispatcher and empties its pool.
 */
package io.prestosql.jdbc;

import com.google.shaded.qubole.common.base.Splitter;
import com.google.shaded.qubole.common.base.StandardSystemProperty;

import io.prestosql.jdbc.$internal.client.OkHttpUtil;
import io.prestosql.jdbc.$internal.client.SocketChannelSocketFactory;
import io.prestosql.jdbc.$internal.okhttp3.Interceptor;
import io.prestosql.jdbc.$internal.okhttp3.OkHttpClient;
import io.prestosql.jdbc.$internal.okhttp3.Response;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.shaded.qubole.commons.logging.Log;
import org.apache.shaded.qubole.commons.logging.LogFactory;

public class BridgingAlvetorPrestoDriver extends PrestoDriver {

  /**
   * Built once per driver instance, and every connection's client is derived from it, so they all
   * share its dispatcher and connection pool.
   */
  private final OkHttpClient httpClient = newHttpClient();
  private static Log log = LogFactory.getLog(BridgingAlvetorPrestoDriver.class);
  
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    log.trace("Entering connect");
    // Returning null for a URL this driver does not accept follows the JDBC contract, so
    // DriverManager can try other drivers.
    if (!acceptsURL(url)) {
      return null;
    }

    PrestoDriverUri uri = new PrestoDriverUri(url, info);

    // newBuilder keeps the shared interceptors, socket factory, pool and dispatcher, while the
    // changes setupClient makes stay on this copy and leave httpClient untouched.
    OkHttpClient.Builder builder = httpClient.newBuilder(); 
    uri.setupClient(builder);

    QueryExecutor executor = new QueryExecutor(builder.build());

    return new DelegatingPrestoConnection(uri, executor);
  }
  
  public Connection reconnect(String url, Properties info) throws SQLException {
    log.trace("Entering reconnect");
    if (!acceptsURL(url)) {
      return null;
    }

    PrestoDriverUri uri = new PrestoDriverUri(url, info);

    OkHttpClient.Builder builder = httpClient.newBuilder(); 
    uri.setupClient(builder);

    QueryExecutor executor = new QueryExecutor(builder.build());

    // Same setup as connect, but without the delegating wrapper.
    return new PrestoConnection(uri, executor);
  }
  
  @Override
  public void close() {
    log.trace("Entering close");
    // Because derived clients share this dispatcher and pool, shutting its executor down and
    // evicting connections affects every connection this driver opened, not only future ones.
    httpClient.dispatcher().executorService().shutdown();
    httpClient.connectionPool().evictAll();
    super.close();
  }

  public static void setupChannelSocket(OkHttpClient.Builder clientBuilder) {
    if (!isAtLeastJava11()) {
      clientBuilder.socketFactory(new SocketChannelSocketFactory());
    }
  }

  private static boolean isAtLeastJava11() {
    // Takes the text before the first dot of java.version: "1.8.0_292" gives 1 (false), while
    // "11.0.2" gives 11 and "17" gives 17 (true). A non-numeric prefix yields false.
    String feature = Splitter.on(".").split(StandardSystemProperty.JAVA_VERSION.value()).iterator().next();
    try {
      return Integer.parseInt(feature) >= 11;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  private OkHttpClient newHttpClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .addInterceptor(OkHttpUtil.userAgent("Presto JDBC Driver/" + DRIVER_VERSION))
        .addInterceptor(querySource("alvetor_driver"));
    setupChannelSocket(builder);
    return builder.build();
  }
  
  // Adds a Query-Source header to every request
  private static Interceptor querySource(String source) {
    return new Interceptor()
    {
      @Override
      public Response intercept(Chain chain) throws IOException
      {
        // header replaces any Query-Source value already set on the request, so the server sees
        // exactly one.
        return chain.proceed(chain.request().newBuilder()
            .header("Query-Source", source)
            .build());
      }
    };
  }
  

}
