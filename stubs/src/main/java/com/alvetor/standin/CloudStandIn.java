// Stand-in for the cloud service (cluster control plane + commands API) and the Presto cluster,
// which are not rebuilt here. One program: the service API over plain HTTP on loopback and a
// Presto coordinator over HTTPS, both running SQL in one embedded in-memory H2 database.
package com.alvetor.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.shaded.qubole.JSONArray;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.JSONParser;

@SuppressWarnings("unchecked")
public class CloudStandIn {

  private static final String CLUSTERS = "presto208=0.208,presto340=340,presto340down=340:DOWN,"
    + "presto300=300,spark24=2.4:UP:spark,presto340adls=340:UP:presto:eyJrIjoidiJ9";

  // H2 type name | engine type name | java.sql.Types code | column size
  private static final String[] TYPES = {"INTEGER|integer|4|10", "BIGINT|bigint|-5|19",
    "SMALLINT|smallint|5|5", "TINYINT|tinyint|-6|3", "DOUBLE PRECISION|double|8|53", "REAL|real|7|24",
    "NUMERIC|decimal|3", "DECIMAL|decimal|3", "BOOLEAN|boolean|16", "DATE|date|91",
    "TIMESTAMP|timestamp|93", "TIME|time|92", "TIMESTAMP WITH TIME ZONE|timestamp with time zone|2014",
    "BINARY VARYING|varbinary|-3", "CHARACTER VARYING|varchar|12", "CHARACTER|char|1"};

  /**
   * These schemas are kept out of the system_jdbc views, whereas Presto lists information_schema
   * as a schema of each catalog.
   */
  private static final String HIDDEN = " NOT IN ('information_schema', 'public', 'system_jdbc')";
  private static final String[] INIT = {
    "CREATE SCHEMA \"default\"",
    "CREATE SCHEMA system_jdbc",
    "CREATE ALIAS system_jdbc.ptype FOR '" + CloudStandIn.class.getName() + ".ptype'",
    "CREATE ALIAS system_jdbc.jtype FOR '" + CloudStandIn.class.getName() + ".jtype'",
    "CREATE ALIAS system_jdbc.csize FOR '" + CloudStandIn.class.getName() + ".csize'",
    "CREATE VIEW system_jdbc.catalogs AS SELECT 'hive' table_cat",
    "CREATE VIEW system_jdbc.schemas AS SELECT LOWER(schema_name) table_schem, 'hive' table_catalog"
      + " FROM information_schema.schemata WHERE schema_name" + HIDDEN,
    "CREATE VIEW system_jdbc.tables AS SELECT 'hive' table_cat, LOWER(table_schema) table_schem,"
      + " LOWER(table_name) table_name, CASE table_type WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END table_type,"
      + " CAST(NULL AS VARCHAR) remarks, CAST(NULL AS VARCHAR) type_cat, CAST(NULL AS VARCHAR) type_schem,"
      + " CAST(NULL AS VARCHAR) type_name, CAST(NULL AS VARCHAR) self_referencing_col_name,"
      + " CAST(NULL AS VARCHAR) ref_generation FROM information_schema.tables WHERE table_schema" + HIDDEN,
    "CREATE VIEW system_jdbc.columns AS SELECT 'hive' table_cat, LOWER(table_schema) table_schem,"
      + " LOWER(table_name) table_name, LOWER(column_name) column_name, system_jdbc.jtype(t) data_type,"
      + " t type_name, system_jdbc.csize(t) column_size, CAST(NULL AS INTEGER) buffer_length,"
      + " CASE WHEN t LIKE 'decimal%' THEN numeric_scale END decimal_digits,"
      + " CASE WHEN system_jdbc.jtype(t) IN (-6, 5, 4, -5, 3, 7, 8) THEN 10 END num_prec_radix,"
      + " CASE is_nullable WHEN 'YES' THEN 1 ELSE 0 END nullable, CAST(NULL AS VARCHAR) remarks,"
      + " column_default column_def, CAST(NULL AS INTEGER) sql_data_type, CAST(NULL AS INTEGER) sql_datetime_sub,"
      + " CAST(NULL AS INTEGER) char_octet_length, ordinal_position, is_nullable,"
      + " CAST(NULL AS VARCHAR) scope_catalog, CAST(NULL AS VARCHAR) scope_schema,"
      + " CAST(NULL AS VARCHAR) scope_table, CAST(NULL AS SMALLINT) source_data_type,"
      + " 'NO' is_autoincrement, 'NO' is_generatedcolumn FROM (SELECT c.*, system_jdbc.ptype(data_type,"
      + " COALESCE(character_maximum_length, numeric_precision, 0), COALESCE(numeric_scale, 0)) t"
      + " FROM information_schema.columns c WHERE table_schema" + HIDDEN + ") x"};

