/*
 * Stand-in (stubs/) for the chain platform's client SDK: hex, base64 and long encodings of bytes.
 */
package cn.dralatia.sdk.common.utils;

import org.bouncycastle.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.util.Base64;

public class ByteUtil {

    /** Lowercase hex, no 0x prefix. */
    public static String toHex(byte[] data) {
        return Hex.toHexString(data);
    }

    /** Reads hex with or without a 0x prefix. */
    public static byte[] fromHex(String hex) {
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        return Hex.decode(hex);
    }

    public static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] fromBase64(String s) {
        return Base64.getDecoder().decode(s);
    }

    /** 8 bytes, big-endian. */
    public static byte[] longToBytes(long l) {
        return ByteBuffer.allocate(8).putLong(l).array();
    }
}
