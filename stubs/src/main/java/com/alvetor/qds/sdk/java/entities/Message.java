// Stand-in for the service's cluster-API client: the message the service answers a command with.
package com.alvetor.qds.sdk.java.entities;

public class Message {
  private final String message;

  public Message(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
