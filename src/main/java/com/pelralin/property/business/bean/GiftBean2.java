/*
 * Same shape as GiftBean1 but bound to a BlindBoxContract: invoke passes from, to and id to that
 * contract's transferFrom and returns null. The fields have no setters and stay as the constructor
 * set them.
 */
package com.pelralin.property.business.bean;

import cn.dralatia.contract.BaseInvoke;

import com.pelralin.property.BlindBoxContract;

public class GiftBean2 implements BaseInvoke<Void, BlindBoxContract> {

    private String from;
    private String to;
    private long id;


    public GiftBean2(String from, String to, long id) {
        this.from = from;
        this.to = to;
        this.id = id;
    }

    @Override
    public Void invoke(BlindBoxContract contract) {

        contract.transferFrom(from,to,id);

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
