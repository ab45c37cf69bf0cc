package com.alvetor.jdbc.jdbc41.core;

import com.alvetor.jdbc.common.alvetor.ResultSet;
import com.simba.support.ILogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The rows of a query, held in chunks of chunkSize rows. next() walks them row by row and
 * getResultSet() gives the chunk that the row it returned lies in.
 */
public class QResult {
  private final int m_chunkSize;
  protected final ILogger m_log;
  private final ArrayList<ResultSet> m_chunks = new ArrayList<ResultSet>();
  private int m_chunk = 0;
  private int m_row = -1;

  public QResult(int chunkSize, ILogger log) {
    m_chunkSize = chunkSize;
    m_log = log;
  }

  /**
   * Adds rows given as text: rows joined by "\r\n", columns by "\t". Empty text holds no rows.
   */
  public void addRows(String results) {
    if (results.isEmpty()) {
      return;
    }
    String[] rows = results.split("\r\n", -1);
    for (int first = 0; first < rows.length; first += m_chunkSize) {
      int count = Math.min(m_chunkSize, rows.length - first);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int[][] indexes = new int[count][];
      for (int row = 0; row < count; row++) {
        String[] columns = rows[first + row].split("\t", -1);
        indexes[row] = new int[2 * columns.length];
        for (int column = 0; column < columns.length; column++) {
          byte[] value = columns[column].getBytes(StandardCharsets.UTF_8);
          indexes[row][2 * column] = data.size();
          data.write(value, 0, value.length);
          indexes[row][2 * column + 1] = data.size();
        }
      }
      m_chunks.add(new ResultSet(data.toByteArray(), indexes));
    }
    m_log.logDebug("AlvetorJDBC", "QResult", "addRows", rows.length + " rows in " + m_chunks.size() + " chunks");
  }

  /**
   * Moves to the next row and returns its index in the current chunk, or -1 after the last row.
   */
  public int next() {
    while (m_chunk < m_chunks.size()) {
      if (++m_row < m_chunks.get(m_chunk).m_rowIndexes.length) {
        return m_row;
      }
      m_chunk++;
      m_row = -1;
    }
    return -1;
  }

  public ResultSet getResultSet() {
    return m_chunk < m_chunks.size() ? m_chunks.get(m_chunk) : null;
  }
}
