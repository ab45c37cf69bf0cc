/*
 * Shared test fixture: it starts one CloudStandIn service on port 18181 and hands out
 * QPrestoInterface objects that point at it. Callers must run start before execute, because
 * execute sends its SQL to ENDPOINT.
 */
package com.alvetor.jdbc;

import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.standin.CloudStandIn;
import com.simba.support.ConsoleLogger;

import java.util.Properties;

/**
 * Starts the cloud stand-in once for all tests, and runs setup SQL through its commands API.
 */
public final class TestCloud {
  /**
   * This port must match the api.port value that start sets.
   */
  public static final String ENDPOINT = "http://localhost:18181";
  public static final String TOKEN = "test-token";
  public static final ConsoleLogger LOG = new ConsoleLogger(false);
  private static CloudStandIn cloud;

  private TestCloud() {
  }

  /**
   * Synchronized with a null check, so test classes that each call it launch the service only once
   * per JVM.
   */
  public static synchronized void start() {
    if (cloud == null) {
      Properties settings = new Properties();
      settings.setProperty("api.port", "18181");
      cloud = CloudStandIn.start(settings);
    }
  }

  public static QPrestoInterface prestoInterface(String database, int chunkSize) throws Exception {
    return new QPrestoInterface(ENDPOINT, TOKEN, "presto340", database, chunkSize, null, LOG, false, false, false,
        "hive");
  }

  public static void execute(String... statements) throws Exception {
    for (String statement : statements) {
      // Each statement gets a fresh interface with no database and a chunk size of 100. Statements
      // run in order, so later ones can rely on earlier ones.
      new QQuery(prestoInterface(null, 100), LOG).ExecuteQuery(statement, true, new QResult(100, LOG), null);
    }
  }
}
