/*
 * Sets up role-based access control on a running chain through two governance proposals. rbac
 * connects over HTTP and passes a proposal that creates the accountManager role and grants it to
 * one address. It prints all roles, then passes a second proposal that turns filtering on and
 * installs a rule naming that role. completeProposal drives each proposal through propose, vote
 * and execute. invokeBVMContract signs and sends each single step and waits for its receipt, so
 * the steps run in order.
 */
package com.pelralin.property.business.tool;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.bvm.OperationResult;
import cn.dralatia.sdk.bvm.Result;
import cn.dralatia.sdk.bvm.operate.BuiltinOperation;
import cn.dralatia.sdk.bvm.operate.ConfigOperation;
import cn.dralatia.sdk.bvm.operate.PermissionOperation;
import cn.dralatia.sdk.bvm.operate.ProposalOperation;
import cn.dralatia.sdk.bvm.operate.params.NsFilterRule;
import cn.dralatia.sdk.common.utils.Decoder;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.DefaultHttpProvider;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.response.ReceiptResponse;
import cn.dralatia.sdk.response.config.AllRolesResponse;
import cn.dralatia.sdk.response.config.ProposalResponse;
import cn.dralatia.sdk.service.AccountService;
import cn.dralatia.sdk.service.ConfigService;
import cn.dralatia.sdk.service.ContractService;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.Transaction;

import java.util.ArrayList;
import java.util.List;

public class RBACTool {
    /**
     * genesisAccounts holds account JSON strings, not addresses. Each one is parsed with
     * fromAccountJson, and the first one both proposes and executes.
     */
    public static void rbac(String url, String[] genesisAccounts, String grantAddress) throws Exception {
        DefaultHttpProvider defaultHttpProvider = new DefaultHttpProvider.Builder().setUrl(url).build();
        ProviderManager providerManager = ProviderManager.createManager(defaultHttpProvider);
        AccountService accountService = ServiceManager.getAccountService(providerManager);
        ConfigService configService = ServiceManager.getConfigService(providerManager);
        ContractService contractService = ServiceManager.getContractService(providerManager);
        // 创建accountManager角色
        BuiltinOperation opt = new ProposalOperation.ProposalBuilder()
                .createForPermission(new PermissionOperation.PermissionBuilder()
                        .createRole("accountManager").build(),
                        new PermissionOperation.PermissionBuilder().grant("accountManager", grantAddress).build())
                .build();
        // Both permission operations travel in one proposal, so creating the role and granting it
        // happen in a single execute call.
        completeProposal(opt, genesisAccounts, accountService, contractService, configService);

        Thread.sleep(1000);
        AllRolesResponse allRolesResponse = configService.getAllRoles().send();
        System.out.println(allRolesResponse);
        // 设置鉴权规则
        ArrayList<NsFilterRule> rules = new ArrayList<>();
        NsFilterRule rule = new NsFilterRule();
        List<String> authorizedRoles = new ArrayList<>();
        authorizedRoles.add("accountManager");
        rule.setAuthorizedRoles(authorizedRoles);
        List<String> vms = new ArrayList<>();
        vms.add("*");
        rule.setVm(vms);
        List<String> tos = new ArrayList<>();
        tos.add("0x0000000000000000000000000000000000000000");
        rule.setTo(tos);
        rules.add(rule);


        // Enabling the filter and setting its rules are two config operations in one proposal, so
        // both take effect in the same execute call.
        BuiltinOperation ruleOpt = new ProposalOperation.ProposalBuilder()
                .createForConfig(new ConfigOperation.ConfigBuilder()
                                .setFilterEnable(true).build(),
                        new ConfigOperation.ConfigBuilder()
                                .setFilterRules(rules).build())
                .build();

        completeProposal(ruleOpt, genesisAccounts, accountService, contractService, configService);
    }

    /**
     * accountJsons must be non-empty, since index 0 proposes and executes. Returns the message of
     * the first decoded operation result, or null if execution returned none.
     */
    public static String completeProposal(BuiltinOperation opt, String[] accountJsons, AccountService accountService, ContractService contractService, ConfigService configService) throws RequestException {
        // 使用第一个创世账户发起提案
        invokeBVMContract(opt, accountService.fromAccountJson(accountJsons[0]), contractService);
        // Reads the proposal the node currently reports and takes it to be the one just created.
        // It can be read right away because invokeBVMContract already waited for the proposal's
        // receipt.
        ProposalResponse.Proposal prop = configService.getProposal().send().getProposal();
        // 所有创世账户投赞同票
        for (String accountJson : accountJsons) {
            // The proposer votes too, since the loop covers every account, including index 0.
            invokeBVMContract(new ProposalOperation.ProposalBuilder().vote(prop.getId(), true).build(),
                    accountService.fromAccountJson(accountJson), contractService);
        }
        // 使用第一个创世账户执行提案
        Result result = invokeBVMContract(new ProposalOperation.ProposalBuilder().execute(prop.getId()).build(),
                accountService.fromAccountJson(accountJsons[0]), contractService);
        System.out.println(result.getRet());
        List<OperationResult> resultList = Decoder.decodeBVMResult(result.getRet());
        for (OperationResult or : resultList) {
            System.out.println(or.getCode() + ":" + or.getMsg());
        }
        if (resultList.size() > 0) {
            return resultList.get(0).getMsg();
        }
        return null;
    }

    /**
     * Builds a BVM transaction from the account's address, signs it with that account, and blocks
     * in polling until a receipt arrives. The receipt's return data is decoded into a Result and
     * printed before returning.
     */
    public static Result invokeBVMContract(BuiltinOperation opt, Account acc, ContractService contractService) throws RequestException {
        Transaction transaction = new Transaction.BVMBuilder(acc.getAddress()).invoke(opt).build();
        transaction.sign(acc);
        ReceiptResponse receiptResponse = contractService.invoke(transaction).send().polling();
        Result result = Decoder.decodeBVM(receiptResponse.getRet());
        System.out.println(result);
        return result;
    }
}
