/*
 * Presents one contract storage field as a java.util.Map whose entries live in the ledger under
 * per-key ledger keys, and buffers every change in memory until modified() turns it into one batch
 * of ledger writes. Reads try readCache first, then deleteCache, then the ledger. Writes land in
 * readCache, with new keys also going into writeCache, and removals go into deleteCache.
 * readCacheValueBackup keeps the key and value hash codes from when each entry was first seen, so
 * isUpdated and modified can detect values edited in place after get. put and remove keep the size
 * counter, which is emitted with the batch; reset drops the caches but keeps size.
 */
package cn.dralatia.core;

import cn.dralatia.common.exception.HvmException;
import cn.dralatia.common.utils.ObjectsUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HyperMap<K, V> extends HyperCollection<K> implements Map<K, V> {

    private final int MAX_BUFFER_SIZE = 16777216;

    /**
     * Keys whose value came from put rather than from a ledger read; every key here is also in
     * readCache, because put always writes both.
     */
    private HashMap<K, V> writeCache;
    /**
     * Keys removed in this call. None of them is ever also in readCache, because remove drops the
     * key there and put takes it out of here, so the entry views can overlay readCache without
     * bringing a removed key back.
     */
    private HashSet<K> deleteCache;
    /**
     * Current value of every key read or written so far; a hit here wins over the ledger, and a
     * null value stored by put still counts as present.
     */
    private HashMap<K, V> readCache;
    /**
     * Key and value hash codes as first seen; putIfAbsent keeps the first record, so a later put
     * or an in-place edit shows up as a different vCode.
     */
    private HashMap<K, KVHashcodeRecord> readCacheValueBackup;
    private int modCount;

    /**
     * Runtime types used to deserialize keys and values from ledger JSON; put also checks key
     * classes against kClass.
     */
    private Type kClass;
    private Type vClass;

    public HyperMap() {
        writeCache = new HashMap<>();
        readCache = new HashMap<>();
        readCacheValueBackup = new HashMap<>();
        deleteCache = new HashSet<>();
        size = 0;
        modCount = 0;
    }

    void setkClass(Type clazz) {
        this.kClass = clazz;
    }

    void setvClass(Type clazz) {
        this.vClass = clazz;
    }

    @Override
    void setFieldName(String name) {
        this.fieldName = name;
    }

    @Override
    void setSize(int i) {
        this.size = i;
    }

    protected native String getLedgerKey(K key);

    /**
     * Ledger key formed as the field's prefix followed by the key's JSON form.
     */
    protected String getLedgerKeyBefore(K key) {
        return ledgerKeyPrefix + gson.toJson(key);
    }

    /**
     * Turns an object with "key" and "value" members into a Node, decoding the key as kClass and
     * the value as vClass; a missing member yields null, and a null object yields null.
     */
    private Node<K, V> parseNode(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        K key;
        V value;

        JsonElement jsonElement = jsonObject.get("key");
        if (jsonElement != null) {
            key = gson.fromJson(jsonElement.toString(), kClass);
        } else {
            key = null;
        }

        jsonElement = jsonObject.get("value");
        if (jsonElement != null) {
            // Machine.lessTx28() picks the decoder: gson when it returns true, hyperson otherwise.
            if (Machine.lessTx28())
                value = gson.fromJson(jsonElement.toString(), vClass);
            else
                value = (V) hyperson.fromHyperson(jsonElement.toString(), vClass);
        } else {
            value = null;
        }

        return new Node<>(key, value);
    }

    /**
     * Reports pending changes without building the batch: any buffered put or remove counts, and
     * otherwise each first-seen record is compared with the current readCache value, with a null
     * value hashing as 0.
     */
    @Override
    public boolean isUpdated() {
        if (!writeCache.isEmpty()) {
            return true;
        }
        if (!deleteCache.isEmpty()) {
            return true;
        }

        for (Entry<K, KVHashcodeRecord> e : readCacheValueBackup.entrySet()) {
            V value = readCache.get(e.getKey());
            // A key hash that differs from the recorded one means the key object was mutated after
            // it was cached, which breaks its HashMap lookups, so this throws instead of
            // answering.
            if (e.getKey().hashCode() != e.getValue().kCode){
                throw new RuntimeException("modify keys in HyperMap by reference is not allowed");
            } else if (e.getValue().vCode != (value == null ? 0 : value.hashCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the batch keyed by ledger key: values whose hash changed since first seen, then
     * writeCache entries, then Ledger.deleteValue for each removed key, and finally size under
     * getSizeKey(). Example: the ledger holds a=1, get(a) records the hash of 1, and put(a, 2)
     * updates only readCache, so here hash(2) differs from the record and a->2 is emitted.
     */
    @Override
    public Map<String, Object> modified() {
        checkNull();
        HashMap<String, Object> updateMap = new HashMap<>();
        for (Entry<K, KVHashcodeRecord> e : readCacheValueBackup.entrySet()) {
            Object readCacheValue = readCache.get(e.getKey());
            if (e.getKey().hashCode() != e.getValue().kCode){
                throw new RuntimeException("modify keys in HyperMap by reference is not allowed");
            } else if (e.getValue().vCode != (readCacheValue == null ? 0 : readCacheValue.hashCode())) {
                updateMap.put(getLedgerKey(e.getKey()), readCacheValue);
            }
        }
        // A key can land in both passes, but with the same value, since put sets writeCache and
        // readCache together.
        for (Entry<K, V> e : writeCache.entrySet()) {
            updateMap.put(getLedgerKey(e.getKey()), e.getValue());
        }
        for (K key : deleteCache) {
            updateMap.put(getLedgerKey(key), Ledger.deleteValue);
        }
        updateMap.put(getSizeKey(), size);
        return updateMap;
    }

    /**
     * Discards every buffered read, write and removal; size and modCount keep their values.
     */
    @Override
    public void reset() {
        writeCache = new HashMap<>();
        readCache = new HashMap<>();
        readCacheValueBackup = new HashMap<>();
        deleteCache = new HashSet<>();
    }


    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Answers from the caches before asking the ledger: any readCache key is present even with a
     * null value, and a removed key is absent without a ledger lookup.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean containsKey(Object key) {
        if (readCache.containsKey(key)) {
            return true;
        }

        if (deleteCache.contains(key)) {
            return false;
        }

        return Ledger.containsKey(contractAddress, getLedgerKey((K) key).getBytes());
    }

    /**
     * Scans every entry through values(), which rebuilds the merged ledger-and-cache view, so the
     * cost grows with the whole map; a null argument matches an entry whose value is null.
     */
    @Override
    public boolean containsValue(Object value) {
        Collection<V> values = values();
        for (V v : values) {
            if (value == null) {
                if (v == null) {
                    return true;
                }
            } else {
                if (value.equals(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null keys give null. A readCache hit is returned as is; otherwise a removed key gives null
     * and any other key is fetched from the ledger.
     */
    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        if (key == null) {
            return null;
        }

        V value;

        if (this.readCache.containsKey(key)) {
            value = this.readCache.get(key);
        } else {
            if (deleteCache.contains(key)) {
                return null;
            }
            value = (V) Ledger.get(contractAddress, getLedgerKey((K) key).getBytes(), vClass);
        }

        // Only non-null results are cached, so a missing key goes to the ledger again on every
        // get; putIfAbsent keeps the hashes from the first read for change detection.
        if (value != null) {
            readCache.put((K) key, value);
            readCacheValueBackup.putIfAbsent((K) key, new KVHashcodeRecord(this, key.hashCode(), value.hashCode()));
        }

        return value;
    }

    /**
     * Stores the value and returns the previous one, growing size only when the key was absent.
     * The old value comes from writeCache for a key already put, from readCache for a key already
     * read, or from the ledger. A key already read is not added to writeCache; modified picks up
     * its change through the hash comparison.
     */
    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {

        //check the key
        if (key == null) {
            throw new UnsupportedOperationException("key shouldn't be null");
        }
        // The key's runtime class must be exactly kClass unless kClass is Object.class, so a
        // subclass instance is rejected.
        if (key.getClass() != kClass && kClass != Object.class) {
            throw new HvmException("key type is not match the generic key type");
        }

        V old = null;

        if (this.writeCache.containsKey(key)) {
            old = this.writeCache.put(key, value);
        } else if (this.readCache.containsKey(key)) {
            old = this.readCache.get(key);
        } else {
            // A key removed earlier in this call counts as absent, as it does in get.
            V dbOld = deleteCache.contains(key) ? null : (V) Ledger.get(contractAddress, getLedgerKey(key).getBytes(), vClass);
            // Size grows only when no value was found and containsKey also says absent.
            // containsKey still treats a removed key as absent here because deleteCache is cleared
            // only further down, so putting a removed key back counts it again.
            if (dbOld == null) {
                if (!containsKey(key)) {
                    size++;
                }
            }
            this.writeCache.put(key, value);
            old = dbOld;
        }

        modCount++;
        // Clearing the removal after the size check keeps deleteCache and readCache free of shared
        // keys.
        if (this.deleteCache.contains(key)) {
            deleteCache.remove(key);
        }

        // For a brand-new key the record holds the new value's hash, so that write reaches the
        // batch through writeCache rather than through the hash pass.
        if (value != null) {
            readCacheValueBackup.putIfAbsent(key,
                    new KVHashcodeRecord(this, key.hashCode(), value.hashCode()));
        } else {
            readCacheValueBackup.putIfAbsent(key,
                    new KVHashcodeRecord(this, key.hashCode(), 0));
        }
        readCache.put(key, value);

        return old;
    }


    /**
     * Reads the current value through get so it can be returned, then shrinks size if the key
     * existed. A non-null value proves the key existed; for a null value, containsKey decides. A
     * second remove therefore does not count twice, since the key is by then in deleteCache.
     */
    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        V old = get(key);

        if (old == null) {
            if (containsKey(key)) {
                size--;
            }
        } else {
            size--;
        }
        this.writeCache.remove(key);
        this.readCache.remove(key);
        this.readCacheValueBackup.remove(key);

        // The key is recorded as removed even when it was absent, so modified emits a delete for
        // it.
        this.deleteCache.add((K) key);

        return old;
    }

    /**
     * A key mapped to null counts as absent and gets overwritten; the result is the existing
     * non-null value, or null after a put.
     */
    @Override
    public V putIfAbsent(K key, V value) {
        V v = get(key);
        if (v == null) {
            v = put(key, value);
        }

        return v;
    }

    /**
     * Removes only when the current value equals the given one; matching on null also requires the
     * key to be present, so remove(k, null) on a missing key returns false.
     */
    @Override
    public boolean remove(Object key, Object value) {
        Object curValue = get(key);
        if (!ObjectsUtil.equals(curValue, value) ||
                (curValue == null && !containsKey(key))) {
            return false;
        }
        remove(key);
        return true;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each view is a wrapper whose contents are rebuilt from the ledger and caches on every
     * iteration or size call.
     */
    @Override
    public Set<K> keySet() {
        return new KeySet(this);
    }

    @Override
    public Collection<V> values() {
        return new Values(this);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new EntrySet(this);
    }

    /**
     * The seek views start at the ledger key of from and run in ledger-key order, including from
     * itself when present; a null from is rejected.
     */
    public Set<K> seekKeySet(K from) {
        if (from == null) {
            throw new UnsupportedOperationException("key shouldn't be null");
        }
        return new KeySet(this, from);
    }

    public Collection<V> seekValues(K from) {
        if (from == null) {
            throw new UnsupportedOperationException("key shouldn't be null");
        }
        return new Values(this, from);
    }

    public Set<Entry<K, V>> seekEntrySet(K from) {
        if (from == null) {
            throw new UnsupportedOperationException("key shouldn't be null");
        }
        return new EntrySet(this, from);
    }

    /**
     * Serializes only readCache, that is, the entries read or written so far, not the whole map.
     */
    @Override
    public String toString() {
        return gson.toJson(readCache);
    }

    /**
     * Hashes only the cached entries, so the result changes as the map is read.
     */
    @Override
    public int hashCode() {
        return readCache.hashCode();
    }

    /**
     * Two maps are equal when both are exactly HyperMap and bound to the same field name; their
     * contents are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!HyperMap.class.equals(obj.getClass())) {
            return false;
        }
        HyperMap map = (HyperMap) obj;
        return map.fieldName.equals(this.fieldName);
    }

    /**
     * The map's entries in ledger-key order, from the ledger key of {@code from} on when given,
     * with this call's pending puts and removes applied. Each iteration reads them afresh.
     */
    final class EntrySet extends AbstractSet<Entry<K, V>> {
        private final HyperMap<K, V> map;
        /**
         * Lower bound on ledger keys. By default it is the bare prefix, which sorts before every
         * key that starts with it, so the whole map is covered.
         */
        private final String fromKey;

        EntrySet(HyperMap<K, V> map) {
            this.map = map;
            this.fromKey = map.ledgerKeyPrefix;
        }

        EntrySet(HyperMap<K, V> map, K from) {
            this.map = map;
            this.fromKey = map.getLedgerKey(from);
        }

        /**
         * Builds a fresh snapshot sorted by ledger key. It takes the ledger entries under the
         * prefix from fromKey on, skips removed keys, and then lays the cached entries in the same
         * range over them, so pending values replace stored ones and new keys appear.
         */
        private List<Entry<K, V>> entries() {
            TreeMap<String, Entry<K, V>> nodes = new TreeMap<>();
            String prefix = map.ledgerKeyPrefix;
            for (Entry<String, String> e : Ledger.range(map.contractAddress, prefix).tailMap(fromKey).entrySet()) {
                JsonObject json = new JsonObject();
                // The key's JSON is the part of the ledger key after the prefix; the stored value
                // string is parsed as JSON as well, and parseNode decodes both.
                json.add("key", JsonParser.parseString(e.getKey().substring(prefix.length())));
                json.add("value", JsonParser.parseString(e.getValue()));
                Node<K, V> node = map.parseNode(json);
                if (!map.deleteCache.contains(node.key)) {
                    nodes.put(e.getKey(), node);
                }
            }
            for (Entry<K, V> e : map.readCache.entrySet()) {
                String ledgerKey = map.getLedgerKey(e.getKey());
                if (ledgerKey.compareTo(fromKey) >= 0) {
                    nodes.put(ledgerKey, new Node<>(e.getKey(), e.getValue()));
                }
            }
            // The result is a copy, so changes made through its iterator never reach the map or
            // the ledger.
            return new ArrayList<>(nodes.values());
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            return entries().iterator();
        }

        /**
         * Size rebuilds the whole snapshot, just as each iteration does.
         */
        @Override
        public int size() {
            return entries().size();
        }
    }

    /**
     * Keys of an EntrySet snapshot in ledger-key order. Its iterator has no remove, so removing
     * through this view throws UnsupportedOperationException.
     */
    final class KeySet extends AbstractSet<K> {
        private final EntrySet entries;

        KeySet(HyperMap<K, V> map) {
            entries = new EntrySet(map);
        }

        KeySet(HyperMap<K, V> map, K from) {
            entries = new EntrySet(map, from);
        }

        @Override
        public Iterator<K> iterator() {
            final Iterator<Entry<K, V>> it = entries.iterator();
            return new Iterator<K>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public K next() {
                    return it.next().getKey();
                }
            };
        }

        @Override
        public int size() {
            return entries.size();
        }
    }

    /**
     * Values in the same order as KeySet; equal values from different keys each appear.
     */
    final class Values extends AbstractCollection<V> {
        private final EntrySet entries;

        Values(HyperMap<K, V> map) {
            entries = new EntrySet(map);
        }

        Values(HyperMap<K, V> map, K from) {
            entries = new EntrySet(map, from);
        }

        @Override
        public Iterator<V> iterator() {
            final Iterator<Entry<K, V>> it = entries.iterator();
            return new Iterator<V>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public V next() {
                    return it.next().getValue();
                }
            };
        }

        @Override
        public int size() {
            return entries.size();
        }
    }

    /**
     * Key/value pair for parsed ledger entries and cache overlays; equality and hashing cover both
     * key and value through ObjectsUtil.
     */
    private static class Node<K, V>
            implements Map.Entry<K, V> {
        K key;
        V value;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;

        }

        /**
         * Copies another entry's key and value with unchecked casts.
         */
        public Node(Node e) {
            this((K) e.getKey(), (V) e.getValue());
        }

        public Node() {

        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V value) {
            //TODO need to change the data in array and ledger
            V old = this.value;
            this.value = value;
            return old;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Node<?, ?> node = (Node<?, ?>) o;
            return ObjectsUtil.equals(key, node.key) && ObjectsUtil.equals(value, node.value);
        }

        public int hashCode() {
            return ObjectsUtil.hash(key, value);
        }

        public String toString() {
            return "Node{" +
                    "key=" + key +
                    ", value=" + value +
                    '}';
        }
    }
}