  private static final Pattern CLUSTER = Pattern.compile("/api/v2/clusters/([^/]+)(/state|/bypass_qds_connection_info)?/?");
  private static final Pattern COMMAND = Pattern.compile("/api/v1\\.2/commands(?:/(\\d+)(/results)?)?/?");
  private static final Pattern USE = Pattern.compile("(?is)use\\s+(?:\\w+\\.)?(\\w+)");
  private static final Pattern SET = Pattern.compile("(?is)set\\s+session\\s+([\\w.]+)\\s*=\\s*(.*)");
  private static final Pattern SHOW_SESSION = Pattern.compile("(?is)show\\s+session");
  private static final Pattern SHOW_CATALOGS = Pattern.compile("(?is)show\\s+catalogs(?:\\s+like\\s+(.*))?");
  private static final Pattern SYSTEM_JDBC = Pattern.compile("(?i)\\bsystem\\.jdbc\\.");
  private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  private static final DateTimeFormatter TM = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

  /** The outcome of one statement. */
  static class Res {
    List<String[]> cols = new ArrayList<>(); // name, engine type
    List<List<Object>> rows = new ArrayList<>();
    String error, sqlState, updateType, setSchema, setSession;
    int code;
    Long count;
  }

  interface Handler {
    void handle(HttpExchange ex) throws Exception;
  }

  private final Properties cfg;
  private final Map<String, String[]> clusters = new ConcurrentHashMap<>(); // version, state, flavour, configs
  private final Map<Long, Res> commands = new ConcurrentHashMap<>();
  private final AtomicLong ids = new AtomicLong();
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final String db = "jdbc:h2:mem:standin" + System.nanoTime()
    + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=DEFAULT";
  private Connection keeper;
  private HttpServer api;
  private HttpsServer presto;
  private File dir;
  private String pem;

  private CloudStandIn(Properties settings) {
    cfg = settings;
    for (String e : cfg.getProperty("clusters", CLUSTERS).split(",")) {
      String[] kv = e.trim().split("=", 2);
      String[] f = kv[1].split(":");
      clusters.put(kv[0], new String[] {f[0], f.length > 1 ? f[1] : "UP", f.length > 2 ? f[2] : "presto",
        f.length > 3 ? f[3] : "e30="});
    }
  }

  public static void main(String[] args) {
    Properties p = new Properties();
    for (String a : args) {
      int i = a.indexOf('=');
      p.setProperty(a.substring(0, i), a.substring(i + 1));
    }
    CloudStandIn s = start(p);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("Service API on http://127.0.0.1:" + s.api.getAddress().getPort()
      + ", Presto coordinator on https://localhost:" + s.presto.getAddress().getPort());
  }

  public static CloudStandIn start(Properties settings) {
    CloudStandIn s = new CloudStandIn(settings);
    try {
      s.open();
    } catch (Exception e) {
      s.stop();
      throw new IllegalStateException("Cloud stand-in failed to start: " + e, e);
    }
    return s;
  }

