/*
 * Stand-in (stubs/) for the chain platform's client SDK: decodes the return values that the
 * stand-in node writes into receipts.
 */
package cn.dralatia.sdk.common.utils;

import cn.dralatia.sdk.bvm.OperationResult;
import cn.dralatia.sdk.bvm.Result;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class Decoder {
    private static final Gson GSON = new Gson();

    /** An HVM ret is the hex of the result's UTF-8 JSON; a void call gives null. */
    public static <T> T decodeHVM(String ret, Class<T> type) {
        if (ret == null || ret.isEmpty() || "null".equals(ret)) {
            return null;
        }
        return GSON.fromJson(new String(ByteUtil.fromHex(ret), StandardCharsets.UTF_8), type);
    }

    /** A BVM ret is the JSON of a Result. */
    public static Result decodeBVM(String ret) {
        return GSON.fromJson(ret, Result.class);
    }

    /** The ret of an executed proposal: a JSON list with one OperationResult per operation. */
    public static List<OperationResult> decodeBVMResult(String ret) {
        return GSON.fromJson(ret, new TypeToken<List<OperationResult>>() { }.getType());
    }
}
