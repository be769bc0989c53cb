/*
 * Stand-in (stubs/) for the chain platform's contract VM: the host that deploys contract classes
 * and runs one call at a time. Each call gets a fresh instance whose @StoreField fields are wired
 * from the ledger; the call's writes go to a working copy of the contract's ledger, which is
 * committed only when the call succeeds and is not simulated.
 */
package cn.dralatia.core;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.contract.BaseInvoke;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContractHost {
    static {
        String lib = System.getProperty("hvm.native.lib");
        if (lib == null) {
            throw new IllegalStateException("the system property hvm.native.lib is not set");
        }
        System.load(lib);
    }

    private static final Gson gson = new Gson();
    private static final Map<String, Class<?>> classes = new HashMap<>();
    private static final Map<String, String> deployers = new HashMap<>();

    private interface Call {
        Object run(Object contract) throws Exception;
    }

    private ContractHost() {
    }

    /** Deploys contractClass at address: runs its constructor once and stores its fields. */
    public static synchronized void deploy(String address, Class<?> contractClass, String deployer) {
        if (classes.containsKey(address)) {
            throw new IllegalStateException("contract " + address + " already exists");
        }
        classes.put(address, contractClass);
        deployers.put(address, deployer);
        try {
            run(address, deployer, new Call() {
                public Object run(Object contract) {
                    return null;
                }
            }, false);
        } catch (Exception e) {
            classes.remove(address);
            deployers.remove(address);
            throw new IllegalStateException("deploying " + contractClass.getName() + " failed: " + e, e);
        }
    }

    /**
     * Runs a public method found by name and exact parameter types; returns its result.
     * Unknown method: throws NoSuchMethodException("method <name> does not exist").
     * A contract exception is rethrown unwrapped (its message is the contract's). Commits only on
     * success and when !simulate.
     */
    public static synchronized Object invoke(String address, String origin, String method,
                                             Class<?>[] types, final Object[] args, boolean simulate) throws Exception {
        final Method m;
        try {
            m = contractClass(address).getMethod(method, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException("method " + method + " does not exist");
        }
        if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
            throw new NoSuchMethodException("method " + method + " does not exist");
        }
        return run(address, origin, new Call() {
            public Object run(Object contract) throws Exception {
                return m.invoke(contract, args);
            }
        }, simulate);
    }

    /** Runs bean.invoke(contractInstance) under the same rules. */
    public static synchronized Object invoke(String address, String origin,
                                             final BaseInvoke<?, ?> bean, boolean simulate) throws Exception {
        return run(address, origin, new Call() {
            @SuppressWarnings("unchecked")
            public Object run(Object contract) {
                return ((BaseInvoke<Object, Object>) bean).invoke(contract);
            }
        }, simulate);
    }

    private static Class<?> contractClass(String address) {
        Class<?> type = classes.get(address);
        if (type == null) {
            throw new IllegalArgumentException("contract " + address + " does not exist");
        }
        return type;
    }

    private static Object run(String address, String origin, Call call, boolean simulate) throws Exception {
        Class<?> type = contractClass(address);
        byte[] addr = address.getBytes(StandardCharsets.UTF_8);
        Ledger.begin(addr);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object contract = constructor.newInstance();
            setBase(contract, "origin", origin);
            setBase(contract, "deployer", deployers.get(address));
            setBase(contract, "contractAddress", addr);
            List<Field> fields = storeFields(type);
            for (Field f : fields) {
                wire(contract, f, addr);
            }
            Object result = call.run(contract);
            for (Field f : fields) {
                store(contract, f, addr);
            }
            if (!simulate) {
                Ledger.commit();
            }
            return result;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (Exception) cause;
        } finally {
            Ledger.end();
            Natives.reset();
        }
    }

    private static void setBase(Object contract, String name, Object value) throws Exception {
        if (contract instanceof BaseContract) {
            Field f = BaseContract.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(contract, value);
        }
    }

    private static List<Field> storeFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(StoreField.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** Fills one field from the ledger: a map, a table, or a plain value stored as JSON. */
    private static void wire(Object contract, Field f, byte[] addr) throws Exception {
        String name = f.getName();
        if (HyperMap.class.isAssignableFrom(f.getType())) {
            HyperMap<?, ?> map = (HyperMap<?, ?>) f.getType().getDeclaredConstructor().newInstance();
            Type k = Object.class;
            Type v = Object.class;
            if (f.getGenericType() instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                k = args[0];
                v = args[1];
            }
            map.setkClass(k);
            map.setvClass(v);
            map.setFieldName(name);
            map.contractAddress = addr;
            map.ledgerKeyPrefix = Ledger.MAP + name + ":";
            String size = Ledger.read(addr, map.getSizeKey());
            map.setSize(size == null ? 0 : Integer.parseInt(size));
            f.set(contract, map);
        } else if (f.getType() == HyperTable.class) {
            HyperTable table = new HyperTable();
            table.setContractAddress(addr);
            table.setName(name);
            table.setOnCommited(false);
            f.set(contract, table);
        } else {
            String json = Ledger.read(addr, Ledger.FIELD + name);
            if (json != null) {
                f.set(contract, gson.fromJson(json, f.getGenericType()));
            }
        }
    }

    /** Writes one field back to the call's ledger copy after the call returned. */
    private static void store(Object contract, Field f, byte[] addr) throws Exception {
        Object value = f.get(contract);
        if (f.getType() == HyperTable.class) {
            return;
        }
        if (HyperMap.class.isAssignableFrom(f.getType())) {
            HyperMap<?, ?> map = (HyperMap<?, ?>) value;
            if (map != null && map.isUpdated()) {
                for (Map.Entry<String, Object> e : map.modified().entrySet()) {
                    Object v = e.getValue();
                    Ledger.write(addr, e.getKey(), v == Ledger.deleteValue ? null : map.gson.toJson(v));
                }
            }
            return;
        }
        Ledger.write(addr, Ledger.FIELD + f.getName(), value == null ? null : gson.toJson(value, f.getGenericType()));
    }
}
