/*
 * Stand-in (stubs/) for the chain platform's client SDK: the public key entry of a DID document.
 */
package cn.dralatia.sdk.did;

import cn.dralatia.sdk.account.Account;

public class DIDPublicKey {
    private String key;

    public DIDPublicKey(String key) {
        this.key = key;
    }

    /** The account's public key (hex of the 65-byte uncompressed point). */
    public static DIDPublicKey getPublicKeyFromAccount(Account account) {
        return new DIDPublicKey(account.getPublicKey());
    }

    public String getKey() {
        return key;
    }
}
