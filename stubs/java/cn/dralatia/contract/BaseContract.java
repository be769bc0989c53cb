/*
 * Stand-in (stubs/) for the chain platform's contract VM: the base of every contract. The host
 * (cn.dralatia.core.ContractHost) sets the private state below before each call.
 */
package cn.dralatia.contract;

import cn.dralatia.common.exception.HvmException;
import cn.dralatia.contract.property.PropertyV1;
import cn.dralatia.core.Ledger;

import java.nio.ByteBuffer;

public abstract class BaseContract {
    private String origin;
    private String deployer;
    private byte[] contractAddress;

    /** The sender of the running transaction. */
    protected String getOrigin() {
        return origin;
    }

    /** The sender of the running transaction, as getOrigin(). */
    protected String getOriginFrom() {
        return origin;
    }

    protected String getDeployer() {
        return deployer;
    }

    /** The property stored under the 8-byte id, or null when there is none. */
    protected PropertyV1 getProperty0(byte[] id) {
        String[] record = Ledger.getProperty(contractAddress, id);
        return record == null ? null : new PropertyV1(contractAddress, id, record[0], record[1]);
    }

    /** Creates a property; an id that exists already is refused. */
    protected void emit0(byte[] id, String owner, byte[] meta) {
        if (Ledger.getProperty(contractAddress, id) != null) {
            throw new HvmException("the property " + ByteBuffer.wrap(id).getLong() + " already exists");
        }
        Ledger.putProperty(contractAddress, id, owner, new String(meta));
    }
}
