/*
 * Stand-in (stubs/) for the chain platform's contract VM: the Java side of the native layer.
 * stubs/native/hvm.c forwards each native of HyperMap, HyperTable and Logger to a static method
 * here. Table cells live in the ledger under T:<table>:<row>@<colFam>@<col>.
 */
package cn.dralatia.core;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

final class Natives {
    private static final String[] LEVELS = {"critical", "error", "warning", "notice", "info", "debug"};
    private static final int PUT = 2;
    private static final Gson gson = new Gson();
    /** Open table iterators of the running call by name. */
    private static final Map<String, Iterator<String>> iterators = new HashMap<>();
    private static int iteratorCount;

    private Natives() {
    }

    @SuppressWarnings("unchecked")
    static String getLedgerKey(HyperMap<?, ?> map, Object key) {
        return ((HyperMap<Object, ?>) map).getLedgerKeyBefore(key);
    }

    /** Refuses blank names and names with "@" by HyperTable's own checks; put's value is exempt. */
    static void check(int type, String[] strings) throws Throwable {
        String[] names = strings;
        if (type == PUT && strings.length > 1) {
            names = new String[strings.length - 1];
            names[0] = strings[0];
            System.arraycopy(strings, 2, names, 1, strings.length - 2);
        }
        tableCheck("checkBlank", names);
        tableCheck("checkSeparator", names);
    }

    private static void tableCheck(String method, String[] names) throws Throwable {
        Method m = HyperTable.class.getDeclaredMethod(method, String[].class);
        m.setAccessible(true);
        try {
            m.invoke(new HyperTable(), (Object) names);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static String get(byte[] address, String table, String row, String colFam, String col) {
        String json = Ledger.read(address, cell(table, row, colFam, col));
        return json == null ? "" : gson.fromJson(json, String.class);
    }

    static void put(byte[] address, String table, String row, String colFam, String col, String value) {
        Ledger.write(address, cell(table, row, colFam, col), gson.toJson(value == null ? "" : value));
    }

    /** Whether any cell lies under prefix, which is a row or "row@colFam". */
    static boolean containsPrefix(byte[] address, String table, String prefix) {
        return !Ledger.range(address, Ledger.TABLE + table + ":" + prefix + "@").isEmpty();
    }

    static void delete(byte[] address, String table, String row, String colFam, String col) {
        Ledger.write(address, cell(table, row, colFam, col), null);
    }

    static void deleteRow(byte[] address, String table, String row) {
        for (String key : Ledger.range(address, Ledger.TABLE + table + ":" + row + "@").keySet()) {
            Ledger.write(address, key, null);
        }
    }

    static String rows(byte[] address, String table) {
        return open(address, Ledger.TABLE + table + ":", null);
    }

    static String colFams(byte[] address, String table, String row) {
        return open(address, Ledger.TABLE + table + ":" + row + "@", null);
    }

    static String cols(byte[] address, String table, String row, String colFam) {
        return open(address, Ledger.TABLE + table + ":" + row + "@" + colFam + "@", null);
    }

    /** An iterator after row: "@" + its name when row does not exist, else its name. */
    static String seekRows(byte[] address, String table, String row) {
        String name = open(address, Ledger.TABLE + table + ":", row);
        return containsPrefix(address, table, row) ? name : "@" + name;
    }

    /** The next name of the iterator, or "" at its end. */
    static String next(byte[] address, String table, String iterator, int type) {
        Iterator<String> names = iterators.get(iterator);
        if (names == null || !names.hasNext()) {
            iterators.remove(iterator);
            return "";
        }
        return names.next();
    }

    /** Forgets the iterators of the call that ended. */
    static void reset() {
        iterators.clear();
    }

    static void log(String className, String message, int level) {
        String name = level >= 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level);
        System.err.println(name + " " + className + ": " + message);
    }

    /** Names an iterator over the names that follow prefix in the ledger, after last when given. */
    private static String open(byte[] address, String prefix, String last) {
        TreeSet<String> names = new TreeSet<>();
        for (String key : Ledger.range(address, prefix).keySet()) {
            String rest = key.substring(prefix.length());
            int at = rest.indexOf('@');
            names.add(at < 0 ? rest : rest.substring(0, at));
        }
        String name = "itr" + (++iteratorCount);
        iterators.put(name, (last == null ? names : names.tailSet(last, false)).iterator());
        return name;
    }

    private static String cell(String table, String row, String colFam, String col) {
        return Ledger.TABLE + table + ":" + row + "@" + colFam + "@" + col;
    }
}
