/*
 * Provides a two-level cache, with an in-process ConcurrentMapCache in front of the Redis cache it
 * extends. Reads try the local map first, fall back to Redis, and copy any Redis hit into the
 * local map. Writes, evictions and clears go to Redis first, then send a CleanCacheMessage
 * carrying this instance's guid, cache name and key, and then update the local map. clearLocal
 * handles such messages from other instances and drops their stale local entries, ignoring any
 * message that carries this instance's own guid.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.core.RedisTemplate;

public class JuliaCache extends RedisCache {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * The local level is built with the same name and null-value setting as the Redis level, so
     * both levels accept the same values.
     */
    private ConcurrentMapCache memoryCache;

    private CleanCacheMessageSender messageSender;

    /**
     * 标识实例的字符串
     */
    private String guid = UUID.randomUUID().toString();

    public JuliaCache(
            String cacheName, byte[] cachePrefix,
            RedisTemplate<Object, Object> redisTemplate,
            long expiration,
            boolean allowNullValues,
            CleanCacheMessageSender messageSender) {
        super(cacheName, cachePrefix, redisTemplate, expiration, allowNullValues);
        this.redisTemplate = redisTemplate;
        this.memoryCache = new ConcurrentMapCache(cacheName, allowNullValues);
        this.messageSender = messageSender;
    }

    @Override
    public Cache.ValueWrapper get(Object key) {

        if (key == null) {
            return null;
        }

        Cache.ValueWrapper value = this.memoryCache.get(key);

        if (value != null) {
            logger.debug("get data from local cache [{}]: key = [{}]", getName(), key);
            return value;
        }

        logger.debug("get data from redis cache [{}]: key = [{}]", getName(), key);

        value = super.get(key);

        if (value != null) {
            logger.debug("put data to local cache [{}]: key = [{}]", getName(), key);
            // Only the unwrapped value is stored, so the next get for this key is answered from
            // memory without a Redis round trip.
            this.memoryCache.put(key, value.get());
        }

        return value;
    }

    @Override
    public <T> T get(Object key, Class<T> type) {
        Cache.ValueWrapper valueWrapper = this.get(key);
        return valueWrapper != null ? (T) fromStoreValue(valueWrapper.get()) : null;
    }

    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {

        if (key == null) {
            return null;
        }

        Cache.ValueWrapper valueWrapper = this.get(key);

        if (valueWrapper == null) {
            // The lock is the key object itself, so only callers passing the same key instance
            // wait on each other. The second get re-checks after waiting, in case another caller
            // already loaded the value.
            synchronized (key) {
                valueWrapper = this.get(key);
                if (valueWrapper == null) {
                    return super.get(key, valueLoader);
                }
            }

        }

        // fromStoreValue turns the stored form back into the value the caller expects.
        return (T) fromStoreValue(valueWrapper.get());

    }

    @Override
    public void put(Object key, Object value) {
        if (key == null) {
            return;
        }
        // A null value that may not be cached is treated as an eviction, so both levels and any
        // peers drop the key.
        if (value == null && !isAllowNullValues()) {
            evict(key);
        } else {
            logger.debug("put data to redis cache [{}]: key = [{}]", getName(), key);
            super.put(key, value);
            // The message goes out after Redis already holds the new value, so a peer that drops
            // its local copy and reloads from Redis gets the fresh value.
            this.sendMessage(key);
            logger.debug("put data to local cache [{}]: key = [{}]", getName(), key);
            this.memoryCache.put(key, value);
        }
    }


    @Override
    public Cache.ValueWrapper putIfAbsent(Object key, Object value) {
        if (key == null) {
            return null;
        }
        Cache.ValueWrapper prevValue = null;
        synchronized (key) {
            prevValue = this.get(key);
            if (prevValue == null) {
                logger.debug("put data to redis cache [{}] if absent: key = [{}]", getName(), key);
                // Redis reports a value that another instance stored after this get; it is returned
                // and kept locally in place of the one not written.
                prevValue = super.putIfAbsent(key, value);
                this.sendMessage(key);
                this.memoryCache.putIfAbsent(key, prevValue != null ? prevValue.get() : value);
            }

        }

        return prevValue;
    }

    @Override
    public void evict(Object key) {
        if (key == null) {
            return;
        }
        logger.debug("delete data from redis cache [{}]: key = [{}]", getName(), key);
        super.evict(key);
        this.sendMessage(key);
        logger.debug("delete data from local cache [{}]: key = [{}]", getName(), key);
        this.memoryCache.evict(key);
    }

    @Override
    public void clear() {
        logger.debug("delete all datas in redis cache [{}] ", getName());
        super.clear();
        // A null key in the message means clear-all, which clearLocal treats as clearing the whole
        // local map.
        this.sendMessage(null);
        logger.debug("delete all datas in local cache [{}]", getName());

        this.memoryCache.clear();
    }

    /**
     * 功能描述: 清理本地缓存
     *
     * @param sourceGuid: 消息源的GUID
     * @param key:        缓存关键字，为空时表示清理所有本地缓存
     */
    public void clearLocal(String sourceGuid, Object key) {

        // Skipping its own messages stops this instance from discarding the local value it has
        // just written.
        if (this.guid.equals(sourceGuid)) {
            return;
        }

        if (key == null) {
            logger.debug("clear local cache [{}]", getName());
            this.memoryCache.clear();
        } else {
            logger.debug("delete data from local cache [{}]: key = [{}]", getName(), key);
            this.memoryCache.evict(key);
        }


    }

    private void sendMessage(Object key) {
        // Without a sender, only this instance's local map is updated, and other instances keep
        // their local copies.
        if (this.messageSender != null) {
            this.messageSender.sendMessage(
                    new CleanCacheMessage(this.guid, getName(), key));
        }
    }


}
