/*
 * Packs the nested Contract class alone into a jar whose manifest names it as main class, then
 * deploys that jar on a new TestChain before each test. The tests drive the contract through
 * Client, which sends string arguments signed by the deployer and decodes each result as a String.
 * Every method in a test reuses the same contract address, so entries committed by one call are
 * what the next call reads. Most checks compare a result's toString text, so element order in
 * these strings is part of each assertion.
 */
package cn.dralatia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.service.ServiceManager;

import com.pelralin.property.TestChain;
import com.pelralin.property.business.BaseBusiness;
import com.pelralin.property.business.tool.CommonTool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HyperMap, HyperTable and Logger inside a deployed contract, across several calls. */
class HyperCollectionsTest {
    /** The contract under test: every method returns what it saw as text. */
    public static class Contract extends BaseContract {
        /**
         * The log test expects each line as "level Contract: message", so the logger's output
         * names the simple class name.
         */
        private static final Logger log = Logger.getLogger(Contract.class);

        @StoreField(hvmType = 4)
        private HyperMap<String, String> map;

        @StoreField
        private HyperTable table;

        /**
         * Three puts plus putAll of one more entry leave four keys, so the first test expects "4".
         */
        public String fill() {
            map.put("a", "1");
            map.put("b", "2");
            map.put("c", "3");
            Map<String, String> more = new TreeMap<>();
            more.put("d", "4");
            map.putAll(more);
            return String.valueOf(map.size());
        }

        /** Each operation once on the committed entries, then the views with the pending changes. */
        public String edit() {
            // Traced on fill's entries: get a gives 1, and put a 10 returns the old 1. containsKey
            // is true for b and false for z. putIfAbsent b returns the existing 2, while
            // putIfAbsent e returns null and adds e. remove(c, 9) is false because c holds 3, then
            // remove(c, 3) is true. remove d returns 4, which leaves a, b and e, size 3.
            List<Object> r = new ArrayList<>(Arrays.<Object>asList(map.get("a"), map.put("a", "10"),
                    map.containsKey("b"), map.containsKey("z"), map.putIfAbsent("b", "x"), map.putIfAbsent("e", "5"),
                    map.remove("c", "9"), map.remove("c", "3"), map.remove("d"), map.size()));
            // The views already reflect this call's pending changes and list keys in sorted order.
            // seekKeySet("b") starts at the first key not below b, giving [b, e], while "bb" gives
            // [e]. containsValue sees the new 10 and no longer sees the removed 3.
            r.addAll(Arrays.asList(map.keySet(), map.values(), entries(map.entrySet()), map.seekKeySet("b"),
                    map.seekValues("b"), entries(map.seekEntrySet("b")), map.seekKeySet("bb"),
                    map.containsValue("10"), map.containsValue("3")));
            return r.toString();
        }

        /** Removes stored keys and puts them again in the same call. */
        public String reput() {
            // Each key was stored by earlier calls, yet removing it first makes the following put
            // and putIfAbsent return null rather than the old value. The test expects "null null"
            // and afterwards reads 20 and 50.
            map.remove("b");
            String put = map.put("b", "20");
            map.remove("e");
            return put + " " + map.putIfAbsent("e", "50");
        }

        /** Reads and removes, then drops the pending changes. */
        public String discard() {
            map.get("a");
            map.remove("b");
            // reset drops the pending removal of b, so the next read still lists a, b and e.
            map.reset();
            return "";
        }

        public String nullify() {
            map.get("a");
            // Putting null returns the previous 10. The key stays, so read then shows [a, b, e]
            // with values [null, 20, 50] and size 3.
            return map.put("a", null);
        }

        public String read() {
            return map.keySet() + " " + map.values() + " " + map.size();
        }

        /**
         * Writes go through three paths: the table, a Row, and a Row's column family. Row cg is
         * created by its first put. r3's value contains '@', which values may hold though names
         * may not.
         */
        public String tableFill() {
            table.put("r1", "cf", "a", "1");
            HyperTable.Row r1 = table.getRow("r1");
            r1.put("cf", "b", "2");
            r1.getColFam("cg").put("a", "3");
            table.put("r2", "cf", "a", "4");
            table.put("r3", "cf", "a", "v@x");
            return "";
        }

