package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;

public class JuliaCacheManager extends RedisCacheManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private RedisTemplate<Object, Object> redisTemplate;
    private String globalKeyPrefix = null;
    private boolean clearWhenCreateCache = true;
    private boolean cacheNullValues;

    private String clearLocalCacheChannelName;
    private CleanCacheMessageSender messageSender;

    public JuliaCacheManager(RedisTemplate<Object, Object> template,
                                  CleanCacheMessageSender messageSender) {
        super(template);
        // Prefixing is forced on, so the isUsePrefix branch in createCache always builds a prefix
        // unless changed later.
        this.setUsePrefix(true);
        this.redisTemplate = template;
        this.messageSender = messageSender;

    }

    @Override
    protected JuliaCache createCache(String cacheName) {

        logger.info("create Julia two level cache instance [{}]", cacheName);

        long expiration = computeExpiration(cacheName);
        JuliaCache cache = new JuliaCache(cacheName,
                (isUsePrefix() ? getCachePrefix().prefix(
                        ((this.globalKeyPrefix == null || this.globalKeyPrefix.trim().length() == 0) ? ""
                                : this.globalKeyPrefix) + cacheName)
                        : null),
                redisTemplate, expiration,
                this.cacheNullValues, this.messageSender);

        if (clearWhenCreateCache) {
            // Clearing at creation also sends a clear-all message, wiping this cache's local
            // entries on other instances too.
            cache.clear();
        }
        return cache;
    }


    /**
     * Clears the local part of the named cache, unless the message came from that cache itself.
     *
     * @param sourceCacheGuid GUID of the cache instance that sent the message
     * @param targetCacheName name of the cache to clear
     * @param key             key to evict, or null to clear the whole local cache
     */
    public void clearLocal(String sourceCacheGuid, String targetCacheName, Object key) {
        Cache cache = this.lookupCache(targetCacheName);
        if (cache != null) {
            // Assumes every cache this manager holds is a JuliaCache; another type would throw
            // ClassCastException.
            JuliaCache twoLevelCache = (JuliaCache) cache;
            twoLevelCache.clearLocal(sourceCacheGuid, key);
        }
    }

    public void setGlobalKeyPrefix(String globalKeyPrefix) {
        this.globalKeyPrefix = globalKeyPrefix;
    }

    //If true be beware of pre-existing state in distributed caches as they will be cleared when created.
    //If false be beware of stale data in any cache.
    public void setClearWhenCreateCache(boolean clearWhenCreateCache) {
        this.clearWhenCreateCache = clearWhenCreateCache;
    }

}
