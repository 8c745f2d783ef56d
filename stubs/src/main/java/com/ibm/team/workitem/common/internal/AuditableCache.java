// Stand-in for the work item common layer: the caches of auditables kept for the item types registered with it.
package com.ibm.team.workitem.common.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;

public class AuditableCache {

    // The cache of one item type: the latest known state per item, at most maxSize items (0: no limit).
    public static class PrimitiveCache {
        private final Map<UUID, IAuditable> fItems;
        private boolean fComplete;

        public PrimitiveCache() {
            this(0);
        }

        public PrimitiveCache(final int maxSize) {
            fItems = new LinkedHashMap<UUID, IAuditable>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, IAuditable> eldest) {
                    if (maxSize > 0 && size() > maxSize) {
                        fComplete = false;
                        return true;
                    }
                    return false;
                }
            };
        }

        synchronized void cache(IAuditable auditable) {
            IAuditable known = fItems.get(auditable.getItemId());
            if (known != null && isNewer(known, auditable)) {
                return;
            }
            fItems.put(auditable.getItemId(), auditable);
        }

        synchronized void setComplete() {
            fComplete = true;
        }

        @SuppressWarnings("unchecked")
        synchronized <T extends IAuditable> List<T> getAll(ItemProfile<T> profile) {
            if (!fComplete) {
                return null;
            }
            List<T> result = new ArrayList<T>(fItems.size());
            for (IAuditable auditable : fItems.values()) {
                if (!profile.isMatched(auditable)) {
                    return null;
                }
                result.add((T) auditable);
            }
            return result;
        }

        // The known state stays when it is later, or the same state with at least the properties of the other.
        private static boolean isNewer(IAuditable known, IAuditable other) {
            if (known.sameStateId(other)) {
                return ItemProfile.computeProfile(other).isMatched(known);
            }
            return known.getModified() != null && other.getModified() != null && known.getModified().after(other.getModified());
        }
    }

    private final Map<IItemType, PrimitiveCache> fCaches = new ConcurrentHashMap<IItemType, PrimitiveCache>();

    void addItemTypeCache(IItemType itemType, PrimitiveCache cache) {
        fCaches.put(itemType, cache);
    }

    public void cache(IAuditable auditable) {
        PrimitiveCache cache = auditable != null ? fCaches.get(auditable.getItemType()) : null;
        if (cache != null) {
            cache.cache(auditable);
        }
    }

    // The items are all items of the profile's type.
    public <T extends IAuditable> void cacheAll(List<T> auditables, ItemProfile<T> profile) {
        PrimitiveCache cache = fCaches.get(profile.getItemType());
        if (cache == null) {
            return;
        }
        for (T auditable : auditables) {
            if (auditable != null) {
                cache.cache(auditable);
            }
        }
        cache.setComplete();
    }

    // All items of the profile's type with its properties, or null when they are not all cached.
    public <T extends IAuditable> List<T> getAll(ItemProfile<T> profile) {
        PrimitiveCache cache = fCaches.get(profile.getItemType());
        return cache != null ? cache.getAll(profile) : null;
    }
}
