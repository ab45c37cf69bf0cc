/*
 * Checks the metadata sources ULDataEngine builds for catalog/schema, schema, table and column
 * listings, reading them row by row. Setup creates md_shop, with one table covering eight column
 * types plus a one-column table, and md_other, with one table, so type mapping and walks across
 * schemas can both be checked. Each source gets a fresh QPrestoInterface and QStats. Restrictions
 * map in order to catalog, schema and table name. Asking a source for a tag it does not serve
 * raises METADATA_COLUMN_NOT_FOUND.
 */
package com.alvetor.jdbc.common.dataengine;

import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvetor.jdbc.TestCloud;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.simple.shaded.qubole.parser.ParseException;
import org.junit.BeforeClass;
import org.junit.Test;

public class ULDataEngineTest {

  @BeforeClass
  public static void createTables() throws Exception {
    TestCloud.start();
    TestCloud.execute("CREATE SCHEMA IF NOT EXISTS md_shop", "CREATE SCHEMA IF NOT EXISTS md_other",
        "CREATE TABLE IF NOT EXISTS md_shop.kinds (a integer, b decimal(10,2), c double, d date, e timestamp,"
            + " f time, g varchar(5), h boolean)",
        "CREATE TABLE IF NOT EXISTS md_shop.more (x bigint)", "CREATE TABLE IF NOT EXISTS md_other.elsewhere (y integer)");
  }

  /**
   * Restrictions fill catalog, schema and table in that order, so passing two sets only catalog
   * and schema. The database goes to both the interface and the engine.
   */
  private static IMetadataSource source(String database, MetadataSourceID id, String... restrictions) throws Exception {
    Map<MetadataSourceColumnTag, String> map = new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
    MetadataSourceColumnTag[] tags = {CATALOG_NAME, SCHEMA_NAME, TABLE_NAME};
    for (int i = 0; i < restrictions.length; i++) {
      map.put(tags[i], restrictions[i]);
    }
    return new ULDataEngine(TestCloud.prestoInterface(database, 100), database, TestCloud.LOG, new QStats())
        .makeNewMetadataSource(id, map, "\\");
  }

  /** Every row of the source, each as the values of the tags joined by "|". */
  private static List<String> rows(IMetadataSource source, MetadataSourceColumnTag... tags) throws ErrorException {
    List<String> rows = new ArrayList<String>();
    while (source.moveToNextRow()) {
      StringBuilder row = new StringBuilder();
      for (MetadataSourceColumnTag tag : tags) {
        DataWrapper data = new DataWrapper();
        // The test expects false from every call, meaning each value fits whole in the 100-byte
        // window starting at offset 0.
        assertFalse(source.getMetadata(tag, 0, 100, data));
        // A null value prints as "null", and an empty string leaves nothing between the bars, as
        // the REMARKS column shows.
        row.append(row.length() == 0 ? "" : "|").append(data.getObject());
      }
      rows.add(row.toString());
    }
    return rows;
  }

  private static void expectColumnNotFound(IMetadataSource source, MetadataSourceColumnTag tag) {
    try {
      source.getMetadata(tag, 0, 100, new DataWrapper());
      fail();
    } catch (ErrorException e) {
      // The message is the fixed prefix followed by the tag's name.
      assertEquals("METADATA_COLUMN_NOT_FOUND: " + tag, e.getMessage());
    }
  }

  @Test
  public void catalogSchemaSourceServesTheProvidedCatalogsSchemas() throws Exception {
    // No database and no restrictions.
    IMetadataSource source = source(null, MetadataSourceID.CATALOG_SCHEMA_ONLY);
    List<String> rows = rows(source, CATALOG_NAME, SCHEMA_NAME);
    assertTrue(rows.toString(), rows.containsAll(Arrays.asList("hive|md_other", "hive|md_shop")));
    // closeCursor rewinds the source, so a second read gives the same rows again.
    source.closeCursor();
    assertEquals(rows, rows(source, CATALOG_NAME, SCHEMA_NAME));
    expectColumnNotFound(source, TABLE_NAME);
  }

  @Test
  public void schemaSourceServesSchemasOfTheDatabase() throws Exception {
    assertTrue(rows(source(null, MetadataSourceID.SCHEMA_ONLY), SCHEMA_NAME).containsAll(
        Arrays.asList("default", "md_other", "md_shop")));
    // With md_shop as the database, only that schema is served.
    IMetadataSource source = source("md_shop", MetadataSourceID.SCHEMA_ONLY);
    assertEquals(Arrays.asList("md_shop"), rows(source, SCHEMA_NAME));
    expectColumnNotFound(source, CATALOG_NAME);
  }

