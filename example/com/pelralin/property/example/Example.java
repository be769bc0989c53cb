/*
 * Creates an HTTP provider manager for a local node and makes three accounts: deployer, app and
 * buyer. It deploys the property jar as deployer and grants app both roles, and it must do this
 * first, because the later emit, transfer and publish calls are signed by app and need those
 * roles. Each write goes through send, which waits for the receipt. The two reads at the end
 * decode their receipt's ret into String arrays.
 */
package com.pelralin.property.example;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.provider.DefaultHttpProvider;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.Transaction;

import com.pelralin.property.business.AccountBusiness;
import com.pelralin.property.business.PropertyBusiness;
import com.pelralin.property.business.tool.CommonTool;

import java.util.Arrays;

/**
 * Deploys the property contract on the stand-in node and drives it through PropertyBusiness:
 * permissions, emit, transfer, publish, then ownerOf and queryMeta.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the host's part: a node, a deployer and the contract
        ProviderManager manager = ProviderManager.createManager(
                new DefaultHttpProvider.Builder().setUrl("http://localhost:8081").build());
        AccountBusiness accounts = new AccountBusiness(manager);
        Account deployer = accounts.genAccount(Algo.SMRAW);
        Account app = accounts.genAccount(Algo.SMRAW);
        Account buyer = accounts.genAccount(Algo.SMRAW);
        // The prefix comes from a system property; if it is unset, string concatenation turns it
        // into "null", and the jar path becomes "null-property.jar".
        String jar = System.getProperty("contract.jar.prefix") + "-property.jar";
        String contract = CommonTool.deployContract(deployer, jar, ServiceManager.getContractService(manager));
        System.out.println("deployed property contract at " + contract);

        // the caller's part
        PropertyBusiness business = new PropertyBusiness(manager, contract);
        // Both grants are signed by deployer, the only account that may grant permissions.
        send(business, "grant emit permission to " + app.getAddress(),
                business.grantPermission(app.getAddress(), PropertyBusiness.ROLE_EMIT, true, deployer, null, null));
        send(business, "grant app permission to " + app.getAddress(),
                business.grantPermission(app.getAddress(), PropertyBusiness.ROLE_APP, true, deployer, null, null));

        // emitProperty returns an unsigned transaction, so it is signed here by app, the account
        // passed as emitter. Start 1 and count 3 create properties 1, 2 and 3, all owned by app.
        Transaction emit = business.emitProperty(1, 3, app.getAddress(), "{\"name\":\"logo\"}", app.getAddress(), null, null);
        emit.sign(app);
        send(business, "emit properties 1 to 3", emit);
        send(business, "transfer property 2 to " + buyer.getAddress(),
                business.transferFrom(app.getAddress(), buyer.getAddress(), 2, app, null, null));
        send(business, "publish property 3 at 99.00", business.publish(3, "99.00", app, null, null));

        // ownerOf(1, 3) covers ids 1 to 3, so after the transfer above it should print app, buyer
        // and app addresses.
        String owners = business.invokeContract(business.ownerOf(1, 3, app, null, null)).polling().getRet();
        System.out.println("ownerOf(1, 3): " + Arrays.toString(business.decodeResult(owners, String[].class)));
        String metas = business.invokeContract(business.queryMeta(1, 3, app, null, null)).polling().getRet();
        System.out.println("queryMeta(1, 3): " + Arrays.toString(business.decodeResult(metas, String[].class)));
    }

    /**
     * polling waits for the receipt and throws RequestException if the call fails, so a failing
     * step stops main before its line is printed.
     */
    private static void send(PropertyBusiness business, String step, Transaction tx) throws Exception {
        String txHash = business.invokeContract(tx).polling().getTxHash();
        System.out.println(step + ": done in " + txHash);
    }
}
