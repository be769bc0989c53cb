/*
 * Holds one returned property: entity id and addr as byte arrays, metadata, a status code, owner
 * and updateFrom, all set once by the constructor. Only four of the fields have getters;
 * updateFrom and addr appear only in toString.
 */
package com.pelralin.property.business.property;

import java.util.Arrays;

/**
 * 返回单道具
 */
public class PropertyV1 {
    /**
     * Stored as passed, not copied: the constructor keeps the caller's array and getEntityID hands
     * out that same array, so a change made on either side shows in this object.
     */
    private byte[] entityID;
    private String metaData;
    private int status;
    private String owner;
    private String updateFrom;
    private byte[] addr;

    public PropertyV1(byte[] entityID, String metaData, int status, String owner, String updateFrom, byte[] addr) {
        this.entityID = entityID;
        this.metaData = metaData;
        this.status = status;
        this.owner = owner;
        this.updateFrom = updateFrom;
        this.addr = addr;
    }

    public byte[] getEntityID() {
        return entityID;
    }

    public String getMetaData() {
        return metaData;
    }

    public int getStatus() {
        return status;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Arrays.toString prints the two byte arrays element by element instead of their identity
     * hash.
     */
    @Override
    public String toString() {
        return "PropertyV1{" +
                "entityID=" + Arrays.toString(entityID) +
                ", metaData='" + metaData + '\'' +
                ", status=" + status +
                ", owner='" + owner + '\'' +
                ", updateFrom='" + updateFrom + '\'' +
                ", addr=" + Arrays.toString(addr) +
                '}';
    }
}
