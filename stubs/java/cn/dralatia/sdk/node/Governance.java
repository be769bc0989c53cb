/*
 * Stand-in (stubs/) for the chain platform's node: the built-in proposal contract. Genesis
 * accounts propose, vote and execute; an executed proposal creates and grants roles or sets the
 * namespace filter, which permits() then applies to every transaction.
 */
package cn.dralatia.sdk.node;

import cn.dralatia.sdk.bvm.OperationResult;
import cn.dralatia.sdk.bvm.Result;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Governance {
    private static final Gson GSON = new Gson();

    private final Set<String> genesisAccounts = new HashSet<>();
    /** Role name to the addresses holding it. */
    private Map<String, Set<String>> roles = new LinkedHashMap<>();
    private boolean filterEnable;
    private JsonArray filterRules = new JsonArray();
    private final List<Proposal> proposals = new ArrayList<>();

    private static class Proposal {
        final JsonArray operations;
        final Map<String, Boolean> votes = new LinkedHashMap<>();
        boolean executed;

        Proposal(JsonArray operations) {
            this.operations = operations;
        }
    }

    public Governance(Collection<String> genesisAccounts) {
        for (String account : genesisAccounts) {
            this.genesisAccounts.add(normalize(account));
        }
    }

    /** Addresses compare without a 0x prefix, case-insensitively. */
    private static String normalize(String address) {
        if (address == null) {
            return "";
        }
        String a = address.toLowerCase();
        return a.startsWith("0x") ? a.substring(2) : a;
    }

    /**
     * Runs one BVM payload from the given sender and returns the receipt ret (a Result as JSON).
     * A refused step throws RuntimeException and changes nothing.
     */
    public synchronized String execute(String from, String payload) {
        String sender = normalize(from);
        if (!genesisAccounts.contains(sender)) {
            throw new RuntimeException("only genesis accounts can propose, vote or execute: " + from);
        }
        JsonObject op = JsonParser.parseString(payload).getAsJsonObject();
        String name = op.get("op").getAsString();
        if (name.equals("propose")) {
            proposals.add(new Proposal(op.getAsJsonArray("operations")));
            return GSON.toJson(new Result(String.valueOf(proposals.size())));
        }
        int id = op.get("id").getAsInt();
        if (id < 1 || id > proposals.size()) {
            throw new RuntimeException("proposal " + id + " does not exist");
        }
        Proposal proposal = proposals.get(id - 1);
        if (proposal.executed) {
            throw new RuntimeException("proposal " + id + " is already executed");
        }
        if (name.equals("vote")) {
            if (proposal.votes.containsKey(sender)) {
                throw new RuntimeException(from + " has already voted on proposal " + id);
            }
            proposal.votes.put(sender, op.get("agree").getAsBoolean());
            return GSON.toJson(new Result(String.valueOf(id)));
        }
        if (!name.equals("execute")) {
            throw new RuntimeException("unknown proposal operation " + name);
        }
        int yes = 0;
        for (boolean agree : proposal.votes.values()) {
            yes += agree ? 1 : 0;
        }
        if (yes * 2 <= genesisAccounts.size()) {
            throw new RuntimeException("proposal " + id + " has " + yes + " yes votes of "
                    + genesisAccounts.size() + ", more than half are needed");
        }
        String ret = GSON.toJson(apply(proposal.operations));
        proposal.executed = true;
        return GSON.toJson(new Result(ret));
    }

    /** Applies the operations in order on copies of the state and commits only if all succeed. */
    private List<OperationResult> apply(JsonArray operations) {
        Map<String, Set<String>> newRoles = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : roles.entrySet()) {
            newRoles.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        boolean newEnable = filterEnable;
        JsonArray newRules = filterRules;
        List<OperationResult> results = new ArrayList<>();
        for (JsonElement element : operations) {
            JsonObject o = element.getAsJsonObject();
            String method = o.get("method").getAsString();
            String msg;
            if (method.equals("createRole")) {
                String role = o.get("role").getAsString();
                if (newRoles.putIfAbsent(role, new HashSet<String>()) != null) {
                    throw new RuntimeException("role " + role + " already exists");
                }
                msg = "created role " + role;
            } else if (method.equals("grant")) {
                String role = o.get("role").getAsString();
                if (!newRoles.containsKey(role)) {
                    throw new RuntimeException("role " + role + " does not exist");
                }
                newRoles.get(role).add(normalize(o.get("address").getAsString()));
                msg = "granted role " + role + " to " + o.get("address").getAsString();
            } else if (method.equals("setFilterEnable")) {
                newEnable = o.get("enable").getAsBoolean();
                msg = "set filter enable " + newEnable;
            } else if (method.equals("setFilterRules")) {
                newRules = o.getAsJsonArray("rules");
                msg = "set " + newRules.size() + " filter rules";
            } else {
                throw new RuntimeException("unknown operation " + method);
            }
            results.add(new OperationResult(OperationResult.SUCCESS, msg));
        }
        roles = newRoles;
        filterEnable = newEnable;
        filterRules = newRules;
        return results;
    }

    /**
     * With the filter on, a transaction whose to and vm type match a rule is allowed only when its
     * sender holds one of the rule's authorized roles.
     */
    public synchronized boolean permits(String from, String to, String vmType) {
        if (!filterEnable) {
            return true;
        }
        String sender = normalize(from);
        for (JsonElement element : filterRules) {
            JsonObject rule = element.getAsJsonObject();
            List<String> vms = strings(rule, "vm");
            if (!strings(rule, "to").contains(normalize(to))
                    || !(vms.contains("*") || vms.contains(normalize(vmType)))) {
                continue;
            }
            JsonArray authorized = rule.has("authorizedRoles")
                    ? rule.getAsJsonArray("authorizedRoles") : new JsonArray();
            boolean allowed = false;
            for (JsonElement role : authorized) {
                Set<String> holders = roles.get(role.getAsString());
                allowed |= holders != null && holders.contains(sender);
            }
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /** The rule's list under key, normalized like addresses (lowercase, no 0x). */
    private static List<String> strings(JsonObject rule, String key) {
        List<String> list = new ArrayList<>();
        if (rule.has(key)) {
            for (JsonElement e : rule.getAsJsonArray(key)) {
                list.add(normalize(e.getAsString()));
            }
        }
        return list;
    }

    /** The names of the created roles, in creation order. */
    public synchronized List<String> roles() {
        return new ArrayList<>(roles.keySet());
    }

    /** The id of the latest proposal; throws IllegalStateException when there is none. */
    public synchronized int latestProposal() {
        if (proposals.isEmpty()) {
            throw new IllegalStateException("no proposal");
        }
        return proposals.size();
    }
}
