/*
 * Drives the plug-in side without any JDBC connection. It builds a Presto query interface on the
 * service API, wraps it in a data engine and asks the engine for four metadata sources in turn,
 * printing the chosen columns of each row. One restrictions map is shared and grows as it goes:
 * the catalog-schema, schema and table listings see only the catalog, then schema and table are
 * added for the column listing.
 */
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.common.dataengine.ULDataEngine;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.ConsoleLogger;

import java.util.EnumMap;
import java.util.Map;

import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * Does the host SDK's part for the plug-in side: a Presto query interface on the cloud stand-in's
 * service API, a data engine over it, and each of its metadata sources walked row by row.
 */
public class PluginSideExample {
  public static void main(String[] args) throws Exception {
    // The default matches the table that DirectConnectionExample creates for its default label.
    String table = args.length > 0 ? args[0] : "example_presto340";
    ConsoleLogger logger = new ConsoleLogger(false);
    QPrestoInterface queryInterface = new QPrestoInterface("http://localhost:18080", "example-api-token",
        "presto340", "default", 1000, null, logger, false, false, false, "hive");
    ULDataEngine engine = new ULDataEngine(queryInterface, "default", logger, new QStats());
    Map<MetadataSourceColumnTag, String> restrictions = new EnumMap<>(MetadataSourceColumnTag.class);
    restrictions.put(CATALOG_NAME, "hive");
    print(engine, MetadataSourceID.CATALOG_SCHEMA_ONLY, restrictions, CATALOG_NAME, SCHEMA_NAME);
    // SCHEMA_ONLY gets the same map, but ULDataEngine does not pass restrictions on to that
    // source.
    print(engine, MetadataSourceID.SCHEMA_ONLY, restrictions, SCHEMA_NAME);
    print(engine, MetadataSourceID.TABLES, restrictions, CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE);
    // Added only after the table listing, so that listing is restricted by catalog alone while the
    // column source is narrowed to one schema and one table.
    restrictions.put(SCHEMA_NAME, "default");
    restrictions.put(TABLE_NAME, table);
    print(engine, MetadataSourceID.COLUMNS, restrictions, TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_TYPE_NAME,
        DECIMAL_DIGITS, NUM_PREC_RADIX, CHAR_OCTET_LENGTH, ORDINAL_POSITION);
  }

  private static void print(ULDataEngine engine, MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions,
                            MetadataSourceColumnTag... tags) throws Exception {
    System.out.println(id + ":");
    // A backslash is passed as the escape character for pattern characters in the restriction
    // values.
    IMetadataSource source = engine.makeNewMetadataSource(id, restrictions, "\\");
    while (source.moveToNextRow()) {
      StringBuilder row = new StringBuilder(" ");
      for (MetadataSourceColumnTag tag : tags) {
        DataWrapper data = new DataWrapper();
        // getMetadata writes the value for this tag into data, read from offset 0 with up to 256
        // bytes asked for.
        source.getMetadata(tag, 0, 256, data);
        row.append(' ').append(tag).append('=').append(data.getObject());
      }
      System.out.println(row);
    }
    source.close();
  }
}
