/*
 * Lock-free counters, indexed by Counter ordinal, plus a latency histogram, readable as an
 * ordered, unmodifiable snapshot.
 */
package online.brametec.smartdns.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

public final class DnsMetrics {
  public enum Counter { ACCEPTED,REJECTED_CAPACITY,ANSWERED,NEGATIVE_ANSWER,BLOCKED,LOCAL_ONLY,MDNS,DIRECT_ATTEMPT,TUNNEL_ATTEMPT,DIRECT_RECOVERY,TIMEOUT,STALE,CANCELLED,BAD_QUERY,UPSTREAM_FAILURE,BREAKER_SKIP,STARTUP_WAIT }
  private static final long[] BOUNDS={5,20,50,100,250,500,1500,Long.MAX_VALUE};
  private final AtomicLongArray counts=new AtomicLongArray(Counter.values().length);
  private final AtomicLongArray latency=new AtomicLongArray(BOUNDS.length);
  public void increment(Counter c){counts.incrementAndGet(c.ordinal());}
  /**
   * Bounds are inclusive upper limits, and the first one that fits wins: 20 ms lands in bucket 1
   * and 21 ms in bucket 2. The Long.MAX_VALUE bound catches everything else.
   */
  public void latency(long ms){ for(int i=0;i<BOUNDS.length;i++) if(ms<=BOUNDS[i]){latency.incrementAndGet(i); return;} }
  /**
   * Each value is read separately, so a snapshot taken during updates may not be consistent across
   * counters.
   */
  public Map<String,Long> snapshot(){ LinkedHashMap<String,Long> out=new LinkedHashMap<>(); for(Counter c:Counter.values()) out.put(c.name(),counts.get(c.ordinal())); for(int i=0;i<BOUNDS.length;i++) out.put("LATENCY_BUCKET_"+i,latency.get(i)); return Collections.unmodifiableMap(out); }
}
