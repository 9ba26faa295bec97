package com.renbevia.DocRestService.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Cache configuration for the document processing service
 * Provides in-memory caching to improve performance for repeated document lookups
 */
@Configuration
@EnableCaching
public class CacheConfig {

    /**
     * Configure cache manager with Caffeine cache implementation
     * Provides high-performance in-memory caching
     */
    @Bean
    public CacheManager cacheManager() {
        // Each cache sets both expiries, and an entry is dropped at whichever limit it reaches
        // first. An entry in documentProperties that is read every 10 minutes still expires one
        // hour after it was written. Cache names used by callers must match these strings exactly,
        // or they will not get these size and time bounds.
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        
        // Document properties cache configuration
        cacheManager.registerCustomCache("documentProperties", 
            Caffeine.newBuilder()
                .maximumSize(10000) // Maximum 10,000 entries
                .expireAfterWrite(1, TimeUnit.HOURS) // Expire entries after 1 hour
                .expireAfterAccess(30, TimeUnit.MINUTES) // Expire if not accessed for 30 minutes
                .recordStats() // Enable statistics for monitoring
                .build());
        
        // Creation date cache configuration
        cacheManager.registerCustomCache("creationDates", 
            Caffeine.newBuilder()
                .maximumSize(5000) // Maximum 5,000 entries
                .expireAfterWrite(2, TimeUnit.HOURS) // Expire entries after 2 hours
                .expireAfterAccess(1, TimeUnit.HOURS) // Expire if not accessed for 1 hour
                .recordStats() // Enable statistics for monitoring
                .build());
        
        // File metadata cache
        cacheManager.registerCustomCache("fileMetadata", 
            Caffeine.newBuilder()
                .maximumSize(15000) // Maximum 15,000 entries
                .expireAfterWrite(30, TimeUnit.MINUTES) // Expire entries after 30 minutes
                .expireAfterAccess(15, TimeUnit.MINUTES) // Expire if not accessed for 15 minutes
                .recordStats() // Enable statistics for monitoring
                .build());
        
        return cacheManager;
    }
}
