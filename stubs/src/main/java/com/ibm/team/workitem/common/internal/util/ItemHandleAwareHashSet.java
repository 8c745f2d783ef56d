// Stand-in for the work item common layer: a set whose item elements are the same when their item ids are (items and handles alike).
package com.ibm.team.workitem.common.internal.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemHandleAwareHashSet<T> extends AbstractSet<T> {

    private final Map<Object, T> fElements = new LinkedHashMap<Object, T>();

    public ItemHandleAwareHashSet() {
    }

    public ItemHandleAwareHashSet(Collection<? extends T> elements) {
        addAll(elements);
    }

    @Override
    public boolean add(T element) {
        Object key = ItemHandleAwareHashMap.key(element);
        if (fElements.containsKey(key)) {
            return false;
        }
        fElements.put(key, element);
        return true;
    }

    @Override
    public boolean contains(Object element) {
        return fElements.containsKey(ItemHandleAwareHashMap.key(element));
    }

    @Override
    public boolean remove(Object element) {
        Object key = ItemHandleAwareHashMap.key(element);
        if (!fElements.containsKey(key)) {
            return false;
        }
        fElements.remove(key);
        return true;
    }

    // by key, as elements are added (AbstractSet would ask the argument's contains)
    @Override
    public boolean removeAll(Collection<?> elements) {
        boolean changed = false;
        for (Object element : elements) {
            changed |= remove(element);
        }
        return changed;
    }

    @Override
    public Iterator<T> iterator() {
        return fElements.values().iterator();
    }

    @Override
    public int size() {
        return fElements.size();
    }

    @Override
    public void clear() {
        fElements.clear();
    }
}
