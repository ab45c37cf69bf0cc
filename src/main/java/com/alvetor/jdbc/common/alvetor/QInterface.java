package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.simple.shaded.qubole.JSONArray;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.ParseException;

/**
 * Base of the interfaces that run queries through the service's commands API for one engine, and
 * that serve the engine's catalogs, schemas, tables and columns, cached in the lists below.
 */
public abstract class QInterface {

  public enum InterfaceType {
    Presto
  }

  protected final String m_host;
  protected final String m_apiToken;
  protected final String m_database;
  protected final int m_chunkSize;
  protected final Map<String, String> m_proxySettings;
  protected final ILogger m_log;
  protected final boolean m_enableStreaming;
  protected InterfaceType m_interfaceType;
  protected String m_baseUrl;
  protected final ArrayList<String> m_catalogs = new ArrayList<String>();
  protected final ArrayList<QSchema> m_schemas = new ArrayList<QSchema>();
  protected final ArrayList<QTable> m_tables = new ArrayList<QTable>();
  private boolean m_sendStats = false;

  /**
   * host is the service API endpoint, e.g. "https://api.alvetor.com". label, isForcedInlineFalse and
   * skipParsing are accepted for the engines that use them; no command body here names a cluster,
   * and results are always read inline.
   */
  public QInterface(String host, String apiToken, String label, String database, int chunkSize,
                    Map<String, String> proxySettings, ILogger log, boolean enableStreaming,
                    boolean isForcedInlineFalse, boolean skipParsing)
      throws ParseException, IOException, ErrorException {
    m_host = host.endsWith("/") ? host : host + "/";
    m_apiToken = apiToken;
    m_database = database;
    m_chunkSize = chunkSize;
    m_proxySettings = proxySettings;
    m_log = log;
    m_enableStreaming = enableStreaming;
  }

  /** Sets the commands API path, relative to the host, that queries are submitted to. */
  protected void SetBaseUrl(String baseUrl) {
    m_baseUrl = baseUrl;
  }

  public boolean isPrestoTypeInterface() {
    return false;
  }

  public boolean isStreamingEnabled() {
    return m_enableStreaming;
  }

  public boolean isSendStats() {
    return m_sendStats;
  }

  public void setSendStats(boolean sendStats) {
    m_sendStats = sendStats;
  }

  public int getChunkSize() {
    return m_chunkSize;
  }

  /** Builds the JSON body of a command that runs the query. */
  protected abstract String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery);

  /** Reads the list of result columns from the schema part of a command's qlog. */
  protected abstract JSONArray parseQlog(JSONObject schema) throws ErrorException;

  public abstract ArrayList<String> getCatalogs(QStats qStats)
      throws ErrorException, IOException, ParseException, InterruptedException;

  public abstract ArrayList<QSchema> GetSchemas(QStats qStats, String escapeChar)
      throws ErrorException, IOException, ParseException, InterruptedException;

  public abstract ArrayList<QSchema> getSchemasForCatalog(String catalogName, QStats qStats, String escapeChar)
      throws ErrorException, IOException, ParseException, InterruptedException;

  public abstract void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables, QStats qStats, String escapeChar)
      throws IOException, ParseException, ErrorException, InterruptedException;

  public abstract ArrayList<QTable> GetAllTables(QStats qStats)
      throws ErrorException, IOException, ParseException, InterruptedException;

  public abstract ArrayList<QTable> GetColumnsForTable(QTable table, QStats qStats, String escapeChar)
      throws InterruptedException, ErrorException, ParseException, IOException;

  public abstract ArrayList<QTable> GetAllColumns(QStats qStats)
      throws IOException, ParseException, ErrorException, InterruptedException;
}