  private void open() throws Exception {
    keeper = DriverManager.getConnection(db);
    try (Statement st = keeper.createStatement()) {
      for (String sql : INIT) {
        st.execute(sql);
      }
    }
    dir = Files.createTempDirectory("standin").toFile();
    File ks = new File(dir, "coordinator.p12");
    File crt = new File(dir, "coordinator.pem");
    String kt = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    keytool(kt, "-genkeypair", "-alias", "coordinator", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
      "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin");
    keytool(kt, "-exportcert", "-rfc", "-alias", "coordinator", "-storetype", "PKCS12", "-keystore", ks.getPath(),
      "-storepass", "standin", "-file", crt.getPath());
    pem = new String(Files.readAllBytes(crt.toPath()), StandardCharsets.UTF_8);
    char[] pw = "standin".toCharArray();
    KeyStore k = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) {
      k.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(k, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    InetAddress lo = InetAddress.getLoopbackAddress();
    api = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(cfg.getProperty("api.port", "18080"))), 0);
    api.createContext("/", wrap("api", this::api));
    api.setExecutor(pool);
    presto = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(cfg.getProperty("presto.port", "8443"))), 0);
    presto.setHttpsConfigurator(new HttpsConfigurator(ssl));
    presto.createContext("/", wrap("presto", this::presto));
    presto.setExecutor(pool);
    api.start();
    presto.start();
  }

  private void keytool(String... cmd) throws Exception {
    File log = new File(dir, "keytool.log");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
  }

  public void stop() {
    if (api != null) {
      api.stop(0);
    }
    if (presto != null) {
      presto.stop(0);
    }
    pool.shutdownNow();
    if (keeper != null) {
      try (Statement st = keeper.createStatement()) {
        st.execute("SHUTDOWN");
      } catch (SQLException e) {
        // already closed
      }
    }
    if (dir != null) {
      for (File f : dir.listFiles()) {
        f.delete();
      }
      dir.delete();
    }
  }

  // ---------------------------------------------------------------- service API

  private void api(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath();
    String m = ex.getRequestMethod();
    String token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
    if (token == null || token.isEmpty()) {
      send(ex, 401, err(401, "Missing X-AUTH-TOKEN header"));
      return;
    }
    Matcher c = CLUSTER.matcher(path);
    Matcher q = COMMAND.matcher(path);
    if (c.matches()) {
      String label = c.group(1);
      String sub = c.group(2) == null ? "" : c.group(2);
      String[] cl = clusters.get(label);
      if (cl == null) {
        send(ex, 404, err(404, "Cluster " + label + " not found"));
      } else if (sub.equals("/state") && m.equals("GET")) {
        send(ex, 200, obj("state", cl[1]));
      } else if (sub.equals("/state") && m.equals("PUT")) {
        if (!"start".equals(((JSONObject) new JSONParser().parse(body(ex))).get("state"))) {
          send(ex, 400, err(400, "Only {\"state\":\"start\"} is supported"));
          return;
        }
        cl[1] = "UP";
        send(ex, 200, obj("message", "Starting cluster " + label));
      } else if (sub.equals("/bypass_qds_connection_info") && m.equals("GET")) {
        send(ex, 200, obj("public_ip", cfg.getProperty("public.ip", "localhost"),
          "username", cfg.getProperty("username", "presto"), "user_level_configs", cl[3], "cert", pem));
      } else if (sub.isEmpty() && m.equals("GET")) {
        send(ex, 200, obj("label", label, "engine_config", obj("flavour", cl[2],
          cl[2] + "_settings", obj(cl[2] + "_version", cl[0]))));
      } else {
        send(ex, 404, err(404, "No route for " + m + " " + path));
      }
    } else if (q.matches() && q.group(1) == null && m.equals("POST")) {
      String text = (String) ((JSONObject) new JSONParser().parse(body(ex))).get("query");
      long id = ids.incrementAndGet();
      Res r = command(text == null ? "" : text);
      commands.put(id, r);
      send(ex, 200, obj("id", id, "status", r.error == null ? "done" : "error"));
    } else if (q.matches() && q.group(1) != null && m.equals("GET")) {
      long id = Long.parseLong(q.group(1));
      Res r = commands.get(id);
      if (r == null) {
        send(ex, 404, err(404, "Command " + id + " not found"));
      } else if (q.group(2) != null) {
        StringBuilder b = new StringBuilder();
        for (List<Object> row : r.rows) {
          b.append(b.length() == 0 ? "" : "\r\n");
          for (int i = 0; i < row.size(); i++) {
            b.append(i == 0 ? "" : "\t").append(row.get(i) == null ? "NULL" : row.get(i));
          }
        }
        send(ex, 200, obj("inline", true, "results", b.toString()));
      } else {
        JSONArray cols = new JSONArray();
        for (String[] col : r.cols) {
          cols.add(obj("ColumnName", col[0], "ColumnType", col[1]));
        }
        JSONObject o = obj("id", id, "status", r.error == null ? "done" : "error",
          "qlog", obj("QUERY-SCHEMA", obj(String.valueOf(id), cols)).toJSONString());
        if (r.error != null) {
          o.put("error_message", r.error);
        }
        send(ex, 200, o);
      }
    } else {
      send(ex, 404, err(404, "No route for " + m + " " + path));
    }
  }

  /** Runs the statements of one command (separated by ";" and a newline); the last one gives the result. */
  private Res command(String text) {
    String schema = "default";
    Map<String, String> session = new LinkedHashMap<>();
    Res r = new Res();
    for (String s : text.split(";\\s*\\n")) {
      if (s.trim().isEmpty()) {
        continue;
      }
      r = run(schema, session, s);
      if (r.error != null) {
        break;
      }
      if (r.setSchema != null) {
        schema = r.setSchema;
      }
    }
    return r;
  }

  // ---------------------------------------------------------------- Presto coordinator

  private void presto(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath();
    String m = ex.getRequestMethod();
    Headers h = ex.getRequestHeaders();
    // DELETE answers 204 and cancels nothing, because every query here has already finished by the
    // time its POST returns; Presto cancels the running query.
    if (m.equals("DELETE")) {
      send(ex, 204, null);
      return;
    }
    // The reported node version is always 340, whatever versions the clusters are configured with,
    // and the node never reports itself as starting.
    if (m.equals("GET") && path.equals("/v1/info")) {
      send(ex, 200, obj("nodeVersion", obj("version", "340"), "environment", "standin", "coordinator", true,
        "starting", false));
      return;
    }
    if (!m.equals("POST") || !path.equals("/v1/statement")) {
      send(ex, 404, obj("message", "No route for " + m + " " + path));
      return;
    }
    Map<String, String> session = new LinkedHashMap<>();
    for (String v : h.getOrDefault("X-Presto-Session", Collections.<String>emptyList())) {
      for (String kv : v.split(",")) {
        int i = kv.indexOf('=');
        if (i > 0) {
          session.put(URLDecoder.decode(kv.substring(0, i).trim(), "UTF-8"),
            URLDecoder.decode(kv.substring(i + 1).trim(), "UTF-8"));
        }
      }
    }
    // With no X-Presto-Schema header the statement runs in schema default, whereas Presto rejects
    // an unqualified table name when no session schema is set.
    String schema = h.getFirst("X-Presto-Schema");
    Res r = run(schema == null ? "default" : schema, session, body(ex));

    String id = "standin_" + ids.incrementAndGet();
    // Presto answers the POST with a nextUri to poll and first reports the query as queued. Here
    // the whole query runs during the POST and comes back in one response in state FINISHED, with
    // no nextUri. All split, time, byte and memory counters are fixed at zero.
    JSONObject stats = obj("state", "FINISHED", "queued", false, "scheduled", true, "nodes", 1,
      "totalSplits", 0, "queuedSplits", 0, "runningSplits", 0, "completedSplits", 0, "cpuTimeMillis", 0,
      "wallTimeMillis", 0, "queuedTimeMillis", 0, "elapsedTimeMillis", 0, "processedRows", r.rows.size(),
      "processedBytes", 0, "peakMemoryBytes", 0, "spilledBytes", 0);
    JSONObject qr = obj("id", id, "infoUri", "https://" + h.getFirst("Host") + "/ui/query.html?" + id,
      "stats", stats, "warnings", new JSONArray());
    if (r.error != null) {
      // On failure Presto reports state FAILED with a specific error name and code. Here the state
      // stays FINISHED, the error name is always GENERIC_USER_ERROR, and the code is the H2 error
      // code.
      qr.put("error", obj("message", r.error, "sqlState", r.sqlState, "errorCode", r.code,
        "errorName", "GENERIC_USER_ERROR", "errorType", "USER_ERROR", "failureInfo", obj("type",
        SQLException.class.getName(), "message", r.error, "suppressed", new JSONArray(), "stack", new JSONArray())));
    } else {
      if (r.cols.isEmpty()) {
        r.cols.add(new String[] {"result", "boolean"});
        r.rows.add(Collections.<Object>singletonList(true));
      }
      JSONArray cols = new JSONArray();
      for (String[] c : r.cols) {
        cols.add(obj("name", c[0], "type", c[1], "typeSignature", signature(c[1])));
      }
      qr.put("columns", cols);
      qr.put("data", r.rows);
      qr.put("updateType", r.updateType);
      qr.put("updateCount", r.count);
    }
    if (r.setSchema != null) {
      ex.getResponseHeaders().add("X-Presto-Set-Schema", r.setSchema);
    }
    if (r.setSession != null) {
      ex.getResponseHeaders().add("X-Presto-Set-Session", r.setSession);
    }
    send(ex, 200, qr);
  }

  private static JSONObject signature(String type) {
    JSONArray args = new JSONArray();
    int p = type.indexOf('(');
    Matcher m = Pattern.compile("\\d+").matcher(p > 0 ? type.substring(p) : type.equals("varchar") ? "2147483647" : "");
    while (m.find()) {
      args.add(obj("kind", "LONG_LITERAL", "value", Long.parseLong(m.group())));
    }
    return obj("rawType", p > 0 ? type.substring(0, p) : type, "arguments", args);
  }

  // ---------------------------------------------------------------- SQL

  /** Runs one statement in the given schema; "use" and "set session" report what they change. */
  private Res run(String schema, Map<String, String> session, String sql) {
    Res r = new Res();
    sql = sql.trim().replaceAll(";\\s*$", "");
    Matcher m;
    try (Connection c = DriverManager.getConnection(db); Statement st = c.createStatement()) {
      c.setSchema(schema.toLowerCase(Locale.ROOT));
      // USE here switches only the schema: a catalog prefix is matched and dropped, and no
      // X-Presto-Set-Catalog header is sent, whereas Presto changes the catalog too.
      if ((m = USE.matcher(sql)).matches()) {
        r.setSchema = m.group(1).toLowerCase(Locale.ROOT);
        c.setSchema(r.setSchema);
        r.updateType = "USE";
      } else if ((m = SET.matcher(sql)).matches()) {
        String v = m.group(2).trim().replaceAll("^'(.*)'$", "$1");
        session.put(m.group(1), v);
        r.setSession = m.group(1) + "=" + v;
        r.updateType = "SET SESSION";
      } else if (SHOW_SESSION.matcher(sql).matches()) {
        for (String k : "Name,Value,Default,Type,Description".split(",")) {
          r.cols.add(new String[] {k, "varchar"});
        }
        for (Map.Entry<String, String> e : session.entrySet()) {
          r.rows.add(Arrays.<Object>asList(e.getKey(), e.getValue(), "", "varchar", ""));
        }
      } else {
        if ((m = SHOW_CATALOGS.matcher(sql)).matches()) {
          sql = "SELECT c \"Catalog\" FROM (VALUES ('hive'), ('system')) v(c)"
            + (m.group(1) == null ? "" : " WHERE c LIKE " + m.group(1)) + " ORDER BY c";
        }
        sql = SYSTEM_JDBC.matcher(sql).replaceAll("system_jdbc.");
        if (st.execute(sql)) {
          read(st.getResultSet(), r);
        } else {
          long n = st.getUpdateCount();
          String[] w = sql.toUpperCase(Locale.ROOT).split("\\s+");
          if (w[0].matches("INSERT|UPDATE|DELETE|MERGE")) {
            r.updateType = w[0];
            r.count = n;
            r.cols.add(new String[] {"rows", "bigint"});
            r.rows.add(Collections.<Object>singletonList(n));
          } else {
            r.updateType = w.length > 1 ? w[0] + " " + w[1] : w[0];
          }
        }
      }
    } catch (SQLException e) {
      r.error = e.getMessage();
      r.sqlState = e.getSQLState();
      r.code = e.getErrorCode();
    }
    return r;
  }

  private static void read(ResultSet rs, Res r) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    for (int i = 1; i <= n; i++) {
      String label = md.getColumnLabel(i);
      // A label that is not a plain identifier becomes _colN here; Presto keeps any alias, quoted
      // ones included, and uses _colN only for unnamed columns.
      r.cols.add(new String[] {label.matches("[A-Za-z_]\\w*") ? label : "_col" + (i - 1),
        ptype(md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i))});
    }
    while (rs.next()) {
      List<Object> row = new ArrayList<>();
      for (int i = 1; i <= n; i++) {
        Object o = rs.getObject(i);
        String t = r.cols.get(i - 1)[1].replaceAll("\\(.*", "");
        if (o == null) {
          row.add(null);
        } else if (t.matches("integer|bigint|smallint|tinyint")) {
          row.add(((Number) o).longValue());
        } else if (t.matches("double|real")) {
          row.add(((Number) o).doubleValue());
        } else if (t.equals("boolean")) {
          row.add(o);
        } else if (t.equals("decimal")) {
          row.add(((BigDecimal) o).toPlainString());
        } else if (t.equals("timestamp")) {
          row.add(rs.getObject(i, LocalDateTime.class).format(TS));
        } else if (t.equals("time")) {
          row.add(rs.getObject(i, LocalTime.class).format(TM));
        } else if (t.equals("varbinary")) {
          row.add(Base64.getEncoder().encodeToString((byte[]) o));
        } else {
          row.add(o.toString());
        }
      }
      r.rows.add(row);
    }
  }

  /** Engine type name for an H2 type, e.g. ("CHARACTER VARYING", 10, 0) gives varchar(10). */
  public static String ptype(String h2Type, long size, int scale) {
    for (String e : TYPES) {
      String[] f = e.split("\\|");
      if (f[0].equalsIgnoreCase(h2Type)) {
        long p = Math.min(size, 38);
        if (f[1].equals("decimal")) {
          return "decimal(" + p + "," + Math.min(scale, p) + ")";
        }
        if (f[1].equals("char") || f[1].equals("varchar") && size > 0 && size < 1000000000) {
          return f[1] + "(" + size + ")";
        }
        return f[1];
      }
    }
    return "varchar";
  }

  /** java.sql.Types code of an engine type name. */
  public static int jtype(String type) {
    String raw = type.replaceAll("\\(.*", "");
    for (String e : TYPES) {
      String[] f = e.split("\\|");
      if (f[1].equals(raw)) {
        return Integer.parseInt(f[2]);
      }
    }
    return 2000;
  }

  /** COLUMN_SIZE of an engine type name: its length or precision, or the size of a fixed numeric type. */
  public static Integer csize(String type) {
    Matcher m = Pattern.compile("\\((\\d+)").matcher(type);
    if (m.find()) {
      return Integer.valueOf(m.group(1));
    }
    if (type.equals("varchar")) {
      return Integer.MAX_VALUE;
    }
    for (String e : TYPES) {
      String[] f = e.split("\\|");
      if (f[1].equals(type) && f.length > 3) {
        return Integer.valueOf(f[3]);
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- HTTP helpers

  private HttpHandler wrap(String tag, Handler f) {
    return ex -> {
      Headers h = ex.getRequestHeaders();
      System.out.println("[" + tag + "] " + ex.getRequestMethod() + " " + ex.getRequestURI()
        + " Query-Source=" + h.getFirst("Query-Source") + " User-Agent=" + h.getFirst("User-Agent"));
      try {
        f.handle(ex);
      } catch (Exception e) {
        send(ex, 500, err(500, String.valueOf(e)));
      }
    };
  }

  private static String body(HttpExchange ex) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    try (InputStream in = ex.getRequestBody()) {
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange ex, int code, JSONObject o) throws IOException {
    byte[] b = o == null ? new byte[0] : o.toJSONString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private static JSONObject err(int code, String message) {
    return obj("error", obj("error_code", code, "error_message", message));
  }

  private static JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) {
      o.put(kv[i], kv[i + 1]);
    }
    return o;
  }
}
