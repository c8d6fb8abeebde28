package unnamed;

/**
 * MD5 message digest (RFC 1321) for TextUtil.computeDigest: update() collects the bytes, digest()
 * returns the 16-byte hash and resets the collected input.
 */
final class DigestCore {
    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

    /** K[i] = floor(abs(sin(i + 1)) * 2^32). */
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private byte[] input = new byte[0];

    public final void update(byte[] b, int len) {
        byte[] joined = new byte[input.length + len];
        System.arraycopy(input, 0, joined, 0, input.length);
        System.arraycopy(b, 0, joined, input.length, len);
        input = joined;
    }

    public final byte[] digest() {
        int n = input.length;
        // Padding: 0x80, zeros up to 56 mod 64, then the bit length as 8 little-endian bytes.
        int total = ((n + 8) / 64 + 1) * 64;
        byte[] msg = new byte[total];
        System.arraycopy(input, 0, msg, 0, n);
        msg[n] = (byte) 0x80;
        long bits = (long) n * 8;
        for (int i = 0; i < 8; i++) {
            msg[total - 8 + i] = (byte) (bits >>> (8 * i));
        }

        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int off = 0; off < total; off += 64) {
            for (int i = 0; i < 16; i++) {
                int p = off + i * 4;
                m[i] = (msg[p] & 0xff) | ((msg[p + 1] & 0xff) << 8)
                        | ((msg[p + 2] & 0xff) << 16) | ((msg[p + 3] & 0xff) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                int t = a + f + K[i] + m[g];
                a = d;
                d = c;
                c = b;
                b = b + ((t << S[i]) | (t >>> (32 - S[i])));
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        byte[] out = new byte[16];
        int[] h = { a0, b0, c0, d0 };
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        }
        input = new byte[0];
        return out;
    }
}
