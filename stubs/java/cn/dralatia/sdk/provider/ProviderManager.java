/*
 * Stand-in (stubs/) for the chain platform's client SDK: the providers of a client and the chain
 * ID it builds transactions for.
 */
package cn.dralatia.sdk.provider;

import cn.dralatia.sdk.node.LocalNode;

import java.util.Arrays;
import java.util.List;

public class ProviderManager {
    private final List<HttpProvider> providers;
    private String chainID;

    private ProviderManager(HttpProvider... providers) {
        this.providers = Arrays.asList(providers);
    }

    public static ProviderManager createManager(HttpProvider... providers) {
        return new ProviderManager(providers);
    }

    /** A manager without a node, for work that needs only the chain ID. */
    public static ProviderManager emptyManager() {
        return new ProviderManager();
    }

    /** Takes the chain ID from the node; does nothing without providers. */
    public void setLocalChainID() {
        if (!providers.isEmpty()) {
            chainID = node().getChainID();
        }
    }

    public String getChainID() {
        return chainID;
    }

    public void setChainID(String chainID) {
        this.chainID = chainID;
    }

    /** The node of the first provider. */
    public LocalNode node() {
        if (providers.isEmpty()) {
            throw new IllegalStateException("the manager has no provider");
        }
        return providers.get(0).getNode();
    }
}
