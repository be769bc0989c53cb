/*
 * Stand-in (stubs/) for the chain platform's contract VM: the base of the ledger-backed
 * collections. The host binds each one to a contract field before a call and, after a successful
 * call, writes what modified() returns.
 */
package cn.dralatia.core;

import cn.dralatia.common.exception.HvmException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public abstract class HyperCollection<K> {
    protected String fieldName;
    protected int size;
    protected byte[] contractAddress;
    /** Prefix of the ledger keys of the entries; an entry's key follows it as JSON. */
    protected String ledgerKeyPrefix;
    protected Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    protected Hyperson hyperson = new Hyperson();

    abstract void setFieldName(String name);

    abstract void setSize(int i);

    /** Whether the call changed anything in this collection. */
    public abstract boolean isUpdated();

    /** Ledger key to new value (Ledger.deleteValue to delete), including the size key. */
    public abstract Map<String, Object> modified();

    public abstract void reset();

    /** Fails unless the host has bound this collection to a contract field. */
    protected void checkNull() {
        if (fieldName == null || contractAddress == null || ledgerKeyPrefix == null) {
            throw new HvmException(getClass().getSimpleName()
                    + " can only be used as a field of a contract with @StoreField");
        }
    }

    /** Ledger key that holds the number of entries. */
    protected String getSizeKey() {
        return Ledger.SIZE + fieldName;
    }
}
