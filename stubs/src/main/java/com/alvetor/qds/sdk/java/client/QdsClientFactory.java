// Stand-in for the service's cluster-API client: makes a client from a configuration.
package com.alvetor.qds.sdk.java.client;

public final class QdsClientFactory {
  private QdsClientFactory() {
  }

  public static QdsClient newClient(QdsConfiguration configuration) {
    return new QdsClient(configuration);
  }
}
