// Stand-in for the logger that the host JDBC SDK hands in: writes to standard error.
package com.simba.support;

public class ConsoleLogger implements ILogger {
  private final boolean m_traceEnabled;

  public ConsoleLogger(boolean traceEnabled) {
    m_traceEnabled = traceEnabled;
  }

  @Override
  public void logFunctionEntrance(String packageName, String className, String methodName) {
    if (m_traceEnabled) {
      write("TRACE", packageName, className, methodName, "Entering");
    }
  }

  @Override
  public void logDebug(String packageName, String className, String methodName, String message) {
    if (m_traceEnabled) {
      write("DEBUG", packageName, className, methodName, message);
    }
  }

  @Override
  public void logInfo(String packageName, String className, String methodName, String message) {
    write("INFO", packageName, className, methodName, message);
  }

  @Override
  public void logError(String packageName, String className, String methodName, String message) {
    write("ERROR", packageName, className, methodName, message);
  }

  private void write(String level, String packageName, String className, String methodName, String message) {
    System.err.println(level + " " + packageName + "." + className + "." + methodName + ": " + message);
  }
}
