// Stand-in for the service's cluster-API client: the configuration its callers build.
package com.alvetor.qds.sdk.java.client;

import org.glassfish.jersey.shaded.qubole.client.ClientConfig;

public class DefaultQdsConfiguration implements QdsConfiguration {
  private final String apiEndpoint;
  private final String apiToken;
  private final String apiVersion;
  private final ClientConfig clientConfig;

  public DefaultQdsConfiguration(String apiEndpoint, String apiToken, String apiVersion, ClientConfig clientConfig) {
    this.apiEndpoint = apiEndpoint;
    this.apiToken = apiToken;
    this.apiVersion = apiVersion;
    this.clientConfig = clientConfig;
  }

  @Override
  public String getApiEndpoint() {
    return apiEndpoint;
  }

  @Override
  public String getApiToken() {
    return apiToken;
  }

  @Override
  public String getApiVersion() {
    return apiVersion;
  }

  @Override
  public ClientConfig getClientConfig() {
    return clientConfig;
  }
}
