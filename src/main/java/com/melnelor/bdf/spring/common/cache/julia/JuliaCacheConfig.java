package com.melnelor.bdf.spring.common.cache.julia;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration
public class JuliaCacheConfig extends CachingConfigurerSupport {

    /**
     * Takes the template and message sender as parameters and registers the manager as a bean.
     */
    @Bean
    public CacheManager cacheManager(RedisTemplate<Object, Object> redisTemplate, CleanCacheMessageSender messageSender) {

        return new JuliaCacheManager(redisTemplate, messageSender);
    }
}