        public String tableRead() {
            HyperTable.Row r1 = table.getRow("r1");
            HyperTable.ColumnFamily cg = r1.getColFam("cg");
            // Expected results, in order: 2, 1, 3 and v@x, then null for the missing column z.
            // Rows, column families and columns list in sorted order. seekRows("r15") gives [r2,
            // r3] because r15 sorts between r1 and r2.
            return Arrays.asList(table.get("r1", "cf", "b"), r1.get("cf", "a"), cg.get("a"), table.get("r3", "cf", "a"),
                    table.get("r1", "cf", "z"), table.containsKey("r1", "cf", "a"), cg.containsKey("z"),
                    table.containsRow("r2"), table.containsRow("r9"), r1.containsColFam("cg"), r1.containsColFam("cx"),
                    names(table.rows()), names(table.colFams("r1")), names(table.cols("r1", "cf")),
                    names(table.seekRows("r2")), names(table.seekRows("r15"))).toString();
        }

        public String tableRemove() {
            table.remove("r1", "cf", "a");
            table.removeRow("r2");
            // Removing cg's only column makes cg vanish from colFams("r1"), and removing column a
            // leaves cf with [b]. The expected result is "[r1, r3] [cf] [b]".
            table.getRow("r1").getColFam("cg").remove("a");
            return names(table.rows()) + " " + names(table.colFams("r1")) + " " + names(table.cols("r1", "cf"));
        }

        public String writeWhileIterating() {
            // The row iterator is opened before the put in the same call. Its next call after the
            // put is expected to throw ConcurrentModificationException.
            Iterator<String> rows = table.rows().iterator();
            rows.next();
            table.put("r4", "cf", "a", "5");
            try {
                rows.next();
                return "no exception";
            } catch (ConcurrentModificationException e) {
                return "ConcurrentModificationException";
            }
        }

        /**
         * Used only by the name-guard test: '@' in a row or column name is refused, and so is an
         * empty column family name.
         */
        public String tablePut(String row, String colFam, String col) {
            table.put(row, colFam, col, "v");
            return "";
        }

        /** A table that is no contract field has a blank name. */
        public String detachedTable() {
            // A HyperTable built with new, rather than held in a stored field, fails on first
            // access with the blank-name message.
            return new HyperTable().get("r", "cf", "c");
        }

        public String log() {
            // One call per level, from critical down to debug. The null message is printed as the
            // text "null".
            log.critical("c");
            log.error("e");
            log.warning("w");
            log.notice("n");
            log.info("i");
            log.debug(null);
            return "";
        }

        /**
         * Renders each entry as key=value, so entry views compare as text such as [b=2, e=5].
         */
        private static String entries(Collection<Map.Entry<String, String>> entries) {
            List<String> r = new ArrayList<>();
            for (Map.Entry<String, String> e : entries) {
                r.add(e.getKey() + "=" + e.getValue());
            }
            return r.toString();
        }

        /**
         * Copies any Iterable into a list so that its toString shows the names in iteration order.
         */
        private static List<String> names(Iterable<String> names) {
            List<String> r = new ArrayList<>();
            for (String n : names) {
                r.add(n);
            }
            return r;
        }
    }

    /** Calls a contract method with string arguments and decodes its string result. */
    static class Client extends BaseBusiness {
        Client(ProviderManager manager) {
            super(manager);
        }

        String call(TestChain chain, String contract, String method, String... args) throws RequestException {
            InvokeDirectlyParams.ParamBuilder params = new InvokeDirectlyParams.ParamBuilder(method);
            for (String arg : args) {
                params.addString(arg);
            }
            // Arguments are added in order as strings, and the transaction is signed by the
            // chain's deployer. TestChain.call throws RequestException when the contract call
            // fails.
            return TestChain.call(this, createTx(params.build(), contract, chain.deployer, null, null), String.class);
        }
    }

    private TestChain chain;
    private Client client;
    private String contract;

