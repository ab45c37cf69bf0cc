package com.alvetor.jdbc.jdbc41.core;

import java.io.File;
import java.io.IOException;

import org.apache.shaded.qubole.log4j.ConsoleAppender;
import org.apache.shaded.qubole.log4j.FileAppender;
import org.apache.shaded.qubole.log4j.Level;
import org.apache.shaded.qubole.log4j.Logger;
import org.apache.shaded.qubole.log4j.PatternLayout;

/**
 * Points the driver's logging at a file in the log path, or at the console when there is none.
 */
public final class LogUtilities {

  public static final String LOG_FILE_NAME = "alvetor_jdbc.log";

  /** Log levels 0 to 6: off, fatal, error, warn, info, debug, trace. */
  private static final Level[] LEVELS = {Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG,
    Level.TRACE};

  private LogUtilities() {
  }

  public static void setup(String logPath, int logLevel) throws IOException {
    PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p %c{1} - %m%n");
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    if (logPath == null) {
      root.addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR));
    } else {
      root.addAppender(new FileAppender(layout, new File(logPath, LOG_FILE_NAME).getPath(), true));
    }
    root.setLevel(LEVELS[Math.max(0, Math.min(logLevel, LEVELS.length - 1))]);
  }
}
