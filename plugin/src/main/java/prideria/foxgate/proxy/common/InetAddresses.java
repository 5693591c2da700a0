package prideria.foxgate.proxy.common;

/**
 * IP literal checks that never resolve a host name.
 */
public final class InetAddresses {

    /**
     * Addresses no public client can come from: private, loopback, link-local, shared, documentation,
     * benchmarking, multicast and reserved. For IPv6, everything outside 2000::/3 is reserved.
     */
    private static final String[] BOGONS = {
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
        "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15",
        "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/3",
        "::/3", "4000::/2", "8000::/1", "2001:2::/48", "2001:10::/28", "2001:db8::/32", "3fff::/20"
    };

    public static boolean isInetAddress(String s) {
        return parse(s) != null;
    }

    /**
     * A host name or an invalid literal is not a bogon. IPv4-mapped (::ffff:a.b.c.d) and 6to4
     * (2002:aabb:ccdd::) addresses are judged by the IPv4 address they carry.
     */
    public static boolean isBogon(String s) {
        byte[] a = parse(s);
        if (a == null) return false;
        if (a.length == 16 && a[0] == 0x20 && a[1] == 0x02) {
            return isBogon((a[2] & 255) + "." + (a[3] & 255) + "." + (a[4] & 255) + "." + (a[5] & 255));
        }
        for (String b : BOGONS) {
            int slash = b.indexOf('/');
            byte[] net = parse(b.substring(0, slash));
            if (net.length == a.length && matches(a, net, Integer.parseInt(b.substring(slash + 1)))) return true;
        }
        return false;
    }

    /**
     * Cuts the port off a host's client address: after its only ':' (IPv4), or after "[address]"
     * (IPv6, whose brackets go too). A bare IPv6 address keeps all its groups.
     */
    public static String withoutPort(String s) {
        int i = s.lastIndexOf(':');
        return i != -1 && (i == s.indexOf(':') || s.startsWith("[")) ? s.substring(0, i).replace("[", "").replace("]", "") : s;
    }

    private static boolean matches(byte[] a, byte[] net, int bits) {
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (net[i / 8] & mask)) return false;
        }
        return true;
    }

    /**
     * Returns 4 bytes for IPv4 (and IPv4-mapped IPv6), 16 for IPv6, null when s is no literal. An
     * IPv6 zone ("%eth0") is ignored.
     */
    private static byte[] parse(String s) {
        if (s == null || s.isEmpty()) return null;
        if (s.indexOf(':') < 0) return parseV4(s);
        int zone = s.indexOf('%');
        if (zone >= 0) s = s.substring(0, zone);
        byte[] v4 = null;
        int lastColon = s.lastIndexOf(':');
        if (s.indexOf('.') >= 0) {
            v4 = parseV4(s.substring(lastColon + 1));
            if (v4 == null) return null;
            // The IPv4 tail counts as two groups.
            s = s.substring(0, lastColon + 1) + "0:0";
        }
        int dbl = s.indexOf("::");
        if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) return null;
        String[] head = groups(dbl >= 0 ? s.substring(0, dbl) : s);
        String[] tail = dbl >= 0 ? groups(s.substring(dbl + 2)) : new String[0];
        if (head == null || tail == null) return null;
        int n = head.length + tail.length;
        if (dbl >= 0 ? n > 7 : n != 8) return null;
        byte[] r = new byte[16];
        for (int i = 0; i < head.length; i++) put(r, i, head[i]);
        for (int i = 0; i < tail.length; i++) put(r, 8 - tail.length + i, tail[i]);
        if (v4 != null) System.arraycopy(v4, 0, r, 12, 4);
        boolean mapped = r[10] == (byte) 0xff && r[11] == (byte) 0xff;
        for (int i = 0; i < 10 && mapped; i++) mapped = r[i] == 0;
        return mapped ? java.util.Arrays.copyOfRange(r, 12, 16) : r;
    }

    private static String[] groups(String s) {
        if (s.isEmpty()) return new String[0];
        String[] g = s.split(":", -1);
        for (String x : g) {
            if (x.isEmpty() || x.length() > 4) return null;
            for (char c : x.toCharArray()) if (Character.digit(c, 16) < 0) return null;
        }
        return g;
    }

    private static void put(byte[] r, int group, String hex) {
        int v = Integer.parseInt(hex, 16);
        r[group * 2] = (byte) (v >> 8);
        r[group * 2 + 1] = (byte) v;
    }

    private static byte[] parseV4(String s) {
        String[] p = s.split("\\.", -1);
        if (p.length != 4) return null;
        byte[] r = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (p[i].isEmpty() || p[i].length() > 3 || !p[i].chars().allMatch(c -> c >= '0' && c <= '9')) return null;
            int v = Integer.parseInt(p[i]);
            if (v > 255) return null;
            r[i] = (byte) v;
        }
        return r;
    }
}
