// Stand-in for the service's cluster-API client: a prepared request.
package com.alvetor.qds.sdk.java.api;

import java.util.concurrent.Future;

public interface ApiRequest<T> {
  Future<T> invoke();
}
