/*
 * Stand-in (stubs/) for the chain platform's client SDK: the proposal operations. Payloads:
 * {"op":"propose","operations":[...]}, {"op":"vote","id":n,"agree":b} and {"op":"execute","id":n}.
 */
package cn.dralatia.sdk.bvm.operate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ProposalOperation extends BuiltinOperation {
    private final JsonObject json;

    private ProposalOperation(JsonObject json) {
        this.json = json;
    }

    @Override
    public String encode() {
        return json.toString();
    }

    public static class ProposalBuilder {
        private final JsonObject json = new JsonObject();

        public ProposalBuilder createForPermission(PermissionOperation... operations) {
            JsonArray list = new JsonArray();
            for (PermissionOperation operation : operations) {
                list.add(operation.json);
            }
            return propose(list);
        }

        public ProposalBuilder createForConfig(ConfigOperation... operations) {
            JsonArray list = new JsonArray();
            for (ConfigOperation operation : operations) {
                list.add(operation.json);
            }
            return propose(list);
        }

        private ProposalBuilder propose(JsonArray operations) {
            json.addProperty("op", "propose");
            json.add("operations", operations);
            return this;
        }

        public ProposalBuilder vote(int id, boolean agree) {
            json.addProperty("op", "vote");
            json.addProperty("id", id);
            json.addProperty("agree", agree);
            return this;
        }

        public ProposalBuilder execute(int id) {
            json.addProperty("op", "execute");
            json.addProperty("id", id);
            return this;
        }

        public ProposalOperation build() {
            return new ProposalOperation(json);
        }
    }
}
