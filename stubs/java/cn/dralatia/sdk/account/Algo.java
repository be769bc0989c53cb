/*
 * Stand-in (stubs/) for the chain platform's client SDK: the key algorithms of an account.
 */
package cn.dralatia.sdk.account;

public enum Algo {
    /** SM2 key pair on the curve sm2p256v1, stored unencrypted. */
    SMRAW
}
