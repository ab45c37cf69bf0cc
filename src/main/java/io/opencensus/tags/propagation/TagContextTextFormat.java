/*
 * Carries a TagContext through any text carrier: inject writes entries through a Setter, extract
 * reads them back through a Getter, and fields names the keys involved. Getter.get is marked
 * nullable, so it may return null for an absent key.
 */
package io.opencensus.tags.propagation;

import io.opencensus.tags.TagContext;

import java.util.List;

import javax.annotation.shaded.qubole.Nullable;

public abstract class TagContextTextFormat {
  public abstract List<String> fields();

  public abstract <C> void inject(TagContext tagContext, C carrier, Setter<C> setter)
      throws TagContextSerializationException;

  public abstract <C> TagContext extract(C carrier, Getter<C> getter)
      throws TagContextDeserializationException;

  public abstract static class Setter<C> {
    public abstract void put(C carrier, String key, String value);
  }

  public abstract static class Getter<C> {
    @Nullable
    public abstract String get(C carrier, String key);
  }
}
