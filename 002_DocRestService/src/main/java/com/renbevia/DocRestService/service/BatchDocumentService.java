/*
 * Processes a list of document-property requests concurrently and keeps each finished batch in an
 * in-memory map keyed by batch id. processBatch starts one future per request, waits for all of
 * them, counts the successes and stores the summary. getCachedBatchResult later reads that summary
 * back by the same id. The map is shared by every caller of this singleton service, and a repeated
 * batch id replaces the earlier result.
 */
package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.DocumentPropertiesRequest;
import com.renbevia.DocRestService.model.DocumentPropertiesResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Service voor batch processing van documenten
 */
@Service
public class BatchDocumentService {
    
    private static final Logger logger = LoggerFactory.getLogger(BatchDocumentService.class);
    
    @Autowired
    private DocumentPropertiesService documentPropertiesService;
    
    // Cache voor batch results
    private final ConcurrentHashMap<String, BatchResult> batchCache = new ConcurrentHashMap<>();
    
    /**
     * Verwerk meerdere documenten in parallel
     */
    @Async
    public CompletableFuture<BatchResult> processBatch(List<DocumentPropertiesRequest> requests, String batchId) {
        try {
            logger.info("Starting batch processing for batchId: {}, document count: {}", batchId, requests.size());
            
            // supplyAsync without an executor runs each request on the common ForkJoinPool, not on
            // the executor behind @Async. Each task catches its own exception and returns a
            // BATCH_ERROR response, so the join calls below do not throw for a single failing
            // document.
            List<CompletableFuture<DocumentPropertiesResponse>> futures = requests.stream()
                .map(request -> CompletableFuture.supplyAsync(() -> {
                    try {
                        return documentPropertiesService.getDocumentProperties(request);
                    } catch (Exception e) {
                        logger.error("Error processing document in batch: {}", request.getFileName(), e);
                        return DocumentPropertiesResponse.error("BATCH_ERROR", 
                            "Error processing " + request.getFileName() + ": " + e.getMessage());
                    }
                }))
                .collect(Collectors.toList());
            
            // Wacht op alle futures
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                futures.toArray(new CompletableFuture[0])
            );
            
            // join blocks this @Async thread until every document is done. The counts come from
            // isSuccess: five responses with three successes give successCount 3 and errorCount 2.
            // An empty request list completes at once with both counts at 0.
            BatchResult result = allFutures.thenApply(v -> {
                List<DocumentPropertiesResponse> responses = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toList());
                
                int successCount = (int) responses.stream().filter(DocumentPropertiesResponse::isSuccess).count();
                int errorCount = responses.size() - successCount;
                
                logger.info("Batch processing completed for batchId: {}, success: {}, errors: {}", 
                           batchId, successCount, errorCount);
                
                return new BatchResult(batchId, responses, successCount, errorCount);
            }).join();
            
            // Cache result
            batchCache.put(batchId, result);
            
            // Only results from this normal path are stored in batchCache; the fallback below is
            // returned but never cached.
            return CompletableFuture.completedFuture(result);
            
        } catch (Exception e) {
            logger.error("Error in batch processing for batchId: {}", batchId, e);
            // The fallback marks every request as an error but carries an empty response list, so
            // getTotalCount reports 0 while getErrorCount equals the request count.
            return CompletableFuture.completedFuture(
                new BatchResult(batchId, List.of(), 0, requests.size())
            );
        }
    }
    
    /**
     * Haal gecachte batch result op
     */
    public BatchResult getCachedBatchResult(String batchId) {
        // Returns null for an unknown batch id, or for one whose processing ended in the fallback.
        return batchCache.get(batchId);
    }
    
    /**
     * Batch result model
     */
    public static class BatchResult {
        private final String batchId;
        private final List<DocumentPropertiesResponse> responses;
        private final int successCount;
        private final int errorCount;
        
        public BatchResult(String batchId, List<DocumentPropertiesResponse> responses, 
                          int successCount, int errorCount) {
            this.batchId = batchId;
            this.responses = responses;
            this.successCount = successCount;
            this.errorCount = errorCount;
        }
        
        public String getBatchId() { return batchId; }
        public List<DocumentPropertiesResponse> getResponses() { return responses; }
        public int getSuccessCount() { return successCount; }
        public int getErrorCount() { return errorCount; }
        /**
         * Counts the stored responses rather than adding the two counters together.
         */
        public int getTotalCount() { return responses.size(); }
    }
}
