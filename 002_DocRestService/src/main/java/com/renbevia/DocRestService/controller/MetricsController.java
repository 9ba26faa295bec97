/*
 * Owns the service's Micrometer meters and serves their values back as small JSON maps. The
 * constructor registers four error counters, one success counter and two timers. The four error
 * counters share the name docrestservice_errors and differ only by their error_type tag. Other
 * controllers feed the meters through the increment and start/stop methods, and the GET handlers
 * read the same instances. Every total is summed from the four error counters plus the success
 * counter, so a request that never reaches one of these increments is missing from every
 * count-based figure.
 */
package com.renbevia.DocRestService.controller;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/metrics")
@CrossOrigin(origins = "*")
public class MetricsController {
    
    private static final Logger logger = LoggerFactory.getLogger(MetricsController.class);
    
    /**
     * Set in the constructor and used by the start methods to create timer samples.
     */
    @Autowired
    private MeterRegistry meterRegistry;
    
    // Error counters by type
    private final Counter validationErrorCounter;
    private final Counter processingErrorCounter;
    private final Counter systemErrorCounter;
    private final Counter bawServiceErrorCounter;
    
    // Success counter
    private final Counter successCounter;
    
    // Timers
    private final Timer documentProcessingTimer;
    private final Timer cacheLookupTimer;
    
    /**
     * Runs once when Spring creates the bean, so all seven meters exist with zero counts before
     * the first request and the GET endpoints never find a meter missing.
     */
    public MetricsController(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        
        // Initialize error counters
        this.validationErrorCounter = Counter.builder("docrestservice_errors")
                .tag("error_type", "VALIDATION_ERROR")
                .description("Validation errors count")
                .register(meterRegistry);
                
        // Uses the same meter name as the counter above; the error_type tag value is what keeps
        // the four series apart in the registry.
        this.processingErrorCounter = Counter.builder("docrestservice_errors")
                .tag("error_type", "PROCESSING_ERROR")
                .description("Processing errors count")
                .register(meterRegistry);
                
        this.systemErrorCounter = Counter.builder("docrestservice_errors")
                .tag("error_type", "SYSTEM_ERROR")
                .description("System errors count")
                .register(meterRegistry);
                
        this.bawServiceErrorCounter = Counter.builder("docrestservice_errors")
                .tag("error_type", "BAW_SERVICE_ERROR")
                .description("BAW service errors count")
                .register(meterRegistry);
        
        // Initialize success counter
        this.successCounter = Counter.builder("docrestservice_success")
                .description("Successful document processing count")
                .register(meterRegistry);
        
        // Initialize timers
        this.documentProcessingTimer = Timer.builder("docrestservice_processing_duration")
                .description("Document processing duration")
                .register(meterRegistry);
        
        this.cacheLookupTimer = Timer.builder("docrestservice_cache_lookup_duration")
                .description("Cache lookup duration")
                .register(meterRegistry);
    }
    
