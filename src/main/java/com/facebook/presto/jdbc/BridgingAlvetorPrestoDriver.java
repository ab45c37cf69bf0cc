/*
 * Extends the Presto JDBC driver so that every connection opened through one driver instance
 * starts from one OkHttp client. That client is built once per instance with a user-agent
 * interceptor and a Query-Source header of alvetor_driver. Each connect or reconnect derives a
 * per-URL client from it with newBuilder, lets the URI apply its settings, and runs queries
 * through a QueryExecutor on that client. close shuts the shared client's dispatcher and evicts
 * its pooled connections before the parent's close.
 */
package com.facebook.presto.jdbc;

import com.facebook.presto.jdbc.internal.client.OkHttpUtil;
import com.facebook.presto.jdbc.internal.client.SocketChannelSocketFactory;
import com.facebook.presto.jdbc.internal.okhttp3.Interceptor;
import com.facebook.presto.jdbc.internal.okhttp3.OkHttpClient;
import com.facebook.presto.jdbc.internal.okhttp3.Response;
import com.google.shaded.qubole.common.base.Splitter;
import com.google.shaded.qubole.common.base.StandardSystemProperty;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.shaded.qubole.commons.logging.Log;
import org.apache.shaded.qubole.commons.logging.LogFactory;

/**
 * PrestoDriver whose connections share one HTTP client that sends a Query-Source header with
 * every request. connect wraps the connection in a DelegatingPrestoConnection; reconnect does not.
 */
public class BridgingAlvetorPrestoDriver
        extends PrestoDriver
{
    /**
     * The field initializer runs newHttpClient once for each driver instance.
     */
    private final OkHttpClient httpClient = newHttpClient();

    private static Log log = LogFactory.getLog(BridgingAlvetorPrestoDriver.class);

    @Override
    public Connection connect(String url, Properties info)
            throws SQLException
    {
        log.trace("Entering connect");
        if (!acceptsURL(url)) {
            return null;
        }

        PrestoDriverUri uri = new PrestoDriverUri(url, info);

        // newBuilder shares the base client's connection pool, dispatcher and interceptors, while
        // the settings the URI applies stay on this connection's client.
        OkHttpClient.Builder builder = httpClient.newBuilder();
        uri.setupClient(builder);

        QueryExecutor executor = new QueryExecutor(builder.build());

        return new DelegatingPrestoConnection(uri, executor);
    }

    public Connection reconnect(String url, Properties info)
            throws SQLException
    {
        log.trace("Entering reconnect");
        if (!acceptsURL(url)) {
            return null;
        }

        PrestoDriverUri uri = new PrestoDriverUri(url, info);

        OkHttpClient.Builder builder = httpClient.newBuilder();
        uri.setupClient(builder);

        QueryExecutor executor = new QueryExecutor(builder.build());

        // Returns a plain PrestoConnection, so calls on it skip the trace logging that
        // DelegatingPrestoConnection adds.
        return new PrestoConnection(uri, executor);
    }

    @Override
    public void close()
    {
        log.trace("Entering close");
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
        super.close();
    }

    public static void setupChannelSocket(OkHttpClient.Builder clientBuilder)
    {
        // Below Java 11, sockets come from SocketChannelSocketFactory; on 11 and later the builder
        // keeps its default factory.
        if (!isAtLeastJava11()) {
            clientBuilder.socketFactory(new SocketChannelSocketFactory());
        }
    }

    private static boolean isAtLeastJava11()
    {
        // Takes the text before the first dot of java.version: "11.0.2" gives 11, "1.8.0_292"
        // gives 1 and so counts as older, and "12-ea" fails to parse and also counts as older.
        String feature = Splitter.on(".").split(StandardSystemProperty.JAVA_VERSION.value()).iterator().next();
        try {
            return Integer.parseInt(feature) >= 11;
        }
        catch (NumberFormatException ignored) {
            return false;
        }
    }

    private OkHttpClient newHttpClient()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(OkHttpUtil.userAgent("Presto JDBC Driver/" + DRIVER_VERSION))
                .addInterceptor(querySource("alvetor_driver"));
        setupChannelSocket(builder);
        return builder.build();
    }

    // Adds a Query-Source header to every request
    private static Interceptor querySource(String source)
    {
        return new Interceptor()
        {
            @Override
            public Response intercept(Chain chain)
                    throws IOException
            {
                // header, unlike addHeader, replaces any Query-Source value already on the
                // request, so it is never sent twice.
                return chain.proceed(chain.request().newBuilder()
                        .header("Query-Source", source)
                        .build());
            }
        };
    }
}
