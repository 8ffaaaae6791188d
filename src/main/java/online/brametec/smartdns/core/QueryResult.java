/*
 * Result of one query: owner key, response bytes, path, rcode and error code. The bytes are copied
 * on construction and on every response() call, and null means no response.
 */
package online.brametec.smartdns.core;

public final class QueryResult {
    public final SessionKey owner; private final byte[] bytes; public final Upstream.Path path; public final int rcode; public final DnsFailure.Code error;
    QueryResult(SessionKey owner, byte[] bytes, Upstream.Path path, int rcode, DnsFailure.Code error) {
        this.owner=owner; this.bytes=bytes==null?null:bytes.clone(); this.path=path; this.rcode=rcode; this.error=error;
    }
    public byte[] response() { return bytes==null?null:bytes.clone(); }
    public boolean hasResponse() { return bytes!=null; }
}
