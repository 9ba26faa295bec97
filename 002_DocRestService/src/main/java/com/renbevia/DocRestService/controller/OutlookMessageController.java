package com.renbevia.DocRestService.controller;

import com.renbevia.DocRestService.model.OutlookMessageRequest;
import com.renbevia.DocRestService.model.OutlookMessageResponse;
import com.renbevia.DocRestService.service.OutlookMessageService;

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

/**
 * REST Controller for parsing Outlook .msg files
 * 
 * This controller provides endpoints to parse Outlook (.msg) files that are sent as base64-encoded content.
 */
@RestController
@RequestMapping("/api/v1/outlook")
@CrossOrigin(origins = "*")
public class OutlookMessageController {
    
    /**
     * Responses carry error details in the body as well as in the status code.
     */
    private static final Logger logger = LoggerFactory.getLogger(OutlookMessageController.class);
    
    @Autowired
    private OutlookMessageService outlookMessageService;
    
    /**
     * POST /api/v1/outlook/parse
     * 
     * Parses an Outlook .msg file provided as base64-encoded content.
     * 
     * @param request OutlookMessageRequest containing the base64 .msg content and parsing options
     * @return ResponseEntity containing OutlookMessageResponse with parsed message data
     */
    @PostMapping(value = "/parse", 
                consumes = "application/json")
    public ResponseEntity<OutlookMessageResponse> parseOutlookMessage(@Valid @RequestBody OutlookMessageRequest request) {
        // The request has already passed @Valid at this point, so its constraints hold.
        logger.info("POST /api/v1/outlook/parse called with keepRootFormat={}, includeAttachments={}", 
                   request.getKeepRootFormat(), request.getIncludeAttachments());
        
        try {
            OutlookMessageResponse response = outlookMessageService.parseOutlookMessage(request);
            
            // Status mapping: success gives 200, the INVALID_INPUT code gives 400, and any other
            // error code gives 500. Every case keeps the service's response body.
            if (response.isSuccess()) {
                return ResponseEntity.ok(response);
            }
            
            // Return appropriate HTTP status based on error type
            if ("INVALID_INPUT".equals(response.getErrorCode())) {
                return ResponseEntity.badRequest().body(response);
            }
            return ResponseEntity.internalServerError().body(response);
            
        } catch (Exception e) {
            // Reached only when the service throws instead of returning an error response. Its
            // message goes into the SYSTEM_ERROR body.
            logger.error("Unexpected error in controller: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(OutlookMessageResponse.error("SYSTEM_ERROR", "Internal server error: " + e.getMessage()));
        }
    }
    
    /**
     * GET /api/v1/outlook/info
     * 
     * Returns information about the Outlook message parsing service.
     * 
     * @return ResponseEntity containing service information
     */
    @GetMapping("/info")
    public ResponseEntity<String> getServiceInfo() {
        logger.info("GET /api/v1/outlook/info called");
        
        // Descriptive text only. The defaults it lists are not applied by this controller.
        String info = """
                Outlook Message Parser Service
                
                Endpoints:
                - POST /parse: Parse Outlook .msg files
                
                Request Format:
                {
                  "base64": "base64_encoded_msg_file_content",
                  "keepRootFormat": "true|false" (optional, default: true),
                  "includeAttachments": "true|false" (optional, default: true)
                }
                
                Response Format:
                {
                  "success": true,
                  "message": "Outlook message successfully parsed",
                  "data": "JSON string with parsed message data",
                  "processingTimeMs": 1234
                }
                
                Features:
                - Parses Outlook .msg files from base64 input
                - Extracts message content, attachments, and metadata
                - Converts RTF/HTML content to readable format
                - Embeds inline images into HTML content
                - Supports nested message attachments
                """;
        
        return ResponseEntity.ok(info);
    }
    
    /**
     * GET /api/v1/outlook/health
     * 
     * Health check endpoint for the Outlook message parser service.
     * 
     * @return ResponseEntity with health status
     */
    @GetMapping("/health")
    public ResponseEntity<String> health() {
        logger.info("GET /api/v1/outlook/health called");
        // Fixed text. No parser or dependency is exercised here.
        return ResponseEntity.ok("Outlook Message Parser Service is healthy - running on port 8082");
    }
}
