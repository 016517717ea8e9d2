/*
 * Publishes clean-cache messages on one Redis channel, with the template and channel name fixed at
 * construction.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Publishes {@link CleanCacheMessage}s on a Redis channel.
 */
public class CleanCacheMessageSender {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RedisTemplate<Object, Object> redisTemplate;

    private final String channelName;

    public CleanCacheMessageSender(RedisTemplate<Object, Object> redisTemplate, String channelName) {
        this.redisTemplate = redisTemplate;
        this.channelName = channelName;
    }

    /**
     * Publishes the message on the channel.
     */
    public void sendMessage(CleanCacheMessage message) {
        logger.debug("send clean cache message [{}]: key = [{}]", message.getCacheName(), message.getKey());
        // convertAndSend serializes with the template's value serializer, so listeners must
        // deserialize with the same one and subscribe to this exact channel name.
        this.redisTemplate.convertAndSend(this.channelName, message);
    }
}
