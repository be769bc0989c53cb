/*
 * Stand-in (stubs/) for the chain platform's client SDK: a namespace filter rule. Once the filter
 * is on, a transaction to an address in "to" on a VM in "vm" ("*" for all) is allowed only from
 * holders of one of "authorizedRoles".
 */
package cn.dralatia.sdk.bvm.operate.params;

import java.util.List;

public class NsFilterRule {
    private List<String> authorizedRoles;
    private List<String> vm;
    private List<String> to;

    public void setAuthorizedRoles(List<String> authorizedRoles) {
        this.authorizedRoles = authorizedRoles;
    }

    public void setVm(List<String> vm) {
        this.vm = vm;
    }

    public void setTo(List<String> to) {
        this.to = to;
    }
}
