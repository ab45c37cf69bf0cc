// Stand-in for the service's cluster-API client: the cluster state and start calls.
package com.alvetor.qds.sdk.java.api;

import com.alvetor.qds.sdk.java.client.QdsClient;
import com.alvetor.qds.sdk.java.entities.ClusterState;
import com.alvetor.qds.sdk.java.entities.Message;

public class ClusterApi {
  private final QdsClient client;

  public ClusterApi(QdsClient client) {
    this.client = client;
  }

  public ApiRequest<ClusterState> state(String label) {
    return () -> client.invoke("GET", "clusters/" + label + "/state", null,
        json -> new ClusterState((String) json.get("state")));
  }

  public ApiRequest<Message> start(String label) {
    return () -> client.invoke("PUT", "clusters/" + label + "/state", "{\"state\":\"start\"}",
        json -> new Message((String) json.get("message")));
  }
}
