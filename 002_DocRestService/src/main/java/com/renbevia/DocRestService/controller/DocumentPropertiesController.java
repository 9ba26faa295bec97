/*
 * Exposes JSON endpoints that take a base64 file with its name and return either all of its
 * document properties or only its creation date, handing the work to the cached lookups of
 * AsyncDocumentPropertiesService. Both POST handlers wrap the call in two Micrometer samples from
 * MetricsController, one around the whole request and one around the service call, and then map
 * the outcome to a single counter through recordOutcome. A response whose success flag is false is
 * still sent with status 200; only a thrown exception becomes a 500 with SYSTEM_ERROR. The GET
 * endpoints return fixed text.
 */
package com.renbevia.DocRestService.controller;

import com.renbevia.DocRestService.model.DocumentPropertiesRequest;
import com.renbevia.DocRestService.model.DocumentPropertiesResponse;
import com.renbevia.DocRestService.service.AsyncDocumentPropertiesService;

import io.micrometer.core.instrument.Timer;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/documents")
@CrossOrigin(origins = "*")
public class DocumentPropertiesController {
    
    private static final Logger logger = LoggerFactory.getLogger(DocumentPropertiesController.class);
    
    @Autowired
    private AsyncDocumentPropertiesService asyncDocumentPropertiesService;
    
    @Autowired
    private MetricsController metricsController;
    
    /**
     * Get document properties from base64 file content
     * Accepts JSON request body with base64 content and filename
     */
    @PostMapping(value = "/properties", 
                 consumes = "application/json")
    public ResponseEntity<DocumentPropertiesResponse> getDocumentProperties(
            @Valid @RequestBody DocumentPropertiesRequest request) {
        
        // Logs only the file name; the base64 content is not written to the log.
        logger.info("POST /api/v1/documents/properties called for file: {}", request.getFileName());
        
        // Started before the try block so that the finally block can always stop it, which records
        // the duration whether the call returns or throws.
        Timer.Sample processingSample = metricsController.startProcessingTimer();
        try {
            Timer.Sample cacheSample = metricsController.startCacheLookupTimer();
            DocumentPropertiesResponse response = asyncDocumentPropertiesService.getCachedDocumentProperties(request);
            // Reached only when the service call returns. If the call throws, this sample is never
            // stopped and the cache timer records nothing for that request.
            metricsController.stopCacheLookupTimer(cacheSample);
            recordOutcome(response);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            logger.error("Error getting document properties for file {}: {}", request.getFileName(), e.getMessage(), e);
            metricsController.incrementSystemError();
            return ResponseEntity.internalServerError()
                    .body(DocumentPropertiesResponse.error("SYSTEM_ERROR", "Internal server error: " + e.getMessage()));
        } finally {
            metricsController.stopProcessingTimer(processingSample);
        }
    }
    
    /**
     * Get document creation date only from base64 file content
     * Accepts JSON request body with base64 content and filename
     */
    @PostMapping(value = "/creation-date", 
                 consumes = "application/json")
    public ResponseEntity<DocumentPropertiesResponse> getCreationDate(
            @Valid @RequestBody DocumentPropertiesRequest request) {
        
        logger.info("POST /api/v1/documents/creation-date called for file: {}", request.getFileName());
        
        Timer.Sample processingSample = metricsController.startProcessingTimer();
        try {
            Timer.Sample cacheSample = metricsController.startCacheLookupTimer();
            // Follows the same timing and counting sequence as the properties endpoint; only the
            // service method called is different.
            DocumentPropertiesResponse response = asyncDocumentPropertiesService.getCachedCreationDate(request);
            metricsController.stopCacheLookupTimer(cacheSample);
            recordOutcome(response);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            logger.error("Error getting creation date for file {}: {}", request.getFileName(), e.getMessage(), e);
            metricsController.incrementSystemError();
            return ResponseEntity.internalServerError()
                    .body(DocumentPropertiesResponse.error("SYSTEM_ERROR", "Internal server error: " + e.getMessage()));
        } finally {
            metricsController.stopProcessingTimer(processingSample);
        }
    }
    
    /**
     * Count the response: success, or one error counter chosen by its error code
     */
    private void recordOutcome(DocumentPropertiesResponse response) {
        // The checks run in order, so a response marked successful counts as a success even if it
        // also carries an error code. Each response increments exactly one counter.
        if (response.isSuccess()) {
            metricsController.incrementSuccess();
        } else if ("SERVICE_ERROR".equals(response.getErrorCode())) {
            metricsController.incrementBawServiceError();
        } else if ("INVALID_BASE64".equals(response.getErrorCode())) {
            metricsController.incrementValidationError();
        } else {
            metricsController.incrementProcessingError();
        }
    }
    
    /**
     * Get file size limits and handling information
     */
    @GetMapping("/limits")
    public ResponseEntity<String> getFileSizeLimits() {
        logger.info("GET /api/v1/documents/limits called");
        
        // A static text block. The size thresholds it lists are informational only, and nothing in
        // this controller enforces them.
        String limitsInfo = """
                File Size Limits (String base64 processing):
                - Small files (< 10MB): Recommended
                - Medium files (10MB - 100MB): Supported but may be slow
                - Large files (> 100MB): Not recommended, may cause memory issues
                
                Endpoints:
                - /properties: Get all document properties (JSON request body)
                - /creation-date: Get creation date only (JSON request body)
                
                Request Format:
                {
                  "base64": "base64_encoded_file_content",
                  "fileName": "document.pdf"
                }
                """;
        
        return ResponseEntity.ok(limitsInfo);
    }
    
    /**
     * Health check endpoint
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        logger.info("GET /api/v1/documents/health called");
        // Returns a fixed string without checking any dependency.
        return ResponseEntity.ok("Service is healthy - running on port 8082");
    }
}
