/*
 * Turns a host metadata request into a metadata source chosen by its ID, handing each source the
 * connection's query interface, logger, shared statistics and the caller's escape character.
 * Catalog-schema and table sources also get the restrictions and the database. The schema-only
 * source gets the database but no restrictions. Every other ID, not only COLUMNS, falls to the
 * columns source, which gets restrictions but no database.
 */
package com.alvetor.jdbc.common.dataengine;

import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.common.dataengine.metadata.ULCatalogSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULColumnsMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULTablesMetadataSource;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.ILogger;

import java.util.Map;

/**
 * Serves the host's metadata requests: makes the metadata source of each kind over the query
 * interface of the connection.
 */
public class ULDataEngine {
  private final QInterface m_queryInterface;
  private final String m_database;
  private final ILogger m_log;
  /**
   * One QStats shared by every source this engine makes.
   */
  private final QStats m_qStats;

  public ULDataEngine(QInterface queryInterface, String database, ILogger log, QStats qStats) {
    m_queryInterface = queryInterface;
    m_database = database;
    m_log = log;
    m_qStats = qStats;
  }

  public IMetadataSource makeNewMetadataSource(MetadataSourceID metadataSourceId,
                                               Map<MetadataSourceColumnTag, String> restrictions,
                                               String escapeChar) throws Exception {
    switch (metadataSourceId) {
      case CATALOG_SCHEMA_ONLY:
        return new ULCatalogSchemaOnlyMetadataSource(restrictions, m_queryInterface, m_database, m_log, m_qStats,
            escapeChar);
      case SCHEMA_ONLY:
        return new ULSchemaOnlyMetadataSource(m_queryInterface, m_database, m_log, m_qStats, escapeChar);
      case TABLES:
        return new ULTablesMetadataSource(restrictions, m_queryInterface, m_database, m_log, m_qStats, escapeChar);
      default:
        return new ULColumnsMetadataSource(restrictions, m_queryInterface, m_log, m_qStats, escapeChar);
    }
  }
}
