/*
 * Stand-in (stubs/) for the chain platform's contract VM: an in-memory ledger. Each contract has
 * a sorted map of key to JSON. A call works on a copy of its contract's map, which replaces the
 * committed one only when the host commits. Key spaces: F: plain fields, M:<field>: map entries
 * (the key as JSON follows), S: map sizes, T:<table>:<row>@<colFam>@<col> table cells,
 * P:<hex id> properties.
 */
package cn.dralatia.core;

import cn.dralatia.common.exception.HvmException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Ledger {
    /** A value in modified() that deletes its key. */
    public static final Object deleteValue = new Object();

    static final String FIELD = "F:";
    static final String MAP = "M:";
    static final String SIZE = "S:";
    static final String TABLE = "T:";
    static final String PROPERTY = "P:";

    private static final Gson gson = new Gson();
    private static final Map<String, TreeMap<String, String>> committed = new HashMap<>();
    private static String current;
    private static TreeMap<String, String> working;

    private Ledger() {
    }

    public static boolean containsKey(byte[] address, byte[] key) {
        return view(address).containsKey(new String(key, StandardCharsets.UTF_8));
    }

    /** The value under key decoded as type, or null when absent. */
    public static Object get(byte[] address, byte[] key, Type type) {
        String json = read(address, new String(key, StandardCharsets.UTF_8));
        return json == null ? null : gson.fromJson(json, type);
    }

    /** The owner and meta of the property with this 8-byte id, or null. */
    public static String[] getProperty(byte[] address, byte[] id) {
        String json = read(address, propertyKey(id));
        if (json == null) {
            return null;
        }
        JsonObject record = gson.fromJson(json, JsonObject.class);
        return new String[]{record.get("owner").getAsString(), record.get("meta").getAsString()};
    }

    public static void putProperty(byte[] address, byte[] id, String owner, String meta) {
        JsonObject record = new JsonObject();
        record.addProperty("owner", owner);
        record.addProperty("meta", meta);
        write(address, propertyKey(id), record.toString());
    }

    private static String propertyKey(byte[] id) {
        StringBuilder key = new StringBuilder(PROPERTY);
        for (byte b : id) {
            key.append(String.format("%02x", b & 0xff));
        }
        return key.toString();
    }

    static String read(byte[] address, String key) {
        return view(address).get(key);
    }

    /** Writes JSON under key in the running call's copy; null deletes the key. */
    static void write(byte[] address, String key, String json) {
        if (!name(address).equals(current)) {
            throw new HvmException("no call of this contract is running");
        }
        if (json == null) {
            working.remove(key);
        } else {
            working.put(key, json);
        }
    }

    /** The entries whose keys start with prefix, in key order (a copy). */
    static TreeMap<String, String> range(byte[] address, String prefix) {
        TreeMap<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> e : view(address).tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /** Starts a call of the contract: its writes go to a copy until commit. */
    static void begin(byte[] address) {
        current = name(address);
        TreeMap<String, String> data = committed.get(current);
        working = data == null ? new TreeMap<String, String>() : new TreeMap<>(data);
    }

    static void commit() {
        committed.put(current, working);
    }

    static void end() {
        current = null;
        working = null;
    }

    private static TreeMap<String, String> view(byte[] address) {
        String name = name(address);
        if (name.equals(current)) {
            return working;
        }
        TreeMap<String, String> data = committed.get(name);
        return data == null ? new TreeMap<String, String>() : data;
    }

    private static String name(byte[] address) {
        return new String(address, StandardCharsets.UTF_8);
    }
}
