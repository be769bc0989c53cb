/*
 * Stand-in (stubs/) for the chain platform's contract VM: the non-fungible property interface
 * that property contracts implement.
 */
package cn.dralatia.contract.property;

public interface HPC721Metadata {
    void eventTransfer(String from, String to, long tokenId);

    void eventApproval(String owner, String approved, long tokenId);

    void eventApprovalForAll(String owner, String operator, boolean approved);

    long balanceOf(String owner);

    String ownerOf(long tokenId);

    void transferFrom(String from, String to, long tokenId);

    void transferFrom(String from, String to, long tokenId, byte[] calldata);

    void approve(String to, long tokenId);

    String getApproved(long tokenId);

    void setApprovalForAll(String operator, boolean approved);

    boolean isApprovedForAll(String owner, String operator);

    String name();

    String symbol();

    String uri(long tokenId);
}
