// Stand-in for the service's cluster-API client: where and how to reach the service API.
package com.alvetor.qds.sdk.java.client;

import org.glassfish.jersey.shaded.qubole.client.ClientConfig;

public interface QdsConfiguration {
  String getApiEndpoint();

  String getApiToken();

  String getApiVersion();

  ClientConfig getClientConfig();
}
