/*
 * Integration tests that start two contexts of JuliaCacheExample against a live Redis server, so
 * two cache managers share one keyspace. Both managers get a test prefix, and the helpers list or
 * delete a cache's Redis keys by the pattern prefix + cache name + ":*" through raw connection
 * callbacks. Deleting only the Redis copies lets a test tell whether a read was served from an
 * instance's local map. Because the contexts and the server are shared by all tests, each test
 * works on its own cache names. Cross-instance effects arrive asynchronously and are polled with
 * await.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Two instances of the example application against the Redis server on localhost:6379.
 */
public class JuliaCacheTest {

    /**
     * The key-listing pattern assumes Redis keys are laid out as this prefix, then the cache name,
     * then ":" and the entry key.
     */
    private static final String PREFIX = "julia-test:";

    private static AnnotationConfigApplicationContext one;
    private static AnnotationConfigApplicationContext two;
    private static RedisTemplate<Object, Object> redis;

    @BeforeClass
    public static void start() {
        one = new AnnotationConfigApplicationContext(JuliaCacheExample.class);
        two = new AnnotationConfigApplicationContext(JuliaCacheExample.class);
        // The prefix is set before any cache is used, so every key a test creates can be found
        // with the prefix pattern.
        manager(one).setGlobalKeyPrefix(PREFIX);
        manager(two).setGlobalKeyPrefix(PREFIX);
        // This template is only used for raw connection callbacks, so its serializers play no part
        // in these byte-level calls.
        redis = one.getBean(RedisTemplate.class);
    }

    @AfterClass
    public static void stop() {
        one.close();
        two.close();
    }

    private static JuliaCacheManager manager(AnnotationConfigApplicationContext context) {
        return (JuliaCacheManager) context.getBean(CacheManager.class);
    }

    private static JuliaCache cache(AnnotationConfigApplicationContext context, String name) {
        return (JuliaCache) manager(context).getCache(name);
    }

    private static Set<byte[]> keys(String cacheName) {
        // KEYS returns every entry of the named cache that carries the test prefix, as raw byte
        // arrays.
        return redis.execute((RedisCallback<Set<byte[]>>) c -> c.keys((PREFIX + cacheName + ":*").getBytes()));
    }

