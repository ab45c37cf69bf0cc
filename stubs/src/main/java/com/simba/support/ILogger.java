// Stand-in for the host JDBC SDK's logger interface; the host hands an implementation to the plug-in.
package com.simba.support;

public interface ILogger {
  void logFunctionEntrance(String packageName, String className, String methodName);

  void logDebug(String packageName, String className, String methodName, String message);

  void logInfo(String packageName, String className, String methodName, String message);

  void logError(String packageName, String className, String methodName, String message);
}
