/*
 * Stand-in (stubs/) for the chain platform's client SDK: the latest governance proposal.
 */
package cn.dralatia.sdk.response.config;

public class ProposalResponse {
    private final Proposal proposal;

    public ProposalResponse(Proposal proposal) {
        this.proposal = proposal;
    }

    public Proposal getProposal() {
        return proposal;
    }

    public static class Proposal {
        private final int id;

        public Proposal(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
