// Stand-in for the service's cluster-API client: sends JSON requests with the API token header
// to <apiEndpoint>/<version>/<path>, with the connect and read timeouts of the ClientConfig.
package com.alvetor.qds.sdk.java.client;

import com.alvetor.qds.sdk.java.api.ClusterApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;

public class QdsClient {
  private final QdsConfiguration configuration;

  QdsClient(QdsConfiguration configuration) {
    this.configuration = configuration;
  }

  public ClusterApi cluster() {
    return new ClusterApi(this);
  }

  /**
   * Runs the request at once; the future holds the entity read from the JSON answer, or the failure.
   */
  public <T> Future<T> invoke(String method, String path, String body, Function<JSONObject, T> reader) {
    // The request is sent and answered on the calling thread, so the returned future is already
    // complete; in the real client, invoke sends the request asynchronously and its future
    // completes later.
    CompletableFuture<T> future = new CompletableFuture<T>();
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(configuration.getApiEndpoint() + "/"
          + configuration.getApiVersion() + "/" + path).openConnection();
      con.setRequestMethod(method);
      con.setConnectTimeout(timeout("jersey.config.client.connectTimeout"));
      con.setReadTimeout(timeout("jersey.config.client.readTimeout"));
      con.setRequestProperty("X-AUTH-TOKEN", configuration.getApiToken());
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("Accept", "application/json");
      if (body != null) {
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = con.getResponseCode();
      String text = read(status < 400 ? con.getInputStream() : con.getErrorStream());
      if (status >= 400) {
        throw new IOException("HTTP " + status + ": " + text);
      }
      future.complete(reader.apply((JSONObject) new JSONParser().parse(text)));
    } catch (Exception e) {
      future.completeExceptionally(e);
    }
    return future;
  }

  private int timeout(String property) {
    Object value = configuration.getClientConfig().getProperty(property);
    return value == null ? 0 : ((Number) value).intValue();
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }
    try (Scanner scanner = new Scanner(in, "UTF-8")) {
      return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
    }
  }
}
