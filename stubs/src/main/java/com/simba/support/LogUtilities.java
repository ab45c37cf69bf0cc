// Stand-in for the host JDBC SDK's logging helpers: they name the calling method from the stack.
package com.simba.support;

import java.util.Arrays;

public final class LogUtilities {
  private LogUtilities() {
  }

  public static void logFunctionEntrance(ILogger logger, Object... parameters) {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    logger.logFunctionEntrance(packageOf(caller), simpleNameOf(caller),
        caller.getMethodName() + (parameters.length == 0 ? "" : Arrays.toString(parameters)));
  }

  public static void logInfo(String message, ILogger logger) {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    logger.logInfo(packageOf(caller), simpleNameOf(caller), caller.getMethodName(), message);
  }

  private static String packageOf(StackTraceElement caller) {
    String className = caller.getClassName();
    return className.substring(0, Math.max(0, className.lastIndexOf('.')));
  }

  private static String simpleNameOf(StackTraceElement caller) {
    String className = caller.getClassName();
    return className.substring(className.lastIndexOf('.') + 1);
  }
}
