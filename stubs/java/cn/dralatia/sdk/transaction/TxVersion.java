/*
 * Stand-in (stubs/) for the chain platform's client SDK: a transaction format version such as
 * "3.1".
 */
package cn.dralatia.sdk.transaction;

public final class TxVersion {
    private final String version;

    private TxVersion(String version) {
        this.version = version;
    }

    /** Parses "major.minor"; anything else throws IllegalArgumentException. */
    public static TxVersion convertTxVersion(String version) {
        if (version == null || !version.matches("\\d+\\.\\d+")) {
            throw new IllegalArgumentException("illegal tx version: " + version);
        }
        return new TxVersion(version);
    }

    @Override
    public String toString() {
        return version;
    }
}
