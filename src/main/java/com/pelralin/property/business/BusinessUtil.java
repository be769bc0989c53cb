/*
 * Static helpers. createSeed folds any number of longs into one long through Keccak-256, using the
 * big-endian byte helpers, and the convert methods box primitive long arrays into Long arrays.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.crypto.cryptohash.Keccak256;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BusinessUtil {

    /**
     * Each value adds its eight big-endian bytes to the digest in argument order. For example,
     * createSeed(1, 2) hashes 00..01 and then 00..02, so its result differs from createSeed(2, 1).
     * The first eight hash bytes become the long, which is passed through Math.abs.
     */
    public static long createSeed(long... nums) {
        Keccak256 digest = new Keccak256();
        for (long l : nums) {
            byte[] data = long2bytes(l);
            digest.update(data);
        }
        byte[] hash = digest.digest();

        return Math.abs(bytes2long(hash));
    }

    public static byte[] long2bytes(long l) {
        return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(l).array();
    }

    /**
     * Reads only the first eight bytes as a big-endian long. An array shorter than eight bytes
     * makes ByteBuffer.wrap throw IndexOutOfBoundsException.
     */
    public static long bytes2long(byte[] data) {
        return ByteBuffer.wrap(data, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    public static Long[] convertLongArray(long[] array) {
        Long[] realArray = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
            realArray[i] = array[i];
        }
        return realArray;
    }

    /**
     * Boxes each inner array separately, so ragged lengths are kept. An empty outer array gives an
     * empty result.
     */
    public static Long[][] convertLongArrays(long[][] arrays) {
        Long[][] realArrays = new Long[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            long[] array = arrays[i];
            Long[] realArray = new Long[array.length];
            for (int j = 0; j < array.length; j++) {
                realArray[j] = array[j];
            }
            realArrays[i] = realArray;
        }
        return realArrays;
    }
}
