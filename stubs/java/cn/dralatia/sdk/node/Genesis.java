/*
 * Stand-in (stubs/) for the chain platform's node: the genesis settings the node starts from,
 * read from ./genesis.toml. Only chain_id under [genesis] and the [genesis.alloc] balances are
 * used; every other key and table is skipped.
 */
package cn.dralatia.sdk.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Genesis {
    private static final Pattern HEADER = Pattern.compile("\\[([\\w.]+)]");
    private static final Pattern ALLOC = Pattern.compile("\"([^\"]+)\"\\s*=\\s*\"?(\\d+)\"?");

    private String chainId;
    private final Map<String, BigInteger> alloc = new LinkedHashMap<>();

    /** Parses ./genesis.toml when present, else gives an empty Genesis. */
    public static Genesis load() {
        Genesis genesis = new Genesis();
        File file = new File("genesis.toml");
        if (!file.isFile()) {
            return genesis;
        }
        // Same default charset as the writer; the keys read here are ASCII.
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String table = "";
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                Matcher header = HEADER.matcher(line);
                if (header.matches()) {
                    table = header.group(1);
                } else if (table.equals("genesis") && line.matches("chain_id\\s*=.*")) {
                    genesis.chainId = line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
                } else if (table.equals("genesis.alloc") && !line.isEmpty() && !line.startsWith("#")) {
                    Matcher entry = ALLOC.matcher(line);
                    if (!entry.matches()) {
                        throw new IllegalArgumentException("genesis.toml: bad alloc line: " + line);
                    }
                    genesis.alloc.put(entry.group(1), new BigInteger(entry.group(2)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return genesis;
    }

    /** The chain_id, or null when absent. */
    public String getChainId() {
        return chainId;
    }

    /** Address to balance, in file order. */
    public Map<String, BigInteger> getAlloc() {
        return alloc;
    }
}
