/*
 * Serves a columns result set with one row per column, flattening a list of tables whose columns
 * are name and type-name pairs. The constructor resolves the catalog, schema and table
 * restrictions and loads either every column or one table's columns. moveToNextRow runs a column
 * iterator nested in a table iterator, skips tables with no columns and keeps a one-based ordinal.
 * getMetadata derives each field from the current table and the current column's type name, and
 * closeCursor makes the next move restart at the first table.
 */
package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.Pair;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.shaded.qubole.parser.ParseException;

public class ULColumnsMetadataSource implements IMetadataSource {
    private ArrayList<QTable> m_tables;
    
    private Iterator<QTable> m_tableIter;
    
    /**
     * Iterates the current table's columns; the key is the column name and the value is the
     * backend type name. It is null until a table has been reached.
     */
    private Iterator<Pair<String, String>> m_colIter;
    
    private QTable m_curTable;
    
    private Pair<String, String> m_curCol;
    
    /**
     * One-based position of m_curCol in m_curTable: reset to 0 for each new table and incremented
     * as each column is taken.
     */
    private int m_columnIndex;
    
    private boolean m_isFetching;
    
    private ILogger m_logger;

    public ULColumnsMetadataSource(Map<MetadataSourceColumnTag, String> restrictions, QInterface queryInterface,
            ILogger logger, QStats qStats, String escapeChar)
            throws InterruptedException, ErrorException, ParseException, IOException {
        m_columnIndex = 0;
        m_isFetching = false;
        LogUtilities.logFunctionEntrance(logger, logger);
        
        m_logger = logger;

        String catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaName = restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        // Presto-type interfaces replace a missing catalog with the provided catalog, or with "%"
        // when that is also missing.
        if(queryInterface.isPrestoTypeInterface()) {
            if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
                catalogName = ((QPrestoInterface) queryInterface).getProvidedCatalog();

                LogUtilities.logInfo("Catalog name is empty. Setting to provided catalog: " + catalogName, logger);
                if(!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
                    catalogName = "%";
                }
            }
        }
        // Loads every column when both catalog and schema are missing, or whenever the table name
        // is missing. Because of the fallback above, a Presto interface always has a catalog here,
        // so it loads everything only when no table name is given.
        if ((!ULCoreUtils.checkNotNullNotEmpty(catalogName) && !ULCoreUtils.checkNotNullNotEmpty(schemaName)) || !(ULCoreUtils.checkNotNullNotEmpty(tableName))) {
            m_tables = queryInterface.GetAllColumns(qStats);
        } else {
            QTable table = new QTable(schemaName, tableName, catalogName);
            m_tables = queryInterface.GetColumnsForTable(table, qStats, escapeChar);
        }
        
        initializeData();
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

        m_isFetching = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

