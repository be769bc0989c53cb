/*
 * Builds contract calls for merging items and looking up merge targets. merge and mergeOrigin
 * produce signed state-changing transactions. The two query methods go through createQueryTx, so
 * they are simulated while querySimulate is on. Every method returns the transaction for the
 * caller to send.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

public class LevelBusiness extends PropertyBusiness{

    public LevelBusiness(ProviderManager providerManager, String contractAddress) {
        super(providerManager, contractAddress);
    }

    /**
     * BusinessUtil boxes the primitive arrays before they are added, so the parameter types are
     * Long[][] here and Long[] in mergeOrigin.
     */
    public Transaction merge(long[][] idss, String[] targets, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("merge").
                addObject(Long[][].class, BusinessUtil.convertLongArrays(idss)).addObject(String[].class, targets).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    public Transaction mergeOrigin(long[] ids, String[] targets, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("mergeOrigin").
                addObject(Long[].class, BusinessUtil.convertLongArray(ids)).addObject(String[].class, targets).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Takes a single id argument. The answer comes back in the transaction's result, which
     * decodeResult can convert to a type.
     */
    public Transaction queryMergeTarget(long id, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryMergeTarget").addLong(id).build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    public Transaction queryOriginTarget(long id, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryOriginTarget").addLong(id).build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }
}
