/*
 * Exercises QPrestoInterface and QUtilities against the shared cloud service. It covers listing
 * catalogs, schemas, tables and columns, the caches behind those lists, query-string building,
 * qlog parsing, and how QUtilities.HandleError and DriverConnectUtil.handleError differ on error
 * responses. Class setup creates two schemas and three tables through TestCloud. Each test then
 * builds its own interfaces, so cached results do not carry over between tests. Expected failures
 * are matched by message prefix, such as DATABASE_NOT_FOUND or QUERY_FAILED, through expectError.
 */
package com.alvetor.jdbc.common.alvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvetor.jdbc.TestCloud;
import com.alvetor.jdbc.jdbc41.core.DriverConnectUtil;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.support.exceptions.ErrorException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.shaded.qubole.JSONArray;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

public class QPrestoInterfaceTest {

  @BeforeClass
  public static void createTables() throws Exception {
    TestCloud.start();
    TestCloud.execute("CREATE SCHEMA IF NOT EXISTS qp_sales", "CREATE SCHEMA IF NOT EXISTS qp_hr",
        "CREATE TABLE IF NOT EXISTS qp_sales.orders (id integer, amount decimal(10,2))",
        "CREATE TABLE IF NOT EXISTS qp_sales.items (sku varchar(10), qty bigint, price double)",
        "CREATE TABLE IF NOT EXISTS qp_hr.people (name varchar(20))");
  }

  /**
   * Encodes each table as schema.table followed by its column count. For example,
   * "qp_sales.orders2" means two columns were loaded, and a trailing 0 means only the table name
   * was listed.
   */
  private static List<String> names(List<QTable> tables) {
    List<String> names = new ArrayList<String>();
    for (QTable table : tables) {
      names.add(table.getSchemaName() + "." + table.getTableName() + table.getColumns().size());
    }
    return names;
  }

