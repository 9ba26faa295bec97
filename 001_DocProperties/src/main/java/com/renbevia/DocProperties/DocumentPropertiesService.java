package com.renbevia.DocProperties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main service class for extracting document properties.
 * Supports PDF, Office documents (DOC, DOCX, PPT, PPTX, XLS, XLSX), and images.
 */
public class DocumentPropertiesService {
    
    private static final Logger logger = LoggerFactory.getLogger(DocumentPropertiesService.class);
    /**
     * One mapper is shared by all calls. It is configured once in the static block below and
     * afterwards only used for writing, which Jackson supports across threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    // Configure Jackson for proper Date serialization
    static {
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Dates are written as ISO-8601 text instead of epoch milliseconds.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
    
    /**
     * Main entry point for the service
     * Usage: java -jar DocProperties.jar <base64> <fileName>
     */
    public static void main(String[] args) {
        // Both the content and the name are required positional arguments. Any extra arguments are
        // ignored.
        if (args.length < 2) {
            System.err.println("Usage: java -jar DocProperties.jar <base64> <fileName>");
            System.err.println("Example: java -jar DocProperties.jar \"base64string\" \"document.pdf\"");
            System.exit(1);
        }
        
        // The whole document travels in a single command-line argument, so its size is bounded by
        // the operating system's argument length limit.
        String base64 = args[0];
        String fileName = args[1];
        
        // Extraction errors come back as ERROR JSON on stdout with exit status 0. This catch only
        // sees exceptions escaping getDocumentProperties, which are reported on stderr with status
        // 1.
        try {
            // Process the document
            String result = getDocumentProperties(base64, fileName);
            
            // Print the result as JSON to stdout
            System.out.println(result);
            
        } catch (Exception e) {
            logger.error("Error in main method", e);
            DocumentPropertiesResponse errorResponse = DocumentPropertiesResponse.error(
                DocumentPropertiesExtractor.ERROR_GENERAL_PROCESSING, 
                "Error processing request: " + e.getMessage()
            );
            try {
                System.err.println(objectMapper.writeValueAsString(errorResponse));
            } catch (JsonProcessingException jpe) {
                // Hard-coded JSON keeps stderr parseable even when Jackson itself fails.
                System.err.println("{\"status\":\"ERROR\",\"message\":\"Failed to serialize error response\"}");
            }
            System.exit(1);
        }
    }
    
    /**
     * Main method to process document and extract properties
     * @param base64 Base64 encoded content of the document
     * @param fileName Required file name with extension (e.g., report.pdf)
     * @return JSON string with the result containing document properties or error information
     */
    public static String getDocumentProperties(String base64, String fileName) {
        // Every Exception is turned into a JSON string rather than thrown, with a hard-coded
        // string as the last resort.
        try {
            logger.info("Processing document properties request for file: {}", fileName);
            
            // Use the existing extractor logic
            DocumentPropertiesResponse response = DocumentPropertiesExtractor.extractProperties(base64, fileName);
            
            // Convert to JSON and return
            String jsonResponse = objectMapper.writeValueAsString(response);
            
            logger.info("Document properties processing completed for file: {}, status: {}", 
                       fileName, response.getStatus());
            
            return jsonResponse;
            
        } catch (JsonProcessingException e) {
            // This handler has to precede catch (Exception). A subclass catch placed after its
            // superclass is unreachable and does not compile.
            logger.error("Error serializing response to JSON", e);
            DocumentPropertiesResponse errorResponse = DocumentPropertiesResponse.error(
                DocumentPropertiesExtractor.ERROR_GENERAL_PROCESSING, 
                "Error serializing response: " + e.getMessage()
            );
            try {
                return objectMapper.writeValueAsString(errorResponse);
            } catch (JsonProcessingException jpe) {
                // If we can't even serialize the error response, return a simple JSON
                return "{\"status\":\"ERROR\",\"message\":\"Failed to serialize error response\"}";
            }
        } catch (Exception e) {
            logger.error("Unexpected error in getDocumentProperties", e);
            DocumentPropertiesResponse errorResponse = DocumentPropertiesResponse.error(
                DocumentPropertiesExtractor.ERROR_GENERAL_PROCESSING, 
                "Unexpected error: " + e.getMessage()
            );
            try {
                return objectMapper.writeValueAsString(errorResponse);
            } catch (JsonProcessingException jpe) {
                return "{\"status\":\"ERROR\",\"message\":\"Failed to serialize error response\"}";
            }
        }
    }
    
    /**
     * Alternative method that returns the response object directly
     * @param base64 Base64 encoded content of the document
     * @param fileName Required file name with extension (e.g., report.pdf)
     * @return DocumentPropertiesResponse object
     */
    public static DocumentPropertiesResponse getDocumentPropertiesResponse(String base64, String fileName) {
        // This follows the same flow as getDocumentProperties without the JSON step. Error results
        // are returned, not thrown.
        logger.info("Processing document properties request for file: {}", fileName);
        
        // Use the existing extractor logic
        DocumentPropertiesResponse response = DocumentPropertiesExtractor.extractProperties(base64, fileName);
        
        logger.info("Document properties processing completed for file: {}, status: {}", 
                   fileName, response.getStatus());
        
        return response;
    }
    
    /**
     * Validates if the input parameters are valid for processing
     * @param base64 Base64 encoded content of the document
     * @param fileName Required file name with extension
     * @return true if parameters are valid, false otherwise
     */
    public static boolean isValidRequest(String base64, String fileName) {
        // These mirror the checks in extractProperties and also decode once to validate. The
        // decoded bytes are discarded, and the file extension is not checked.
        if (base64 == null || base64.trim().isEmpty()) {
            logger.warn("Invalid request: base64 is null or empty");
            return false;
        }
        
        if (fileName == null || fileName.trim().isEmpty()) {
            logger.warn("Invalid request: fileName is null or empty");
            return false;
        }
        
        try {
            // Validate base64 format
            Base64.getDecoder().decode(base64);
            return true;
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid request: base64 is not valid", e);
            return false;
        }
    }
    
    /**
     * Gets the current health status of the service
     * @return JSON string with health status
     */
    public static String getHealthStatus() {
        try {
            // Jackson writes HealthStatus through its getters, producing status and message
            // fields.
            return objectMapper.writeValueAsString(new HealthStatus("HEALTHY", "Service is operational"));
        } catch (JsonProcessingException e) {
            return "{\"status\":\"ERROR\",\"message\":\"Health check failed\"}";
        }
    }
    
    /**
     * Health status response class
     */
    public static class HealthStatus {
        private String status;
        private String message;
        
        public HealthStatus(String status, String message) {
            this.status = status;
            this.message = message;
        }
        
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
        
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
    }
}
