/*
 * Stand-in (stubs/) for the chain platform's client SDK: the hash of a sent transaction, from which
 * its receipt is read.
 */
package cn.dralatia.sdk.response;

import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.node.LocalNode;

public class TxHashResponse {
    private final LocalNode node;
    private final String txHash;

    public TxHashResponse(LocalNode node, String txHash) {
        this.node = node;
        this.txHash = txHash;
    }

    public String getTxHash() {
        return txHash;
    }

    /** The receipt; a failed transaction throws with its message. */
    public ReceiptResponse polling() throws RequestException {
        return node.getReceipt(txHash);
    }

    /** The node executes at once, so a receipt is confirmed as soon as it exists. */
    public ReceiptResponse pollingConfirmed() throws RequestException {
        return polling();
    }
}
