/*
 * Message keys whose name() is passed to the message source, as with QUERY_FAILED.
 */
package com.alvetor.jdbc.common.exceptions;

public enum ULMessageKey {
  QLOG_PARSE_FAILURE,
  DATABASE_NOT_FOUND,
  EmptyResponse,
  ServerError,
  QUERY_FAILED,
  METADATA_COLUMN_NOT_FOUND
}
