/*
 * Pairs a query's result future with its cancellation. The gateway tracks these handles, and
 * cancel() reports CANCELLED.
 */
package online.brametec.smartdns.core;

import java.util.concurrent.CompletableFuture;

public final class QueryHandle {
    public final CompletableFuture<QueryResult> future; private final Cancellation cancellation;
    QueryHandle(CompletableFuture<QueryResult> future, Cancellation cancellation) { this.future=future; this.cancellation=cancellation; }
    public void cancel() { cancellation.cancel(DnsFailure.Code.CANCELLED); }
}