    /**
     * Get cache metrics only
     */
    @GetMapping("/cache")
    public Map<String, Object> getCacheMetrics() {
        logger.info("GET /api/v1/metrics/cache called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Cache lookup metrics only
        double cacheLookupDuration = cacheLookupTimer.mean(TimeUnit.MILLISECONDS);
        // Both durations are converted to milliseconds and rounded to whole numbers, so a mean of
        // 0.4 ms is reported as 0.
        double cacheLookupMaxDuration = cacheLookupTimer.max(TimeUnit.MILLISECONDS);
        
        metrics.put("cacheLookupDurationMs", Math.round(cacheLookupDuration));
        metrics.put("cacheLookupMaxDurationMs", Math.round(cacheLookupMaxDuration));
        
        return metrics;
    }
    
    /**
     * Get error metrics only
     */
    @GetMapping("/errors")
    public Map<String, Object> getErrorMetrics() {
        logger.info("GET /api/v1/metrics/errors called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Error counts by type
        metrics.put("validationErrors", validationErrorCounter.count());
        metrics.put("processingErrors", processingErrorCounter.count());
        metrics.put("systemErrors", systemErrorCounter.count());
        metrics.put("bawServiceErrors", bawServiceErrorCounter.count());
        
        // Total error count
        double totalErrors = validationErrorCounter.count() + 
                           processingErrorCounter.count() + 
                           systemErrorCounter.count() + 
                           bawServiceErrorCounter.count();
        metrics.put("totalErrors", totalErrors);
        
        return metrics;
    }
    
    /**
     * Get performance metrics only
     */
    @GetMapping("/performance")
    public Map<String, Object> getPerformanceMetrics() {
        logger.info("GET /api/v1/metrics/performance called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Timer metrics
        double avgProcessingTime = documentProcessingTimer.mean(TimeUnit.MILLISECONDS);
        double maxProcessingTime = documentProcessingTimer.max(TimeUnit.MILLISECONDS);
        
        metrics.put("avgProcessingTimeMs", Math.round(avgProcessingTime));
        metrics.put("maxProcessingTimeMs", Math.round(maxProcessingTime));
        // This is the timer's own count of stopped samples. It includes requests that ended in a
        // thrown exception, because the document controller stops this timer in a finally block.
        metrics.put("processingCount", documentProcessingTimer.count());
        
        // Success rate (simplified)
        double totalSuccess = successCounter.count();
        double totalErrors = validationErrorCounter.count() + 
                           processingErrorCounter.count() + 
                           systemErrorCounter.count() + 
                           bawServiceErrorCounter.count();
        
        // Only the success counter and the four error counters make up the denominator. With 3
        // successes and 1 error, the rate is 3 / 4 × 100 = 75.0.
        double totalRequests = totalSuccess + totalErrors;
        // This guard skips the division 0 / 0 when no requests have been recorded, so successRate
        // and totalRequests are left out of the map instead of appearing as NaN.
        if (totalRequests > 0) {
            double successRate = (totalSuccess / totalRequests) * 100;
            metrics.put("successRate", successRate);
            metrics.put("totalRequests", totalRequests);
        }
        
        return metrics;
    }
    
    /**
     * Get hourly metrics only
     */
    @GetMapping("/hourly")
    public Map<String, Object> getHourlyMetrics() {
        logger.info("GET /api/v1/metrics/hourly called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Cumulative counter totals reported under the hourly keys
        double totalSuccess = successCounter.count();
        double totalErrors = validationErrorCounter.count() + 
                           processingErrorCounter.count() + 
                           systemErrorCounter.count() + 
                           bawServiceErrorCounter.count();
        
        // For example, 120 successes and 6 errors since the counters were registered give 120.0,
        // 6.0 and 126.0, however much time has passed.
        metrics.put("documentsProcessedPerHour", totalSuccess);
        metrics.put("errorsPerHour", totalErrors);
        metrics.put("totalRequestsPerHour", totalSuccess + totalErrors);
        
        return metrics;
    }
    
    /**
     * Get summary metrics only
     */
    @GetMapping("/summary")
    public Map<String, Object> getSummaryMetrics() {
        logger.info("GET /api/v1/metrics/summary called");
        
        Map<String, Object> metrics = new HashMap<>();
        
        // Overall summary
        double totalSuccess = successCounter.count();
        double totalErrors = validationErrorCounter.count() + 
                           processingErrorCounter.count() + 
                           systemErrorCounter.count() + 
                           bawServiceErrorCounter.count();
        
        double totalRequests = totalSuccess + totalErrors;
        
        metrics.put("totalDocumentsProcessed", totalSuccess);
        metrics.put("totalErrors", totalErrors);
        metrics.put("totalRequests", totalRequests);
        
        // Unlike the performance endpoint, this one puts totalRequests in the map even when it is
        // 0; only overallSuccessRate is left out in that case.
        if (totalRequests > 0) {
            double successRate = (totalSuccess / totalRequests) * 100;
            metrics.put("overallSuccessRate", successRate);
        }
        
        // Performance summary
        double avgProcessingTime = documentProcessingTimer.mean(TimeUnit.MILLISECONDS);
        double maxProcessingTime = documentProcessingTimer.max(TimeUnit.MILLISECONDS);
        
        metrics.put("averageProcessingTimeMs", Math.round(avgProcessingTime));
        metrics.put("maxProcessingTimeMs", Math.round(maxProcessingTime));
        
        return metrics;
    }
    
    /**
     * Record validation error
     */
    public void incrementValidationError() {
        // Each increment adds 1 to a counter that only grows; nothing in this class resets it.
        validationErrorCounter.increment();
    }
    
    /**
     * Record processing error
     */
    public void incrementProcessingError() {
        processingErrorCounter.increment();
    }
    
    /**
     * Record system error
     */
    public void incrementSystemError() {
        systemErrorCounter.increment();
    }
    
    /**
     * Record BAW service error
     */
    public void incrementBawServiceError() {
        bawServiceErrorCounter.increment();
    }
    
    /**
     * Record successful document processing
     */
    public void incrementSuccess() {
        successCounter.increment();
    }
    
    /**
     * Start a timer for document processing
     */
    public Timer.Sample startProcessingTimer() {
        // The sample only records a start time from the registry's clock. The timer that receives
        // the duration is decided by the stop method the sample is later passed to.
        return Timer.start(meterRegistry);
    }
    
    /**
     * Stop the processing timer
     */
    public void stopProcessingTimer(Timer.Sample sample) {
        // Passing a sample from startCacheLookupTimer here would record it as processing time,
        // because both start methods create identical samples.
        sample.stop(documentProcessingTimer);
    }
    
    /**
     * Start a timer for cache lookup
     */
    public Timer.Sample startCacheLookupTimer() {
        return Timer.start(meterRegistry);
    }
    
    /**
     * Stop the cache lookup timer
     */
    public void stopCacheLookupTimer(Timer.Sample sample) {
        // Callers must pair each start with one stop. A sample that is never stopped adds nothing
        // to the cache timer's count, mean or max.
        sample.stop(cacheLookupTimer);
    }
    
    /**
     * Get the document processing timer for external use
     */
    public Timer getDocumentProcessingTimer() {
        // Returns the same instance that stopProcessingTimer records into, so reading it shows
        // live values.
        return documentProcessingTimer;
    }
}
