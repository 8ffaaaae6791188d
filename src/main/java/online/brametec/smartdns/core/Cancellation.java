/*
 * One-shot cancellation signal. The first cancel stores its code and runs each registered hook
 * once, outside the lock, with runtime exceptions ignored. A hook added after cancellation runs at
 * once on the adding thread. The returned handle removes a hook that is still pending.
 */
package online.brametec.smartdns.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import lombok.SneakyThrows;

public final class Cancellation {
  private final Map<Long, Runnable> hooks = new LinkedHashMap<>();
  private long next; private volatile DnsFailure.Code reason;
  private static void safe(Runnable r){ try{ r.run(); }catch(RuntimeException ignored){} }
  public void cancel(DnsFailure.Code code){ Objects.requireNonNull(code,"code"); ArrayList<Runnable> run; synchronized(this){ if(reason!=null) return; reason=code; run=new ArrayList<>(hooks.values()); hooks.clear(); } for(Runnable r:run) safe(r); }
  @SneakyThrows public void check(){ if(reason!=null) throw new DnsFailure(reason); }
  public AutoCloseable onCancel(Runnable r){ Objects.requireNonNull(r,"hook"); long id; boolean fire; synchronized(this){ id=++next; fire=reason!=null; if(!fire) hooks.put(id,r);} if(fire) safe(r); return ()->{ synchronized(this){hooks.remove(id);} }; }
  public boolean isCancelled(){ return reason!=null; }
  public DnsFailure.Code reason(){ return reason; }
}
