// Stand-in for the host JDBC SDK's key/value pair.
package com.simba.support;

public class Pair<K, V> {
  private final K m_key;
  private final V m_value;

  public Pair(K key, V value) {
    m_key = key;
    m_value = value;
  }

  public K key() {
    return m_key;
  }

  public V value() {
    return m_value;
  }
}
