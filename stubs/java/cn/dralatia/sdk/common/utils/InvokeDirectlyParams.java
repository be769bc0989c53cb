/*
 * Stand-in (stubs/) for the chain platform's client SDK: the method name and typed arguments of a
 * direct contract call. The payload is the hex of the UTF-8 JSON
 * {"method":name,"types":[Java type names],"args":[each argument as JSON]}.
 */
package cn.dralatia.sdk.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class InvokeDirectlyParams {
    private static final Gson GSON = new Gson();
    private static final Class<?>[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class};

    private String method;
    private List<String> types = new ArrayList<>();
    private List<JsonElement> args = new ArrayList<>();

    private InvokeDirectlyParams() {
    }

    public String getMethodName() {
        return method;
    }

    /** The recorded parameter types, resolved through the given class loader. */
    public Class<?>[] getParamTypes(ClassLoader loader) throws ClassNotFoundException {
        Class<?>[] classes = new Class<?>[types.size()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = typeOf(types.get(i), loader);
        }
        return classes;
    }

    /** The arguments, each read from its JSON as its type from getParamTypes. */
    public Object[] getParams(Class<?>[] classes) {
        Object[] values = new Object[classes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = GSON.fromJson(args.get(i), classes[i]);
        }
        return values;
    }

    /** The transaction payload. */
    public String encode() {
        return ByteUtil.toHex(GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
    }

    /** Reverses encode. */
    public static InvokeDirectlyParams decode(String payload) {
        InvokeDirectlyParams params = GSON.fromJson(new String(ByteUtil.fromHex(payload), StandardCharsets.UTF_8),
                InvokeDirectlyParams.class);
        if (params == null || params.method == null || params.types == null || params.args == null
                || params.types.size() != params.args.size()) {
            throw new IllegalArgumentException("illegal invoke payload");
        }
        return params;
    }

    private static Class<?> typeOf(String name, ClassLoader loader) throws ClassNotFoundException {
        for (Class<?> c : PRIMITIVES) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return Class.forName(name, false, loader);
    }

    public static class ParamBuilder {
        private final InvokeDirectlyParams params = new InvokeDirectlyParams();

        public ParamBuilder(String method) {
            params.method = method;
        }

        public ParamBuilder addlong(long value) {
            return addObject(long.class, value);
        }

        public ParamBuilder addint(int value) {
            return addObject(int.class, value);
        }

        public ParamBuilder addLong(Long value) {
            return addObject(Long.class, value);
        }

        public ParamBuilder addboolean(boolean value) {
            return addObject(boolean.class, value);
        }

        public ParamBuilder addString(String value) {
            return addObject(String.class, value);
        }

        /** Records the argument as the given type, which the contract method must declare. */
        public ParamBuilder addObject(Class<?> type, Object value) {
            params.types.add(type.getName());
            params.args.add(GSON.toJsonTree(value));
            return this;
        }

        public InvokeDirectlyParams build() {
            return params;
        }
    }
}
