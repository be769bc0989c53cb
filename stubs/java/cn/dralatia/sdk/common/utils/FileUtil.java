/*
 * Stand-in (stubs/) for the chain platform's client SDK: file helpers.
 */
package cn.dralatia.sdk.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /** Opens the file at path; the caller closes the stream. */
    public static InputStream readFileAsStream(String path) throws IOException {
        return new FileInputStream(path);
    }
}
