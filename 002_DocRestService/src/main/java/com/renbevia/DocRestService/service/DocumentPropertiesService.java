/*
 * Calls an external properties extractor through reflection and turns the JSON string it returns
 * into a DocumentPropertiesResponse. The constructor creates the extractor instance once, and both
 * public methods share it. Each public method looks up a two-String method by name, passes base64
 * then the file name, and sends the result through parseJsonResponse. Failures from reflection,
 * from the extractor and from JSON parsing all come back as error responses rather than
 * exceptions.
 */
package com.renbevia.DocRestService.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbevia.DocRestService.model.DocumentPropertiesRequest;
import com.renbevia.DocRestService.model.DocumentPropertiesResponse;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DocumentPropertiesService {
    
    private static final Logger logger = LoggerFactory.getLogger(DocumentPropertiesService.class);
    
    private final ObjectMapper objectMapper;

    // BAWService will be loaded dynamically from JAR
    private Object bawService;
    
    public DocumentPropertiesService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Load BAWService from JAR
        try {
            // The class is looked up by name and built with its no-argument constructor. If either
            // step fails, the constructor throws, so this Spring bean cannot be created and
            // nothing that depends on it starts.
            Class<?> bawServiceClass = Class.forName("com.renbevia.DocProperties.BAWService");
            this.bawService = bawServiceClass.getDeclaredConstructor().newInstance();
            logger.info("Successfully loaded BAWService from: libs/DocProperties-BAW.jar");
        } catch (Exception e) {
            logger.error("Failed to load BAWService: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to initialize BAWService", e);
        }
    }
    
    /**
     * Haal document properties op gebaseerd op de aanroep van request
     */
    public DocumentPropertiesResponse getDocumentProperties(DocumentPropertiesRequest request) {
        try {
            // The method is resolved on every call. A missing method, a result that fails the
            // String cast, or an exception inside the extractor (wrapped in
            // InvocationTargetException) all land in the catch and become SERVICE_ERROR.
            Method method = bawService.getClass().getMethod("getDocProperties", String.class, String.class);
            String result = (String) method.invoke(bawService, request.getBase64(), request.getFileName());
            return parseJsonResponse(result, request.getBase64());
        } catch (Exception e) {
            logger.error("Error calling BAWService.getDocProperties: {}", e.getMessage(), e);
            return DocumentPropertiesResponse.error("SERVICE_ERROR", "Error calling BAWService: " + e.getMessage());
        }
    }
    
    /**
     * Haal alleen de creatiedatum op indien aangeroepen
     */
    public DocumentPropertiesResponse getCreationDate(DocumentPropertiesRequest request) {
        try {
            Method method = bawService.getClass().getMethod("getCreationDate", String.class, String.class);
            String result = (String) method.invoke(bawService, request.getBase64(), request.getFileName());
            return parseJsonResponse(result, request.getBase64());
        } catch (Exception e) {
            logger.error("Error calling BAWService.getCreationDate: {}", e.getMessage(), e);
            return DocumentPropertiesResponse.error("SERVICE_ERROR", "Error calling BAWService: " + e.getMessage());
        }
    }
    
    /**
     * Parse JSON response van BAWService
     */
    private DocumentPropertiesResponse parseJsonResponse(String jsonResponse, String base64) {
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonResponse);
            
            // status and message are required: if either is absent, get returns null and asText
            // throws, which the outer catch reports as PARSE_ERROR.
            String status = jsonNode.get("status").asText();
            String message = jsonNode.get("message").asText();
            String errorCode = jsonNode.has("errorCode") ? jsonNode.get("errorCode").asText() : null;
            // fileName falls back to "document", fileSize to an estimate from the base64 length,
            // processingTimeMs to 0 and processingTimeNs to null.
            String fileName = jsonNode.has("fileName") ? jsonNode.get("fileName").asText() : "document";
            Long fileSize = jsonNode.has("fileSize") ? jsonNode.get("fileSize").asLong() : 
                           calculateFileSize(base64);
            Long processingTimeMs = jsonNode.has("processingTimeMs") ? jsonNode.get("processingTimeMs").asLong() : 0L;
            Long processingTimeNs = jsonNode.has("processingTimeNs") ? jsonNode.get("processingTimeNs").asLong() : null;
            
            Date creationDate = null;
            Date lastModifiedDate = null;
            
            // Parse datums als UTC, waar de 'Z' voor staat
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // A new formatter is built per call because SimpleDateFormat is not thread-safe and
            // this service is shared. The pattern expects whole seconds and a literal Z. Values
            // with fractional seconds or numeric offsets fail to parse, are logged as warnings and
            // leave the date null, while the response is still built.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            if (jsonNode.has("creationDate") && !jsonNode.get("creationDate").isNull()) {
                String creationDateStr = jsonNode.get("creationDate").asText();
                // A JSON null, an empty string or the text "null" all leave the date unset.
                if (!creationDateStr.isEmpty() && !creationDateStr.equals("null")) {
                    try {
                        creationDate = sdf.parse(creationDateStr);
                    } catch (Exception e) {
                        logger.warn("Failed to parse creationDate '{}': {}", creationDateStr, e.getMessage());
                    }
                }
            }
            
            if (jsonNode.has("lastModifiedDate") && !jsonNode.get("lastModifiedDate").isNull()) {
                String lastModifiedDateStr = jsonNode.get("lastModifiedDate").asText();
                if (!lastModifiedDateStr.isEmpty() && !lastModifiedDateStr.equals("null")) {
                    try {
                        lastModifiedDate = sdf.parse(lastModifiedDateStr);
                    } catch (Exception e) {
                        logger.warn("Failed to parse lastModifiedDate '{}': {}", lastModifiedDateStr, e.getMessage());
                    }
                }
            }
            
            // Only the exact, case-sensitive status SUCCESS yields a success response. Any other
            // status becomes an error carrying the given errorCode, or ERROR when none is given.
            if ("SUCCESS".equals(status)) {
                return DocumentPropertiesResponse.success(message, creationDate, lastModifiedDate, fileName, fileSize, processingTimeMs, processingTimeNs);
            } else {
                return DocumentPropertiesResponse.error(errorCode != null ? errorCode : "ERROR", message);
            }
            
        } catch (Exception e) {
            logger.error("Error parsing JSON response: {}", e.getMessage(), e);
            return DocumentPropertiesResponse.error("PARSE_ERROR", "Error parsing response: " + e.getMessage());
        }
    }
    
    /**
     * Bereken bestandsgrootte van Base64 string
     */
    private long calculateFileSize(String base64) {
        // Four base64 characters encode three bytes, so the size is three quarters of the length,
        // truncated by the cast: 8 characters give 6 and 10 give 7. Any '=' padding is counted in
        // the length.
        return (long) (base64.length() * 0.75);
    }
}
