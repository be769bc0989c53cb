/*
 * Stand-in (stubs/) for the chain platform's client SDK: DID registration.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.request.Request;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.transaction.Transaction;

public class DIDService {
    private final ProviderManager manager;

    DIDService(ProviderManager manager) {
        this.manager = manager;
    }

    /** Sends a transaction built by Transaction.DIDBuilder. The node ids are ignored: one node. */
    public Request<TxHashResponse> register(Transaction tx, int... nodes) {
        return new Request<>(() -> new TxHashResponse(manager.node(), manager.node().send(tx)));
    }
}
