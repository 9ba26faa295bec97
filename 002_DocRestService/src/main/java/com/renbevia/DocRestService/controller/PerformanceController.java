/*
 * Serves status and diagnostic endpoints and gives HTTP access to the asynchronous and batch
 * document paths. The status and metrics endpoints build maps from fixed values plus JVM runtime
 * figures. The async and batch endpoints call AsyncDocumentPropertiesService or
 * BatchDocumentService and then block on the returned CompletableFuture with join, so the HTTP
 * response carries the finished result. The GET batch endpoint looks up a stored result by the id
 * that was used when the batch was posted.
 */
package com.renbevia.DocRestService.controller;

import com.renbevia.DocRestService.model.DocumentPropertiesRequest;
import com.renbevia.DocRestService.model.DocumentPropertiesResponse;
import com.renbevia.DocRestService.service.AsyncDocumentPropertiesService;
import com.renbevia.DocRestService.service.BatchDocumentService;
import com.renbevia.DocRestService.service.BatchDocumentService.BatchResult;

import jakarta.validation.Valid;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Performance monitoring controller for Spring Cache, Async Processing, and Batch Processing
 * Provides endpoints to report service status and performance figures
 */
@RestController
@RequestMapping("/api/v1/performance")
@CrossOrigin(origins = "*")
public class PerformanceController {
    
    private static final Logger logger = LoggerFactory.getLogger(PerformanceController.class);
    
    @Autowired
    private AsyncDocumentPropertiesService asyncService;
    
    @Autowired
    private BatchDocumentService batchService;
    
    /**
     * Get performance statistics for the service
     */
    @GetMapping("/stats")
    public ResponseEntity<Map<String, Object>> getPerformanceStats() {
        logger.info("GET /api/v1/performance/stats called");
        
        // Every value here is a constant; none of them is read from the cache, the executor or the
        // batch service.
        Map<String, Object> stats = new HashMap<>();
        stats.put("service", "DocRestService");
        stats.put("version", "1.0.0");
        stats.put("status", "running");
        stats.put("cache_enabled", true);
        stats.put("cache_type", "Spring Cache");
        stats.put("async_processing_enabled", true);
        stats.put("batch_processing_enabled", true);
        
        return ResponseEntity.ok(stats);
    }
    
    /**
     * Acknowledge a cache clear request
     */
    @PostMapping("/cache/clear")
    public ResponseEntity<Map<String, Object>> clearCache() {
        logger.info("POST /api/v1/performance/cache/clear called");
        
        // This endpoint only acknowledges the request; no cache entries are evicted here
        
        Map<String, Object> response = new HashMap<>();
        response.put("message", "Cache clear request received");
        response.put("status", "success");
        // Epoch milliseconds at the moment this acknowledgement is built.
        response.put("timestamp", System.currentTimeMillis());
        
        return ResponseEntity.ok(response);
    }
    
    /**
     * Get detailed performance metrics
     */
    @GetMapping("/metrics")
    public ResponseEntity<Map<String, Object>> getDetailedMetrics() {
        logger.info("GET /api/v1/performance/metrics called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Basic service metrics
        metrics.put("service_name", "DocRestService");
        // Milliseconds since the JVM started
        metrics.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        // Heap bytes currently in use, computed as the memory the JVM has reserved minus the part
        // still free. For example, 512 MB total with 200 MB free gives about 312 MB.
        metrics.put("memory_usage", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        // The largest heap size the JVM will try to use, in bytes; Runtime reports Long.MAX_VALUE
        // when there is no limit.
        metrics.put("max_memory", Runtime.getRuntime().maxMemory());
        
        // Performance features status
        metrics.put("async_processing", "enabled");
        metrics.put("batch_processing", "enabled");
        metrics.put("caching", "enabled");
        
        return ResponseEntity.ok(metrics);
    }
    
    /**
     * Document properties on the async executor
     */
    @PostMapping("/async/properties")
    public ResponseEntity<DocumentPropertiesResponse> getDocumentPropertiesAsync(
            @Valid @RequestBody DocumentPropertiesRequest request) {
        logger.info("POST /api/v1/performance/async/properties called for file: {}", request.getFileName());
        // join blocks this request thread until the async call completes. If the future fails,
        // join rethrows the failure wrapped in a CompletionException, which propagates out of this
        // method.
        return ResponseEntity.ok(asyncService.getDocumentPropertiesAsync(request).join());
    }
    
    /**
     * Creation date on the async executor
     */
    @PostMapping("/async/creation-date")
    public ResponseEntity<DocumentPropertiesResponse> getCreationDateAsync(
            @Valid @RequestBody DocumentPropertiesRequest request) {
        logger.info("POST /api/v1/performance/async/creation-date called for file: {}", request.getFileName());
        // Uses the same blocking pattern as the properties variant, but calls the creation-date
        // service method.
        return ResponseEntity.ok(asyncService.getCreationDateAsync(request).join());
    }
    
    /**
     * Process several documents in parallel; the result stays available under its batchId
     */
    @PostMapping("/batch")
    public ResponseEntity<BatchResult> processBatch(@RequestBody List<DocumentPropertiesRequest> requests,
                                                    @RequestParam(required = false) String batchId) {
        // An id supplied by the caller is used as given, so two posts with the same id pass that
        // same id to the batch service. Without one, each request gets a new random UUID.
        String id = batchId != null ? batchId : UUID.randomUUID().toString();
        // Unlike the async endpoints, this list is accepted without @Valid, so the individual
        // requests are not bean-validated at this point.
        logger.info("POST /api/v1/performance/batch called, batchId: {}, documents: {}", id, requests.size());
        return ResponseEntity.ok(batchService.processBatch(requests, id).join());
    }
    
    /**
     * Get a stored batch result
     */
    @GetMapping("/batch/{batchId}")
    public ResponseEntity<BatchResult> getBatchResult(@PathVariable String batchId) {
        logger.info("GET /api/v1/performance/batch/{} called", batchId);
        BatchResult result = batchService.getCachedBatchResult(batchId);
        // A null from the batch service means no result is held for that id and becomes a 404 with
        // an empty body.
        return result != null ? ResponseEntity.ok(result) : ResponseEntity.notFound().build();
    }
}
