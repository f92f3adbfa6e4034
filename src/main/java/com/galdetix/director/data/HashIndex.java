/*
 * Keeps values reachable both by key through a hash map and by position through a list in
 * insertion order. Every put and remove updates both structures together. Null keys and values are
 * never stored, so a null lookup result means the key is absent. With duplicates disallowed,
 * putting an existing key moves its value to the end of the list instead of adding a second copy.
 */
package com.galdetix.director.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class HashIndex<Key, Value> {
    private HashMap<Key, Value> _hash = null;
    private ArrayList<Value> _list = null;
    private boolean _allowDuplicates = false;

    public HashIndex() {
        _list = new ArrayList<Value>();
        _hash = new HashMap<Key, Value>();
    }

    public HashIndex(int capacity) {
        _list = new ArrayList<Value>(capacity);
        _hash = new HashMap<Key, Value>(capacity);
    }

    public void clear() {
        if (_hash != null) {
            _hash.clear();
        }
        if (_list != null) {
            _list.clear();
        }
    }

    public boolean containsKey(Key key) {
        if (key == null) return false;
        if (_hash == null) return false;
        // Since put and putAt reject null values, a null from the map means the key is missing.
        return _hash.get(key) != null;
    }

    /**
     * Returns null rather than throwing for an index outside 0 to size minus one.
     */
    public Value elementAt(int index) {
        if (_list == null) return null;
        int size = size();
        if (index >= 0 && index < size) {
            return _list.get(index);
        }
        return null;
    }

    public Value get(Key key) {
        if (key == null) return null;
        if (_hash == null) return null;
        return _hash.get(key);
    }

    /**
     * Hands out the internal list itself, so changes made through it are not mirrored in the map.
     */
    public ArrayList<Value> getList() {
        return _list;
    }

    /**
     * Linear scan comparing with equals, so it finds the first equal value, not necessarily the
     * same instance.
     */
    public int indexFor(Value obj) {
        if (_list == null) return -1;
        if (obj == null) return -1;
        int size = size();
        for (int index = 0; index < size; ++index) {
            Value value = elementAt(index);
            if (value == null) continue;
            if (value.equals(obj)) return index;
        }
        return -1;
    }

    public boolean isAllowDuplicates() {
        return _allowDuplicates;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Set<Key> keySet() {
        if (_hash != null) {
            return _hash.keySet();
        }
        return null;
    }

    public void put(Key key, Value value) {
        if (key == null || value == null) return;
        if (_hash == null) {
            _hash = new HashMap<Key, Value>();
        }
        if (_list == null) {
            _list = new ArrayList<Value>();
        }
        Value currentValue = get(key);
        // Appending after the removal moves a replaced entry to the end: with list [A, B, C] and
        // A's key put again as D, the list becomes [B, C, D]. When duplicates are allowed the
        // earlier value stays in the list and only the map entry is replaced.
        if ((currentValue != null) && !_allowDuplicates){
            int currentIndex = indexFor(currentValue);
            if (currentIndex >= 0) {
                _list.remove(currentIndex);
                _hash.remove(key);
            }
        }
        _list.add(value);
        _hash.put(key, value);
    }

    public void putAt(Key key, Value value, int index) {
        if (key == null || value == null) return;
        if (_hash == null) {
            _hash = new HashMap<Key, Value>();
        }
        if (_list == null) {
            _list = new ArrayList<Value>();
        }
        Value currentValue = get(key);
        if (currentValue != null) {
            int currentIndex = indexFor(currentValue);
            _list.remove(currentIndex);
            _hash.remove(key);
        }
        // The index applies to the list after the old value is removed, so later positions have
        // already shifted down by one.
        _list.add(index, value);
        _hash.put(key, value);
    }

    public Value remove(Key key) {
        Value value = null;
        if (_hash != null) {
            value = _hash.remove(key);
        }
        if (value == null) return null;
        if (_list != null) {
            _list.remove(value);
        }
        return value;
    }

    public Value removeAt(int index) {
        Value value = null;
        if (_list != null) {
            value = _list.remove(index);
        }
        if (value == null) return null;
        // containsValue matches by equals, but the loop below drops only a key whose value is the
        // identical removed instance.
        if (_hash != null && _hash.containsValue(value)) {
            // remove the first key that maps to this exact instance
            for (Key key : _hash.keySet()) {
                if (_hash.get(key) == value) {
                    _hash.remove(key);
                    break;
                }
            }
        }
        return value;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        _allowDuplicates = allowDuplicates;
    }

    public int size() {
        return _list != null ? _list.size() : 0;
    }

    @Override
    public String toString() {
        return _hash.toString();
    }
}
