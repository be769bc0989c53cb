/*
 * Stand-in (stubs/) for the chain platform's client SDK: hands out the services of a provider
 * manager.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.provider.ProviderManager;

public class ServiceManager {
    public static AccountService getAccountService(ProviderManager manager) {
        return new AccountService(manager);
    }

    public static DIDService getDIDService(ProviderManager manager) {
        return new DIDService(manager);
    }

    public static TxService getTxService(ProviderManager manager) {
        return new TxService(manager);
    }

    public static ContractService getContractService(ProviderManager manager) {
        return new ContractService(manager);
    }

    public static ConfigService getConfigService(ProviderManager manager) {
        return new ConfigService(manager);
    }
}
