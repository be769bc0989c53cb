/*
 * Builds the signed contract call that opens blind boxes, handing the contract address to
 * PropertyBusiness and using the signing flow from BaseBusiness.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

public class BlindBoxBusiness extends PropertyBusiness{

    public BlindBoxBusiness(ProviderManager providerManager, String contractAddress) {
        super(providerManager, contractAddress);
    }

    /**
     * Sends from plus the tos and ids arrays to the contract's openBlindBox method and returns the
     * transaction unsent.
     */
    public Transaction openBlindBox(String from, String[] tos, long[] ids, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("openBlindBox").addString(from).
                addObject(String[].class, tos).addObject(long[].class, ids).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }
}
