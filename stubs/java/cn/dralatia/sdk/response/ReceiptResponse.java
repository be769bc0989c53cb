/*
 * Stand-in (stubs/) for the chain platform's client SDK: the receipt of a successful transaction.
 */
package cn.dralatia.sdk.response;

public class ReceiptResponse {
    private final String txHash;
    private final String ret;
    private final String contractAddress;

    public ReceiptResponse(String txHash, String ret, String contractAddress) {
        this.txHash = txHash;
        this.ret = ret;
        this.contractAddress = contractAddress;
    }

    public String getTxHash() {
        return txHash;
    }

    /** The encoded return value (an HVM call: hex of its JSON). */
    public String getRet() {
        return ret;
    }

    /** The new contract's address for a deploy, else null. */
    public String getContractAddress() {
        return contractAddress;
    }

    @Override
    public String toString() {
        return "ReceiptResponse{txHash='" + txHash + "', ret='" + ret + "', contractAddress='" + contractAddress + "'}";
    }
}
