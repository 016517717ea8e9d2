/*
 * Turns each raw Redis pub/sub message back into a CleanCacheMessage and passes its guid, cache
 * name and key to the manager's clearLocal. The listener keeps no state of its own. It can only
 * read messages written with the same value serializer its template holds, which is the one
 * RedisTemplate.convertAndSend uses on the sending side.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Receives {@link CleanCacheMessage}s from the channel and drops the named entries from the local
 * caches of the manager.
 */
public class CleanCacheMessageListener implements MessageListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RedisTemplate<Object, Object> redisTemplate;

    private final JuliaCacheManager cacheManager;

    public CleanCacheMessageListener(RedisTemplate<Object, Object> redisTemplate, JuliaCacheManager cacheManager) {
        this.redisTemplate = redisTemplate;
        this.cacheManager = cacheManager;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // The cast assumes the subscribed channel carries nothing but CleanCacheMessages; any
        // other body fails here with a ClassCastException.
        CleanCacheMessage cleanMessage =
                (CleanCacheMessage) this.redisTemplate.getValueSerializer().deserialize(message.getBody());
        logger.debug("receive clean cache message [{}]: key = [{}]", cleanMessage.getCacheName(), cleanMessage.getKey());
        // The guid goes to the manager unchanged, and a null key is passed through as it came.
        this.cacheManager.clearLocal(cleanMessage.getCacheGuid(), cleanMessage.getCacheName(), cleanMessage.getKey());
    }
}
