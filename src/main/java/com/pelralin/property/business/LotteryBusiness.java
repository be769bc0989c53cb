/*
 * Builds signed calls to the contract's requestRandom method in two forms: a start, range and
 * count with one seed, or a start and range with an array of seeds. The transactions are returned
 * for the caller to send.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

public class LotteryBusiness extends BaseBusiness {
    private String contractAddress;

    public LotteryBusiness(ProviderManager providerManager, String contractAddress) {
        super(providerManager);
        this.contractAddress = contractAddress;
    }

    /**
     * Parameters are added in the order start, range, count, seed, as two ints, an int and a long.
     */
    public Transaction requestRandom(int start, int range, int count, long seed, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("requestRandom").addint(start).addint(range).addint(count).addlong(seed).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Uses the same contract method name, with a long array of seeds in place of count and seed.
     */
    public Transaction requestRandom(int start, int range, long[] seeds, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("requestRandom").addint(start).addint(range).addObject(long[].class, seeds).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }
}
