package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prilenix.stubs.receiver.ReceiverStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

/** Discovery over loopback candidates only: local address 127.0.0.2 makes 127.0.0.1 a candidate. */
public class LanComputerDiscoveryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheReceiverThatAcceptsThePairingCode() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("8F3K2A", folder.getRoot(), "127.0.0.1", 0, 0)) {
            // The HTTP probe takes two 500 ms limits, which keeps each loopback attempt short.
            LanComputerDiscovery.HostProbe probe = LanComputerDiscovery.defaultHttpProbe(500, 500);
            assertEquals("127.0.0.1", LanComputerDiscovery.discoverReceiverHost(
                    "8F3K2A", receiver.httpPort(), "127.0.0.2", probe, 24, 20_000));
            // No candidate accepts a wrong code, so the result is null rather than a host.
            assertNull(LanComputerDiscovery.discoverReceiverHost(
                    "WRONG1", receiver.httpPort(), "127.0.0.2", probe, 24, 20_000));
        }
        // Both addresses share one /24, so it is described once.
        assertEquals("127.0.0.0/24", LanComputerDiscovery.describeSubnets(List.of("127.0.0.2", "127.0.0.9")));
        // 253 equals the hosts .1 to .254 with the local .2 left out.
        assertEquals(253, LanComputerDiscovery.buildCandidateHosts("127.0.0.2").size());
    }
}
