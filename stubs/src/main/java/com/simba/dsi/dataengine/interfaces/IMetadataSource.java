// Stand-in for the host JDBC SDK's metadata source: the host walks its rows and reads each column by tag.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.exceptions.ErrorException;

public interface IMetadataSource {
  void close();

  void closeCursor() throws ErrorException;

  boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
      throws ErrorException;

  boolean hasMoreRows() throws ErrorException;

  boolean moveToNextRow();
}
