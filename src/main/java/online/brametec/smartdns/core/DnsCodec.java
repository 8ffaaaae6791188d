/*
 * Declares the wire-format operations the core needs: turning a raw query into a Question or an
 * immediate reply, reading a response code, building an error reply, and adapting an upstream
 * response for a UDP or TCP client.
 */
package online.brametec.smartdns.core;

public interface DnsCodec {
  final class Question { public final String name; public final int type,dnsClass,id,udpPayload;
    public Question(String n,int t,int c,int id,int udp){name=n;type=t;dnsClass=c;this.id=id;udpPayload=udp;} }
  final class Inspection {
    public final Question question; public final byte[] immediateResponse; public final int immediateRcode;
    /**
     * The two-argument form fixes immediateRcode at 1.
     */
    public Inspection(Question q,byte[] response){this(q,response,1);}
    public Inspection(Question q,byte[] response,int rcode){question=q;immediateResponse=response;immediateRcode=rcode;}
  }
  Inspection inspect(byte[] query) throws DnsFailure;
  int responseCode(byte[] query,byte[] response);
  byte[] error(byte[] query,int rcode);
  byte[] forClient(byte[] query,byte[] response,boolean tcp) throws DnsFailure;
}
