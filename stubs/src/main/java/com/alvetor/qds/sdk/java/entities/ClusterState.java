// Stand-in for the service's cluster-API client: a cluster's state, such as UP or DOWN.
package com.alvetor.qds.sdk.java.entities;

public class ClusterState {
  private final String state;

  public ClusterState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }
}