  @Test
  public void tablesSourceKeepsOnlyTablesOfTheDatabase() throws Exception {
    // Each row has TABLE_TYPE "TABLE" and an empty REMARKS, and the md_shop database limits the
    // rows to its two tables.
    assertEquals(Arrays.asList("hive|md_shop|kinds|TABLE|", "hive|md_shop|more|TABLE|"),
        rows(source("md_shop", MetadataSourceID.TABLES), CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE, REMARKS));
    // Without a database, the schema restriction md_% works as a pattern covering both schemas,
    // and rows are ordered by schema, then table.
    List<String> all = rows(source(null, MetadataSourceID.TABLES, "hive", "md_%"), SCHEMA_NAME, TABLE_NAME);
    assertEquals(Arrays.asList("md_other|elsewhere", "md_shop|kinds", "md_shop|more"), all);
    expectColumnNotFound(source(null, MetadataSourceID.TABLES), COLUMN_NAME);
  }

  @Test
  public void columnsSourceDerivesTypeFieldsFromEngineTypes() throws Exception {
    List<String> rows = rows(source(null, MetadataSourceID.COLUMNS, "hive", "md_shop", "kinds"), COLUMN_NAME,
        DATA_TYPE, DATA_TYPE_NAME, DECIMAL_DIGITS, NUM_PREC_RADIX, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH,
        ORDINAL_POSITION, NULLABLE, IS_NULLABLE);
    // Rows follow declared order, with ORDINAL_POSITION starting at 1. DATA_TYPE holds
    // java.sql.Types codes, for example 3 for DECIMAL, 91 for DATE and 12 for VARCHAR.
    // DECIMAL_DIGITS is 38 for decimal(10,2), not its scale of 2; it is 53 for double, 10 for date
    // and timestamp, and 8 for time. The datetime types share SQL_DATA_TYPE 9, with subcodes 1, 3
    // and 2. varchar(5) gets a CHAR_OCTET_LENGTH of 100000 rather than 5.
    assertEquals(Arrays.asList(
        "a|4|integer|0|10|4|null|null|1|1|YES",
        "b|3|decimal(10,2)|38|10|3|null|null|2|1|YES",
        "c|8|double|53|2|8|null|null|3|1|YES",
        "d|91|date|10|null|9|1|null|4|1|YES",
        "e|93|timestamp|10|null|9|3|null|5|1|YES",
        "f|92|time|8|null|9|2|null|6|1|YES",
        "g|12|varchar(5)|null|null|12|null|100000|7|1|YES",
        "h|16|boolean|null|null|16|null|null|8|1|YES"), rows);
    expectColumnNotFound(source(null, MetadataSourceID.COLUMNS, "hive", "md_shop", "kinds"), TABLE_TYPE);
  }

  @Test
  public void columnsSourceWalksEveryTableWhenNoTableIsNamed() throws Exception {
    IMetadataSource source = source(null, MetadataSourceID.COLUMNS);
    // ORDINAL_POSITION is read twice on each row, and both reads must give the same value.
    List<String> rows = rows(source, SCHEMA_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, ORDINAL_POSITION);
    // Positions restart at 1 for each table; h is the eighth column of kinds.
    assertTrue(rows.toString(), rows.containsAll(Arrays.asList("md_other|elsewhere|y|1|1", "md_shop|kinds|h|8|8",
        "md_shop|more|x|1|1")));
    source.closeCursor();
    assertEquals(rows, rows(source, SCHEMA_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, ORDINAL_POSITION));
  }

  @Test
  public void columnsSourceSkipsATableWithoutColumns() throws Exception {
    // This subclass inserts an md_other.empty table with no columns as the second entry of every
    // column lookup.
    QPrestoInterface withEmptyTable = new QPrestoInterface(TestCloud.ENDPOINT, TestCloud.TOKEN, "presto340", null, 100,
        null, TestCloud.LOG, false, false, false, "hive") {
      @Override
      public ArrayList<QTable> GetColumnsForTable(QTable table, QStats qStats, String escapeChar)
          throws InterruptedException, ErrorException, ParseException, IOException {
        ArrayList<QTable> tables = super.GetColumnsForTable(table, qStats, escapeChar);
        tables.add(1, new QTable("md_other", "empty", "hive"));
        return tables;
      }
    };
    Map<MetadataSourceColumnTag, String> restrictions =
        new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
    // Only schema and table are restricted; catalog is left unset.
    restrictions.put(SCHEMA_NAME, "md_%");
    restrictions.put(TABLE_NAME, "%");
    IMetadataSource source = new ULDataEngine(withEmptyTable, null, TestCloud.LOG, new QStats())
        .makeNewMetadataSource(MetadataSourceID.COLUMNS, restrictions, "\\");
    // The column-less table adds no rows, and the walk still goes on to kinds and more.
    assertEquals(Arrays.asList("elsewhere|y", "kinds|a", "kinds|b", "kinds|c", "kinds|d", "kinds|e", "kinds|f",
        "kinds|g", "kinds|h", "more|x"), rows(source, TABLE_NAME, COLUMN_NAME));
  }
}
