/*
 * Stand-in (stubs/) for the chain platform's client SDK: an account under a DID address.
 */
package cn.dralatia.sdk.account;

import com.google.gson.JsonObject;

/**
 * Wraps an account under the address "did:dralatia:" + chainID + ":" + suffix. It signs with the
 * inner account's key. JSON form: {"address":"did:..","account":{inner account JSON}}.
 */
public class DIDAccount extends Account {
    private final Account account;

    DIDAccount(String didAddress, Account account) {
        super(didAddress, account.algo, account.privateKey, account.publicKey);
        this.account = account;
    }

    public static DIDAccount create(String chainID, String suffix, Account inner) {
        return new DIDAccount("did:dralatia:" + chainID + ":" + suffix, inner);
    }

    public static boolean isDID(String address) {
        return address != null && address.startsWith("did:");
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String getPublicKey() {
        return account.getPublicKey();
    }

    @Override
    public byte[] sign(byte[] data) {
        return account.sign(data);
    }

    @Override
    JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.addProperty("address", getAddress());
        o.add("account", account.toJsonObject());
        return o;
    }
}
