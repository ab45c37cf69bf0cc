/*
 * Wraps one JDBC ResultSet and hands each interface call to it, adding nothing but a trace-level
 * log line that names the method; unwrap and isWrapperFor skip even that. No data passes through
 * logic of its own: arguments go to the delegate as given, and return values, SQLExceptions and
 * unchecked exceptions come back unchanged. The only state is the final delegate reference and one
 * static logger shared by all instances. The cursor position, warnings, update buffer, insert row
 * and closed flag therefore all live in the delegate. Ordering rules such as calling next before
 * reading columns, or moveToInsertRow before insertRow, are the delegate's rules and are passed
 * through unchanged.
 */
package com.facebook.presto.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.apache.shaded.qubole.commons.logging.Log;
import org.apache.shaded.qubole.commons.logging.LogFactory;

/**
 * Implements ResultSet by forwarding every call to another ResultSet, logging each call at trace
 * level. The delegate may be null; calls on such a wrapper then fail.
 */
public class DelegatingPrestoResultSet
        implements ResultSet
{
    /**
     * Final, so a wrapper stays bound to the ResultSet it was built with. Every call below goes to
     * this one object, so cursor moves, column reads and updates made here land on the same state
     * a direct holder of the delegate would see.
     */
    private final ResultSet delegate;

    /**
     * Static, so every instance writes to one log category named after this class. Messages carry
     * no instance identity and no arguments, which means trace lines from several open wrappers
     * interleave and cannot be told apart.
     */
    private static Log log = LogFactory.getLog(DelegatingPrestoResultSet.class);

    /**
     * Protected, so instances come from subclasses or from code in the same package. The reference
     * is stored as given. The caller that passes it in and this wrapper drive the same cursor from
     * then on.
     */
    protected DelegatingPrestoResultSet(ResultSet delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Advances the delegate's cursor; the wrapper buffers no rows and keeps no count of its own.
     */
    @Override
    public boolean next()
            throws SQLException
    {
        // Only the entry is logged, before the forward. Results and exceptions are not logged, so
        // a trace line with no later sign of success may still mark a call that threw.
        log.trace("Entering next");
        // Returns the delegate's answer as is: false once the cursor has moved past the last row,
        // after which the delegate's column getters are not on a valid row.
        return delegate.next();
    }

    /**
     * Closing is forwarded, so the underlying result set is closed as well, not just this view of
     * it.
     */
    @Override
    public void close()
            throws SQLException
    {
        log.trace("Entering close");
        // The wrapper keeps no closed flag. A later isClosed call therefore reports the delegate's
        // state, and calls made after close fail or succeed exactly as the delegate decides.
        delegate.close();
    }

    /**
     * Per JDBC, wasNull refers to the column read last. Each getter here forwards to this same
     * delegate with nothing read in between, so a getter followed by wasNull through the wrapper
     * still pairs correctly. A column read straight on the delegate in between would change the
     * answer.
     */
    @Override
    public boolean wasNull()
            throws SQLException
    {
        log.trace("Entering wasNull");
        return delegate.wasNull();
    }

    /**
     * Column indices use JDBC numbering from 1. Index 0 or one past the column count is rejected
     * by the delegate, not here, and its SQLException reaches the caller unchanged.
     */
    @Override
    public String getString(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getString");
        return delegate.getString(columnIndex);
    }

    /**
     * Primitive getters return the delegate's value for SQL NULL, which per JDBC is false or 0. A
     * caller must check wasNull afterwards to tell a stored zero from a null.
     */
    @Override
    public boolean getBoolean(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getBoolean");
        return delegate.getBoolean(columnIndex);
    }

    /**
     * Narrowing from the stored column type to byte is done by the delegate. A value that does not
     * fit raises the delegate's exception, with no range check here.
     */
    @Override
    public byte getByte(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getByte");
        return delegate.getByte(columnIndex);
    }

    @Override
    public short getShort(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getShort");
        return delegate.getShort(columnIndex);
    }

    /**
     * Same pattern as the other primitive getters: the conversion and any out-of-range error come
     * from the delegate, and a null column reads as 0.
     */
    @Override
    public int getInt(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getInt");
        return delegate.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getLong");
        return delegate.getLong(columnIndex);
    }

    /**
     * Float and double conversion, including any loss of precision from a decimal column, is the
     * delegate's; the value is returned without rounding.
     */
    @Override
    public float getFloat(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getFloat");
        return delegate.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getDouble");
        return delegate.getDouble(columnIndex);
    }

    /**
     * This overload is deprecated in the JDBC interface but is still forwarded. The scale goes to
     * the delegate untouched, so any rounding or truncation to that scale happens there.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException
    {
        log.trace("Entering getBigDecimal");
        return delegate.getBigDecimal(columnIndex, scale);
    }

    /**
     * The array comes from the delegate and is returned without a defensive copy here.
     */
    @Override
    public byte[] getBytes(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getBytes");
        return delegate.getBytes(columnIndex);
    }

    /**
     * Date, time and timestamp values are built by the delegate in its default zone; the Calendar
     * overloads further down let a caller pick the zone instead.
     */
    @Override
    public Date getDate(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getDate");
        return delegate.getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getTime");
        return delegate.getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getTimestamp");
        return delegate.getTimestamp(columnIndex);
    }

    /**
     * The stream is the delegate's own object and is not wrapped, so reads from it produce no
     * trace lines. Per JDBC it should be read before the next getter or cursor move, because those
     * may invalidate it.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getAsciiStream");
        return delegate.getAsciiStream(columnIndex);
    }

    /**
     * Deprecated in the JDBC interface and forwarded anyway; whether it is supported is up to the
     * delegate.
     */
    @Override
    public InputStream getUnicodeStream(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getUnicodeStream");
        return delegate.getUnicodeStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getBinaryStream");
        return delegate.getBinaryStream(columnIndex);
    }

    /**
     * Label overloads log the same text as their index twins, so trace output does not show
     * whether a column was named or numbered. Label lookup, case rules and what happens with
     * duplicate labels are left to the delegate.
     */
    @Override
    public String getString(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getString");
        return delegate.getString(columnLabel);
    }

    /**
     * Identical in behaviour to getBoolean(int) once the delegate has resolved the label to a
     * column.
     */
    @Override
    public boolean getBoolean(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getBoolean");
        return delegate.getBoolean(columnLabel);
    }

    @Override
    public byte getByte(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getByte");
        return delegate.getByte(columnLabel);
    }

    @Override
    public short getShort(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getShort");
        return delegate.getShort(columnLabel);
    }

    @Override
    public int getInt(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getInt");
        return delegate.getInt(columnLabel);
    }

    @Override
    public long getLong(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getLong");
        return delegate.getLong(columnLabel);
    }

    @Override
    public float getFloat(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getFloat");
        return delegate.getFloat(columnLabel);
    }

    @Override
    public double getDouble(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getDouble");
        return delegate.getDouble(columnLabel);
    }

    /**
     * Label form of the deprecated scaled getter; the scale is again passed through for the
     * delegate to apply.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale)
            throws SQLException
    {
        log.trace("Entering getBigDecimal");
        return delegate.getBigDecimal(columnLabel, scale);
    }

    @Override
    public byte[] getBytes(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getBytes");
        return delegate.getBytes(columnLabel);
    }

    @Override
    public Date getDate(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getDate");
        return delegate.getDate(columnLabel);
    }

    @Override
    public Time getTime(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getTime");
        return delegate.getTime(columnLabel);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getTimestamp");
        return delegate.getTimestamp(columnLabel);
    }

    @Override
    public InputStream getAsciiStream(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getAsciiStream");
        return delegate.getAsciiStream(columnLabel);
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getUnicodeStream");
        return delegate.getUnicodeStream(columnLabel);
    }

    /**
     * Like the index form, the returned stream is not wrapped and its reads are not traced.
     */
    @Override
    public InputStream getBinaryStream(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getBinaryStream");
        return delegate.getBinaryStream(columnLabel);
    }

    /**
     * Warnings live only in the delegate, so this reports what the delegate has gathered; the
     * wrapper adds none.
     */
    @Override
    public SQLWarning getWarnings()
            throws SQLException
    {
        log.trace("Entering getWarnings");
        return delegate.getWarnings();
    }

    /**
     * Clears the delegate's warning chain, so a later getWarnings, through this wrapper or
     * directly on the delegate, sees only warnings raised after this call.
     */
    @Override
    public void clearWarnings()
            throws SQLException
    {
        log.trace("Entering clearWarnings");
        delegate.clearWarnings();
    }

    @Override
    public String getCursorName()
            throws SQLException
    {
        log.trace("Entering getCursorName");
        return delegate.getCursorName();
    }

    /**
     * The metadata object comes straight from the delegate, so its column count and types describe
     * exactly the columns the getters here read, under the same 1-based numbering.
     */
    @Override
    public ResultSetMetaData getMetaData()
            throws SQLException
    {
        log.trace("Entering getMetaData");
        return delegate.getMetaData();
    }

    /**
     * Java type chosen for each SQL type is the delegate's mapping; the wrapper applies no
     * conversion to the returned object.
     */
    @Override
    public Object getObject(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnLabel);
    }

    /**
     * Maps a label to the delegate's 1-based index, so the number found here can be passed to any
     * index overload of this wrapper with the same meaning.
     */
    @Override
    public int findColumn(String columnLabel)
            throws SQLException
    {
        log.trace("Entering findColumn");
        return delegate.findColumn(columnLabel);
    }

    /**
     * The Reader is returned unwrapped, like the byte streams, so its reads are not traced.
     */
    @Override
    public Reader getCharacterStream(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getCharacterStream");
        return delegate.getCharacterStream(columnIndex);
    }

    @Override
    public Reader getCharacterStream(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getCharacterStream");
        return delegate.getCharacterStream(columnLabel);
    }

    /**
     * Full-precision form: the delegate returns the value with its own scale, unlike the
     * deprecated overload above.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getBigDecimal");
        return delegate.getBigDecimal(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getBigDecimal");
        return delegate.getBigDecimal(columnLabel);
    }

    /**
     * Position queries answer from the delegate's cursor. For an empty result set JDBC has
     * isBeforeFirst return false, so it cannot by itself tell an empty set from one already
     * stepped into.
     */
    @Override
    public boolean isBeforeFirst()
            throws SQLException
    {
        log.trace("Entering isBeforeFirst");
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast()
            throws SQLException
    {
        log.trace("Entering isAfterLast");
        return delegate.isAfterLast();
    }

    @Override
    public boolean isFirst()
            throws SQLException
    {
        log.trace("Entering isFirst");
        return delegate.isFirst();
    }

    /**
     * Per JDBC this may be costly or unsupported for forward-only result sets; any such cost or
     * error is the delegate's.
     */
    @Override
    public boolean isLast()
            throws SQLException
    {
        log.trace("Entering isLast");
        return delegate.isLast();
    }

    /**
     * Scrolling calls work only when the delegate is scrollable. For a forward-only result set
     * JDBC has them throw, and that exception reaches the caller unchanged; getType below reports
     * which kind the delegate is.
     */
    @Override
    public void beforeFirst()
            throws SQLException
    {
        log.trace("Entering beforeFirst");
        delegate.beforeFirst();
    }

    @Override
    public void afterLast()
            throws SQLException
    {
        log.trace("Entering afterLast");
        delegate.afterLast();
    }

    @Override
    public boolean first()
            throws SQLException
    {
        log.trace("Entering first");
        return delegate.first();
    }

    @Override
    public boolean last()
            throws SQLException
    {
        log.trace("Entering last");
        return delegate.last();
    }

    /**
     * Row number of the delegate's cursor, starting at 1, with 0 when there is no current row.
     */
    @Override
    public int getRow()
            throws SQLException
    {
        log.trace("Entering getRow");
        return delegate.getRow();
    }

    /**
     * Row numbering is the delegate's: absolute(1) is the first row, absolute(-1) the last, and
     * absolute(0) moves before the first row, per JDBC.
     */
    @Override
    public boolean absolute(int row)
            throws SQLException
    {
        log.trace("Entering absolute");
        return delegate.absolute(row);
    }

    /**
     * relative(0) keeps the current row, a positive count moves forward and a negative one back;
     * the result tells whether the cursor ended on a row.
     */
    @Override
    public boolean relative(int rows)
            throws SQLException
    {
        log.trace("Entering relative");
        return delegate.relative(rows);
    }

    @Override
    public boolean previous()
            throws SQLException
    {
        log.trace("Entering previous");
        return delegate.previous();
    }

    /**
     * The direction constant is passed as given. The wrapper does not check it against
     * FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN, so an unknown value is for the delegate to
     * reject.
     */
    @Override
    public void setFetchDirection(int direction)
            throws SQLException
    {
        log.trace("Entering setFetchDirection");
        delegate.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection()
            throws SQLException
    {
        log.trace("Entering getFetchDirection");
        return delegate.getFetchDirection();
    }

    /**
     * A hint only. Per JDBC, 0 leaves the choice to the driver, and rejecting a negative value is
     * left to the delegate.
     */
    @Override
    public void setFetchSize(int rows)
            throws SQLException
    {
        log.trace("Entering setFetchSize");
        delegate.setFetchSize(rows);
    }

    @Override
    public int getFetchSize()
            throws SQLException
    {
        log.trace("Entering getFetchSize");
        return delegate.getFetchSize();
    }

    /**
     * Reports the delegate's scroll type, which decides whether the scrolling methods above can
     * succeed.
     */
    @Override
    public int getType()
            throws SQLException
    {
        log.trace("Entering getType");
        return delegate.getType();
    }

    /**
     * Reports the delegate's concurrency. With CONCUR_READ_ONLY, the update methods below throw
     * from the delegate.
     */
    @Override
    public int getConcurrency()
            throws SQLException
    {
        log.trace("Entering getConcurrency");
        return delegate.getConcurrency();
    }

    /**
     * Row-state queries report only what the delegate detects; per JDBC, detection depends on the
     * driver, and the wrapper records nothing about earlier updates.
     */
    @Override
    public boolean rowUpdated()
            throws SQLException
    {
        log.trace("Entering rowUpdated");
        return delegate.rowUpdated();
    }

    @Override
    public boolean rowInserted()
            throws SQLException
    {
        log.trace("Entering rowInserted");
        return delegate.rowInserted();
    }

    @Override
    public boolean rowDeleted()
            throws SQLException
    {
        log.trace("Entering rowDeleted");
        return delegate.rowDeleted();
    }

    /**
     * Update methods change only the delegate's buffer for the current row or the insert row.
     * Nothing is written until updateRow or insertRow, which are also forwarded below.
     */
    @Override
    public void updateNull(int columnIndex)
            throws SQLException
    {
        log.trace("Entering updateNull");
        delegate.updateNull(columnIndex);
    }

    /**
     * Values are handed over as given; any type conversion or range check against the column is
     * the delegate's.
     */
    @Override
    public void updateBoolean(int columnIndex, boolean x)
            throws SQLException
    {
        log.trace("Entering updateBoolean");
        delegate.updateBoolean(columnIndex, x);
    }

    @Override
    public void updateByte(int columnIndex, byte x)
            throws SQLException
    {
        log.trace("Entering updateByte");
        delegate.updateByte(columnIndex, x);
    }

    @Override
    public void updateShort(int columnIndex, short x)
            throws SQLException
    {
        log.trace("Entering updateShort");
        delegate.updateShort(columnIndex, x);
    }

    @Override
    public void updateInt(int columnIndex, int x)
            throws SQLException
    {
        log.trace("Entering updateInt");
        delegate.updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(int columnIndex, long x)
            throws SQLException
    {
        log.trace("Entering updateLong");
        delegate.updateLong(columnIndex, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x)
            throws SQLException
    {
        log.trace("Entering updateFloat");
        delegate.updateFloat(columnIndex, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x)
            throws SQLException
    {
        log.trace("Entering updateDouble");
        delegate.updateDouble(columnIndex, x);
    }

    /**
     * Object arguments such as BigDecimal, String and byte arrays are passed by reference with no
     * copy, so mutating an array after the call may affect what the delegate later writes.
     */
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException
    {
        log.trace("Entering updateBigDecimal");
        delegate.updateBigDecimal(columnIndex, x);
    }

    @Override
    public void updateString(int columnIndex, String x)
            throws SQLException
    {
        log.trace("Entering updateString");
        delegate.updateString(columnIndex, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x)
            throws SQLException
    {
        log.trace("Entering updateBytes");
        delegate.updateBytes(columnIndex, x);
    }

    @Override
    public void updateDate(int columnIndex, Date x)
            throws SQLException
    {
        log.trace("Entering updateDate");
        delegate.updateDate(columnIndex, x);
    }

    @Override
    public void updateTime(int columnIndex, Time x)
            throws SQLException
    {
        log.trace("Entering updateTime");
        delegate.updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x)
            throws SQLException
    {
        log.trace("Entering updateTimestamp");
        delegate.updateTimestamp(columnIndex, x);
    }

    /**
     * This int-length form reaches the delegate's int-length overload. The long-length and
     * no-length forms further down reach their own overloads, so the delegate can handle each
     * differently.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnIndex, x, length);
    }

    /**
     * scaleOrLength is passed through. JDBC reads it as digits after the decimal point for decimal
     * values and as a length for stream or reader values.
     */
    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnIndex, x, scaleOrLength);
    }

    /**
     * Without a scale or target type, the SQL type to store is inferred by the delegate from the
     * Java class of x.
     */
    @Override
    public void updateObject(int columnIndex, Object x)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnIndex, x);
    }

    /**
     * Label form; sets the named column in the delegate's buffer to SQL NULL.
     */
    @Override
    public void updateNull(String columnLabel)
            throws SQLException
    {
        log.trace("Entering updateNull");
        delegate.updateNull(columnLabel);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x)
            throws SQLException
    {
        log.trace("Entering updateBoolean");
        delegate.updateBoolean(columnLabel, x);
    }

    @Override
    public void updateByte(String columnLabel, byte x)
            throws SQLException
    {
        log.trace("Entering updateByte");
        delegate.updateByte(columnLabel, x);
    }

    @Override
    public void updateShort(String columnLabel, short x)
            throws SQLException
    {
        log.trace("Entering updateShort");
        delegate.updateShort(columnLabel, x);
    }

    @Override
    public void updateInt(String columnLabel, int x)
            throws SQLException
    {
        log.trace("Entering updateInt");
        delegate.updateInt(columnLabel, x);
    }

    @Override
    public void updateLong(String columnLabel, long x)
            throws SQLException
    {
        log.trace("Entering updateLong");
        delegate.updateLong(columnLabel, x);
    }

    @Override
    public void updateFloat(String columnLabel, float x)
            throws SQLException
    {
        log.trace("Entering updateFloat");
        delegate.updateFloat(columnLabel, x);
    }

    @Override
    public void updateDouble(String columnLabel, double x)
            throws SQLException
    {
        log.trace("Entering updateDouble");
        delegate.updateDouble(columnLabel, x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x)
            throws SQLException
    {
        log.trace("Entering updateBigDecimal");
        delegate.updateBigDecimal(columnLabel, x);
    }

    @Override
    public void updateString(String columnLabel, String x)
            throws SQLException
    {
        log.trace("Entering updateString");
        delegate.updateString(columnLabel, x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x)
            throws SQLException
    {
        log.trace("Entering updateBytes");
        delegate.updateBytes(columnLabel, x);
    }

    @Override
    public void updateDate(String columnLabel, Date x)
            throws SQLException
    {
        log.trace("Entering updateDate");
        delegate.updateDate(columnLabel, x);
    }

    @Override
    public void updateTime(String columnLabel, Time x)
            throws SQLException
    {
        log.trace("Entering updateTime");
        delegate.updateTime(columnLabel, x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x)
            throws SQLException
    {
        log.trace("Entering updateTimestamp");
        delegate.updateTimestamp(columnLabel, x);
    }

    /**
     * Label form of the int-length stream update; the length keeps its int type, so the same
     * delegate overload is chosen as in the index form.
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnLabel, x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnLabel, x);
    }

    /**
     * Writes the delegate's insert row. Per JDBC the cursor must be on the insert row, so
     * moveToInsertRow has to come first, or the delegate throws.
     */
    @Override
    public void insertRow()
            throws SQLException
    {
        log.trace("Entering insertRow");
        delegate.insertRow();
    }

    /**
     * Writes the buffered changes of the current row. Moving the cursor before this call drops
     * them in the delegate, per JDBC.
     */
    @Override
    public void updateRow()
            throws SQLException
    {
        log.trace("Entering updateRow");
        delegate.updateRow();
    }

    /**
     * Deletes the current row through the delegate. Whether the row then shows as deleted or
     * vanishes is reported by the delegate's rowDeleted.
     */
    @Override
    public void deleteRow()
            throws SQLException
    {
        log.trace("Entering deleteRow");
        delegate.deleteRow();
    }

    /**
     * Rereads the current row through the delegate; per JDBC, pending updates on it are lost.
     */
    @Override
    public void refreshRow()
            throws SQLException
    {
        log.trace("Entering refreshRow");
        delegate.refreshRow();
    }

    /**
     * Discards the delegate's buffered updates for the current row; it has no effect once
     * updateRow has run.
     */
    @Override
    public void cancelRowUpdates()
            throws SQLException
    {
        log.trace("Entering cancelRowUpdates");
        delegate.cancelRowUpdates();
    }

    /**
     * The insert row is held by the delegate. The usual order is moveToInsertRow, the update
     * calls, insertRow, then moveToCurrentRow to go back to the row the cursor was on before.
     */
    @Override
    public void moveToInsertRow()
            throws SQLException
    {
        log.trace("Entering moveToInsertRow");
        delegate.moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow()
            throws SQLException
    {
        log.trace("Entering moveToCurrentRow");
        delegate.moveToCurrentRow();
    }

    /**
     * Returns whatever statement the delegate reports; the wrapper puts nothing of its own in
     * between.
     */
    @Override
    public Statement getStatement()
            throws SQLException
    {
        log.trace("Entering getStatement");
        return delegate.getStatement();
    }

    /**
     * The type map goes to the delegate as given and is not merged with any other map here.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnIndex, map);
    }

    /**
     * Ref, Blob, Clob and Array values are the delegate's objects, returned unwrapped; their later
     * use is not traced.
     */
    @Override
    public Ref getRef(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getRef");
        return delegate.getRef(columnIndex);
    }

    @Override
    public Blob getBlob(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getBlob");
        return delegate.getBlob(columnIndex);
    }

    @Override
    public Clob getClob(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getClob");
        return delegate.getClob(columnIndex);
    }

    @Override
    public Array getArray(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getArray");
        return delegate.getArray(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnLabel, map);
    }

    @Override
    public Ref getRef(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getRef");
        return delegate.getRef(columnLabel);
    }

    @Override
    public Blob getBlob(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getBlob");
        return delegate.getBlob(columnLabel);
    }

    @Override
    public Clob getClob(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getClob");
        return delegate.getClob(columnLabel);
    }

    @Override
    public Array getArray(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getArray");
        return delegate.getArray(columnLabel);
    }

    /**
     * The Calendar supplies the zone the delegate uses to build the value. It is passed by
     * reference and not copied here.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getDate");
        return delegate.getDate(columnIndex, cal);
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getDate");
        return delegate.getDate(columnLabel, cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getTime");
        return delegate.getTime(columnIndex, cal);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getTime");
        return delegate.getTime(columnLabel, cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getTimestamp");
        return delegate.getTimestamp(columnIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal)
            throws SQLException
    {
        log.trace("Entering getTimestamp");
        return delegate.getTimestamp(columnLabel, cal);
    }

    /**
     * Building the URL from the column value is the delegate's work, and so is any error for a
     * malformed value.
     */
    @Override
    public URL getURL(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getURL");
        return delegate.getURL(columnIndex);
    }

    @Override
    public URL getURL(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getURL");
        return delegate.getURL(columnLabel);
    }

    /**
     * Reference-type updates follow the same buffering rule as the scalar updates: they take
     * effect at updateRow or insertRow.
     */
    @Override
    public void updateRef(int columnIndex, Ref x)
            throws SQLException
    {
        log.trace("Entering updateRef");
        delegate.updateRef(columnIndex, x);
    }

    @Override
    public void updateRef(String columnLabel, Ref x)
            throws SQLException
    {
        log.trace("Entering updateRef");
        delegate.updateRef(columnLabel, x);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnLabel, x);
    }

    @Override
    public void updateClob(int columnIndex, Clob x)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnIndex, x);
    }

    @Override
    public void updateClob(String columnLabel, Clob x)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnLabel, x);
    }

    @Override
    public void updateArray(int columnIndex, Array x)
            throws SQLException
    {
        log.trace("Entering updateArray");
        delegate.updateArray(columnIndex, x);
    }

    @Override
    public void updateArray(String columnLabel, Array x)
            throws SQLException
    {
        log.trace("Entering updateArray");
        delegate.updateArray(columnLabel, x);
    }

    /**
     * The RowId is the delegate's object; per JDBC, how long it stays valid depends on the data
     * source.
     */
    @Override
    public RowId getRowId(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getRowId");
        return delegate.getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getRowId");
        return delegate.getRowId(columnLabel);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x)
            throws SQLException
    {
        log.trace("Entering updateRowId");
        delegate.updateRowId(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x)
            throws SQLException
    {
        log.trace("Entering updateRowId");
        delegate.updateRowId(columnLabel, x);
    }

    /**
     * Reports the delegate's holdability, which decides whether the cursor stays open across a
     * commit.
     */
    @Override
    public int getHoldability()
            throws SQLException
    {
        log.trace("Entering getHoldability");
        return delegate.getHoldability();
    }

    /**
     * Answered by the delegate alone, consistent with close above forwarding rather than setting a
     * flag.
     */
    @Override
    public boolean isClosed()
            throws SQLException
    {
        log.trace("Entering isClosed");
        return delegate.isClosed();
    }

    /**
     * National-character updates are forwarded like updateString; handling of the national
     * character set is the delegate's.
     */
    @Override
    public void updateNString(int columnIndex, String x)
            throws SQLException
    {
        log.trace("Entering updateNString");
        delegate.updateNString(columnIndex, x);
    }

    @Override
    public void updateNString(String columnLabel, String x)
            throws SQLException
    {
        log.trace("Entering updateNString");
        delegate.updateNString(columnLabel, x);
    }

    @Override
    public void updateNClob(int columnIndex, NClob x)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnIndex, x);
    }

    @Override
    public void updateNClob(String columnLabel, NClob x)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnLabel, x);
    }

    /**
     * Like the other large-object getters, the returned NClob is the delegate's own object.
     */
    @Override
    public NClob getNClob(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getNClob");
        return delegate.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getNClob");
        return delegate.getNClob(columnLabel);
    }

    /**
     * The SQLXML object is the delegate's. Per JDBC, its content can be read only once.
     */
    @Override
    public SQLXML getSQLXML(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getSQLXML");
        return delegate.getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getSQLXML");
        return delegate.getSQLXML(columnLabel);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x)
            throws SQLException
    {
        log.trace("Entering updateSQLXML");
        delegate.updateSQLXML(columnIndex, x);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x)
            throws SQLException
    {
        log.trace("Entering updateSQLXML");
        delegate.updateSQLXML(columnLabel, x);
    }

    /**
     * National-character read, returned as the delegate gives it.
     */
    @Override
    public String getNString(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getNString");
        return delegate.getNString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getNString");
        return delegate.getNString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex)
            throws SQLException
    {
        log.trace("Entering getNCharacterStream");
        return delegate.getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel)
            throws SQLException
    {
        log.trace("Entering getNCharacterStream");
        return delegate.getNCharacterStream(columnLabel);
    }

    /**
     * The long-length forms here and below keep the length as a long, reaching the delegate's JDBC
     * 4 overloads rather than the older int forms.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException
    {
        log.trace("Entering updateNCharacterStream");
        delegate.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length)
            throws SQLException
    {
        log.trace("Entering updateNCharacterStream");
        delegate.updateNCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnLabel, x, length);
    }

    /**
     * Reads up to length bytes from the stream into the delegate's row buffer. The stream is not
     * closed by this wrapper.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnLabel, inputStream, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnLabel, reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnLabel, reader, length);
    }

    /**
     * No-length forms: the delegate reads the stream or reader until it ends, so the caller must
     * keep it open until the row is written.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x)
            throws SQLException
    {
        log.trace("Entering updateNCharacterStream");
        delegate.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x)
            throws SQLException
    {
        log.trace("Entering updateNCharacterStream");
        delegate.updateNCharacterStream(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x)
            throws SQLException
    {
        log.trace("Entering updateAsciiStream");
        delegate.updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x)
            throws SQLException
    {
        log.trace("Entering updateBinaryStream");
        delegate.updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x)
            throws SQLException
    {
        log.trace("Entering updateCharacterStream");
        delegate.updateCharacterStream(columnLabel, x);
    }

    /**
     * No-length Blob update; the delegate decides how much of the stream it consumes and when.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnIndex, inputStream);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream)
            throws SQLException
    {
        log.trace("Entering updateBlob");
        delegate.updateBlob(columnLabel, inputStream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnIndex, reader);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader)
            throws SQLException
    {
        log.trace("Entering updateClob");
        delegate.updateClob(columnLabel, reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader)
            throws SQLException
    {
        log.trace("Entering updateNClob");
        delegate.updateNClob(columnLabel, reader);
    }

    /**
     * The target class is forwarded, so conversion to T is done by the delegate. An unsupported
     * type comes back as the delegate's SQLException.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnIndex, type);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type)
            throws SQLException
    {
        log.trace("Entering getObject");
        return delegate.getObject(columnLabel, type);
    }

    /**
     * Overriding this JDBC 4.2 default method replaces the interface's default body, so the call
     * reaches the delegate's own implementation, which may or may not support it.
     */
    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    /**
     * Same as above without a scale or length; the target SQLType is passed as given.
     */
    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnIndex, x, targetSqlType);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType)
            throws SQLException
    {
        log.trace("Entering updateObject");
        delegate.updateObject(columnLabel, x, targetSqlType);
    }

    /**
     * No trace line, unlike the other methods. The request is answered by the delegate alone and
     * this wrapper's own type is never checked, so asking for this class gets whatever the
     * delegate returns for it.
     */
    @Override
    public <T> T unwrap(Class<T> iface)
            throws SQLException
    {
        return delegate.unwrap(iface);
    }

    /**
     * Likewise untraced and decided only by the delegate. A true answer means unwrap with the same
     * class on this wrapper reaches the same delegate call.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface)
            throws SQLException
    {
        return delegate.isWrapperFor(iface);
    }
}
