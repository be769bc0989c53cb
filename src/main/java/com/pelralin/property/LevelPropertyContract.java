/*
 * Keeps a registry of numbered properties, each with an owner and metadata. The deployer grants
 * emit and app permissions. Emit holders create properties. App holders move properties for
 * others, set prices, and record merge and origin targets. Every lookup passes the numeric id
 * through ByteUtil.longToBytes into getProperty0, and each mutating method checks the caller's
 * permission before it touches any property. Permissions live in emitPermission and appPermission,
 * prices in priceMap, and merge and origin targets in mergeMap and originMap. Approval and balance
 * calls of HPC721Metadata do nothing or return fixed values.
 */
package com.pelralin.property;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.common.utils.ByteUtil;
import cn.dralatia.common.utils.StringUtil;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.contract.property.HPC721Metadata;
import cn.dralatia.contract.property.PropertyV1;
import cn.dralatia.core.NestedMap;

public class LevelPropertyContract extends BaseContract implements HPC721Metadata {

    @StoreField
    private String owner;

    /**
     * Accounts allowed to emit properties. Revoking removes the entry, so the checks below only
     * test for a non-null value.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> emitPermission;

    /**
     * Accounts allowed to transfer for others and to publish, merge and store origin targets. As
     * with emitPermission, an entry is present only while granted.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> appPermission;

    /**
     * Price string per property id, written by the publish methods. A later publish for the same
     * id overwrites the earlier price.
     */
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> priceMap;

    /**
     * Target recorded for each merged id. Its presence blocks merging that id again, and
     * queryMergeTarget reads it.
     */
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> mergeMap;

