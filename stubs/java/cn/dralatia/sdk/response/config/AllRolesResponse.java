/*
 * Stand-in (stubs/) for the chain platform's client SDK: the roles that governance has created.
 */
package cn.dralatia.sdk.response.config;

import java.util.List;

public class AllRolesResponse {
    private final List<String> roles;

    public AllRolesResponse(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "AllRolesResponse{roles=" + roles + "}";
    }
}
