/*
 * Deploys a contract jar: the file is read into an HVM deploy transaction sent from the given
 * account, signed by that account, and the call waits for confirmation before returning the new
 * contract address.
 */
package com.pelralin.property.business.tool;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.FileUtil;
import cn.dralatia.sdk.service.ContractService;
import cn.dralatia.sdk.transaction.Transaction;

public class CommonTool {
    public static String deployContract(Account account, String jarPath, ContractService contractService) throws Exception {
        Transaction tx = new Transaction.HVMBuilder(account.getAddress())
                .deploy(FileUtil.readFileAsStream(jarPath)).build();
        tx.sign(account);
        return contractService.deploy(tx).send().pollingConfirmed().getContractAddress();
    }
}
