package com.pelralin.property;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.DefaultHttpProvider;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.Transaction;

import com.pelralin.property.business.AccountBusiness;
import com.pelralin.property.business.BaseBusiness;
import com.pelralin.property.business.tool.CommonTool;

/**
 * A fresh stand-in node per instance, with a deployer account, as an application sets one up.
 */
public class TestChain {
    private static int nodes;

    public final ProviderManager manager;
    public final AccountBusiness accounts;
    public final Account deployer;

    public TestChain() {
        manager = ProviderManager.createManager(
                new DefaultHttpProvider.Builder().setUrl("http://localhost:8081/node" + (++nodes)).build());
        accounts = new AccountBusiness(manager);
        deployer = accounts.genAccount(Algo.SMRAW);
    }

    /** The contract jar that the build packages: "property", "level" or "blindbox". */
    public static String jar(String kind) {
        return System.getProperty("contract.jar.prefix") + "-" + kind + ".jar";
    }

    public String deploy(String kind) throws Exception {
        return CommonTool.deployContract(deployer, jar(kind), ServiceManager.getContractService(manager));
    }

    /** Sends the transaction and returns its receipt's ret; a failed call throws. */
    public static String send(BaseBusiness business, Transaction tx) throws RequestException {
        return business.invokeContract(tx).polling().getRet();
    }

    public static <T> T call(BaseBusiness business, Transaction tx, Class<T> type) throws RequestException {
        return business.decodeResult(send(business, tx), type);
    }
}
