/*
 * Stand-in (stubs/) for the chain platform's client SDK: plain transactions and receipts.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.request.Request;
import cn.dralatia.sdk.response.ReceiptResponse;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.transaction.Transaction;

public class TxService {
    private final ProviderManager manager;

    TxService(ProviderManager manager) {
        this.manager = manager;
    }

    public Request<TxHashResponse> sendTx(Transaction tx) {
        return new Request<>(() -> new TxHashResponse(manager.node(), manager.node().send(tx)));
    }

    /** The receipt; a failed transaction throws with its message. The node ids are ignored. */
    public Request<ReceiptResponse> getConfirmedTransactionReceipt(String txHash, int... nodes) {
        return new Request<>(() -> manager.node().getReceipt(txHash));
    }
}
