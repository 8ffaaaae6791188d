/*
 * Contract for one resolver path: exchange a query within a deadline, honouring cancellation.
 */
package online.brametec.smartdns.core;

public interface Upstream extends AutoCloseable {
    enum Path { DIRECT, TUNNEL }
    String id();
    Path path();
    byte[] exchange(byte[] query, Deadline deadline, Cancellation cancellation) throws DnsFailure;
    @Override void close();
}
