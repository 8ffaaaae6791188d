package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NexusVpnServiceHelpersTest {

    private static final String PROC_NET_DEV =
            "Inter-|   Receive                                                |  Transmit\n"
            + " face |bytes    packets errs drop fifo frame compressed multicast"
            + "|bytes    packets errs drop fifo colls carrier compressed\n"
            + "    lo:    1296      16    0    0    0     0          0         0"
            + "     1296      16    0    0    0     0       0          0\n"
            + "  tun10: 111 1 0 0 0 0 0 0 222 2 0 0 0 0 0 0\n"
            // Old kernels print no space after the colon.
            + "  tun1:5000 40 0 0 0 0 0 0 7000 50 0 0 0 0 0 0\n"
            + "  tun2: 12 3\n";

    @Test
    public void ipFamilyPolicyKeepsOnlyKnownTokens() {
        assertEquals("SYSTEM", NexusVpnService.normalizeIpFamilyPolicy(" system "));
        assertEquals("IPV4_PREFERRED", NexusVpnService.normalizeIpFamilyPolicy("ipv4_preferred"));
        assertEquals("IPV4_ONLY", NexusVpnService.normalizeIpFamilyPolicy("IPv4_Only\n"));
        assertEquals("", NexusVpnService.normalizeIpFamilyPolicy(null));
        assertEquals("", NexusVpnService.normalizeIpFamilyPolicy("  "));
        assertEquals("", NexusVpnService.normalizeIpFamilyPolicy("IPV6_ONLY"));
        assertEquals("", NexusVpnService.normalizeIpFamilyPolicy("IPV4 ONLY"));
    }

    @Test
    public void recommendedMtuStaysInTunRange() {
        assertEquals(1500, NexusVpnService.normalizeRecommendedMtu(0));
        assertEquals(1500, NexusVpnService.normalizeRecommendedMtu(-1));
        assertEquals(1280, NexusVpnService.normalizeRecommendedMtu(1));
        assertEquals(1280, NexusVpnService.normalizeRecommendedMtu(1280));
        assertEquals(1420, NexusVpnService.normalizeRecommendedMtu(1420));
        assertEquals(1500, NexusVpnService.normalizeRecommendedMtu(9000));
    }

    @Test
    public void procNetDevCountersAreReadByExactName() {
        NexusVpnService.TunTrafficSnapshot tun1 =
                NexusVpnService.readTunCounters(" tun1 ", PROC_NET_DEV);
        assertTrue(tun1.interfacePresent);
        assertEquals(5000L, tun1.rx);
        assertEquals(7000L, tun1.tx);
        assertTrue(NexusVpnService.sameCounterProvider(tun1.provider, tun1));
        assertEquals(222L, NexusVpnService.readTunCounters("tun10", PROC_NET_DEV).tx);

        // Missing interface, blank name, short line and empty text are all "not present".
        assertFalse(NexusVpnService.readTunCounters("tun0", PROC_NET_DEV).interfacePresent);
        assertFalse(NexusVpnService.readTunCounters("", PROC_NET_DEV).interfacePresent);
        assertFalse(NexusVpnService.readTunCounters(null, PROC_NET_DEV).interfacePresent);
        assertFalse(NexusVpnService.readTunCounters("tun2", PROC_NET_DEV).interfacePresent);
        assertFalse(NexusVpnService.readTunCounters("tun1", "").interfacePresent);
        assertFalse(NexusVpnService.sameCounterProvider("",
                NexusVpnService.readTunCounters("tun1", PROC_NET_DEV)));
    }

    @Test
    public void nativeCommandIdsAndAckKeys() {
        String uuid = "0f8fad5b-d9cb-469f-a165-70867728950e";
        for (String prefix : new String[] {"connect", "disconnect", "recover", "restart",
                "rollback", "command", "tile-recover", "tile-disconnect-42"}) {
            String id = prefix + "-" + uuid;
            assertTrue(id, NexusVpnService.isValidNativeCommandId(id));
            assertEquals("nativeCommandAck." + id, NexusVpnService.nativeCommandAckKey(id));
        }
        StringBuilder tooLong = new StringBuilder();
        while (tooLong.length() <= 128) tooLong.append('a');
        for (String bad : new String[] {null, "", " connect-1", "connect-1\n", "-connect",
                "connect/1", "connect.1", "connect 1", tooLong.toString()}) {
            assertFalse(String.valueOf(bad), NexusVpnService.isValidNativeCommandId(bad));
            assertEquals("", NexusVpnService.nativeCommandAckKey(bad));
        }
    }
}
