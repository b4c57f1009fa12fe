package com.bravatra.scale.aclas;

public class IpUtils {

    /** "a.b.c.d" as the number a*2^24 + b*2^16 + c*2^8 + d, the address form of the SDK calls. */
    public static Integer ip2Integer(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        int n = 0;
        for (String p : parts) {
            int b = Integer.parseInt(p);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            n = (n << 8) | b;
        }
        return n;
    }
}
