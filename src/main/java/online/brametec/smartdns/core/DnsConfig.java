/*
 * Holds validated query, per-attempt and startup-grace budgets in ms. The attempt budget must be
 * 50 to 3,000 ms and no larger than the query budget, and the grace must be no larger than the
 * query budget.
 */
package online.brametec.smartdns.core;

public final class DnsConfig {
  public final long queryTimeoutMs,attemptTimeoutMs,startupGraceMs; public final boolean publicDirectRecovery;
  public DnsConfig(long query,long attempt,long grace,boolean direct){
    if(query<100||query>10_000||attempt<50||attempt>query||attempt>3_000||grace<0||grace>query) throw new IllegalArgumentException("Invalid DNS budgets");
    queryTimeoutMs=query; attemptTimeoutMs=attempt; startupGraceMs=grace; publicDirectRecovery=direct;
  }
  public static DnsConfig defaults(){return new DnsConfig(4_500,1_500,1_500,true);}
}
