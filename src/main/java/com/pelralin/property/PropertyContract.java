/*
 * Keeps a registry of numbered properties, each with an owner and metadata. The deployer assigns
 * emit and app permissions, emit holders create properties, and app holders transfer them for
 * others and attach prices. Each lookup turns the numeric id into bytes with ByteUtil.longToBytes
 * and passes them to getProperty0, and every mutating method checks the calling account before
 * touching a property. Granted accounts are kept in emitPermission and appPermission, and prices
 * in priceMap. Approval and balance calls of HPC721Metadata do nothing or return fixed values.
 */
package com.pelralin.property;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.common.utils.ByteUtil;
import cn.dralatia.common.utils.StringUtil;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.contract.property.HPC721Metadata;
import cn.dralatia.contract.property.PropertyV1;
import cn.dralatia.core.NestedMap;

public class PropertyContract extends BaseContract implements HPC721Metadata {

    @StoreField
    private String owner;

    /**
     * Emit-permission holders. Revocation deletes the key, so a non-null lookup means granted.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> emitPermission;

    /**
     * App-permission holders, who may move others' properties and set prices. An entry exists only
     * while granted.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> appPermission;

    /**
     * Latest price string per property id. Publishing again replaces it.
     */
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> priceMap;

    @Override
    public void eventTransfer(String from, String to, long tokenId) {
    }

    @Override
    public void eventApproval(String owner, String approved, long tokenId) {
    }

    @Override
    public void eventApprovalForAll(String owner, String operator, boolean approved) {
    }

    @Override
    public long balanceOf(String owner) {
        // unsupported
        return -1;
    }

    /**
     * A missing id throws rather than yielding null.
     */
    @Override
    public String ownerOf(long id) {
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        return property.getOwner();
    }

