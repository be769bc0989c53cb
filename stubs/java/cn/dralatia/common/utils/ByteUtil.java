/*
 * Stand-in (stubs/) for the chain platform's contract VM: byte helpers offered to contracts.
 */
package cn.dralatia.common.utils;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The 8 big-endian bytes of l, e.g. 1 gives 00 00 00 00 00 00 00 01. */
    public static byte[] longToBytes(long l) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) l;
            l >>>= 8;
        }
        return b;
    }
}
