/*
 * Accepts URLs with the jdbc:alvetor: prefix, merges the caller's properties with the pairs after
 * the question mark, and hands both to DriverConnectUtil, whose getConnection returns the
 * connection. The static block registers one instance with DriverManager when the class is loaded.
 */
package com.alvetor.jdbc.jdbc41.core;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs that begin "jdbc:alvetor:". The URL's key=value pairs after "?",
 * joined by "&", override the given properties, e.g.
 * jdbc:alvetor://presto?cluster_label=etl&dsi=presto&endpoint=https://api.alvetor.com
 */
public class QDriver implements Driver {

  public static final String URL_PREFIX = "jdbc:alvetor:";

  static {
    try {
      DriverManager.registerDriver(new QDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for another prefix lets DriverManager try the next registered driver, as the
    // Driver contract asks.
    if (!acceptsURL(url)) {
      return null;
    }
    Map<String, String> uriProperties = new HashMap<String, String>();
    int query = url.indexOf('?');
    if (query >= 0) {
      for (String pair : url.substring(query + 1).split("&")) {
        int equals = pair.indexOf('=');
        // A pair with no '=' or starting with '=' is skipped; only the first '=' splits, so a
        // value may itself hold '='; no value is URL-decoded.
        if (equals > 0) {
          uriProperties.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
      }
    }
    Properties properties = new Properties();
    if (info != null) {
      properties.putAll(info);
    }
    // Put after info, so a URL pair wins over a property with the same key.
    properties.putAll(uriProperties);
    // Both maps are set on DriverConnectUtil before getConnection, which is given only this
    // driver.
    DriverConnectUtil.setUriPropertyMap(uriProperties);
    DriverConnectUtil.setProperties(properties);
    return DriverConnectUtil.getConnection(this);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
