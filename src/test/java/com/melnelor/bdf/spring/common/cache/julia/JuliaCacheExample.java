/*
 * Spring configuration and a demo main that start two application contexts from this class in one
 * JVM. Each context gets its own cache manager from JuliaCacheConfig, connection factory, sender
 * and listener container, but both use the same Redis server and channel. main reads a key twice
 * on instance one and changes it through instance two's @CachePut. It then polls instance one
 * until the changed value shows up, printing how often the read body ran.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * Example application: two instances share Redis; a value changed by one is read anew by the other.
 */
@Configuration
@EnableCaching
@Import(JuliaCacheConfig.class)
public class JuliaCacheExample {

    /**
     * Both the sender and the listener container use this name, so each context also receives the
     * messages it publishes itself.
     */
    static final String CHANNEL = "julia-cache-example";

    @Bean
    public JedisConnectionFactory connectionFactory() {
        // With no settings, the Jedis factory connects to the default host and port,
        // localhost:6379.
        return new JedisConnectionFactory();
    }

    @Bean
    public RedisTemplate<Object, Object> redisTemplate(JedisConnectionFactory connectionFactory) {
        // No serializers are set, so the template keeps its default JDK serialization, which
        // CleanCacheMessage supports by being Serializable.
        RedisTemplate<Object, Object> template = new RedisTemplate<Object, Object>();
        template.setConnectionFactory(connectionFactory);
        return template;
    }

    @Bean
    public CleanCacheMessageSender messageSender(RedisTemplate<Object, Object> redisTemplate) {
        return new CleanCacheMessageSender(redisTemplate, CHANNEL);
    }

    @Bean
    public RedisMessageListenerContainer listenerContainer(JedisConnectionFactory connectionFactory,
            RedisTemplate<Object, Object> redisTemplate, CacheManager cacheManager) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // The cast requires the CacheManager bean supplied by JuliaCacheConfig to be a
        // JuliaCacheManager; with any other manager, startup fails here.
        container.addMessageListener(new CleanCacheMessageListener(redisTemplate, (JuliaCacheManager) cacheManager),
                new ChannelTopic(CHANNEL));
        return container;
    }

    @Bean
    public Values values() {
        return new Values();
    }

    /**
     * A service with one cached read and one cached write; counts how often the read body runs.
     */
    public static class Values {

        /**
         * The counter grows only when the method body runs, so calls answered from the cache leave
         * it unchanged.
         */
        private final AtomicInteger reads = new AtomicInteger();

        public int reads() {
            return this.reads.get();
        }

        /**
         * With one parameter, the default cache key is that parameter, which matches the "#key"
         * used by change, so both methods address the same entry.
         */
        @Cacheable("example")
        public String read(String key) {
            this.reads.incrementAndGet();
            return key + "-original";
        }

        @CachePut(value = "example", key = "#key")
        public String change(String key, String value) {
            return value;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext one = new AnnotationConfigApplicationContext(JuliaCacheExample.class);
        AnnotationConfigApplicationContext two = new AnnotationConfigApplicationContext(JuliaCacheExample.class);
        Values first = one.getBean(Values.class);
        Values second = two.getBean(Values.class);
        // Without arguments the demo uses the two keys alpha and beta.
        for (String key : args.length > 0 ? args : new String[] {"alpha", "beta"}) {
            int before = first.reads();
            first.read(key);
            // The second read should come from the cache, so the printed count is 1 when the first
            // read ran the body.
            System.out.println("instance one read [" + key + "] twice: " + first.read(key)
                    + ", method body ran " + (first.reads() - before) + " time(s)");
            String changed = second.change(key, key + "-changed");
            System.out.println("instance two changed [" + key + "] to " + changed);
            // The message reaches instance one asynchronously; wait for it a short bounded while.
            String seen = first.read(key);
            // The loop waits at most 50 × 20 ms, about one second. If no change arrives, it prints
            // whatever value it read last.
            for (int i = 0; i < 50 && !seen.equals(changed); i++) {
                Thread.sleep(20);
                seen = first.read(key);
            }
            System.out.println("instance one read [" + key + "] again: " + seen
                    + ", method body ran " + (first.reads() - before) + " time(s)");
        }
        // Closing each context also stops its listener container and connection factory.
        one.close();
        two.close();
    }
}
