/*
 * Stand-in (stubs/) for the chain platform's client SDK: an operation of the built-in proposal
 * contract, sent by a BVM transaction to getAddress() with encode() as its payload.
 */
package cn.dralatia.sdk.bvm.operate;

public abstract class BuiltinOperation {
    /** The built-in proposal contract; not the all-zero address, which a filter rule may name. */
    public String getAddress() {
        return "0x000000000000000000000000000000000000ffff";
    }

    /** The JSON payload that the node hands to its governance. */
    public abstract String encode();
}