    /**
     * Origin target recorded per id by mergeOrigin. Like mergeMap, each id can be written only
     * once.
     */
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> originMap;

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
     * Throws for an unknown id instead of returning null, so callers never receive a missing
     * owner.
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
        // Rejects ranges whose end would reach Long.MAX_VALUE. For example, startID =
        // Long.MAX_VALUE - 5 with count 5 gives 5 <= 5 and throws. A negative count fails when the
        // array is created.
        if (Long.MAX_VALUE - startID <= count) {
            throw new RuntimeException("the param count is illegal");
        }
        String[] result = new String[count];
        int index = 0;
        // Slots fill in id order. The first missing id aborts the call, so no partially filled
        // array is returned.
        for (long i = startID; i < startID + count; i++) {
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(i));
            if (property == null) {
                throw new RuntimeException("the property " + i + " is not exist");
            }
            // Rebuilds the owner string from its bytes in the default charset rather than
            // returning the stored reference.
            result[index] = new String( property.getOwner().getBytes() );
            index++;
        }
        return result;
    }

    /**
     * Range read of metadata. It uses the same bounds rule and all-or-nothing behaviour as the
     * range ownerOf.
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
            // Converts the stored metadata to its bytes and back into a new String for the result
            // slot.
            result[index] = new String(property.getMetaData().getBytes());
            index++;
        }
        return result;
    }

    @Override
    public void transferFrom(String from, String to, long id) {
        // Passes if the origin account is moving its own property, or holds app permission. For
        // example, origin A moving from A passes. Origin B moving from A passes only if
        // appPermission has B.
        if (!from.equals(getOriginFrom()) &&
                appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to transfer");
        }
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        // Even a permitted operator cannot move a property that from does not currently own.
        if (!from.equals(property.getOwner())) {
            throw new RuntimeException("the property owner is not belong to from");
        }
        property.setOwner(to);
    }

    /**
     * Runs the same permission, existence and ownership checks as the single transferFrom and has
     * the same effect.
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
     * Each id goes to the recipient at the same index. Ownership is checked per entry at its turn,
     * so a repeated id fails on its second occurrence unless the first recipient was from itself.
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
            // An exception at a later index stops the loop after the earlier entries have already
            // had setOwner called.
            property.setOwner(tos[i]);
        }
    }

    @Override
    public void transferFrom(String from, String to, long id, byte[] calldata) {
        // The calldata is ignored; the call reduces to the three-argument transfer.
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
        // No operator approvals exist, so this always answers false.
        return false;
    }

    @Override
    public String name() {
        return "level";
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
     * Requires emit permission, a non-empty owner and non-null meta. An empty meta string is
     * accepted. The id, owner and meta bytes are handed to emit0.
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
        // All three arrays must be the same length so that ids[i], owners[i] and metas[i] describe
        // one property.
        if (idLen != owners.length || idLen != metas.length) {
            throw new RuntimeException("the param count is illegal");
        }
        for (int i = 0; i < idLen; i++) {
            String owner = owners[i];
            String meta = metas[i];
            // Entries are validated one at a time just before emitting. An invalid entry at index
            // i stops the call after i earlier emits.
            if (StringUtil.checkEmpty(owner) || meta == null) {
                throw new RuntimeException("the emit param is illegal");
            }
            byte[] identity = ByteUtil.longToBytes(ids[i]);
            emit0(identity, owner, meta.getBytes());
        }
    }

    /**
     * Emits count consecutive ids, all with the same owner and metadata.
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
        // The metadata is encoded once, and the same byte array is passed for every id in the
        // range.
        byte[] metaBytes = meta.getBytes();
        for (long i = startID; i < startID + count; i++) {
            byte[] identity = ByteUtil.longToBytes(i);
            emit0(identity, owner, metaBytes);
        }
    }

    /**
     * Needs app permission, a non-empty price and an existing property before the price is stored.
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
     * Pairs ids[i] with prices[i]. Each entry's price and existence are checked just before its
     * write.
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
     * Gives every id in the range the same price, under the same bounds rule as the other range
     * methods.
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
        // Only the deployer may grant or revoke. This check uses getOrigin, whereas the other
        // methods check getOriginFrom.
        if (!getOrigin().equals(getDeployer())) {
            throw new RuntimeException("the account has no permission to grant permission");
        }
        // Type 1 addresses emit permission and type 2 app permission. Any other value throws
        // without changing state.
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
     * Checks run in a fixed order: deployer gives 0, then emit 1, then app 2, otherwise -1. An
     * account holding both permissions reports 1.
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

    /**
     * Each group idss[i] is merged into targets[i]. Every id must exist and not already appear in
     * mergeMap.
     */
    public void merge(Long [][] idss, String[] targets) {
        if (appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to merge");
        }
        int len = targets.length;
        if (idss.length != len) {
            throw new RuntimeException("the param count is illegal");
        }
        // merged properties are handed over to the zero address
        String black = "0000000000000000000000000000000000000000";
        for (int i = 0; i < len; i++) {
            Long[] ids = idss[i];
            String target = targets[i];
            for (Long id : ids) {
                PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
                if (property == null) {
                    throw new RuntimeException("the property " + id + " is not exist");
                }
                String v = mergeMap.get(id);
                // Because each merged id is recorded right away, listing the same id twice in one
                // call fails at its second occurrence.
                if (v != null) {
                    throw new RuntimeException("the property " + id + " has been merged");
                }
                // Ownership moves to the zero address before the target is recorded.
                property.setOwner(black);
                mergeMap.put(id, target);
            }
        }
    }

    /**
     * Records targets[i] as the origin target of ids[i] without changing ownership. Each id
     * accepts only one record.
     */
    public void mergeOrigin(Long[] ids, String[] targets) {
        if (appPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to store origin");
        }
        int len = targets.length;
        if (ids.length != len) {
            throw new RuntimeException("the param count is illegal");
        }
        for (int i = 0; i < len; i++) {
            Long id = ids[i];
            String target = targets[i];
            PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
            if (property == null) {
                throw new RuntimeException("the property " + id + " is not exist");
            }
            String v = originMap.get(id);
            if (v != null) {
                throw new RuntimeException("the property " + id + " has stored origin properties");
            }
            originMap.put(id, target);
        }
    }

    /**
     * Throws rather than returning null when the id has never been merged.
     */
    public String queryMergeTarget(Long id) {
        String v = mergeMap.get(id);
        if (v == null) {
            throw new RuntimeException("the property " + id + " has not been merged");
        }
        return v;
    }

    /**
     * Throws when no origin target has been stored for the id.
     */
    public String queryOriginTarget(Long id) {
        String v = originMap.get(id);
        if (v == null) {
            throw new RuntimeException("the property " + id + " has not origin properties");
        }
        return v;
    }
}
