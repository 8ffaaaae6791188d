package online.brametec.smartdns.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Every UDP datagram and every TCP connection must start with the 32-byte random token.
public final class LoopbackGateway implements AutoCloseable {
    private final SmartDnsEngine engine; private final ServerSocket tcp; private final DatagramSocket udp;
    private final byte[] token = new byte[32]; private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<QueryHandle> requests = ConcurrentHashMap.newKeySet();
    private final ScheduledThreadPoolExecutor writeDeadlines;
    private final ThreadPoolExecutor clientWorkers, udpWriters;
    private final Thread accept, udpThread; private final int idleMillis; private volatile boolean closed;
    public LoopbackGateway(SmartDnsEngine engine, int maxClients, int idleMillis) throws IOException {
        // maxClients (1 to 16) also sets the TCP backlog, and idleMillis (100 to 10000) is the
        // per-frame read deadline.
        if (maxClients < 1 || maxClients > 16 || idleMillis < 100 || idleMillis > 10_000) throw new IllegalArgumentException("Gateway ceilings");
        this.engine = Objects.requireNonNull(engine, "engine"); this.idleMillis = idleMillis; new SecureRandom().nextBytes(token);
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        ServerSocket tcpSocket = new ServerSocket(); DatagramSocket udpSocket;
        try {
            // If the UDP bind fails, the TCP socket is closed before rethrowing so it does not
            // stay bound.
            tcpSocket.bind(new InetSocketAddress(loopback, 0), maxClients);
            udpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        } catch (IOException ex) { tcpSocket.close(); throw ex; }
        tcp = tcpSocket; udp = udpSocket;
        writeDeadlines = new ScheduledThreadPoolExecutor(1, DnsRuntime.factory("smartdns-ipc-write-deadline"));
        writeDeadlines.setRemoveOnCancelPolicy(true);
        writeDeadlines.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // A SynchronousQueue with maxClients threads holds no backlog, so a connection beyond the
        // cap is rejected and acceptLoop closes it.
        clientWorkers = new ThreadPoolExecutor(0, maxClients, 10, TimeUnit.SECONDS, new SynchronousQueue<>(), DnsRuntime.factory("smartdns-ipc-client"), new ThreadPoolExecutor.AbortPolicy());
        // A single writer keeps UDP sends in order; once 64 replies are pending, further ones are
        // rejected and dropped.
        udpWriters = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64), DnsRuntime.factory("smartdns-ipc-udp-write"), new ThreadPoolExecutor.AbortPolicy());
        accept = DnsRuntime.factory("smartdns-ipc-accept").newThread(this::acceptLoop); udpThread = DnsRuntime.factory("smartdns-ipc-udp").newThread(this::udpLoop);
        accept.start(); udpThread.start();
    }
    /**
     * Any IOException while the gateway is open, from accept or socket setup, shuts the whole
     * gateway down.
     */
    private void acceptLoop() { while (!closed) try { Socket s=tcp.accept(); s.setSoTimeout(idleMillis); clients.add(s);
        try { clientWorkers.execute(() -> serve(s)); } catch (RejectedExecutionException rejected) { clients.remove(s); s.close(); }
    } catch (IOException ex) { if (!closed) close(); } }
    private static void closeSocket(Socket socket) { try { socket.close(); } catch (IOException ignored) { } }
    private static void readBounded(Socket s, InputStream in, byte[] out, Deadline d) throws IOException {
        // SO_TIMEOUT is re-armed before each read with the time left on the shared deadline, so a
        // slow trickle cannot stretch the frame. With 500 ms, a first read taking 300 ms leaves
        // 200 ms for the next.
        int n=0; while (n<out.length){ long r=d.remainingMillis(); if(r==0) throw new SocketTimeoutException("DNS IPC frame deadline"); s.setSoTimeout((int)r); int read=in.read(out,n,out.length-n); if(read<0) throw new EOFException(); n+=read; } }
    private void sendUdp(QueryResult result, SocketAddress address) {
        // 65507 is the largest IPv4 UDP payload; with the 32-byte token prefix, responses over
        // 65475 bytes are dropped.
        byte[] response = result.response(); if (response == null || response.length > 65_507-32 || closed) return;
        // If the send blocks for 2 seconds the UDP socket is closed, which makes udpLoop's receive
        // fail and close the gateway.
        Future<?> deadline; try { deadline = writeDeadlines.schedule(udp::close,2,TimeUnit.SECONDS); } catch (RejectedExecutionException stopped) { return; }
        try { engine.deliverIfCurrent(result.owner,()->{
            byte[] out=new byte[32+response.length]; System.arraycopy(token,0,out,0,32); System.arraycopy(response,0,out,32,response.length);
            try { udp.send(new DatagramPacket(out,out.length,address)); } catch (IOException ignored) { }
        }); } finally { deadline.cancel(false); } }

    /**
     * The first 32 bytes must match the token within idleMillis, or the connection ends silently.
     * Each frame after that is a 2-byte big-endian length plus the query, read under one deadline.
     */
    private void serve(Socket s) { try (s) { DataInputStream in=new DataInputStream(s.getInputStream()); DataOutputStream out=new DataOutputStream(s.getOutputStream());
        byte[] received=new byte[32]; readBounded(s,in,received,new Deadline(MonotonicClock.SYSTEM,idleMillis));
        // The constant-time comparison avoids leaking a matching prefix through timing, and the
        // copy is zeroed after use.
        if(!MessageDigest.isEqual(token,received)) return; Arrays.fill(received,(byte)0); while(!closed){ Deadline d=new Deadline(MonotonicClock.SYSTEM,idleMillis); byte[] h=new byte[2];
            // EOF on the length prefix is a clean end. For example, bytes 0x01 0x2C give 300, and
            // a length under 12 (a DNS header) closes the connection.
            try { readBounded(s,in,h,d); } catch(EOFException clean){ return; } int len=((h[0]&255)<<8)|(h[1]&255); if(len<12) return; byte[] q=new byte[len]; readBounded(s,in,q,d);
            // Queries on one connection run one at a time with an 11-second wait; a timeout,
            // failure or interrupt cancels the query and drops the connection.
            QueryHandle handle=track(engine.submit(engine.owner,q,true)); QueryResult result; try { result=handle.future.get(11_000,TimeUnit.MILLISECONDS); }
            catch(InterruptedException interrupting){ Thread.currentThread().interrupt(); handle.cancel(); return; }
            catch(ExecutionException | TimeoutException failure){ handle.cancel(); return; }
            // The lambda cannot throw a checked IOException, so a write failure is carried out in
            // this one-slot array.
            byte[] resp=result.response(); if(resp==null) return; IOException[] writeError=new IOException[1];
            Future<?> deadline; try { deadline = writeDeadlines.schedule(()->closeSocket(s),2,TimeUnit.SECONDS); } catch (RejectedExecutionException stopped) { return; }
            boolean delivered;
            try { delivered = engine.deliverIfCurrent(result.owner,()->{ try{
                out.writeShort(resp.length); out.write(resp); out.flush(); }catch(IOException ex){ writeError[0]=ex; } }); }
            finally { deadline.cancel(false); }
            if(!delivered || writeError[0]!=null) return; } }
        catch (IOException ignored) { } finally { clients.remove(s); } }
    /**
     * The handle is added before closed is checked, so a query racing close is cancelled either by
     * close's loop or here.
     */
    private QueryHandle track(QueryHandle handle) { requests.add(handle); handle.future.whenComplete((result,failure)->requests.remove(handle)); if (closed) handle.cancel(); return handle; }
    private void udpLoop() { byte[] buf=new byte[65_507]; while(!closed) try{
        // 44 bytes is the 32-byte token plus a 12-byte DNS header; shorter datagrams are ignored.
        DatagramPacket p=new DatagramPacket(buf,buf.length); udp.receive(p); int n=p.getLength(); if(n<44) continue;
        // The query is copied out because buf is reused by the next receive.
        if(!MessageDigest.isEqual(token,Arrays.copyOfRange(buf,0,32))) continue; byte[] q=Arrays.copyOfRange(buf,32,n);
        SocketAddress source=p.getSocketAddress(); QueryHandle handle=track(engine.submit(engine.owner,q,false));
        // A query that completes exceptionally, or whose send the writer rejects, gets no reply.
        handle.future.thenAccept(result -> { if (!closed) try { udpWriters.execute(() -> sendUdp(result, source)); }
            catch (RejectedExecutionException ignored) { } });
    } catch(IOException ex){ if(!closed) close(); } }

    /**
     * Closing the sockets unblocks accept and receive, and those loops then stop because closed is
     * already set.
     */
    @Override public synchronized void close() {
        if(closed) return; closed=true;
        try { tcp.close(); } catch(IOException ignored) { } udp.close();
        for(Socket s:clients) try { s.close(); } catch(IOException ignored) { } clients.clear();
        for(QueryHandle request: requests) request.cancel(); requests.clear();
        clientWorkers.shutdownNow(); udpWriters.shutdownNow(); writeDeadlines.shutdownNow(); }
    public int tcpPort() { return tcp.getLocalPort(); } public int udpPort() { return udp.getLocalPort(); }
    /**
     * Returns a copy, so callers cannot change the gateway's token.
     */
    public byte[] tokenForChildEnvironment() { return token.clone(); }
}
