/*
 * Stand-in (stubs/) for the chain platform's client SDK: a config operation carried by a proposal,
 * {"method":"setFilterEnable","enable":b} or {"method":"setFilterRules","rules":[NsFilterRule...]}.
 */
package cn.dralatia.sdk.bvm.operate;

import cn.dralatia.sdk.bvm.operate.params.NsFilterRule;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class ConfigOperation {
    final JsonObject json;

    private ConfigOperation(JsonObject json) {
        this.json = json;
    }

    public static class ConfigBuilder {
        private final JsonObject json = new JsonObject();

        public ConfigBuilder setFilterEnable(boolean enable) {
            json.addProperty("method", "setFilterEnable");
            json.addProperty("enable", enable);
            return this;
        }

        public ConfigBuilder setFilterRules(List<NsFilterRule> rules) {
            json.addProperty("method", "setFilterRules");
            json.add("rules", new Gson().toJsonTree(rules));
            return this;
        }

        public ConfigOperation build() {
            return new ConfigOperation(json);
        }
    }
}
