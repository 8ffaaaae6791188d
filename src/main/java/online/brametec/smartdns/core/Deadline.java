/*
 * Tracks a time budget of 1 to 60,000 ms that starts at construction and is measured on the
 * injected monotonic clock. check throws TIMEOUT once nothing remains.
 */
package online.brametec.smartdns.core;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import lombok.SneakyThrows;

public final class Deadline {
  private final MonotonicClock clock; private final long start,budgetNanos;
  public Deadline(MonotonicClock clock,long ms){ if(ms<1||ms>60000) throw new IllegalArgumentException("Deadline out of range"); this.clock=Objects.requireNonNull(clock,"clock"); start=clock.nanoTime(); budgetNanos=TimeUnit.MILLISECONDS.toNanos(ms); }
  private Deadline(MonotonicClock clock,long start,long budget){ this.clock=clock; this.start=start; this.budgetNanos=budget; }
  public long remainingNanos(){ return Math.max(0,budgetNanos-(clock.nanoTime()-start)); }
  /**
   * Rounds up, so leftover time reads as at least 1 ms: 1 ns gives 1, and 1,000,001 ns gives 2.
   */
  public long remainingMillis(){ long n=remainingNanos(); return n==0?0:1+((n-1)/1_000_000L); }
  public boolean expired(){ return remainingNanos()==0; }
  @SneakyThrows public void check(){ if(expired()) throw new DnsFailure(DnsFailure.Code.TIMEOUT); }
  /**
   * Keeps the parent's start and caps the budget at the parent's, so a child never outlasts it.
   * For example, a 4,500 ms parent with 4,000 ms elapsed asked for child(1500) ends with the
   * parent.
   */
  public Deadline child(long ms){ if(ms<1||ms>60000) throw new IllegalArgumentException("Child budget out of range"); long elapsed=clock.nanoTime()-start; long remaining=Math.max(0,budgetNanos-elapsed); long b=Math.min(remaining,TimeUnit.MILLISECONDS.toNanos(ms)); return new Deadline(clock,start,Math.min(budgetNanos,elapsed+b)); }
}