  /**
   * Passes only if the call throws ErrorException with a message that starts with the given
   * prefix. A normal return fails with the prefix as the message, and any other exception type
   * escapes and fails the test.
   */
  private static void expectError(ErrorCall call, String message) throws Exception {
    try {
      call.run();
      fail(message);
    } catch (ErrorException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  /**
   * Lets expectError take lambdas that throw checked exceptions, which Runnable does not allow.
   */
  interface ErrorCall {
    void run() throws Exception;
  }

  @Test
  public void listsCatalogsFilteredByTheProvidedCatalogWithQuotesEscaped() throws Exception {
    // The last argument is null here, unlike TestCloud.prestoInterface's "hive", so every catalog
    // is listed. A chunk size of 1 still reads both rows.
    QPrestoInterface all = new QPrestoInterface(TestCloud.ENDPOINT, TestCloud.TOKEN, "presto340", null, 1, null,
        TestCloud.LOG, false, false, false, null);
    QStats stats = new QStats();
    all.setSendStats(true);
    // With sendStats on, the stats object counts rows read: here, the two catalog rows.
    assertEquals(Arrays.asList("hive", "system"), all.getCatalogs(stats));
    assertEquals(2, stats.getRowsRead());
    // The catalog restriction "hive" leaves only that catalog. The same stats object is reused
    // without another count check.
    assertEquals(Arrays.asList("hive"), TestCloud.prestoInterface(null, 10).getCatalogs(stats));
    // A catalog name containing a quote still yields a query that runs and simply matches nothing.
    QPrestoInterface quoted = new QPrestoInterface(TestCloud.ENDPOINT, TestCloud.TOKEN, "presto340", null, 1, null,
        TestCloud.LOG, false, false, false, "hi've");
    assertTrue(quoted.getCatalogs(stats).isEmpty());
  }

  @Test
  public void listsSchemasAndRefusesAMissingDatabase() throws Exception {
    // The last argument is the escape character, here a single backslash.
    List<QSchema> schemas = TestCloud.prestoInterface(null, 10).GetSchemas(new QStats(), "\\");
    List<String> names = new ArrayList<String>();
    for (QSchema schema : schemas) {
      names.add(schema.getCatalogName() + "." + schema.getSchemaName());
    }
    assertTrue(names.toString(), names.containsAll(Arrays.asList("hive.default", "hive.qp_hr", "hive.qp_sales")));
    // Naming a database restricts the result to that one schema.
    assertEquals(1, TestCloud.prestoInterface("qp_sales", 10).GetSchemas(new QStats(), "\\").size());
    // Database names are compared case-sensitively: QP_SALES is refused by both lookups, although
    // qp_sales exists.
    expectError(() -> TestCloud.prestoInterface("QP_SALES", 10).GetSchemas(new QStats(), "\\"), "DATABASE_NOT_FOUND");
    expectError(() -> TestCloud.prestoInterface("QP_SALES", 10).getSchemasForCatalog("hive", new QStats(), "\\"),
        "DATABASE_NOT_FOUND");
  }

  @Test
  public void schemasForCatalogAreCachedPerCatalog() throws Exception {
    QPrestoInterface prestoInterface = TestCloud.prestoInterface(null, 10);
    // An empty catalog name gives no schemas.
    assertTrue(prestoInterface.getSchemasForCatalog("", new QStats(), "\\").isEmpty());
    int before = prestoInterface.getSchemasForCatalog("hive", new QStats(), "\\").size();
    // qp_later is created after hive's schemas have already been cached.
    TestCloud.execute("CREATE SCHEMA IF NOT EXISTS qp_later");
    // The cache key ignores case, so HIVE hits the entry filled for hive and the count stays at
    // before.
    assertEquals(before, prestoInterface.getSchemasForCatalog("HIVE", new QStats(), "\\").size());
    // The test expects a lookup of a different catalog to make the next hive lookup query again,
    // which then counts qp_later as before + 1.
    assertTrue(prestoInterface.getSchemasForCatalog("system", new QStats(), "\\").isEmpty());
    assertEquals(before + 1, prestoInterface.getSchemasForCatalog("hive", new QStats(), "\\").size());
    TestCloud.execute("CREATE SCHEMA IF NOT EXISTS qp_unseen");
    // GetSchemas sees both later schemas, giving before + 2, so it is not served from the
    // per-catalog entry.
    List<QSchema> all = prestoInterface.GetSchemas(new QStats(), "\\");
    assertEquals(before + 2, all.size());
    // all is a list already handed out; a later lookup must leave its size unchanged.
    prestoInterface.getSchemasForCatalog("system", new QStats(), "\\");
    assertEquals(before + 2, all.size());
  }

  @Test
  public void listsTablesOfASchemaAndAllTables() throws Exception {
    ArrayList<QTable> tables = new ArrayList<QTable>();
    // Chunk size 1 forces one row per fetch. Tables come back ordered by name with no columns
    // loaded, hence items0 before orders0.
    TestCloud.prestoInterface(null, 1).GetTablesForSchema(new QSchema("qp_sales", "hive"), tables, new QStats(), "\\");
    assertEquals(Arrays.asList("qp_sales.items0", "qp_sales.orders0"), names(tables));
    // A QSchema with null names lists tables across schemas, appended to the same list.
    TestCloud.prestoInterface(null, 1).GetTablesForSchema(new QSchema(null, null), tables, new QStats(), "\\");
    assertTrue(names(tables).contains("qp_hr.people0"));
    assertTrue(names(TestCloud.prestoInterface(null, 2).GetAllTables(new QStats())).containsAll(
        Arrays.asList("qp_hr.people0", "qp_sales.items0", "qp_sales.orders0")));
  }

  @Test
  public void groupsColumnsPerTableAndCachesAllColumns() throws Exception {
    // The % table pattern matches every table in qp_sales. Each QTable carries its columns, so
    // items has 3 and orders has 2.
    List<QTable> tables = TestCloud.prestoInterface(null, 2).GetColumnsForTable(new QTable("qp_sales", "%", "hive"),
        new QStats(), "\\");
    assertEquals(Arrays.asList("qp_sales.items3", "qp_sales.orders2"), names(tables));
    // amount comes before id, the reverse of the declared order. Each column is a key/value pair
    // of name and engine type name.
    assertEquals("amount", tables.get(1).getColumns().get(0).key());
    assertEquals("decimal(10,2)", tables.get(1).getColumns().get(0).value());
    QPrestoInterface prestoInterface = TestCloud.prestoInterface(null, 3);
    // On this interface, GetAllTables runs before GetAllColumns.
    prestoInterface.GetAllTables(new QStats());
    List<QTable> all = prestoInterface.GetAllColumns(new QStats());
    assertTrue(names(all).containsAll(Arrays.asList("qp_hr.people1", "qp_sales.items3", "qp_sales.orders2")));
    // A table created after the first GetAllColumns call must not show up in the second call,
    // because that call returns the cached result.
    TestCloud.execute("CREATE TABLE IF NOT EXISTS qp_hr.later (id integer)");
    assertEquals(names(all), names(prestoInterface.GetAllColumns(new QStats())));
  }

  @Test
  public void makeQueryStringAddsUseAndStreamingLines() throws Exception {
    // The eighth argument is true here; with it, a query gets a use line for the database plus two
    // set session lines.
    QPrestoInterface streaming = new QPrestoInterface(TestCloud.ENDPOINT, TestCloud.TOKEN, "presto340", "sales", 10,
        null, TestCloud.LOG, true, false, false, null);
    // Backticks are stripped from the query. With the second argument true and the third false,
    // both set session lines are added; the insert, called with false and true, gets only the use
    // line.
    assertEquals("{\"query\": \"use sales;\\nset session hive.alvetor_enable_output_filesize_stepped = true;\\n"
        + "set session auto_retry = false;\\nselect a from t\"}", streaming.MakeQueryString("select `a` from `t`", true, false));
    assertEquals("{\"query\": \"use sales;\\ninsert into t values (1)\"}",
        streaming.MakeQueryString("insert into t values (1)", false, true));
    // An empty database name adds no use line.
    assertEquals("{\"query\": \"select 1\"}", TestCloud.prestoInterface("", 10).MakeQueryString("select 1", true, false));
    // Double quotes, a newline and backslashes survive the JSON escaping: parsing the result gives
    // back exactly the original query.
    String query = "select \"a\"\nfrom t where b like 'x\\_%' escape '\\'";
    assertEquals(query, ((JSONObject) new JSONParser().parse(TestCloud.prestoInterface("", 10).MakeQueryString(query,
        true, false))).get("query"));
  }

  @Test
  public void parseQlogReadsTheFirstKeyAndRefusesAMissingArray() throws Exception {
    QPrestoInterface prestoInterface = TestCloud.prestoInterface(null, 10);
    // The schema object has one key, whose value is the array of column descriptions; parseQlog
    // reads that array.
    JSONObject schema = (JSONObject) new JSONParser().parse("{\"7\": [{\"ColumnName\": \"a\"}]}");
    assertEquals(1, prestoInterface.parseQlog(schema).size());
    // A null array under the key raises QLOG_PARSE_FAILURE.
    schema.put("7", null);
    expectError(() -> prestoInterface.parseQlog(schema), "QLOG_PARSE_FAILURE");
  }

  @Test
  public void failedCommandRaisesQueryFailed() throws Exception {
    QQuery query = new QQuery(TestCloud.prestoInterface(null, 10), TestCloud.LOG);
    // A query naming an unknown column fails on the service and surfaces as QUERY_FAILED.
    expectError(() -> query.ExecuteQuery("SELECT nosuch FROM qp_sales.orders", false, new QResult(10, TestCloud.LOG),
        null), "QUERY_FAILED");
  }

  @Test
  public void utilitiesSendRequestsAndHandleErrorsByKind() throws Exception {
    // put and get take a path, the endpoint, the token and optional proxy settings, and return the
    // response body as text.
    assertEquals("{\"message\":\"Starting cluster presto340\"}", QUtilities.put("/api/v2/clusters/presto340/state",
        TestCloud.ENDPOINT, TestCloud.TOKEN, "{\"state\":\"start\"}", null));
    Object missing = new JSONParser().parse(QUtilities.get("/api/v2/clusters/nosuch", TestCloud.ENDPOINT,
        TestCloud.TOKEN, null));
    // A response for a missing cluster raises ServerError; an error field raises QUERY_FAILED
    // followed by the error text.
    expectError(() -> QUtilities.HandleError(missing, TestCloud.LOG), "ServerError");
    expectError(() -> QUtilities.HandleError(new JSONParser().parse("{\"error\": \"bad query\"}"), TestCloud.LOG),
        "QUERY_FAILED: bad query");
    // HandleError lets through a "Too many files to process" error, null, a plain string and an
    // empty JSON array without throwing.
    QUtilities.HandleError(new JSONParser().parse("{\"error\": \"Too many files to process: 9\"}"), TestCloud.LOG);
    QUtilities.HandleError(null, TestCloud.LOG);
    QUtilities.HandleError("text", TestCloud.LOG);
    QUtilities.HandleError(new JSONArray(), TestCloud.LOG);
    // DriverConnectUtil.handleError throws a RuntimeException for every one of these responses.
    for (Object response : new Object[] {null, "text",
        new JSONParser().parse("{\"error\": \"Too many files to process: 9\"}"), missing}) {
      try {
        DriverConnectUtil.handleError(response, new org.apache.shaded.qubole.commons.logging.impl.Log4JLogger("t"));
        fail(String.valueOf(response));
      } catch (RuntimeException expected) {
        // unlike HandleError, nothing is let through
      }
    }
  }

  @Test
  public void proxyCredentialsGoToTheProxyAlone() throws Exception {
    List<String> sent = new ArrayList<String>();
    // Port 0 picks a free port. The handler acts as a proxy: it answers 407 until
    // Proxy-Authorization is sent, then 401 with a two-byte body.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    proxy.createContext("/", exchange -> {
      // Records both headers of each request, with "null" standing for a missing header.
      sent.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " "
          + exchange.getRequestHeaders().getFirst("Authorization"));
      boolean toProxy = !exchange.getRequestHeaders().containsKey("Proxy-Authorization");
      exchange.getResponseHeaders().add(toProxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"r\"");
      exchange.sendResponseHeaders(toProxy ? 407 : 401, 2);
      exchange.getResponseBody().write("{}".getBytes("UTF-8"));
      exchange.close();
    });
    proxy.start();
    try {
      Map<String, String> settings = new HashMap<String, String>();
      settings.put("proxyhost", "localhost");
      settings.put("proxyport", String.valueOf(proxy.getAddress().getPort()));
      settings.put("proxyusername", "ann");
      settings.put("proxypassword", "secret");
      assertEquals("{}", QUtilities.get("/api", "http://127.0.0.1:1", TestCloud.TOKEN, settings));
      // The first request carries no credentials. After the 407, the retry carries only
      // Proxy-Authorization, and Authorization is never sent, so the proxy username and password
      // go to the proxy alone.
      assertEquals(Arrays.asList("null null", "Basic YW5uOnNlY3JldA== null"), sent);
    } finally {
      proxy.stop(0);
    }
  }
}
