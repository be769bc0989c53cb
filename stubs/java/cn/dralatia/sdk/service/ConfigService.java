/*
 * Stand-in (stubs/) for the chain platform's client SDK: reads the governance state (roles and
 * the latest proposal) of the node behind a ProviderManager.
 */
package cn.dralatia.sdk.service;

import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.request.Request;
import cn.dralatia.sdk.response.config.AllRolesResponse;
import cn.dralatia.sdk.response.config.ProposalResponse;

public class ConfigService {
    private final ProviderManager providerManager;

    public ConfigService(ProviderManager providerManager) {
        this.providerManager = providerManager;
    }

    public Request<AllRolesResponse> getAllRoles() {
        return new Request<>(() -> new AllRolesResponse(providerManager.node().governance().roles()));
    }

    /** Fails when no proposal was made yet. */
    public Request<ProposalResponse> getProposal() {
        return new Request<>(() -> new ProposalResponse(
                new ProposalResponse.Proposal(providerManager.node().governance().latestProposal())));
    }
}
