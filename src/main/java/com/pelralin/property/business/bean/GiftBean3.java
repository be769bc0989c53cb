/*
 * Holds from, to and id for a LevelPropertyContract; invoke forwards them to transferFrom in that
 * order and always returns null, since the invocation reports no result.
 */
package com.pelralin.property.business.bean;

import cn.dralatia.contract.BaseInvoke;

import com.pelralin.property.LevelPropertyContract;

public class GiftBean3 implements BaseInvoke<Void, LevelPropertyContract> {

    private String from;
    private String to;
    private long id;


    public GiftBean3(String from, String to, long id){
        this.from = from;
        this.to = to;
        this.id = id;
    }

    @Override
    public Void invoke(LevelPropertyContract contract) {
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
