/*
 * Wraps SQL text into the JSON body of the Presto command API and answers JDBC metadata requests
 * (catalogs, schemas, tables, columns) by running queries against Presto's catalogs and
 * system.jdbc tables. Every metadata method sends its SQL through submitQueryAndFetchResult and
 * walks the returned QResult row by row, decoding column values from byte offsets with
 * getIthColumn. Catalogs, schemas and tables are cached in lists inherited from QInterface
 * (m_catalogs, m_schemas, m_tables), while per-catalog schemas live in m_catalogSchemas keyed by
 * m_lastCatalog. GetAllTables and GetAllColumns share m_tables, so the order in which they are
 * called decides whether the cached tables carry columns.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.shaded.qubole.JSONArray;
import org.json.simple.shaded.qubole.JSONObject;
import org.json.simple.shaded.qubole.parser.ParseException;

public class QPrestoInterface extends QInterface
{
    /**
     * Catalog name given at construction; when it is neither null nor empty, getCatalogs narrows
     * SHOW CATALOGS to it with a LIKE pattern.
     */
    private String m_providedCatalog;
    /**
     * Catalog whose schemas m_catalogSchemas currently holds; it is blanked while a lookup runs
     * and set again only after success.
     */
    private String m_lastCatalog = "";
    /**
     * One list is reused across calls and cleared when a different catalog is asked for, so a list
     * returned earlier changes under its holder.
     */
    private final ArrayList<QSchema> m_catalogSchemas = new ArrayList<QSchema>();
    /**
     * The base constructor runs first; the endpoint, interface type and catalog are then set for
     * this Presto flavour.
     */
    public QPrestoInterface(String host, String apiToken, String label, String database, int chunkSize, Map<String,
                            String> proxySettings, ILogger log, boolean enableStreaming,
                            boolean isForcedInlineFalse, boolean skipParsing, String catalogName)
            throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming, isForcedInlineFalse,
                skipParsing);
        // Relative endpoint whose query parameters mark requests from this interface as Presto
        // commands.
        SetBaseUrl("api/v1.2/commands?command_type=PrestoCommand&command_source=ODBC");
        m_interfaceType = InterfaceType.Presto;
        this.m_providedCatalog = catalogName;
    }

    @Override
    public boolean isPrestoTypeInterface() {
        return true;
    }

    @Override
    // Builds the query string from the given query
    protected String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery)
    {
        // Backticks are removed from the whole text, including inside string literals, so "select
        // `a` from t" is sent as "select a from t".
        in_query = in_query.replaceAll("`", "");
        String query = "{\"query\": \"";
        if(!((m_database == null) || (m_database.isEmpty())))
            query += "use " + JSONObject.escape(m_database) + ";\\n";
        // The two session settings are added only for queries that are not DDL or DML while
        // streaming is on; they follow the use line and come before the query.
        if(!DDLOrDMLQuery && isStreamingEnabled()) {
            query += "set session hive.alvetor_enable_output_filesize_stepped = true;\\n";
            query += "set session auto_retry = false;\\n";
        }
        // The "\\n" written above stays as backslash-n in the text and becomes a newline once the
        // JSON is parsed; the database and query are escaped for JSON. For database "sales" and
        // query "select 1" with no session settings, the body is {"query": "use sales;\nselect
        // 1"}.
        query += JSONObject.escape(in_query) + "\"}";
        return query;
    }

    @Override
    protected JSONArray parseQlog(JSONObject schema) throws ErrorException {
        JSONArray schemaArray = (JSONArray) schema.get(schema.keySet().iterator().next());
        if(schemaArray == null) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(),
                    schema.toString());
        }
        return schemaArray;
    }
    public String getProvidedCatalog() {
        return m_providedCatalog;
    }

    @Override
    public ArrayList<String> getCatalogs(QStats qStats) throws ErrorException, IOException, ParseException,
                                                                          InterruptedException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getCatalogs");
        QResult result;
        int rowIterator;
        int colIterator;
        String catalog;
        byte[] data;
        int[] colIndexes;
        int startIndex;
        int endIndex;
        // Catalogs are queried only while m_catalogs is empty, so the provided-catalog filter is
        // applied once; an empty result leaves the list empty and the next call queries again.
        if(m_catalogs.isEmpty()) {
            String query = "SHOW CATALOGS";
            if(ULCoreUtils.checkNotNullNotEmpty(m_providedCatalog)) {
                // LIKE makes % and _ in the provided name act as wildcards; quotes are doubled, so
                // catalog hive gives SHOW CATALOGS like 'hive'.
                query += " like '" + escapeQuotes(m_providedCatalog) + "'";
            }
            result = submitQueryAndFetchResult(query, qStats);
            // next() yields the index of the next row in the current result set, or -1 once all
            // rows are read.
            for (rowIterator = result.next(); rowIterator != -1; rowIterator = result.next()) {
                ResultSet resultSet = result.getResultSet();
                data = resultSet.m_rowData;
                colIndexes = resultSet.m_rowIndexes[rowIterator];
                // colIndexes holds start and end offsets in pairs, one pair per column, into the
                // shared byte buffer; every column of the row is taken as a catalog name, e.g.
                // pair {0,4} over bytes "hive" gives "hive".
                for(colIterator = 0; colIterator < colIndexes.length; colIterator += 2) {
                    startIndex = colIndexes[colIterator];
                    endIndex = colIndexes[colIterator + 1];
                    catalog = new String(data, startIndex, endIndex - startIndex,
                            StandardCharsets.UTF_8);
                    m_catalogs.add(catalog);
                }
            }
        }
        return m_catalogs;
    }
    //Retrieves all schema names, based on the optional "m_database" parameter.
    //Stores each schema in member variable m_schemas.
    @Override
    public ArrayList<QSchema> GetSchemas(QStats qStats, String escapeChar) throws ErrorException, IOException, ParseException, InterruptedException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetSchemas");
        QResult result;
        int rowIterator;
        String query;
        byte[] data;
        int[] colIndexes;
        // Schemas are fetched once and then served from m_schemas, which getSchemasForCatalog
        // leaves alone.
        if( m_schemas.isEmpty() ) {
            query = "";
            if( !((m_database == null) || (m_database.isEmpty())) ) {
                // m_database is used as a LIKE pattern with the caller's escape character, not as
                // an exact name.
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas ";
                query += " where TABLE_SCHEM LIKE '" + escapeQuotes(m_database) + "' ESCAPE '"
                        + escapeQuotes(escapeChar) + "' order by TABLE_SCHEM";
            } else {
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas ORDER BY TABLE_SCHEM";
            }
            result = submitQueryAndFetchResult(query, qStats);
            for (rowIterator = result.next(); rowIterator != -1; rowIterator = result.next()) {
                ResultSet resultSet = result.getResultSet();
                data = resultSet.m_rowData;
                colIndexes = resultSet.m_rowIndexes[rowIterator];
                // Column 0 is the schema name and column 1 its catalog, matching the SELECT order.
                String schemaName = getIthColumn(data, colIndexes, 0);
                String catalogName = getIthColumn(data, colIndexes,1);
                QSchema schema = new QSchema(schemaName, catalogName);
                m_schemas.add( schema );
            }
        }
        // This check runs on every call, cached or not, and needs an exact case-insensitive name
        // match; m_database "sal%" may fetch schema "sales" yet still throws DATABASE_NOT_FOUND
        // because no schema is named "sal%".
        if(!((m_database == null) || (m_database.isEmpty()))) {
                boolean databaseExists = false;
                for (Iterator<QSchema> iter = m_schemas.iterator(); iter.hasNext(); ) {
                    QSchema schema = iter.next();
                    if(schema.getSchemaName().equalsIgnoreCase(m_database))
                        databaseExists = true;
                }
                if (!databaseExists) {
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(),
                            m_database);
                }
        }
        return m_schemas;
    }

    // Retrieves all schema names for alvetor data store, based on the optional m_database parameter
    // and specified catalogName.
    // Stores each schema in member variable m_catalogSchemas.
    @Override
    public ArrayList<QSchema> getSchemasForCatalog(String catalogName, QStats qStats, String escapeChar)
            throws ErrorException, IOException, ParseException, InterruptedException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getSchemasForCatalog");
        QResult result;
        int rowIterator;
        int colIterator;
        byte[] data;
        int[] colIndexes;
        String query;
        int startIndex;
        int endIndex;
        // m_lastCatalog starts as "", so a first call with an empty catalog name returns
        // m_catalogSchemas as it is, without a query.
        if(this.m_lastCatalog.equalsIgnoreCase(catalogName)) {
            return m_catalogSchemas;
        }
        // The catalog is recorded only when this call succeeds, so a failed call is queried again.
        this.m_lastCatalog = "";
        // The list is this method's own; GetSchemas keeps its schemas in m_schemas.
        if(!m_catalogSchemas.isEmpty()) {
            m_catalogSchemas.clear();
        }
        query = "";
        if( !((m_database == null) || (m_database.isEmpty())) ) {
            // Both catalog and database are LIKE patterns sharing the same escape character.
            query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '"
                    + escapeQuotes(catalogName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                    "' and TABLE_SCHEM LIKE '" + escapeQuotes(m_database) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                    "' order by TABLE_SCHEM";
        } else {
            query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '"
                    + escapeQuotes(catalogName) + "' ESCAPE '" + escapeQuotes(escapeChar) + "' order by TABLE_SCHEM";
        }
        result = submitQueryAndFetchResult(query, qStats);
        for (rowIterator = result.next(); rowIterator != -1; rowIterator = result.next()) {
            ResultSet resultSet = result.getResultSet();
            data = resultSet.m_rowData;
            colIndexes = resultSet.m_rowIndexes[rowIterator];
            // The query selects only TABLE_SCHEM, so each row gives one schema name from its
            // single offset pair.
            for(colIterator = 0; colIterator < colIndexes.length; colIterator+=2 ) {
                startIndex = colIndexes[colIterator];
                endIndex = colIndexes[colIterator + 1];
                String schemaName = new String(data, startIndex, endIndex - startIndex,
                        StandardCharsets.UTF_8);
                // Each schema is tagged with the requested catalog name as passed in, which may be
                // a pattern rather than the catalog the server matched.
                QSchema schema = new QSchema(schemaName, catalogName);
                m_catalogSchemas.add(schema);
            }
        }
        // A failed check throws before m_lastCatalog is set, leaving the schemas just fetched in
        // m_catalogSchemas but unrecorded, so the next call for this catalog queries again.
        if(!((m_database == null) || (m_database.isEmpty()))) {
            boolean databaseExists = false;
            for (Iterator<QSchema> iter = m_catalogSchemas.iterator(); iter.hasNext(); ) {
                QSchema schema = iter.next();
                if(schema.getSchemaName().equalsIgnoreCase(m_database))
                    databaseExists = true;
            }
            if (!databaseExists) {
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(),
                        m_database);
            }
        }
        // Recorded only after the query and the database check succeed.
        this.m_lastCatalog = catalogName;
        return m_catalogSchemas;
    }


    // Retrieves all table names for the schema's catalog and schema (any, when not set).
    // Adds each table to the given tables list.
    @Override
    public void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables, QStats qStats, String escapeChar)
            throws IOException, ParseException, ErrorException, InterruptedException, NullPointerException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetTablesForSchema");
        QResult result;
        String query;
        int rowIterator;
        QTable table;

        // A null or empty schema or catalog becomes "%", which matches every value under LIKE.
        String schemaName = schema.getSchemaName();
        if(!ULCoreUtils.checkNotNullNotEmpty(schemaName)) {
            schemaName = "%";
        }
        String catalogName = schema.getCatalogName();
        if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
            catalogName = "%";
        }
        // Tables of the matching catalogs and schemas come back sorted by catalog, schema and
        // name.
        query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables where " +
                "TABLE_CAT LIKE '" + escapeQuotes(catalogName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                "' and TABLE_SCHEM LIKE '" + escapeQuotes(schemaName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                "' order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME";
        result = submitQueryAndFetchResult(query, qStats);
        rowIterator = result.next();
        table = null;
        while(rowIterator != -1) {
            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            table = new QTable(itSchemaName, itTableName, itCatalogName);
            // Tables are appended to the caller's list, which is not cleared here, so repeated
            // calls with the same list add the same tables again.
            tables.add( table );
            rowIterator = result.next();
        }
    }

    @Override
    public ArrayList<QTable> GetAllTables(QStats qStats) throws ErrorException, IOException,
                                                                ParseException, InterruptedException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllTables");
        QResult result;
        String query;
        int rowIterator;
        byte[] data;
        int[] colIndexes;
        QTable table;
        // Tables are fetched only while m_tables is empty; tables built here have no columns,
        // which GetAllColumns uses to tell that it must rebuild the list.
        if(m_tables.isEmpty()) {
            query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables order by " +
                        "TABLE_CAT, TABLE_SCHEM, TABLE_NAME";
            result = submitQueryAndFetchResult(query, qStats);
            rowIterator = result.next();
            table = null;
            while(rowIterator != -1) {
                ResultSet resultSet = result.getResultSet();
                data = resultSet.m_rowData;
                colIndexes = resultSet.m_rowIndexes[rowIterator];
                String itCatalogName = getIthColumn(data, colIndexes, 0);
                String itSchemaName = getIthColumn(data, colIndexes, 1);
                String itTableName = getIthColumn(data, colIndexes, 2);
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                m_tables.add( table );
                rowIterator = result.next();
            }
        }
        return m_tables;
    }

    // Fetches all columns in a table.
    @Override
    public ArrayList<QTable> GetColumnsForTable(QTable table, QStats qStats, String escapeChar)
            throws InterruptedException, ErrorException, ParseException, IOException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetColumnsForTable");
        ArrayList<QTable> tables  = new ArrayList<QTable>();
        QResult result;
        String query;
        int rowIterator;

        // Catalog and schema fall back to "%", but the table name is passed as given, so any
        // wildcards in it also act as a LIKE pattern.
        String catalogName = table.getCatalogName();
        if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
            catalogName = "%";
        }
        String schemaName = table.getSchemaName();
        if(!ULCoreUtils.checkNotNullNotEmpty(schemaName)) {
            schemaName = "%";
        }
        String tableName = table.getTableName();
        query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM system.jdbc.columns " +
                " where TABLE_CAT LIKE '" + escapeQuotes(catalogName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                "' and TABLE_SCHEM LIKE '" + escapeQuotes(schemaName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                "' and TABLE_NAME LIKE '" + escapeQuotes(tableName) + "' ESCAPE '" + escapeQuotes(escapeChar) +
                "' order by  TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME";
        result = submitQueryAndFetchResult(query, qStats);
        rowIterator = result.next();
        // The trackers are reset so the first row normally opens a new QTable; from then on the
        // variable table refers to the group being filled, not to the argument.
        catalogName = "";
        schemaName = "";
        tableName = "";
        while(rowIterator != -1) {
            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIterator];
            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            String columnName = getIthColumn(data, colIndexes, 3);
            String columnType = getIthColumn(data, colIndexes, 4);
            //If columns belongs to the same table - as would be the case generally, so include in the same table.
            if( (catalogName.compareTo(itCatalogName) == 0) &&
                (schemaName.compareTo(itSchemaName) == 0) &&
                (tableName.compareTo(itTableName) == 0) ) {
                table.AddColumn(columnName, columnType);
            }
            //For case when columns belong to a different table/schema
            else {
                // A change in catalog, schema or table name starts a new QTable, adds it to the
                // result and makes it the group compared against next.
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                tables.add(table);
                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;
            }
            rowIterator = result.next();
        }
        return tables;
    }

    //Fetches all columns in all tables
    @Override
    public ArrayList<QTable> GetAllColumns(QStats qStats) throws IOException, ParseException, ErrorException,
                                                                 InterruptedException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllColumns");
        QResult result;
        String query;
        int rowIterator;
        byte[] data;
        int[] colIndexes;
        ResultSet resultSet;
        String catalogName;
        String schemaName;
        String tableName;
        QTable table;
        String itCatalogName;
        String itSchemaName;
        String itTableName;
        String columnName;
        String columnType;
        // When the first cached table already has columns the list is returned as is; when it has
        // none, as after GetAllTables, the list is cleared and rebuilt with columns, which
        // GetAllTables then serves too.
        if(!m_tables.isEmpty()) {
            //If we have already gotten the columns, then just return that
            if(m_tables.get(0).getColumns().size()!=0) return m_tables;
            else m_tables.clear();
        }
        // Every column of every visible table is read in one query, sorted so the grouping below
        // sees each table's rows in a single run.
        query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM " +
                    "system.jdbc.columns order by  TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, " +
                    "TYPE_NAME";
        result = submitQueryAndFetchResult(query, qStats);
        rowIterator = result.next();
        // Trackers start empty and table starts null, so the first row opens a new table before
        // AddColumn is ever called on table.
        catalogName = "";
        schemaName = "";
        tableName = "";
        table = null;
        while(rowIterator != -1) {
            resultSet = result.getResultSet();
            data = resultSet.m_rowData;
            colIndexes = resultSet.m_rowIndexes[rowIterator];
            itCatalogName = getIthColumn(data, colIndexes, 0);
            itSchemaName = getIthColumn(data, colIndexes, 1);
            itTableName = getIthColumn(data, colIndexes, 2);
            columnName = getIthColumn(data, colIndexes, 3);
            columnType = getIthColumn(data, colIndexes, 4);
            //If columns belongs to the same table - as would be the case generally, so include in the same table.
            if( (catalogName.compareTo(itCatalogName) == 0) &&
                (schemaName.compareTo(itSchemaName) == 0) &&
                (tableName.compareTo(itTableName) == 0) ) {
                table.AddColumn(columnName, columnType);
            }
            //For case when columns belong to a different table/schema
            else {
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                // Each new table goes straight into the shared m_tables cache, so the cache fills
                // while rows are read.
                m_tables.add(table);
                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;
            }
            rowIterator = result.next();
        }
        return m_tables;
    }

    /**
     * Runs a metadata query directly and returns the result that ExecuteQuery filled, which
     * callers then walk with next().
     */
    private QResult submitQueryAndFetchResult(String query, QStats qStats) throws InterruptedException,
                                                                                  ParseException, ErrorException,
                                                                                  IOException {
        m_log.logDebug("Alvetor", "QPrestoInterface", "submitQueryAndFetchResult", "submitted query "+query);
        QQuery queryObj = new QQuery(this, m_log);
        queryObj.setDirectExecute(true);
        QResult result;
        // When stats sending is on, a QResultForStats is used so the query's figures go into the
        // caller's qStats; otherwise a plain QResult with the same chunk size is used.
        if(isSendStats())
            result = new QResultForStats(getChunkSize(), m_log, qStats);
        else
            result = new QResult(getChunkSize(), m_log);
        queryObj.ExecuteQuery(query, false, result, null);
        return result;
    }

    /**
     * Column i spans colIndexes[2i] up to but not including colIndexes[2i+1]; for index 1 and
     * offsets {0,4,4,9}, bytes 4 to 8 (five bytes) are decoded as UTF-8.
     */
    private String getIthColumn(byte[] data, int[] colIndexes, int index) {
        return new String(data, colIndexes[2*index],
                colIndexes[2*index + 1] - colIndexes[2*index],
                StandardCharsets.UTF_8);
    }

    // Doubles single quotes so the value can be placed inside a SQL string literal.
    private String escapeQuotes(String value) {
        // A null value is returned as null; otherwise each quote is doubled, so O'Brien becomes
        // O''Brien.
        if(value == null)
            return null;
        return value.replace("'", "''");
    }
}
