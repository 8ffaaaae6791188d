/*
 * Maps a query name to a routing action. Names under local go to MDNS. Other names are checked for
 * being private (single labels, localhost, home.arpa, non-public reverse zones, configured
 * suffixes) and then matched against the rules in list order, where the first match wins. A
 * private name never comes out as TUNNEL or DIRECT: it becomes LOCAL_ONLY unless a BLOCK rule
 * matches. The constructor refuses any DIRECT use unless the mode is ROUTE_AWARE and traffic
 * capability is set.
 */
package online.brametec.smartdns.core;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class DomainPolicy {
  public enum Action { TUNNEL, DIRECT, BLOCK, LOCAL_ONLY, MDNS }
  public enum Mode { TUNNEL_ALL_PUBLIC, ROUTE_AWARE }
  public static final class Rule { public final String domain; public final boolean suffix; public final Action action;
    /**
     * A suffix rule needs a label boundary: example.com matches a.example.com but not
     * badexample.com.
     */
    public Rule(String d,boolean s,Action a){domain=normalizeRule(d); suffix=s; action=Objects.requireNonNull(a); if(a==Action.MDNS) throw new IllegalArgumentException("MDNS is reserved");} boolean matches(String n){return n.equals(domain)||suffix&&n.endsWith("."+domain);} }
  public static final class Decision { public final Action action; public final boolean publicName; Decision(Action a,boolean p){action=a; publicName=p;} }
  public final Mode mode; private final Action defaultAction; private final List<Rule> rules; private final Set<String> localSuffixes; public final boolean localTrafficDirect;
  public DomainPolicy(Mode mode,Action defaultAction,List<Rule> rules,Set<String> suffixes,boolean trafficCapable,boolean localDirect){
    this.mode=Objects.requireNonNull(mode); localTrafficDirect=localDirect;
    if(defaultAction!=Action.TUNNEL&&defaultAction!=Action.DIRECT&&defaultAction!=Action.BLOCK) throw new IllegalArgumentException("Invalid default policy");
    // Caps the policy at 4,096 rules and 128 local suffixes.
    if(rules.size()>4096||suffixes.size()>128) throw new IllegalArgumentException("Policy limit");
    boolean requestsDirect=defaultAction==Action.DIRECT||rules.stream().anyMatch(r->r.action==Action.DIRECT);
    if(requestsDirect&&(mode!=Mode.ROUTE_AWARE||!trafficCapable)) throw new IllegalArgumentException("DIRECT DNS requires matching traffic capability");
    this.defaultAction=defaultAction; this.rules=Collections.unmodifiableList(new ArrayList<>(rules));
    Set<String> normalized=new HashSet<>(); for(String s:suffixes) normalized.add(normalizeRule(s)); localSuffixes=Collections.unmodifiableSet(normalized); }
  /**
   * Strips one trailing dot and rejects wildcards and backslashes. It then applies IDN ASCII
   * conversion with STD3 rules and lowercases the result, enforcing a total of at most 253
   * characters and labels of 1 to 63.
   */
  private static String normalizeRule(String value){ if(value==null) throw new IllegalArgumentException("Empty domain rule"); String d=value.trim(); if(d.endsWith(".")) d=d.substring(0,d.length()-1); if(d.isEmpty()||d.indexOf('*')>=0||d.indexOf('\\')>=0) throw new IllegalArgumentException("Invalid domain rule"); d=IDN.toASCII(d,IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT); if(d.length()>253) throw new IllegalArgumentException("Domain too long"); for(String label:d.split("\\.",-1)) if(label.isEmpty()||label.length()>63) throw new IllegalArgumentException("Invalid label"); return d; }
  /**
   * Uses only the first two octets, so whole ranges count as private; for example, 172.16 through
   * 172.31 and 100.64 through 100.127.
   */
  private static boolean privateIpv4(int a,int b){ return a==0||a==10||a==127||a>=224||(a==169&&b==254)||(a==192&&b==168)||(a==172&&b>=16&&b<=31)||(a==100&&b>=64&&b<=127); }
  // Reverse-lookup names for non-public address space; malformed reverse names are treated as private.
  static boolean privateReverse(String name){ if(name.endsWith(".in-addr.arpa")){ String[] p=name.substring(0,name.length()-13).split("\\."); if(p.length<1||p.length>4) return true; try{ int a=Integer.parseInt(p[p.length-1]),b=p.length>1?Integer.parseInt(p[p.length-2]):-1; for(String s:p){int v=Integer.parseInt(s); if(v<0||v>255) return true;} return privateIpv4(a,b);}catch(NumberFormatException e){return true;} }
    if(name.endsWith(".ip6.arpa")){ String body=name.substring(0,name.length()-9); for(String nibble:body.split("\\.",-1)) if(!nibble.matches("[0-9a-f]")) return true; String hex=new StringBuilder(body.replace(".","")).reverse().toString(); if(!hex.matches("[0-9a-f]{1,32}")) return true; if(hex.length()==32&&hex.startsWith("00000000000000000000ffff")) return privateIpv4(Integer.parseInt(hex.substring(24,26),16),Integer.parseInt(hex.substring(26,28),16)); if(hex.startsWith("fc")||hex.startsWith("fd")||hex.startsWith("fe8")||hex.startsWith("fe9")||hex.startsWith("fea")||hex.startsWith("feb")||hex.startsWith("ff")) return true; if(hex.matches("0{31}[01]")) return true; return false; }
    // The bare reverse zone apexes count as private, and any other name does not.
    return name.equals("in-addr.arpa")||name.equals("ip6.arpa"); }
  /**
   * Strips only one trailing dot. An empty result is not treated as a single label, so it falls
   * through to the default action.
   */
  public Decision decide(String value) throws DnsFailure { if(value==null||value.length()>1024) throw new DnsFailure(DnsFailure.Code.MALFORMED); String n=value.toLowerCase(Locale.ROOT); if(n.endsWith(".")) n=n.substring(0,n.length()-1); if(n.equals("local")||n.endsWith(".local")) return new Decision(Action.MDNS,false); boolean privateName=(!n.isEmpty()&&!n.contains("."))||n.equals("localhost")||n.endsWith(".localhost")||n.equals("home.arpa")||n.endsWith(".home.arpa")||privateReverse(n); for(String s:localSuffixes) if(n.equals(s)||n.endsWith("."+s)) privateName=true;
    // A BLOCK rule keeps publicName true only for public names. Any other matching rule on a
    // private name is downgraded to LOCAL_ONLY.
    for(Rule r:rules) if(r.matches(n)){ if(r.action==Action.BLOCK) return new Decision(Action.BLOCK,!privateName); if(privateName||r.action==Action.LOCAL_ONLY) return new Decision(Action.LOCAL_ONLY,false); return new Decision(r.action,true); }
    if(privateName) return new Decision(Action.LOCAL_ONLY,false); return new Decision(defaultAction,true); }
}
