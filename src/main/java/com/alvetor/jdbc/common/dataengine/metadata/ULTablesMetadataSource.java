/*
 * Serves a tables result set with one row per table, each reported with type "TABLE" and empty
 * remarks. The constructor resolves the catalog and schema restrictions and loads either every
 * table or those of one schema. moveToNextRow walks the list and skips tables whose schema name
 * does not match the database argument, and getMetadata reads names from the current table.
 * closeCursor clears the fetch flag, so the next move restarts from the first table.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ULTablesMetadataSource implements IMetadataSource {

	private ILogger m_logger;

	private boolean m_hasStartedFetch;

	private ArrayList<QTable> m_tables;

	private Iterator<QTable> m_tableIter;

	private QTable m_curTable;

	/**
	 * When non-empty, limits rows to tables whose schema name equals this value, ignoring case.
	 */
	private String m_database;

	public ULTablesMetadataSource(
			Map<MetadataSourceColumnTag, String> restrictions,
			QInterface queryInterface, String database,
			ILogger logger, QStats qStats, String escapeChar)
			throws Exception {
		m_hasStartedFetch = false;
		LogUtilities.logFunctionEntrance(logger, logger);

		String catalogName = restrictions
				.get(MetadataSourceColumnTag.CATALOG_NAME);
		String schemaName = restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
		// Presto-type interfaces replace a missing catalog with the provided catalog, or with "%"
		// when that is also missing, so for them the all-tables branch below is never taken.
		if (queryInterface.isPrestoTypeInterface()) {
			if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
				catalogName = ((QPrestoInterface) queryInterface)
						.getProvidedCatalog();

				LogUtilities.logInfo(
						"Catalog name is empty. Setting to provided catalog: "
								+ catalogName, logger);
				if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
					catalogName = "%";
				}
			}
		}
		if(!ULCoreUtils.checkNotNullNotEmpty(catalogName) && !ULCoreUtils.checkNotNullNotEmpty(schemaName)) {
			m_tables = queryInterface.GetAllTables(qStats);
		}
		else {
			// GetTablesForSchema fills m_tables in place, so the list is created first. The schema
			// name may be null or empty here when only a catalog is known.
			QSchema schema = new QSchema(schemaName, catalogName);
			m_tables = new ArrayList<QTable>();
			queryInterface.GetTablesForSchema(schema, m_tables, qStats, escapeChar);
		}
		m_tableIter = m_tables.iterator();
		m_database = database;

		m_logger = logger;
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
		try {
			closeCursor();
		} catch (ErrorException e) {

		}
	}

	@Override
	public void closeCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		m_hasStartedFetch = false;
	}

	@Override
	public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset,
			long maxSize, DataWrapper data) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

		switch (columnTag) {
		case CATALOG_NAME:
			return DSITypeUtilities.outputVarCharStringData(
					m_curTable.getCatalogName(), data, offset, maxSize);
		case SCHEMA_NAME:
			return DSITypeUtilities.outputVarCharStringData(
					m_curTable.getSchemaName(), data, offset, maxSize);
		case TABLE_NAME:
			return DSITypeUtilities.outputVarCharStringData(
					m_curTable.getTableName(), data, offset, maxSize);
		case TABLE_TYPE:
			return DSITypeUtilities.outputVarCharStringData("TABLE", data,
					offset, maxSize);
		case REMARKS:
			return DSITypeUtilities.outputVarCharStringData("", data, offset,
					maxSize);
		default:
			throw ULDriver.s_ULMessages.createGeneralException(
					ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
					columnTag.toString());
		}
	}

	@Override
	public boolean hasMoreRows() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// Checks the raw iterator and ignores the database filter, so it can return true while
		// moveToNextRow then finds no matching table and returns false.
		return m_tableIter.hasNext();
	}

	@Override
	public boolean moveToNextRow() {
		LogUtilities.logFunctionEntrance(m_logger);

		if (!m_hasStartedFetch) {
			m_hasStartedFetch = true;
			m_tableIter = m_tables.iterator();
		}

		while (m_tableIter.hasNext()) {
			m_curTable = m_tableIter.next();
			// For example, with database "sales", a table in schema "SALES" is returned and one in
			// "hr" is skipped; a null or empty database lets every table through.
			if (m_database == null || m_database.isEmpty() || m_curTable.getSchemaName().equalsIgnoreCase(m_database)) {
				return true;
			}
		}
		return false;
	}
}
