/*
 * Holds one genesis property entry and serializes it to JSON with a shared Gson instance. The
 * constructor converts the numeric entity ID and the owner address into the encoded string forms
 * kept in the fields, and toJson writes all five instance fields.
 */
package com.pelralin.property.business.tool;

import cn.dralatia.sdk.common.utils.ByteUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PropertyAccount {
    /**
     * Because this field is static, Gson leaves it out when serializing, and setGson swaps it for
     * every instance at once.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private String entityID;
    private long createTime;
    private String metaData;
    private int status;
    private String owner;

    /**
     * ByteBuffer writes big-endian, so 1 becomes seven zero bytes followed by 0x01.
     */
    public static byte[] longToBytes(long l) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(l);
        return buffer.array();
    }

    public PropertyAccount(long entityID, long createTime, String metaData, int status, String owner) {
        this.entityID = ByteUtil.base64(ByteUtil.longToBytes(entityID));
        this.createTime = createTime;
        this.metaData = metaData;
        this.status = status;
        // The owner is stored as the hex of the address text's UTF-8 bytes, not of the address
        // value; for example, the characters 0x become 3078.
        this.owner = ByteUtil.toHex(owner.getBytes(StandardCharsets.UTF_8));
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Gson getGson() {
        return gson;
    }

    public static void setGson(Gson gson) {
        PropertyAccount.gson = gson;
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
