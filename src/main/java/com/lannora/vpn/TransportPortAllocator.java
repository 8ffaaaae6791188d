package com.lannora.vpn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/** Allocates fresh loopback ports for engine-local protocols. */
public final class TransportPortAllocator {
    private static final int MAX_ATTEMPTS = 8;

    /**
     * A preferred value of zero or less skips the first check, and the final fallback returns
     * preferred even if it is busy, reserved or zero.
     */
    public static int allocate(int preferred, int... reserved) {
        if (preferred > 0 && !contains(reserved, preferred) && isFree(preferred)) {
            return preferred;
        }
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            int candidate = ephemeral();
            if (candidate > 0 && !contains(reserved, candidate)) {
                return candidate;
            }
        }
        // Fall back to the preferred port if no usable ephemeral port was found.
        return preferred;
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int candidate : values) {
            if (candidate == value) return true;
        }
        return false;
    }

    private static int ephemeral() {
        // Port 0 lets the OS pick a free port; a bind failure yields -1, which the caller skips.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback())) {
            return socket.getLocalPort();
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static boolean isFree(int port) {
        // A bind failure, including one from a port that is in use, reports the port as not free.
        try (ServerSocket socket = new ServerSocket(port, 1, loopback())) {
            return socket.getLocalPort() == port;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static InetAddress loopback() throws UnknownHostException {
        return InetAddress.getByName("127.0.0.1");
    }

    private TransportPortAllocator() {
    }
}
