/*
 * Holds the outcome of one extraction. The two factories fix the status and message, the service
 * fills name, size and dates through the setters, and Jackson writes the getters out as JSON. An
 * error result keeps fileName null, fileSize 0 and both dates null, and these nulls appear in the
 * JSON.
 */
package com.renbevia.DocProperties;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * Result of a document properties extraction, written as JSON by the service's ObjectMapper.
 * Dates use the pattern and time zone that DocRestService parses them back with.
 */
public class DocumentPropertiesResponse {
    
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_ERROR = "ERROR";
    /**
     * The Z is a quoted literal, not a zone offset, so the text is right only because the dates
     * are also written in UTC. Milliseconds are dropped, so 10:30:00.250 is written as
     * 2024-01-15T10:30:00Z.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    private String status;
    private String message;
    private String errorCode;
    private String fileName;
    /**
     * Primitive, so it reads 0 rather than absent when nothing sets it.
     */
    private long fileSize;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_PATTERN, timezone = "UTC")
    private Date creationDate;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_PATTERN, timezone = "UTC")
    private Date lastModifiedDate;
    
    public static DocumentPropertiesResponse success(String fileName) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.status = STATUS_SUCCESS;
        response.message = "Document properties extracted successfully";
        response.fileName = fileName;
        return response;
    }
    
    public static DocumentPropertiesResponse error(String errorCode, String message) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.status = STATUS_ERROR;
        response.errorCode = errorCode;
        response.message = message;
        return response;
    }
    
    public String getStatus() { return status; }
    
    public String getMessage() { return message; }
    
    public String getErrorCode() { return errorCode; }
    
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
    
    public Date getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }
}
