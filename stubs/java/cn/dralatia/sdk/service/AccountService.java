/*
 * Stand-in (stubs/) for the chain platform's client SDK: account creation and balances.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.request.Request;
import cn.dralatia.sdk.response.account.BalanceResponse;

public class AccountService {
    private final ProviderManager manager;

    AccountService(ProviderManager manager) {
        this.manager = manager;
    }

    public Account genAccount(Algo algo) {
        return Account.generate(algo);
    }

    /** A new DID account on the manager's chain ID, wrapping a new account. */
    public Account genDIDAccount(Algo algo, String suffix) {
        return DIDAccount.create(manager.getChainID(), suffix, Account.generate(algo));
    }

    public Account fromAccountJson(String json) {
        return Account.fromJson(json);
    }

    public Account fromAccountJson(String json, String password) {
        return Account.fromJson(json, password);
    }

    public Request<BalanceResponse> getBalance(String address) {
        return new Request<>(() -> new BalanceResponse(manager.node().getBalance(address)));
    }
}
