/*
 * Owns the shared execution resources for registered engines: an admission semaphore sized to the
 * backlog, a fixed worker pool, and a single timer thread. close shuts down every registered
 * engine before stopping both executors.
 */
package online.brametec.smartdns.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DnsRuntime implements AutoCloseable {
  final MonotonicClock clock; final Semaphore admission; final ThreadPoolExecutor workers; final ScheduledThreadPoolExecutor timer;
  private final Set<SmartDnsEngine> engines=new HashSet<>(); private boolean closed;
  public DnsRuntime(int workerCount,int backlog,MonotonicClock clock){
    // Allows 1 to 16 workers and a backlog of at least the worker count, up to 64.
    if(workerCount<1||workerCount>16||backlog<workerCount||backlog>64) throw new IllegalArgumentException("Resource ceiling");
    this.clock=Objects.requireNonNull(clock,"clock"); admission=new Semaphore(backlog);
    // AbortPolicy makes execute throw RejectedExecutionException when every worker is busy and all
    // backlog queue slots are full.
    workers=new ThreadPoolExecutor(workerCount,workerCount,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(backlog),factory("smartdns-worker"),new ThreadPoolExecutor.AbortPolicy());
    // Cancelled timer tasks leave the queue immediately, and pending delayed tasks are dropped on
    // shutdown.
    timer=new ScheduledThreadPoolExecutor(1,factory("smartdns-timer")); timer.setRemoveOnCancelPolicy(true); timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }
  /**
   * Threads are daemons named prefix-1, prefix-2, and so on, so they do not keep the JVM alive.
   */
  public static ThreadFactory factory(String prefix){ AtomicInteger n=new AtomicInteger(); return r->{Thread t=new Thread(r,prefix+"-"+n.incrementAndGet()); t.setDaemon(true); return t;}; }
  public int activeWorkerCount(){return workers.getActiveCount();} public int queuedCount(){return workers.getQueue().size();}
  void register(SmartDnsEngine engine){synchronized(this){if(closed) throw new IllegalStateException("DNS runtime closed"); engines.add(engine);}} void unregister(SmartDnsEngine engine){synchronized(this){engines.remove(engine);}}
  /**
   * The closed flag makes close run once and makes later register calls fail. Engines are closed
   * from a copy, without holding the runtime lock, and shutdownNow then discards queued tasks and
   * interrupts running ones.
   */
  @Override public void close(){ List<SmartDnsEngine> active; synchronized(this){ if(closed) return; closed=true; active=new ArrayList<>(engines);} for(SmartDnsEngine e:active) e.close(); timer.shutdownNow(); workers.shutdownNow(); }
}
