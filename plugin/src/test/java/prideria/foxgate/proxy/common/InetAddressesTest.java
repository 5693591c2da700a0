package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InetAddressesTest {

    @Test
    void ipv4Bogons() {
        for (String ip : new String[] {"10.1.2.3", "100.64.0.1", "127.0.0.1", "169.254.1.1", "172.31.255.255",
                "192.168.1.1", "203.0.113.7", "224.0.0.1", "255.255.255.255", "0.0.0.0"}) {
            assertTrue(InetAddresses.isBogon(ip), ip);
        }
        for (String ip : new String[] {"8.8.8.8", "1.1.1.1", "100.128.0.1", "172.32.0.1", "203.0.114.1"}) {
            assertFalse(InetAddresses.isBogon(ip), ip);
        }
    }

    @Test
    void ipv6Bogons() {
        for (String ip : new String[] {"::1", "::", "fe80::1%eth0", "fd12:3456::1", "ff02::1", "2001:db8::1",
                "::ffff:192.168.0.1", "2002:c0a8:101::1"}) {
            assertTrue(InetAddresses.isBogon(ip), ip);
        }
        for (String ip : new String[] {"2606:4700:4700::1111", "2a00:1450:4001:81b::200e", "::ffff:8.8.8.8",
                "2002:808:808::1"}) {
            assertFalse(InetAddresses.isBogon(ip), ip);
        }
    }

    @Test
    void literalsAgainstHostNames() {
        for (String ip : new String[] {"1.2.3.4", "2001:db8::1", "::", "1:2:3:4:5:6:7:8", "::ffff:1.2.3.4"}) {
            assertTrue(InetAddresses.isInetAddress(ip), ip);
        }
        // An empty string, a fifth IPv4 part, a doubled :: and a non-hex digit are all refused.
        for (String s : new String[] {"localhost", "example.com", "256.1.1.1", "1.2.3", "01.2.3.4.5", "1::2::3",
                "1:2:3:4:5:6:7:8:9", "g::1", ""}) {
            assertFalse(InetAddresses.isInetAddress(s), s);
        }
        // A host name is no literal, so it is no bogon, though localhost names a loopback.
        assertFalse(InetAddresses.isBogon("localhost"));
    }
}
