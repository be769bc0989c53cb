/*
 * Manages numbered properties through BaseContract's getProperty0 and emit0, using each long id
 * converted by ByteUtil.longToBytes as the storage key. The deployer grants accounts either emit
 * permission, which lets them create properties, or app permission, which lets them set prices in
 * priceMap, move properties for other owners and open blind boxes. Every ownership change first
 * checks that the property exists and that `from` owns it, and only then calls setOwner on the
 * PropertyV1. The range overloads walk a run of consecutive ids and throw on the first id that is
 * missing.
 */
package com.pelralin.property;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.common.utils.ByteUtil;
import cn.dralatia.common.utils.StringUtil;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.contract.property.HPC721Metadata;
import cn.dralatia.contract.property.PropertyV1;
import cn.dralatia.core.NestedMap;

public class BlindBoxContract extends BaseContract implements HPC721Metadata {
    public static final int STATUS_UNPUBLISHED = 0x0000;
    public static final int STATUS_ONSALE = 0x0001;
    public static final int STATUS_LOCK = 0x0002;
    public static final int STATUS_OUTSALE = 0x0003;
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> mergeMap;
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> originMap;
    @StoreField
    private String owner;
    /**
     * Any entry for an account grants emit rights, and revoking deletes the entry rather than
     * storing false.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> emitPermission;
    /**
     * Any entry lets the account publish prices, transfer properties for other owners and open
     * blind boxes.
     */
    @StoreField(hvmType = 4)
    private NestedMap<String, Boolean> appPermission;
    /**
     * Maps a property id to the price string last set by publish; the string is stored as given,
     * without any parsing.
     */
    @StoreField(hvmType = 4)
    private NestedMap<Long, String> priceMap;

    @Override
    public void eventTransfer(String from, String to, long id) {

    }

    @Override
    public void eventApproval(String owner, String approved, long id) {

    }

    @Override
    public void eventApprovalForAll(String owner, String operator, boolean approved) {

    }

    @Override
    public long balanceOf(String owner) {
        return -1;
    }

    /**
     * A missing id causes an exception, so this method never returns null for an absent property.
     */
    @Override
    public String ownerOf(long id) {
        PropertyV1 property = getProperty0(ByteUtil.longToBytes(id));
        if (property == null) {
            throw new RuntimeException("the property " + id + " is not exist");
        }
        return property.getOwner();
    }

