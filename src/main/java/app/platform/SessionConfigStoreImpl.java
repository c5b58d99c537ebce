package app.platform;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import request.SessionConfigStore;

/**
 * The session's request store, kept in the SDK's key-value store: plain values, namespaced
 * request ids and the server time offset ("server_time_delta").
 */
public class SessionConfigStoreImpl implements SessionConfigStore {
    /**
     * Plain values and namespaces are each stored whole, as one serialized map under this key.
     */
    private static final String VALUES = "kvstore_values";
    private static final String NAMESPACES = "kvstore_namespaces";
    public final KeyValueStore store;

    public SessionConfigStoreImpl(KeyValueStore store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> values() {
        // An absent entry reads as a new empty map. Every change rereads the map, edits it and
        // writes it back, so synchronized keeps two calls on this object from dropping each
        // other's edit.
        Object v = store.getObject(VALUES);
        return v == null ? new HashMap<>() : (HashMap<String, String>) v;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, HashMap<String, String>> namespaces() {
        Object v = store.getObject(NAMESPACES);
        return v == null ? new HashMap<>() : (HashMap<String, HashMap<String, String>>) v;
    }

    private void save(String key, Serializable value) {
        store.putSerializable(key, value);
    }

    @Override
    public synchronized float getServerTimeOffset() {
        // Zero until set. It is kept under its own key, so clear() leaves it in place.
        return store.getFloat("server_time_delta", 0f);
    }

    @Override
    public synchronized void setServerTimeOffset(float seconds) {
        store.putFloat("server_time_delta", seconds);
    }

    @Override
    public synchronized String getString(String key, String defaultValue) {
        String v = values().get(key);
        return v != null ? v : defaultValue;
    }

    @Override
    public synchronized void setString(String key, String value) {
        HashMap<String, String> values = values();
        values.put(key, value);
        save(VALUES, values);
    }

    @Override
    public synchronized String getValue(String key) {
        return values().get(key);
    }

    @Override
    public synchronized void remove(String key) {
        HashMap<String, String> values = values();
        values.remove(key);
        save(VALUES, values);
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(values().keySet());
    }

    @Override
    public synchronized void clear() {
        // Null under both keys makes the next read return empty maps.
        save(VALUES, null);
        save(NAMESPACES, null);
    }

    @Override
    public void putValue(String key, String value) {
        setString(key, value);
    }

    @Override
    public synchronized void putValue(String namespace, String key, String value) {
        HashMap<String, HashMap<String, String>> all = namespaces();
        HashMap<String, String> ns = all.get(namespace);
        if (ns == null) {
            ns = new HashMap<>();
            all.put(namespace, ns);
        }
        ns.put(key, value);
        save(NAMESPACES, all);
    }

    /** Drops the request id from every namespace. */
    @Override
    public synchronized void removeRequestId(String requestId) {
        HashMap<String, HashMap<String, String>> all = namespaces();
        for (HashMap<String, String> ns : all.values()) {
            // Collection.remove on values() drops one entry holding the id in each namespace.
            ns.values().remove(requestId);
        }
        save(NAMESPACES, all);
    }

    @Override
    public synchronized Map<String, String> getMap(String namespace) {
        return getAll(namespace);
    }

    @Override
    public synchronized String getValue(String namespace, String key) {
        HashMap<String, String> ns = namespaces().get(namespace);
        return ns == null ? null : ns.get(key);
    }

    @Override
    public synchronized void remove(String namespace, String key) {
        HashMap<String, HashMap<String, String>> all = namespaces();
        HashMap<String, String> ns = all.get(namespace);
        // An unknown namespace writes nothing.
        if (ns != null) {
            ns.remove(key);
            save(NAMESPACES, all);
        }
    }

    @Override
    public synchronized Map<String, String> getAll(String namespace) {
        HashMap<String, String> ns = namespaces().get(namespace);
        return ns == null ? new HashMap<>() : ns;
    }

    @Override
    public synchronized Set<String> getRequestIds() {
        // Request ids are the namespace maps' values, not their keys. An id found under several
        // keys or namespaces appears once.
        Set<String> ids = new HashSet<>();
        for (HashMap<String, String> ns : namespaces().values()) {
            ids.addAll(ns.values());
        }
        return ids;
    }

    @Override
    public synchronized void clearRequestIds() {
        save(NAMESPACES, null);
    }
}
