/*
 * Runs a query through the commands API in three HTTP steps. It POSTs the body the interface
 * builds to the interface's base URL, GETs the command every second until its status is done, then
 * GETs the inline results and hands their text to the QResult. Every response passes through
 * request, which parses it as JSON and lets QUtilities.HandleError inspect it before the cast to
 * an object. Host, token, proxy settings and base URL are all read from the QInterface, so
 * SetBaseUrl is expected to have been called on it before ExecuteQuery.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.IWarningListener;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;

import org.json.simple.shaded.qubole.JSONArray;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;
import org.json.simple.shaded.qubole.parser.ParseException;

/**
 * Runs one query as a command of the service's commands API: submits it, polls the command until
 * it is done, reads its result columns from the qlog and its rows from the inline results.
 */
public class QQuery {
  private static final long POLL_INTERVAL_MILLIS = 1000;

  private final QInterface m_interface;
  private final ILogger m_log;
  /**
   * Passed to MakeQueryString in its isMetadataQuery position.
   */
  private boolean m_directExecute = false;

  public QQuery(QInterface queryInterface, ILogger log) {
    m_interface = queryInterface;
    m_log = log;
  }

  public void setDirectExecute(boolean directExecute) {
    m_directExecute = directExecute;
  }

  public void ExecuteQuery(String query, boolean isDDLOrDML, QResult result, IWarningListener warningListener)
      throws InterruptedException, ParseException, ErrorException, IOException {
    m_log.logFunctionEntrance("AlvetorJDBC", "QQuery", "ExecuteQuery");
    String body = m_interface.MakeQueryString(query, m_directExecute, isDDLOrDML);
    JSONObject command = request(QUtilities.post(m_interface.m_baseUrl, m_interface.m_host, m_interface.m_apiToken,
        body, m_interface.m_proxySettings));
    // The command id from the submit response names the path that every poll and the results
    // request use.
    String commandPath = "api/v1.2/commands/" + command.get("id");
    command = get(commandPath);
    // No cap on time: only status done ends the loop normally, error or cancelled throw
    // QUERY_FAILED with the id, status and error_message, and any other status waits a second and
    // polls again.
    while (!"done".equals(command.get("status"))) {
      if ("error".equals(command.get("status")) || "cancelled".equals(command.get("status"))) {
        throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(),
            command.get("id") + " " + command.get("status"), String.valueOf(command.get("error_message")));
      }
      Thread.sleep(POLL_INTERVAL_MILLIS);
      command = get(commandPath);
    }
    // The qlog field is itself a JSON string and is parsed a second time; its QUERY-SCHEMA part
    // yields the columns, which are only logged here.
    JSONObject qlog = (JSONObject) new JSONParser().parse((String) command.get("qlog"));
    JSONArray columns = m_interface.parseQlog((JSONObject) qlog.get("QUERY-SCHEMA"));
    m_log.logDebug("AlvetorJDBC", "QQuery", "ExecuteQuery", "command " + command.get("id") + " columns " + columns);
    result.addRows((String) get(commandPath + "/results?inline=true").get("results"));
  }

  private JSONObject get(String api) throws IOException, ErrorException, ParseException {
    return request(QUtilities.get(api, m_interface.m_host, m_interface.m_apiToken, m_interface.m_proxySettings));
  }

  private JSONObject request(String response) throws ParseException, ErrorException {
    Object json = new JSONParser().parse(response);
    QUtilities.HandleError(json, m_log);
    return (JSONObject) json;
  }
}
