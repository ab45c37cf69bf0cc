/*
 * Serves a schemas result set with one row per schema, each tagged with a single catalog name. The
 * constructor resolves the catalog restriction and asks the query interface for that catalog's
 * schemas. moveToNextRow walks the list and sets the current schema, which getMetadata reads for
 * SCHEMA_NAME, while CATALOG_NAME always returns the resolved catalog. closeCursor clears the
 * fetch flag, so the next moveToNextRow restarts from the first schema.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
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
import java.util.Map;

import org.json.simple.shaded.qubole.parser.ParseException;

public class ULCatalogSchemaOnlyMetadataSource implements IMetadataSource{

    /**
     * Set by the first moveToNextRow of a pass and cleared by closeCursor, which makes the next
     * move start over with a fresh iterator.
     */
    private boolean m_hasStartedFetch;

    private ILogger m_logger;

    private Iterator<QSchema> m_schemaIter;

    private ArrayList<QSchema> m_schemas;

    private QSchema m_curSchema;

    /**
     * The resolved catalog, reported unchanged on every row; it may be "%", or null or empty for
     * non-Presto interfaces given no catalog restriction.
     */
    private String m_catalogName;


    public ULCatalogSchemaOnlyMetadataSource(Map<MetadataSourceColumnTag, String> restrictions,
            QInterface queryInterface, String database, ILogger logger, QStats qStats, String escapeChar)
            throws InterruptedException, ParseException, ErrorException, IOException {
        m_hasStartedFetch = false;
        LogUtilities.logFunctionEntrance(logger, logger);
        m_catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        // Only Presto-type interfaces fill in a missing catalog, first with the provided catalog
        // and then with "%" if that is also null or empty. The log line runs before the "%" step,
        // so it can print a null or empty name.
        if(queryInterface.isPrestoTypeInterface()) {
            if(!ULCoreUtils.checkNotNullNotEmpty(m_catalogName)) {
                m_catalogName = ((QPrestoInterface) queryInterface).getProvidedCatalog();

                LogUtilities.logInfo("Catalog name is empty. Setting to provided catalog: " + m_catalogName, logger);
                if(!ULCoreUtils.checkNotNullNotEmpty(m_catalogName)) {
                    m_catalogName = "%";
                }
            }
        }
        m_schemas = queryInterface.getSchemasForCatalog(m_catalogName, qStats, escapeChar);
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
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

        switch (columnTag) {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_catalogName, data, offset, maxSize);
            case SCHEMA_NAME:
                // Needs a prior moveToNextRow that returned true, since m_curSchema is null until
                // then.
                return DSITypeUtilities.outputVarCharStringData(m_curSchema.getSchemaName(), data, offset, maxSize);
            default:
                throw ULDriver.s_ULMessages.createGeneralException(
                        ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), columnTag.toString());
        }

    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // True only before a pass starts; after that, the end of the rows shows as moveToNextRow
        // returning false.
        return !m_hasStartedFetch;
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // For example, with schemas s1 and s2, calls return true (s1), true (s2), then false;
        // after closeCursor the next call starts again at s1.
        if(!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_schemaIter = m_schemas.iterator();
        }

        if(m_schemaIter.hasNext()) {
            m_curSchema = m_schemaIter.next();
            return true;
        }
        else {
            return false;
        }
    }

}
