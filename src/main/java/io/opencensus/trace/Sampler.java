/*
 * Decides per span whether to sample it, from a possibly null parent context and remote-parent
 * flag, its ids, name and parent links.
 */
package io.opencensus.trace;

import java.util.List;

import javax.annotation.shaded.qubole.Nullable;

public abstract class Sampler {
  public abstract boolean shouldSample(
      @Nullable SpanContext parentContext,
      @Nullable Boolean hasRemoteParent,
      TraceId traceId,
      SpanId spanId,
      String name,
      List<Span> parentLinks);
  
  public abstract String getDescription();
}
