/*
 * Stand-in (stubs/) for the chain platform's client SDK: Keccak-256 (the original Keccak padding,
 * not SHA3-256), done by Bouncy Castle's KeccakDigest.
 */
package cn.dralatia.sdk.crypto.cryptohash;

import org.bouncycastle.crypto.digests.KeccakDigest;

public class Keccak256 {
    private final KeccakDigest digest = new KeccakDigest(256);

    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    /** Returns the 32-byte hash and resets the digest. */
    public byte[] digest() {
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
