/*
 * Serves a result set of schema names, one row per schema that the query interface returns, with
 * no catalog restriction. The constructor loads the whole list once. moveToNextRow walks it and
 * sets the current schema that getMetadata reads, and SCHEMA_NAME is the only column answered.
 * closeCursor clears the fetch flag, so the next moveToNextRow starts again at the first schema.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.shaded.qubole.parser.ParseException;

public class ULSchemaOnlyMetadataSource implements IMetadataSource {

	private boolean m_hasStartedFetch;
	
	private ILogger m_logger;
	
	private Iterator<QSchema> m_schemaIter;
	
	private ArrayList<QSchema> m_schemas;
	
	/**
	 * Null until moveToNextRow first returns true, so getMetadata needs a successful move before
	 * it.
	 */
	private QSchema curSchema;
	
	private String m_database;
	
	public ULSchemaOnlyMetadataSource(QInterface queryInterface, String database, ILogger logger, QStats qStats, String escapeChar) throws InterruptedException, ErrorException, ParseException, IOException {
		m_hasStartedFetch = false;
		LogUtilities.logFunctionEntrance(logger, logger);
		m_database = database;
		m_schemas = queryInterface.GetSchemas(qStats, escapeChar);
		m_schemaIter = m_schemas.iterator();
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
	public boolean getMetadata(MetadataSourceColumnTag columnTag,
			long offset, long maxSize, DataWrapper data) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

		// Any other tag, including CATALOG_NAME, raises a METADATA_COLUMN_NOT_FOUND error.
		if(columnTag == MetadataSourceColumnTag.SCHEMA_NAME) {
			return DSITypeUtilities.outputVarCharStringData(curSchema.getSchemaName(), data, offset, maxSize);			
		}
		else {
			throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), columnTag.toString());
		}

	}

	@Override
	public boolean hasMoreRows() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// True only before the first move; after that, the end of the rows shows as moveToNextRow
		// returning false.
		return !m_hasStartedFetch;
	}

	@Override
	public boolean moveToNextRow() {
		LogUtilities.logFunctionEntrance(m_logger);
		
		if(!m_hasStartedFetch) {
			m_hasStartedFetch = true;
			m_schemaIter = m_schemas.iterator();
		}
		
		if(m_schemaIter.hasNext()) {
			curSchema = m_schemaIter.next();
			return true;
		}
		else {
			return false;
		}
	}
}
