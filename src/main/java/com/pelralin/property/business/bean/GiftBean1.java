/*
 * Carries one transfer's from address, to address and id, and applies it to a PropertyContract by
 * calling transferFrom with those three values in that order. The Void result is always null, and
 * getters expose the fields.
 */
package com.pelralin.property.business.bean;

import cn.dralatia.contract.BaseInvoke;

import com.pelralin.property.PropertyContract;

public class GiftBean1 implements BaseInvoke<Void, PropertyContract> {

    private String from;
    private String to;
    private long id;

    public GiftBean1(String from, String to, long id){
        this.from = from;
        this.to = to;
        this.id = id;
    }

    @Override
    public Void invoke(PropertyContract propertyContract) {
        propertyContract.transferFrom(from, to, id);
        return null;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getId() {
        return id;
    }

}
