package com.alvetor.jdbc.jdbc41.core;

import com.alvetor.jdbc.common.alvetor.QStats;
import com.simba.support.ILogger;

/**
 * A QResult that counts each row read into the connection's statistics.
 */
public class QResultForStats extends QResult {
  private final QStats m_qStats;

  public QResultForStats(int chunkSize, ILogger log, QStats qStats) {
    super(chunkSize, log);
    m_qStats = qStats;
  }

  @Override
  public int next() {
    int row = super.next();
    if (row != -1) {
      m_qStats.addRowsRead(1);
    }
    return row;
  }
}