        // String cases return what outputVarCharStringData reports for the slice chosen by offset
        // and maxSize, while fixed-width cases write data directly and return false.
        switch (columnTag) {
        case CATALOG_NAME:
            return DSITypeUtilities.outputVarCharStringData(m_curTable.getCatalogName(), data, offset, maxSize);
        case SCHEMA_NAME:
            return DSITypeUtilities.outputVarCharStringData(m_curTable.getSchemaName(), data, offset, maxSize);
        case TABLE_NAME:
            return DSITypeUtilities.outputVarCharStringData(m_curTable.getTableName(), data, offset, maxSize);
        case COLUMN_NAME:
            return DSITypeUtilities.outputVarCharStringData(m_curCol.key(), data, offset, maxSize);
        case DATA_TYPE:
            // Maps the column's type name to a SQL type name and then to a SQL type code; several
            // cases below repeat this lookup.
            int sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            data.setSmallInt(sqlDataType);
            return false;
        case DATA_TYPE_NAME:
            return DSITypeUtilities.outputVarCharStringData(m_curCol.value(), data, offset, maxSize);
        case COLUMN_SIZE:
            // Every column gets this same size, whatever its type.
            data.setInteger(65355);
            return false;
        case BUFFER_LENGTH:
            // Leaves data untouched.
            return false;
        case DECIMAL_DIGITS:
            // The first matching test wins, so a type that is both integer and exact numeric gets
            // 0, not 38. An approximate numeric type gets 53, and a type matching no test gets SQL
            // NULL.
            sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            if (TypeUtilities.isIntegerType(sqlDataType)) {
                data.setSmallInt(0);
            } else if (TypeUtilities.isExactNumericType(sqlDataType)) {
                data.setSmallInt(38);
            } else if (TypeUtilities.isApproximateNumericType(sqlDataType)) {
                data.setSmallInt(53);
            } else if (TypeUtilities.isDateTimeType(sqlDataType)) {
                data.setSmallInt(10);
            } else if (TypeUtilities.isTimeType(sqlDataType)) {
                data.setSmallInt(8);
            } else {
                data.setNull(Types.SMALLINT);
            }
            return false;
        case NUM_PREC_RADIX:
            sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            // Approximate numeric types report radix 2, integer and exact numeric types report 10,
            // and all others get SQL NULL.
            if (TypeUtilities.isApproximateNumericType(sqlDataType)) {
                data.setSmallInt(2);
            } else if (TypeUtilities.isIntegerType(sqlDataType) || TypeUtilities .isExactNumericType(sqlDataType)) {
                data.setSmallInt(10);
            } else {
                data.setNull(Types.SMALLINT);
            }
            return false;
        case NULLABLE:
            // Every column is reported nullable, matching the "YES" given for IS_NULLABLE.
            data.setSmallInt(Nullable.NULLABLE.ordinal());
            return false;
        case REMARKS:
            return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
        case COLUMN_DEF:
            return DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
        case SQL_DATA_TYPE:
            sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(sqlDataType));
            return false;
        case SQL_DATETIME_SUB:
            sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            // An interval code of 0 is taken as no datetime subcode and written as SQL NULL.
            short datetimeSub = TypeUtilities.getIntervalCodeFromConciseType(sqlDataType);
            if(0 == datetimeSub) {
                data.setNull(Types.SMALLINT);
            } else {
                data.setSmallInt(datetimeSub);
            }
            return false;
        case CHAR_OCTET_LENGTH:
            sqlDataType = TypeUtilities.getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
            // Every character or binary type reports an octet length of 100000; other types get
            // SQL NULL.
            if (!TypeUtilities.isCharacterOrBinaryType(sqlDataType)) {
                data.setNull(Types.INTEGER);
            } else {
                data.setInteger(100000);
            }
            return false;
        case ORDINAL_POSITION:
            // For example, the third column taken from the current table reports 3.
            data.setInteger(m_columnIndex);
            return false;
        case IS_NULLABLE:
            return DSITypeUtilities.outputVarCharStringData("YES", data, offset, maxSize);
        case USER_DATA_TYPE:
            data.setSmallInt(0);
            return false;
        case IS_AUTOINCREMENT:
            return DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
        case IS_GENERATEDCOLUMN:
            return DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
        default:
            throw ULDriver.s_ULMessages.createGeneralException(
                    ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), columnTag.toString());
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // m_tableIter is first assigned in moveToNextRow, so this must follow at least one move.
        // It can return true when the remaining tables have no columns, and moveToNextRow then
        // returns false.
        return (m_tableIter.hasNext() || (m_colIter != null && m_colIter.hasNext()));
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call of a pass loads the first table and builds its column iterator; with no
        // tables, m_colIter keeps its previous value, which is null on a new instance.
        if(!m_isFetching) {
            m_isFetching = true;
            m_tableIter = m_tables.iterator();
            if(m_tableIter.hasNext()) {
                m_curTable = m_tableIter.next();
                m_colIter = m_curTable.getColumns().iterator();
                m_columnIndex = 0;
            }
        }
        // no column iterator exists when there are no tables
        if(m_colIter != null && m_colIter.hasNext()) {
            m_curCol = m_colIter.next();
            m_columnIndex++;
            return true;
        } else {
            // The current table's columns are used up, so advance to the next table that has
            // columns and return its first column.
            while(m_tableIter.hasNext()) {
                m_curTable = m_tableIter.next();
                m_colIter = m_curTable.getColumns().iterator();
                m_columnIndex = 0;
                if(m_colIter.hasNext()) {
                    m_curCol = m_colIter.next();
                    m_columnIndex++;
                    return true;
                }
            }
            // Reached once no remaining table has a column. For tables A (a1, a2), B (none) and C
            // (c1), calls yield a1 at ordinal 1, a2 at 2, then c1 at 1 after skipping B, and then
            // false here.
            return false;
        }
    }

    /**
     * Only logs entry; the constructor calls it after the table list is loaded.
     */
    private void initializeData() {
        LogUtilities.logFunctionEntrance(m_logger);
    }
}
