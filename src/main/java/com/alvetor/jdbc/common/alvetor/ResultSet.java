package com.alvetor.jdbc.common.alvetor;

/**
 * One chunk of result rows: the UTF-8 bytes of all values, and per row the start and end offset of
 * each column in those bytes, as {start0, end0, start1, end1, ...}.
 */
public class ResultSet {
  public byte[] m_rowData;
  public int[][] m_rowIndexes;

  public ResultSet(byte[] rowData, int[][] rowIndexes) {
    m_rowData = rowData;
    m_rowIndexes = rowIndexes;
  }
}
