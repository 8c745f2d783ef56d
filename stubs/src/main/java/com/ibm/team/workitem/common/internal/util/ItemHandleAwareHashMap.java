// Stand-in for the work item common layer: a map whose item keys are the same when their item ids are (items and handles alike).
package com.ibm.team.workitem.common.internal.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.IItemHandle;

public class ItemHandleAwareHashMap<K, V> extends AbstractMap<K, V> {

    private static final class ItemKey {
        private final Object fItemId;

        ItemKey(Object itemId) {
            fItemId = itemId;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ItemKey && fItemId.equals(((ItemKey) obj).fItemId);
        }

        @Override
        public int hashCode() {
            return fItemId.hashCode();
        }
    }

    private final Map<Object, SimpleEntry<K, V>> fEntries = new LinkedHashMap<Object, SimpleEntry<K, V>>();

    static Object key(Object object) {
        if (object instanceof IItemHandle && ((IItemHandle) object).getItemId() != null) {
            return new ItemKey(((IItemHandle) object).getItemId());
        }
        return object;
    }

    @Override
    public V get(Object key) {
        SimpleEntry<K, V> entry = fEntries.get(key(key));
        return entry != null ? entry.getValue() : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return fEntries.containsKey(key(key));
    }

    @Override
    public V put(K key, V value) {
        Object k = key(key);
        SimpleEntry<K, V> entry = fEntries.get(k);
        if (entry != null) {
            return entry.setValue(value);
        }
        fEntries.put(k, new SimpleEntry<K, V>(key, value));
        return null;
    }

    @Override
    public V remove(Object key) {
        SimpleEntry<K, V> entry = fEntries.remove(key(key));
        return entry != null ? entry.getValue() : null;
    }

    @Override
    public int size() {
        return fEntries.size();
    }

    @Override
    public void clear() {
        fEntries.clear();
    }

    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override
            public Iterator<K> iterator() {
                final Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
                return new Iterator<K>() {
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    public K next() {
                        return iterator.next().getKey();
                    }

                    public void remove() {
                        iterator.remove();
                    }
                };
            }

            @Override
            public boolean contains(Object key) {
                return containsKey(key);
            }

            @Override
            public boolean remove(Object key) {
                return fEntries.remove(key(key)) != null;
            }

            @Override
            public int size() {
                return fEntries.size();
            }
        };
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<SimpleEntry<K, V>> iterator = fEntries.values().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        return iterator.next();
                    }

                    public void remove() {
                        iterator.remove();
                    }
                };
            }

            @Override
            public int size() {
                return fEntries.size();
            }
        };
    }
}
