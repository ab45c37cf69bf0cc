// Stand-in for the host JDBC SDK's value holder that a metadata source writes one column value into.
package com.simba.dsi.dataengine.utilities;

public class DataWrapper {
  private Object m_value;

  public void setSmallInt(int value) {
    m_value = value;
  }

  public void setInteger(int value) {
    m_value = value;
  }

  public void setVarChar(String value) {
    m_value = value;
  }

  public void setNull(int sqlType) {
    m_value = null;
  }

  public Object getObject() {
    return m_value;
  }
}
