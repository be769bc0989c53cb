/*
 * Stand-in (stubs/) for the chain platform's contract VM: a property record (owner and metadata)
 * as the VM hands it to a contract. setOwner writes through to the running call's ledger.
 */
package cn.dralatia.contract.property;

import cn.dralatia.core.Ledger;

public class PropertyV1 {
    private final byte[] contractAddress;
    private final byte[] id;
    private String owner;
    private final String metaData;

    /** Made by the VM for the property stored under id in the contract at contractAddress. */
    public PropertyV1(byte[] contractAddress, byte[] id, String owner, String metaData) {
        this.contractAddress = contractAddress;
        this.id = id;
        this.owner = owner;
        this.metaData = metaData;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        Ledger.putProperty(contractAddress, id, owner, metaData);
        this.owner = owner;
    }

    public String getMetaData() {
        return metaData;
    }
}