    private static void deleteKeys(String cacheName) {
        for (byte[] key : keys(cacheName)) {
            // Each key is deleted in its own call, and only the Redis copy goes; the instances'
            // local maps are left as they were.
            redis.execute((RedisCallback<Long>) c -> c.del(key));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 × 10 ms, about two seconds, then checks once more so that a timeout
        // fails with an assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void springStartCachesMethodResults() {
        assertTrue(one.getBean(CacheManager.class) instanceof JuliaCacheManager);
        JuliaCacheExample.Values values = one.getBean(JuliaCacheExample.Values.class);
        int before = values.reads();
        values.read("start");
        assertEquals("start-original", values.read("start"));
        // The count rises by exactly one, because the second read is answered from the cache.
        assertEquals(before + 1, values.reads());
    }

    @Test
    public void namedCachesUsePrefixExpirationAndClearOnCreation() {
        cache(one, "named").put("k", "v");
        assertEquals(1, keys("named").size());
        // A TTL of -1 means the Redis key has no expiration when no expiry is configured for the
        // cache.
        assertEquals(-1L, (long) redis.execute((RedisCallback<Long>) c -> c.ttl(keys("named").iterator().next())));

        // The test expects the TTL, in the seconds Redis reports, to lie between 1 and 60.
        manager(one).setExpires(Collections.singletonMap("expiring", 60L));
        cache(one, "expiring").put("k", "v");
        long ttl = redis.execute((RedisCallback<Long>) c -> c.ttl(keys("expiring").iterator().next()));
        assertTrue(ttl > 0 && ttl <= 60);

        // A key planted before the cache exists should be gone once creating "wiped" clears it.
        redis.execute((RedisCallback<Boolean>) c -> c.setNX((PREFIX + "wiped:x").getBytes(), "v".getBytes()));
        cache(one, "wiped");
        assertTrue(keys("wiped").isEmpty());

        redis.execute((RedisCallback<Boolean>) c -> c.setNX((PREFIX + "kept:x").getBytes(), "v".getBytes()));
        // Clear-on-create is switched off for this one creation only and restored in finally,
        // since the manager is shared with other tests.
        manager(one).setClearWhenCreateCache(false);
        try {
            cache(one, "kept");
        } finally {
            manager(one).setClearWhenCreateCache(true);
        }
        assertEquals(1, keys("kept").size());
        // The cache kept this planted key, so the test removes it itself.
        deleteKeys("kept");
    }

    @Test
    public void readsFallBackToRedisAndCopyLocally() {
        JuliaCache cache = cache(one, "reads");
        assertNull(cache.get("missing"));

        cache.put("k", "v");
        // A clearLocal naming another guid drops the local copy, so the next get has to read from
        // Redis.
        cache.clearLocal("another-instance", "k");
        assertEquals("v", cache.get("k", String.class));
        deleteKeys("reads");
        // The Redis key is gone, yet the value is still returned, which shows the previous get
        // copied it into the local map.
        assertEquals("v", cache.get("k").get());

        AtomicInteger loads = new AtomicInteger();
        Callable<String> loader = () -> "loaded-" + loads.incrementAndGet();
        // The loader runs only on the miss: "loaded-1" is returned twice, loads stays 1, and the
        // value also lands in Redis as one key.
        assertEquals("loaded-1", cache.get("loaded", loader));
        assertEquals("loaded-1", cache.get("loaded", loader));
        assertEquals(1, loads.get());
        assertEquals(1, keys("reads").size());
    }

    @Test
    public void writesReachBothLevels() {
        JuliaCache cache = cache(one, "writes");
        cache.put("k", "v");
        assertEquals(1, keys("writes").size());
        deleteKeys("writes");
        // The Redis copy is deleted, so this value can only come from the local map that put
        // filled.
        assertEquals("v", cache.get("k").get());

        // An entry stored with a null value reads back as null, just like an absent key.
        cache.put("k", null);
        assertNull(cache.get("k"));

        assertNull(cache.putIfAbsent("k", "first"));
        // When the key is present, putIfAbsent returns the existing value and keeps it instead of
        // "second".
        assertEquals("first", cache.putIfAbsent("k", "second").get());
        assertEquals("first", cache.get("k").get());

        cache.evict("k");
        assertNull(cache.get("k"));
        // Evict removes the Redis key as well as the local copy.
        assertTrue(keys("writes").isEmpty());

        cache.put("a", "1");
        cache.put("b", "2");
        cache.clear();
        assertNull(cache.get("a"));
        assertNull(cache.get("b"));
        assertTrue(keys("writes").isEmpty());
    }

    @Test
    public void writesOnOneInstanceDropLocalCopiesOnTheOther() throws Exception {
        JuliaCache mine = cache(one, "shared");
        // Created without clearing, so no late clear message from it empties the other's local map.
        manager(two).setClearWhenCreateCache(false);
        JuliaCache theirs = cache(two, "shared");
        manager(two).setClearWhenCreateCache(true);
        // The put of "v2" on mine has to replace the "v1" that theirs holds locally. await polls
        // until theirs reports "v2".
        theirs.put("k", "v1");
        // "own" exists only in mine's local map and Redis. It later shows that evicting "k" leaves
        // other keys alone, while clear drops them all.
        mine.put("own", "x");
        mine.put("k", "v2");
        await(() -> "v2".equals(theirs.get("k", String.class)));

        theirs.evict("k");
        await(() -> mine.get("k") == null);
        // The message of its own put came before the evict's, so it has been received by now.
        deleteKeys("shared");
        // "own" is still served locally after its Redis key is deleted, so the remote evict
        // dropped only "k".
        assertEquals("x", mine.get("own").get());

        theirs.clear();
        // A clear on the other instance empties mine's local map; once the Redis keys are gone, a
        // miss on the local map reads null.
        await(() -> mine.get("own") == null);

        // A clear with a null key for a cache this manager has never created must not create that
        // cache.
        manager(one).clearLocal("another-instance", "not-held", null);
        assertFalse(manager(one).getCacheNames().contains("not-held"));

        // Both instances put the same absent key at once (as in two processes, the key objects differ):
        // the one that loses in Redis gets the winner's value.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 50; i++) {
                String key = "race-" + i;
                // The barrier releases both putIfAbsent calls at the same moment, 50 times with a
                // fresh key each round.
                CyclicBarrier barrier = new CyclicBarrier(2);
                Future<Cache.ValueWrapper> a = threads.submit(() -> {
                    barrier.await();
                    return mine.putIfAbsent(key, "a");
                });
                Future<Cache.ValueWrapper> b = threads.submit(() -> {
                    barrier.await();
                    // new String gives a distinct key object that is equal to the first, as two
                    // processes would have.
                    return theirs.putIfAbsent(new String(key), "b");
                });
                Cache.ValueWrapper first = a.get();
                Cache.ValueWrapper second = b.get();
                // Exactly one call returns null, the winner's; the other gets back the winner's
                // value.
                assertTrue(key, (first == null) != (second == null));
                Object winner = (first != null ? first : second).get();
                // Both instances must then read the winning value, whichever thread won.
                assertEquals(winner, mine.get(key).get());
                assertEquals(winner, theirs.get(key).get());
            }
        } finally {
            // Shutting the pool down in finally stops its threads even when an assertion fails.
            threads.shutdown();
        }
    }
}
