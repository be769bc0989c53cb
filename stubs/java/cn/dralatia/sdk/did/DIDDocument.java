/*
 * Stand-in (stubs/) for the chain platform's client SDK: the document registered for a DID.
 */
package cn.dralatia.sdk.did;

public class DIDDocument {
    private String did;
    private DIDPublicKey publicKey;
    private String[] admins;

    public DIDDocument(String did, DIDPublicKey publicKey, String[] admins) {
        this.did = did;
        this.publicKey = publicKey;
        this.admins = admins;
    }

    public String getDid() {
        return did;
    }

    public DIDPublicKey getPublicKey() {
        return publicKey;
    }
}
