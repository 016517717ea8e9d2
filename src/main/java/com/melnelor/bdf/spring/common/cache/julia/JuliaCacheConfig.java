package com.melnelor.bdf.spring.common.cache.julia;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.data.redis.core.RedisTemplate;

public class JuliaCacheConfig extends CachingConfigurerSupport {

    /**
     * Takes the template and message sender as parameters; nothing here marks it as a bean.
     */
    public CacheManager cacheManager(RedisTemplate<Object, Object> redisTemplate, CleanCacheMessageSender messageSender) {

        return new JuliaCacheManager(redisTemplate, messageSender);
    }
}
