/*
 * Stand-in (stubs/) for the chain platform's client SDK: a Schnorr-style aggregate signature of
 * several accounts on the SM2 curve (MuSig-like), computed with Bouncy Castle's curve arithmetic.
 */
package cn.dralatia.sdk.account;

import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.crypto.cryptohash.Keccak256;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One signer's side. With L the signers' 65-byte keys in the given order: a_i = H(L, P_i),
 * X = sum a_i P_i, R = sum R_i, e = H(R, X, msg), s_i = k_i + e a_i x_i, s = sum s_i, and a valid
 * signature has s G = R + e X. H is Keccak-256 taken modulo the curve order.
 * commitment() gives R_i (65 bytes), partSign gives [65-byte R][32-byte s_i], and aggSign gives
 * [0x01][n][n x 65-byte keys][65-byte R][32-byte s]. Every signer must get the same keys in the
 * same order.
 */
public class AggSigner {
    private static final BigInteger N = Account.CURVE.getN();

    private final Account account;
    private final byte[][] keys;
    private final BigInteger coefficient;
    private final ECPoint aggKey;
    private BigInteger nonce;

    public AggSigner(Account account, String[] pks) {
        this.account = account;
        keys = new byte[pks.length][];
        for (int i = 0; i < pks.length; i++) {
            keys[i] = ByteUtil.fromHex(pks[i]);
        }
        byte[] own = account.publicKey.getQ().getEncoded(false);
        BigInteger a = null;
        for (byte[] key : keys) {
            if (Arrays.equals(key, own)) {
                a = coefficient(keys, key);
            }
        }
        if (a == null) {
            throw new IllegalArgumentException("the account's public key is not among the signers");
        }
        coefficient = a;
        aggKey = aggregateKey(keys);
    }

    public String getAddress() {
        return account.getAddress();
    }

    /** Draws a fresh nonce k and returns R_i = k G. */
    public byte[] commitment() {
        nonce = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), Account.RANDOM);
        return Account.CURVE.getG().multiply(nonce).getEncoded(false);
    }

    /** R = the sum of all signers' commitments. */
    public byte[] aggCommitment(byte[]... commitments) {
        ECPoint r = Account.CURVE.getCurve().getInfinity();
        for (byte[] c : commitments) {
            r = r.add(Account.CURVE.getCurve().decodePoint(c));
        }
        return r.normalize().getEncoded(false);
    }

    /** s_i = k_i + e a_i x_i; uses up the nonce of the last commitment(). */
    public byte[] partSign(byte[] msg, byte[] aggCommitment) {
        if (nonce == null) {
            throw new IllegalStateException("commitment() must come before each partSign");
        }
        BigInteger e = challenge(aggCommitment, aggKey, msg);
        BigInteger s = nonce.add(e.multiply(coefficient).multiply(account.privateKey.getD())).mod(N);
        nonce = null;
        byte[] out = Arrays.copyOf(aggCommitment, 65 + 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, out, 65, 32);
        return out;
    }

    /** Sums the partial signatures, which must share one R. */
    public byte[] aggSign(byte[]... partSigns) {
        byte[] r = Arrays.copyOf(partSigns[0], 65);
        BigInteger s = BigInteger.ZERO;
        for (byte[] part : partSigns) {
            if (!Arrays.equals(r, Arrays.copyOf(part, 65))) {
                throw new IllegalArgumentException("partial signatures over different commitments");
            }
            s = s.add(new BigInteger(1, Arrays.copyOfRange(part, 65, 97)));
        }
        byte[] out = new byte[2 + keys.length * 65 + 65 + 32];
        out[0] = 1;
        out[1] = (byte) keys.length;
        for (int i = 0; i < keys.length; i++) {
            System.arraycopy(keys[i], 0, out, 2 + i * 65, 65);
        }
        System.arraycopy(r, 0, out, 2 + keys.length * 65, 65);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s.mod(N)), 0, out, out.length - 32, 32);
        return out;
    }

    /** Checks aggSign's format; returns the signers' keys (hex) when valid, else null. */
    static String[] verify(byte[] msg, byte[] signature) {
        int n = signature[1] & 0xff;
        if (n == 0 || signature.length != 2 + n * 65 + 65 + 32) {
            return null;
        }
        byte[][] keys = new byte[n][];
        String[] hex = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = Arrays.copyOfRange(signature, 2 + i * 65, 2 + (i + 1) * 65);
            hex[i] = ByteUtil.toHex(keys[i]);
        }
        byte[] r = Arrays.copyOfRange(signature, 2 + n * 65, 2 + n * 65 + 65);
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, signature.length - 32, signature.length));
        if (s.compareTo(N) >= 0) {
            return null;
        }
        ECPoint x = aggregateKey(keys);
        BigInteger e = challenge(r, x, msg);
        ECPoint left = Account.CURVE.getG().multiply(s);
        ECPoint right = Account.CURVE.getCurve().decodePoint(r).add(x.multiply(e));
        return left.equals(right) ? hex : null;
    }

    private static ECPoint aggregateKey(byte[][] keys) {
        ECPoint x = Account.CURVE.getCurve().getInfinity();
        for (byte[] key : keys) {
            x = x.add(Account.CURVE.getCurve().decodePoint(key).multiply(coefficient(keys, key)));
        }
        return x.normalize();
    }

    private static BigInteger coefficient(byte[][] keys, byte[] key) {
        Keccak256 h = new Keccak256();
        for (byte[] k : keys) {
            h.update(k);
        }
        h.update(key);
        return new BigInteger(1, h.digest()).mod(N);
    }

    private static BigInteger challenge(byte[] r, ECPoint x, byte[] msg) {
        Keccak256 h = new Keccak256();
        h.update(r);
        h.update(x.getEncoded(false));
        h.update(msg);
        return new BigInteger(1, h.digest()).mod(N);
    }
}
