/*
 * Stand-in (stubs/) for the chain platform's client SDK: a permission operation carried by a
 * proposal, {"method":"createRole","role":r} or {"method":"grant","role":r,"address":a}.
 */
package cn.dralatia.sdk.bvm.operate;

import com.google.gson.JsonObject;

public class PermissionOperation {
    final JsonObject json;

    private PermissionOperation(JsonObject json) {
        this.json = json;
    }

    public static class PermissionBuilder {
        private final JsonObject json = new JsonObject();

        public PermissionBuilder createRole(String role) {
            json.addProperty("method", "createRole");
            json.addProperty("role", role);
            return this;
        }

        public PermissionBuilder grant(String role, String address) {
            json.addProperty("method", "grant");
            json.addProperty("role", role);
            json.addProperty("address", address);
            return this;
        }

        public PermissionOperation build() {
            return new PermissionOperation(json);
        }
    }
}
