/*
 * A single process-wide Map from String keys to Integer view modes that delegates each operation
 * to one HashMap. It differs from a plain map only in get, which reports -1 instead of null.
 */
package com.galdetix.lightingandcomfort.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BlindViewModePreferenceUtil implements Map<String, Integer>{

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static BlindViewModePreferenceUtil mInstance = new BlindViewModePreferenceUtil();
    private Map<String, Integer> MODE_MAP;

    private BlindViewModePreferenceUtil(){
        MODE_MAP = new HashMap<String, Integer>();
    }

    public static BlindViewModePreferenceUtil getInstance(){
        return mInstance;
    }

    @Override
    public void clear() {
        MODE_MAP.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return MODE_MAP.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return MODE_MAP.containsValue(value);
    }

    /**
     * Returns the HashMap's own live view, so removals made through it change the shared map;
     * keySet and values behave the same way.
     */
    @Override
    public Set<Map.Entry<String, Integer>> entrySet() {
        return MODE_MAP.entrySet();
    }

    @Override
    public boolean isEmpty() {
        return MODE_MAP.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return MODE_MAP.keySet();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Integer> map) {
        MODE_MAP.putAll(map);
    }

    @Override
    public int size() {
        return MODE_MAP.size();
    }

    @Override
    public Collection<Integer> values() {
        return MODE_MAP.values();
    }

    @Override
    public Integer get(Object key) {
        // Absent keys and keys mapped to null both give -1, so get cannot tell them from a stored
        // -1; use containsKey for that. put and remove still return null when nothing was there.
        return (MODE_MAP.get(key)!=null)?MODE_MAP.get(key):-1;
    }

    @Override
    public Integer put(String key, Integer val) {
        return MODE_MAP.put(key,val);
    }

    @Override
    public Integer remove(Object key) {
        return MODE_MAP.remove(key);
    }
}
