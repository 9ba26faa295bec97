package com.renbevia.DocProperties;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.TimeUnit;

/**
 * Entry point that DocRestService creates by name and calls by reflection. Both methods return
 * the extraction result as JSON, with the time the extraction took; errors come back as status
 * ERROR with their errorCode, never as an exception.
 */
public class BAWService {
    
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    public BAWService() {
    }
    
    /**
     * All properties: creation date, last-modified date, file size and name
     */
    public String getDocProperties(String base64, String fileName) {
        return extract(base64, fileName, true);
    }
    
    /**
     * The same result with the creation date alone
     */
    public String getCreationDate(String base64, String fileName) {
        return extract(base64, fileName, false);
    }
    
    private String extract(String base64, String fileName, boolean withLastModifiedDate) {
        long start = System.nanoTime();
        DocumentPropertiesResponse response = DocumentPropertiesService.getDocumentPropertiesResponse(base64, fileName);
        long elapsedNs = System.nanoTime() - start;
        
        ObjectNode json = objectMapper.valueToTree(response);
        if (!withLastModifiedDate) {
            json.remove("lastModifiedDate");
        }
        json.put("processingTimeMs", TimeUnit.NANOSECONDS.toMillis(elapsedNs));
        json.put("processingTimeNs", elapsedNs);
        return json.toString();
    }
}
