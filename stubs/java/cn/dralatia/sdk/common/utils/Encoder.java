/*
 * Stand-in (stubs/) for the chain platform's client SDK: encodes a contract jar as a deploy
 * payload, "fefffbcd" followed by the hex of the jar's bytes.
 */
package cn.dralatia.sdk.common.utils;

import cn.dralatia.sdk.transaction.TxVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class Encoder {
    /** The mark that starts every deploy payload. */
    public static final String DEPLOY_MAGIC = "fefffbcd";

    /** Reads the stream to its end, closes it and returns the deploy payload. */
    public static String encodeDeployJar(InputStream in, TxVersion version) {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return DEPLOY_MAGIC + ByteUtil.toHex(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
