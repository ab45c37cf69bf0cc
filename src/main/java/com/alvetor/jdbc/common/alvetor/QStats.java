package com.alvetor.jdbc.common.alvetor;

/**
 * Statistics of the queries a connection ran, for sending when stats are turned on.
 */
public class QStats {
  private long m_rowsRead;

  public void addRowsRead(long rows) {
    m_rowsRead += rows;
  }

  public long getRowsRead() {
    return m_rowsRead;
  }
}
