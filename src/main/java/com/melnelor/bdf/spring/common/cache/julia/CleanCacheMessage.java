package com.melnelor.bdf.spring.common.cache.julia;

import java.io.Serializable;

/**
 * Tells other instances to drop a key, or with a null key every entry, from the local part of a
 * cache.
 */
public class CleanCacheMessage implements Serializable {

    /**
     * Sender and receiver must carry the same value, or deserializing the message throws.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifies the cache instance that sent the message, as distinct from the cache name.
     */
    private final String cacheGuid;

    private final String cacheName;

    /**
     * Null stands for every entry of the cache. A non-null key must itself survive the template's
     * value serializer.
     */
    private final Object key;

    public CleanCacheMessage(String cacheGuid, String cacheName, Object key) {
        this.cacheGuid = cacheGuid;
        this.cacheName = cacheName;
        this.key = key;
    }

    public String getCacheGuid() {
        return this.cacheGuid;
    }

    public String getCacheName() {
        return this.cacheName;
    }

    public Object getKey() {
        return this.key;
    }
}
