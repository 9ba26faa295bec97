/*
 * Wraps the two DocumentPropertiesService calls in two ways. The @Async methods run the call on
 * Spring's task executor and hand back a future. The @Cacheable methods store each response under
 * a key built from the file name and the content's hash. Every path delegates to the same injected
 * service, and nothing else is held here. The annotations work only when these methods are called
 * through the Spring proxy, and @Async also needs async support enabled.
 */
package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.DocumentPropertiesRequest;
import com.renbevia.DocRestService.model.DocumentPropertiesResponse;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Service voor asynchrone verwerking van document properties
 */
@Service
public class AsyncDocumentPropertiesService {
    
    private static final Logger logger = LoggerFactory.getLogger(AsyncDocumentPropertiesService.class);
    
    @Autowired
    private DocumentPropertiesService documentPropertiesService;
    
    /**
     * Asynchrone document properties extractie
     */
    @Async
    public CompletableFuture<DocumentPropertiesResponse> getDocumentPropertiesAsync(DocumentPropertiesRequest request) {
        // Any exception is turned into an ASYNC_ERROR response inside an already completed future,
        // so this body never makes the future complete exceptionally.
        try {
            logger.info("Async document properties extraction started for file: {}", request.getFileName());
            
            DocumentPropertiesResponse response = documentPropertiesService.getDocumentProperties(request);
            
            logger.info("Async document properties extraction completed for file: {}", request.getFileName());
            // The work has already run on the executor thread by this point, so completedFuture
            // only hands over the finished result.
            return CompletableFuture.completedFuture(response);
            
        } catch (Exception e) {
            logger.error("Error in async document properties extraction for file {}: {}", 
                       request.getFileName(), e.getMessage(), e);
            return CompletableFuture.completedFuture(
                DocumentPropertiesResponse.error("ASYNC_ERROR", "Async processing error: " + e.getMessage())
            );
        }
    }
    
    /**
     * Asynchrone creation date extractie
     */
    @Async
    public CompletableFuture<DocumentPropertiesResponse> getCreationDateAsync(DocumentPropertiesRequest request) {
        try {
            logger.info("Async creation date extraction started for file: {}", request.getFileName());
            
            DocumentPropertiesResponse response = documentPropertiesService.getCreationDate(request);
            
            logger.info("Async creation date extraction completed for file: {}", request.getFileName());
            return CompletableFuture.completedFuture(response);
            
        } catch (Exception e) {
            logger.error("Error in async creation date extraction for file {}: {}", 
                       request.getFileName(), e.getMessage(), e);
            return CompletableFuture.completedFuture(
                DocumentPropertiesResponse.error("ASYNC_ERROR", "Async processing error: " + e.getMessage())
            );
        }
    }
    
    /**
     * Cache-enabled document properties extractie
     */
    @Cacheable(value = "documentProperties", key = "#request.fileName + '_' + #request.base64.hashCode()")
    public DocumentPropertiesResponse getCachedDocumentProperties(DocumentPropertiesRequest request) {
        // Runs only on a cache miss; a hit returns the stored response without logging or calling
        // the delegate. The key joins the file name and the base64 hashCode, so "a.pdf" with hash
        // 123 gives "a.pdf_123". Error responses are cached as well, since no condition excludes
        // them.
        logger.info("Getting cached document properties for file: {}", request.getFileName());
        return documentPropertiesService.getDocumentProperties(request);
    }
    
    /**
     * Cache-enabled creation date extractie
     */
    @Cacheable(value = "creationDates", key = "#request.fileName + '_' + #request.base64.hashCode()")
    public DocumentPropertiesResponse getCachedCreationDate(DocumentPropertiesRequest request) {
        // Uses its own cache, separate from documentProperties, so the same key for the two
        // operations keeps distinct results.
        logger.info("Getting cached creation date for file: {}", request.getFileName());
        return documentPropertiesService.getCreationDate(request);
    }
}
