/*
 * Builds transactions for a score contract: issuing, transferring, burning and querying scores,
 * and granting permission to an address. Each state-changing call goes through createTx and is
 * signed by the passed account. queryScore uses createQueryTx, so it is simulated while
 * querySimulate is on. The contract methods called are emit, transfer, burn, queryScore and
 * grantPermission, and both transferScore overloads call transfer.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManageBusiness extends BaseBusiness {
    private final static Logger logger = LogManager.getLogger(ManageBusiness.class);

    private String contractAddress;

    public ManageBusiness(ProviderManager providerManager, String contractAddress) {
        super(providerManager);
        this.contractAddress = contractAddress;
    }

    /**
     * The contract method is emit, not emitScore, and score is added as a primitive long.
     */
    public Transaction emitScore(String to, long score, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("emit").addString(to).addlong(score).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    public Transaction transferScore(String from, String to, long score, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transfer").addString(from).addString(to).addlong(score).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Batch form with one sender, where tos and scores go in as two separate arrays under the same
     * transfer method name.
     */
    public Transaction transferScore(String from, String[] tos, long[] scores, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transfer").addString(from).addObject(String[].class, tos).
                addObject(long[].class, scores).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Burns from several addresses at once by sending froms and scores as two arrays.
     */
    public Transaction burnScore(String[] froms, long[] scores, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("burn").addObject(String[].class, froms).addObject(long[].class, scores).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    public Transaction queryScore(String target, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryScore").addString(target).build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * grant is added as a boolean after the target address.
     */
    public Transaction grantPermission(String target, boolean grant, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("grantPermission").addString(target).
                addboolean(grant).build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }
}