    /**
     * Rejects ranges where startID + count would reach or pass Long.MAX_VALUE. For example,
     * startID = Long.MAX_VALUE - 5 with count 5 fails because 5 <= 5, which keeps the loop bound
     * from overflowing. A count of 0 returns an empty array, and a single missing id aborts the
     * whole query.
     */
    public String[] ownerOf(long startID, int count){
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
            result[index] = new String(property.getOwner().getBytes());
            index++;
        }
        return result;
    }

    /**
     * Uses the same range check and failure on missing ids as the owner range query, but returns
     * each property's metadata string.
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

    /**
     * The caller named by getOriginFrom must either be `from` itself or hold app permission. Even
     * with app permission, the property must actually belong to `from`.
     */
    @Override
    public void transferFrom(String from, String to, long id) {
        if (!from.equals(getOriginFrom()) && appPermission.get(getOriginFrom()) == null) {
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
     * Runs the same permission, existence and ownership checks as the single transferFrom and has
     * the same effect.
     */
    public void gift(String from, String to, long id) {
        if (!from.equals(getOriginFrom()) && appPermission.get(getOriginFrom()) == null) {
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
     * Each element is checked inside the loop, so a bad id at index 2 is found only after the ids
     * at indexes 0 and 1 have already been given new owners in this call.
     */
    public void transferFrom(String from, String[] tos, long[] ids) {
        if (!from.equals(getOriginFrom()) && appPermission.get(getOriginFrom()) == null) {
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

            property.setOwner(tos[i]);
        }
    }

    /**
     * The calldata is ignored, and the call delegates to the three-argument transfer with all its
     * checks.
     */
    @Override
    public void transferFrom(String from, String to, long id, byte[] calldata) {
        this.transferFrom(from, to, id);
    }

    @Override
    public void approve(String to, long id) {

    }

    @Override
    public String getApproved(long id) {
        return null;
    }

    @Override
    public void setApprovalForAll(String operator, boolean approved) {

    }

    @Override
    public boolean isApprovedForAll(String owner, String operator) {
        return false;
    }

    @Override
    public String name() {
        return "blindBox";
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
     * Needs emit permission, a non-empty owner and non-null metadata; empty metadata is accepted.
     * The metadata is stored as bytes in the platform default charset.
     */
    public void emitProperty(long id, String owner, String meta) {
        if (emitPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to emit");
        }
        if (StringUtil.checkEmpty(owner) || meta == null) {
            throw new RuntimeException("the emit param is illegal");
        }
        byte[] identity = ByteUtil.longToBytes(id);
        this.emit0(identity, owner, meta.getBytes());
    }

    /**
     * All three arrays must have the same length, and each element is validated just before it is
     * emitted.
     */
    public void emitProperty(long[] ids, String[] owners, String[] metas) {
        if (emitPermission.get(getOriginFrom()) == null) {
            throw new RuntimeException("the account has no permission to emit");
        }

        int idLen = ids.length;
        if (idLen != owners.length || idLen != metas.length) {
            throw new RuntimeException("the param count is illegal");
        }

        for (int i = 0; i < idLen; i++) {
            String owner = owners[i];
            String meta = metas[i];
            if (StringUtil.checkEmpty(owner) || meta == null) {
                throw new RuntimeException("the emit param is illegal");
            }
            byte[] identity = ByteUtil.longToBytes(ids[i]);
            this.emit0(identity, owner, meta.getBytes());
        }
    }


    /**
     * Emits count consecutive ids that share one owner and one metadata byte array, which is
     * encoded once. For example, startID 100 with count 3 emits ids 100, 101 and 102.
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

        byte[] metaBytes = meta.getBytes();

        for (long i = startID; i < startID + count; i++) {
            byte[] identity = ByteUtil.longToBytes(i);
            this.emit0(identity, owner, metaBytes);
        }
    }

    /**
     * Needs app permission, a non-empty price and an existing property; a later call overwrites
     * the earlier price for that id.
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
     * The ids and prices are paired by index; an empty price or a missing id stops the loop at
     * that element.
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
     * Uses the same overflow guard as the other range methods, then gives every id in the run the
     * same price.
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

    /**
     * Only allowed when getOrigin equals the deployer; note this check uses getOrigin while the
     * other methods use getOriginFrom. Type 1 controls emit permission, type 2 controls app
     * permission, and any other type throws.
     */
    public void grantPermission(String target, int permissionType, boolean grant) {
        if (!getOrigin().equals(getDeployer())) {
            throw new RuntimeException("the account has no permission to grant permission");
        }
        switch (permissionType) {
            case 1: {
                if (grant) {
                    emitPermission.put(target, true);
                } else {
                    emitPermission.remove(target);
                }
                break;
            }

            case 2: {
                if (grant) {
                    appPermission.put(target, true);
                } else {
                    appPermission.remove(target);
                }
                break;
            }
            default: throw new RuntimeException("invalid permission type");
        }
    }

    /**
     * Checks in priority order, so the deployer returns 0 and an account holding both permissions
     * returns 1. Returns -1 when the account has no permission.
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
     * Unlike transferFrom, being `from` is not enough here; the caller must hold app permission.
     * Each ids[i] must be owned by `from` before it moves to tos[i].
     */
    public void openBlindBox(String from, String[] tos, long[] ids) {
        if (appPermission.get(getOriginFrom()) == null) {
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

            property.setOwner(tos[i]);
        }
    }
}
