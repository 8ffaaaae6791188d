/*
 * Checked failure carrying a Code, whose name becomes the message.
 */
package online.brametec.smartdns.core;

public final class DnsFailure extends Exception {
  private static final long serialVersionUID=1L; public final Code code;
  public DnsFailure(Code code){super(code.name()); this.code=code;}
  /**
   * True only for timeouts and upstream I/O or protocol errors, which are the codes that say
   * something about upstream health.
   */
  public boolean healthRelevant(){return code==Code.TIMEOUT||code==Code.UPSTREAM_IO||code==Code.UPSTREAM_PROTOCOL;}
  public enum Code { TIMEOUT, CANCELLED, STALE, STOPPED, CAPACITY, MALFORMED, UNSUPPORTED, UPSTREAM_IO, UPSTREAM_PROTOCOL, NO_UPSTREAM, CORE_NOT_READY, POLICY_BLOCKED, LOCAL_ONLY_UNAVAILABLE, MDNS_OUT_OF_SCOPE, CONFIGURATION }
}
