/*
 * Stand-in (stubs/) for the chain platform's client SDK: an SM2 account (Bouncy Castle does the
 * key generation and the signatures).
 */
package cn.dralatia.sdk.account;

import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.crypto.cryptohash.Keccak256;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An SM2 key pair on sm2p256v1. The address is the last 20 bytes of the Keccak-256 of the 64-byte
 * public key (without its 04 prefix), in lowercase hex.
 * JSON form (unencrypted): {"address":"..","algo":"SMRAW","publicKey":"..","privateKey":".."}.
 * A single signature is [0x00][65-byte public key][DER SM2 signature]; an aggregate one is
 * AggSigner's format, starting with 0x01.
 */
public class Account {
    static final ECDomainParameters CURVE;
    static final SecureRandom RANDOM = new SecureRandom();

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        CURVE = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private final String address;
    final Algo algo;
    final ECPrivateKeyParameters privateKey;
    final ECPublicKeyParameters publicKey;

    Account(String address, Algo algo, ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        this.address = address;
        this.algo = algo;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    private Account(Algo algo, ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        this(addressOf(ByteUtil.toHex(publicKey.getQ().getEncoded(false))), algo, privateKey, publicKey);
    }

    public static Account generate(Algo algo) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CURVE, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return new Account(algo, (ECPrivateKeyParameters) pair.getPrivate(), (ECPublicKeyParameters) pair.getPublic());
    }

    /** Reads toJson's form; a DID account's JSON gives a DIDAccount. */
    public static Account fromJson(String json) {
        return fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Accounts are written unencrypted, so the password changes nothing. */
    public static Account fromJson(String json, String password) {
        return fromJson(json);
    }

    static Account fromJson(JsonObject o) {
        if (o.has("account")) {
            return new DIDAccount(o.get("address").getAsString(), fromJson(o.getAsJsonObject("account")));
        }
        BigInteger d = new BigInteger(1, ByteUtil.fromHex(o.get("privateKey").getAsString()));
        ECPrivateKeyParameters priv = new ECPrivateKeyParameters(d, CURVE);
        ECPublicKeyParameters pub = new ECPublicKeyParameters(CURVE.getG().multiply(d).normalize(), CURVE);
        Account account = new Account(Algo.valueOf(o.get("algo").getAsString()), priv, pub);
        if (!account.getAddress().equals(o.get("address").getAsString())) {
            throw new IllegalArgumentException("account json: address does not match the key");
        }
        return account;
    }

    public String toJson() {
        return toJsonObject().toString();
    }

    JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.addProperty("address", address);
        o.addProperty("algo", algo.name());
        o.addProperty("publicKey", getPublicKey());
        o.addProperty("privateKey", ByteUtil.toHex(BigIntegers.asUnsignedByteArray(32, privateKey.getD())));
        return o;
    }

    public String getAddress() {
        return address;
    }

    /** Hex of the 65-byte uncompressed public key. */
    public String getPublicKey() {
        return ByteUtil.toHex(publicKey.getQ().getEncoded(false));
    }

    /** [0x00][65-byte public key][DER SM2 signature of data]. */
    public byte[] sign(byte[] data) {
        SM2Signer signer = new SM2Signer();
        signer.init(true, privateKey);
        signer.update(data, 0, data.length);
        byte[] der;
        try {
            der = signer.generateSignature();
        } catch (Exception e) {
            throw new IllegalStateException("sm2 signing failed", e);
        }
        byte[] pk = publicKey.getQ().getEncoded(false);
        byte[] out = new byte[1 + pk.length + der.length];
        System.arraycopy(pk, 0, out, 1, pk.length);
        System.arraycopy(der, 0, out, 1 + pk.length, der.length);
        return out;
    }

    /** Address of a public key given as hex of its 65-byte uncompressed form. */
    public static String addressOf(String publicKeyHex) {
        byte[] pk = ByteUtil.fromHex(publicKeyHex);
        Keccak256 keccak = new Keccak256();
        keccak.update(Arrays.copyOfRange(pk, 1, pk.length));
        byte[] hash = keccak.digest();
        return ByteUtil.toHex(Arrays.copyOfRange(hash, 12, 32));
    }

    /**
     * Checks a single (0x00) or aggregate (0x01) signature over data. Returns the signers' public
     * keys (hex) when it is valid, else null.
     */
    public static String[] verify(byte[] data, byte[] signature) {
        try {
            if (signature[0] == 1) {
                return AggSigner.verify(data, signature);
            }
            if (signature[0] != 0) {
                return null;
            }
            byte[] pk = Arrays.copyOfRange(signature, 1, 66);
            ECPublicKeyParameters pub = new ECPublicKeyParameters(CURVE.getCurve().decodePoint(pk), CURVE);
            SM2Signer signer = new SM2Signer();
            signer.init(false, pub);
            signer.update(data, 0, data.length);
            if (!signer.verifySignature(Arrays.copyOfRange(signature, 66, signature.length))) {
                return null;
            }
            return new String[]{ByteUtil.toHex(pk)};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