    @BeforeEach
    void deploy(@TempDir Path dir) throws Exception {
        // The manifest must carry a version for the main-class attribute to be written, and its
        // main class points the node at Contract.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Contract.class.getName());
        // Turns the binary class name into the path of its class file, with '.' replaced by '/'
        // and ".class" appended. The same path is used for the jar entry and the resource lookup.
        String entry = Contract.class.getName().replace('.', '/') + ".class";
        Path jar = dir.resolve("collections.jar");
        try (OutputStream file = Files.newOutputStream(jar);
             JarOutputStream out = new JarOutputStream(file, manifest);
             InputStream in = Contract.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            byte[] buffer = new byte[4096];
            // Copies the compiled class bytes in chunks of up to 4096 bytes until read reports the
            // end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Each TestChain points at a new node path, so each test starts with an empty contract
        // state.
        chain = new TestChain();
        client = new Client(chain.manager);
        contract = CommonTool.deployContract(chain.deployer, jar.toString(), ServiceManager.getContractService(chain.manager));
    }

    private String call(String method, String... args) throws RequestException {
        return client.call(chain, contract, method, args);
    }

    private String fails(String method, String... args) {
        // Returns the message of the RequestException that the failing call must throw, so tests
        // can compare the contract's error text exactly.
        return assertThrows(RequestException.class, () -> call(method, args)).getMessage();
    }

    @Test
    void mapOperationsAndViewsAcrossCalls() throws Exception {
        assertEquals("4", call("fill"));
        // edit runs on the four entries that fill committed in the previous call; the trace is at
        // edit's list.
        assertEquals("[1, 1, true, false, 2, null, false, true, 4, 3, [a, b, e], [10, 2, 5], [a=10, b=2, e=5], "
                + "[b, e], [2, 5], [b=2, e=5], [e], true, false]", call("edit"));
        assertEquals("[a, b, e] [10, 2, 5] 3", call("read"));
        // After reput, read shows b and e with their new values 20 and 50, and the key set is
        // unchanged.
        assertEquals("null null", call("reput"));
        assertEquals("[a, b, e] [10, 20, 50] 3", call("read"));
        call("discard");
        assertEquals("[a, b, e] [10, 20, 50] 3", call("read"));
        assertEquals("10", call("nullify"));
        assertEquals("[a, b, e] [null, 20, 50] 3", call("read"));
    }

    @Test
    void tableOperationsAndIterationAcrossCalls() throws Exception {
        call("tableFill");
        assertEquals("[2, 1, 3, v@x, null, true, false, true, false, true, false, [r1, r2, r3], [cf, cg], [a, b], "
                + "[r2, r3], [r2, r3]]", call("tableRead"));
        assertEquals("[r1, r3] [cf] [b]", call("tableRemove"));
        // The put in writeWhileIterating happens between two next calls on the same iterator.
        assertEquals("ConcurrentModificationException", call("writeWhileIterating"));
    }

    @Test
    void tableRefusesSeparatorAndBlankNames() {
        // The message text, including its spelling and quoting, must match the contract's
        // exception text exactly.
        String blank = "HyperTable can only be initialized when it is declared as a field of contract with "
                + "@Storefield, and the field can not be null or \"\"";
        assertEquals("the field can not contains @", fails("tablePut", "a@b", "cf", "c"));
        assertEquals("the field can not contains @", fails("tablePut", "r", "cf", "c@"));
        assertEquals(blank, fails("tablePut", "r", "", "c"));
        assertEquals(blank, fails("detachedTable"));
    }

    @Test
    void contractLogsAtSixLevels() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The contract's log lines are read from System.err, so the stream is swapped for a buffer
        // during the call. The finally block restores it even if the call throws.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            call("log");
        } finally {
            System.setErr(err);
        }
        List<String> lines = new ArrayList<>();
        for (String line : out.toString("UTF-8").split("\\R")) {
            // Keeps only lines that contain " Contract: ", which drops any other output written to
            // stderr during the call.
            if (line.contains(" Contract: ")) {
                lines.add(line);
            }
        }
        assertEquals(Arrays.asList("critical Contract: c", "error Contract: e", "warning Contract: w",
                "notice Contract: n", "info Contract: i", "debug Contract: null"), lines);
    }
}
