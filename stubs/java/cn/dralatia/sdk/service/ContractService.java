/*
 * Stand-in (stubs/) for the chain platform's client SDK: contract deploys and calls.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.request.Request;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.transaction.Transaction;

public class ContractService {
    private final ProviderManager manager;

    ContractService(ProviderManager manager) {
        this.manager = manager;
    }

    public Request<TxHashResponse> deploy(Transaction tx) {
        return new Request<>(() -> new TxHashResponse(manager.node(), manager.node().send(tx)));
    }

    /** Sends an HVM or a BVM transaction. */
    public Request<TxHashResponse> invoke(Transaction tx) {
        return new Request<>(() -> new TxHashResponse(manager.node(), manager.node().send(tx)));
    }
}
