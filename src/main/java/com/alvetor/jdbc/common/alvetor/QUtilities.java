/*
 * Sends authenticated JSON requests over HTTP and turns the error field of a parsed JSON reply
 * into an exception. get, post and put each build a request from host plus api path and pass it to
 * executeRequest. executeRequest adds the token and JSON headers, builds a fresh client through
 * createHttpClient from the optional proxy map, and returns the reply body as text. Each call
 * builds and closes its own client, so calls share no connection state. HandleError is used on its
 * own, after the caller has parsed a reply into a JSON object.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.shaded.qubole.http.HttpEntity;
import org.apache.shaded.qubole.http.HttpHost;
import org.apache.shaded.qubole.http.auth.AuthScope;
import org.apache.shaded.qubole.http.auth.UsernamePasswordCredentials;
import org.apache.shaded.qubole.http.client.CredentialsProvider;
import org.apache.shaded.qubole.http.client.config.RequestConfig;
import org.apache.shaded.qubole.http.client.methods.CloseableHttpResponse;
import org.apache.shaded.qubole.http.client.methods.HttpGet;
import org.apache.shaded.qubole.http.client.methods.HttpPost;
import org.apache.shaded.qubole.http.client.methods.HttpPut;
import org.apache.shaded.qubole.http.client.methods.HttpRequestBase;
import org.apache.shaded.qubole.http.entity.StringEntity;
import org.apache.shaded.qubole.http.impl.client.BasicCredentialsProvider;
import org.apache.shaded.qubole.http.impl.client.CloseableHttpClient;
import org.apache.shaded.qubole.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.shaded.qubole.http.impl.client.HttpClientBuilder;
import org.apache.shaded.qubole.http.message.AbstractHttpMessage;
import org.apache.shaded.qubole.http.util.EntityUtils;
import org.json.simple.shaded.qubole.JSONObject;

public class QUtilities {



  /**
   * Sets the same three headers as the overload below, but on an HttpsURLConnection; it has to run
   * before the connection is opened, because request properties cannot be added once it is
   * connected.
   */
  public static void initRequest(HttpsURLConnection con,String apiToken)
  {
      con.addRequestProperty("X-AUTH-TOKEN",apiToken);
      con.addRequestProperty("Content-Type","application/json");
      con.addRequestProperty("Accept","application/json");
  }

  /**
   * addHeader appends rather than replaces, so calling this twice on one request leaves each
   * header duplicated.
   */
  public static void initRequest(AbstractHttpMessage con, String apiToken)
  {
    con.addHeader("X-AUTH-TOKEN",apiToken);
    con.addHeader("Content-Type","application/json");
    con.addHeader("Accept","application/json");
  }

  /**
   * Returns the body as decoded by EntityUtils; a reply with no entity is raised as an
   * EmptyResponse error rather than returned as an empty string. The client is closed in finally
   * whether the call returns or throws.
   */
  private static String executeRequest(HttpRequestBase request,
                                     Map<String, String> proxySettings,
                                     String apiToken) throws IOException, ErrorException {

    CloseableHttpClient httpClient = null;
    try {
      initRequest(request, apiToken);
      httpClient = createHttpClient(proxySettings);
      CloseableHttpResponse response = httpClient.execute(request);

      HttpEntity entity = response.getEntity();
      if (entity != null) {
        // EntityUtils.toString takes the charset from the reply's Content-Type and falls back to
        // ISO-8859-1 when none is given.
        return EntityUtils.toString(entity);
      } else {
        throw ULDriver
          .s_ULMessages.createGeneralException(ULMessageKey.EmptyResponse.name());
      }
    } finally {
      if (httpClient != null) {
        httpClient.close();
      }
    }

  }

  public static String get(String api,
                           String host,
                           String apiToken,
                           Map<String, String> proxySettings)
      throws IOException, ErrorException {
    HttpGet httpGet = new HttpGet(host + api);
    return executeRequest(httpGet, proxySettings, apiToken);
  }


  public static String post(String api,
                           String host,
                           String apiToken,
                           String body,
                           Map<String, String> proxySettings)
    throws IOException, ErrorException {
      HttpPost httpPost = new HttpPost(host + api);
      // The body is encoded as UTF-8; the request's Content-Type header is set separately by
      // initRequest.
      httpPost.setEntity(new StringEntity(body, "UTF-8"));
      return executeRequest(httpPost, proxySettings, apiToken);
  }


  public static String put(String api,
                           String host,
                           String apiToken,
                           String body,
                           Map<String, String> proxySettings)
    throws IOException, ErrorException {
    HttpPut httpPut = new HttpPut(host + api);
    httpPut.setEntity(new StringEntity(body, "UTF-8"));
    return executeRequest(httpPut, proxySettings, apiToken);
  }

  /**
   * Null replies, non-object replies and objects without an error field pass silently. An
   * object-valued error is logged with its code and message and thrown as ServerError. A
   * string-valued error is thrown as QUERY_FAILED unless it starts with the text checked below.
   */
  public static final void HandleError(Object response, ILogger log) throws ErrorException {

    if(response == null || !(response instanceof JSONObject))
    {
        return;
    }

      JSONObject json =(JSONObject) response;
    /*
        "error":{
           "error_code":421,
           "error_message":"user is logged out"
        },
     */

      Object errorObj=null;
      //if error is string
      if(json.get("error") instanceof String)
      {
          errorObj = json.get("error");
      }
      else if(json.get("error") instanceof JSONObject)
      {
          errorObj = json.get("error");
      }

      if(errorObj!=null && errorObj instanceof JSONObject)
      {
          // The JSON parser returns integers as Long, which is what this cast expects; a missing
          // error_code gives null, and unboxing it throws NullPointerException.
          long errorCode = (long)((JSONObject) errorObj).get("error_code");
          String errorMessage = (String)((JSONObject) errorObj).get("error_message");

          log.logError("AlvetorJDBC", "Interface", "HandleError", "error code: "+errorCode+ " error message: "+errorMessage );
          throw ULDriver
                  .s_ULMessages.createGeneralException(ULMessageKey.ServerError.name(), errorObj.toString());
      }
      else if(errorObj!=null && errorObj instanceof String)
      {
          //"Too many files to process" is not treated as a failure
          if(((String)errorObj).startsWith("Too many files to process"))
          {
              return;
          }

          throw ULDriver
                  .s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), errorObj.toString());
      }
  }

  /**
   * Every client retries a failed request up to five times on I/O errors, but does not resend one
   * that was already sent. With a proxy map, the proxy is built from host, port and scheme, and
   * the scheme defaults to http; a port that does not parse makes Integer.valueOf throw. Only the
   * no-proxy client gets the 60000 ms connect and 300000 ms socket timeouts.
   */
  private static CloseableHttpClient createHttpClient(Map<String, String> proxySettings)
  {

      if(proxySettings != null) { //Proxy mode

          //Check for http/https
          String schema = "http";
          if(proxySettings.containsKey("proxytype")){
              schema = proxySettings.get("proxytype");
          }

          //Setup proxy
          HttpHost proxy = new HttpHost(proxySettings.get("proxyhost"),Integer.valueOf(proxySettings.get("proxyport")),
            schema);

          //check login/password
          if(proxySettings.containsKey("proxyusername"))
          {
              // Maps built by setProxySetting always hold proxyusername, even as an empty string,
              // so they always take this branch.
              String password = "";
              if(proxySettings.containsKey("proxypassword")) {
                  password = proxySettings.get("proxypassword");
              }

              CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
              // The credentials apply to the proxy alone, not to the target or a redirect host.
              credentialsProvider.setCredentials(
                      new AuthScope(proxy),
                      new UsernamePasswordCredentials(proxySettings.get("proxyusername"), password));

              return HttpClientBuilder.create().setRetryHandler(new DefaultHttpRequestRetryHandler(5, false)).
                      setProxy(proxy).
                      setDefaultCredentialsProvider(credentialsProvider).build();
          }
          else {

              return HttpClientBuilder.create().setRetryHandler(new DefaultHttpRequestRetryHandler(5, false)).
                      setProxy(proxy).build();
          }
      }

      // Reached only when proxySettings is null.
      RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(300000).build();

      return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setRetryHandler(new DefaultHttpRequestRetryHandler(5,false)).build();
  }

}