    public String[] ownerOf(long startID, int count) {
        // Refuses ranges that would reach Long.MAX_VALUE. For example, startID = Long.MAX_VALUE -
        // 3 with count 3 gives 3 <= 3 and throws.
        if (Long.MAX_VALUE - startID <= count) {
            throw new RuntimeException("the param count is illegal");
        }
        String[] result = new String[count];
        int index = 0;
        // Fills results in id order. Any missing id throws, so the caller gets either every owner
        // or nothing.
        for (long i = startID; i < startID + count; i++) {
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(i));
            if (property == null) {
                throw new RuntimeException("the property " + i + " is not exist");
            }
            result[index] = new String( property.getOwner().getBytes() );
            index++;
        }
        return result;
    }

    /**
     * Same range contract as the range ownerOf, returning each property's metadata as a new
     * String.
     */
    public String[] queryMeta(long startID, int count) {
        if (Long.MAX_VALUE - startID <= count) {
            throw new RuntimeException("the param count is illegal");
        }
        String[] result = new String[count];
        int index = 0;
        for (long i = startID; i < startID + count; i++) {
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(i));
            if (property == null) {
                throw new RuntimeException("the property " + i + " is not exist");
            }
            result[index] = new String(property.getMetaData().getBytes());
            index++;
        }
        return result;
    }

    @Override
    public void transferFrom(String from, String to, long id) {
        // The caller passes if the origin account is from itself or holds app permission.
        // Otherwise nothing is looked up.
        if (!from.equals(getOriginFrom()) &&
                appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to transfer");
        }
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        // An authorized operator still needs from to be the current owner.
        if (!from.equals(property.getOwner())) {
            throw new RuntimeException("the property owner is not belong to from");
        }
        property.setOwner(to);
    }

    /**
     * Performs the same checks and owner change as the three-argument transferFrom.
     */
    public void gift(String from, String to, long id) {
        if (!from.equals(getOriginFrom()) &&
                appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to transfer");
        }
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        if (!from.equals(property.getOwner())) {
            throw new RuntimeException("the property owner is not belong to from");
        }
        property.setOwner(to);
    }

    /**
     * ids[i] goes to tos[i]. A duplicate id fails on its second turn because its owner has already
     * changed, unless it was sent back to from.
     */
    public void transferFrom(String from, String[] tos, long[] ids) {
        if (!from.equals(getOriginFrom()) &&
                appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to transfer");
        }
        int idLen = ids.length;
        if (idLen != tos.length) {
            throw new RuntimeException("the param count is illegal");
        }
        for (int i = 0; i < idLen; i++) {
            long id = ids[i];
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
            if (property == null) {
                throw new RuntimeException("the property " + id + " is not exist");
            }
            if (!from.equals(property.getOwner())) {
                throw new RuntimeException("the property owner is not belong to from");
            }
            // A later failure leaves setOwner already called for the preceding entries.
            property.setOwner(tos[i]);
        }
    }

    @Override
    public void transferFrom(String from, String to, long id, byte[] calldata) {
        // The calldata is not used; the transfer is the plain three-argument one.
        transferFrom(from, to, id);
    }

    @Override
    public void approve(String to, long tokenId) {
        // unsupported
    }

    @Override
    public String getApproved(long tokenId) {
        // unsupported
        return null;
    }

    @Override
    public void setApprovalForAll(String operator, boolean approved) {
        // unsupported
    }

    @Override
    public boolean isApprovedForAll(String owner, String operator) {
        // unsupported
        return false;
    }

    @Override
    public String name() {
        return "business";
    }

    @Override
    public String symbol() {
        return null;
    }

    @Override
    public String uri(long id) {
        return null;
    }

    /**
     * The owner must be non-empty and meta non-null, though meta may be empty. emit0 then receives
     * the id bytes, owner and meta bytes.
     */
    public void emitProperty(long id, String owner, String meta) {
        if (emitPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to emit");
        }
        if (StringUtil.checkEmpty(owner) || meta == null) {
            throw new RuntimeException("the emit param is illegal");
        }
        byte[] identity = ByteUtil.longToBytes(id);
        emit0(identity, owner, meta.getBytes());
    }

    public void emitProperty(long[] ids, String[] owners, String[] metas) {
        if (emitPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to emit");
        }
        int idLen = ids.length;
        // ids, owners and metas are parallel arrays and must match in length.
        if (idLen != owners.length || idLen != metas.length) {
            throw new RuntimeException("the param count is illegal");
        }
        for (int i = 0; i < idLen; i++) {
            String owner = owners[i];
            String meta = metas[i];
            // Validation happens per entry, so an invalid entry at index i stops the call after i
            // emits.
            if (StringUtil.checkEmpty(owner) || meta == null) {
                throw new RuntimeException("the emit param is illegal");
            }
            byte[] identity = ByteUtil.longToBytes(ids[i]);
            emit0(identity, owner, meta.getBytes());
        }
    }

    /**
     * Emits count consecutive ids starting at startID, each with the same owner and metadata.
     */
    public void emitProperty(long startID, int count, String owner, String meta) {
        if (emitPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to emit");
        }
        if (Long.MAX_VALUE - startID <= count) {
            throw new RuntimeException("the param count is illegal");
        }
        if (StringUtil.checkEmpty(owner) || meta == null) {
            throw new RuntimeException("the emit param is illegal");
        }
        // The metadata bytes are computed once and reused for every emitted id.
        byte[] metaBytes = meta.getBytes();
        for (long i = startID; i < startID + count; i++) {
            byte[] identity = ByteUtil.longToBytes(i);
            emit0(identity, owner, metaBytes);
        }
    }

    /**
     * Publishing requires app permission, a non-empty price and an existing property.
     */
    public void publish(long id, String price) {
        if (appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to publish");
        }
        if (StringUtil.checkEmpty(price)) {
            throw new RuntimeException("the param price is illegal");
        }
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        priceMap.put(id, price);
    }

    /**
     * Each price is checked before its property is looked up, and each write happens only after
     * both checks pass.
     */
    public void publish(long[] ids, String[] prices) {
        if (appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to publish");
        }
        int idLen = ids.length;
        if (idLen != prices.length) {
            throw new RuntimeException("the param count is illegal");
        }
        for (int i = 0; i < idLen; i++) {
            long id = ids[i];
            String price = prices[i];
            if (StringUtil.checkEmpty(price)) {
                throw new RuntimeException("the param price is illegal");
            }
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
            if (property == null) {
                throw new RuntimeException("the property " + id + " is not exist");
            }
            priceMap.put(id, price);
        }
    }

    /**
     * Applies one price to a whole id range under the shared bounds rule.
     */
    public void publish(long startID, int count, String price) {
        if (appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to publish");
        }
        if (Long.MAX_VALUE - startID <= count) {
            throw new RuntimeException("the param count is illegal");
        }
        if (StringUtil.checkEmpty(price)) {
            throw new RuntimeException("the param price is illegal");
        }
        for (long id = startID; id < startID + count; id++) {
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
            if (property == null) {
                throw new RuntimeException("the property " + id + " is not exist");
            }
            priceMap.put(id, price);
        }
    }

    public void grantPermission(String target, int permissionType, boolean grant) {
        // Uses getOrigin, not getOriginFrom, and only the deployer passes.
        if (!getOrigin().equals(getDeployer())) {
            throw new RuntimeException("the account has no permission to grant permission");
        }
        // Type 1 addresses emit rights and type 2 app rights. Any other type throws before any
        // change.
        switch (permissionType) {
            case 1:
                if (grant) {
                    emitPermission.put(target, true);
                } else {
                    emitPermission.remove(target);
                }
                break;
            case 2:
                if (grant) {
                    appPermission.put(target, true);
                } else {
                    appPermission.remove(target);
                }
                break;
            default:
                throw new RuntimeException("invalid permission type");
        }
    }

    /**
     * The deployer is reported first as 0. An account with both permissions shows 1, and an
     * account with neither shows -1.
     */
    public int queryPermission(String target) {
        if (target.equals(getDeployer())) {
            return 0;
        } else if (emitPermission.get(target) != null && emitPermission.get(target)) {
            return 1;
        } else if (appPermission.get(target) != null && appPermission.get(target)) {
            return 2;
        } else {
            return -1;
        }
    }
}
