/*
 * Offers only two factories and getters, so a response is fixed once built. success() stores every
 * field given, and error() sets just the code and the message.
 */
package com.renbevia.DocRestService.model;

import java.util.Date;

/**
 * Response of the document endpoints, built from the JSON that BAWService returns.
 */
public class DocumentPropertiesResponse {

    /**
     * Stays false unless success() built the object, so error responses need no explicit flag.
     */
    private boolean success;
    private String message;
    private String errorCode;
    private Date creationDate;
    private Date lastModifiedDate;
    private String fileName;
    /**
     * Boxed, so on an error response these fields stay null rather than 0.
     */
    private Long fileSize;
    private Long processingTimeMs;
    private Long processingTimeNs;

    /**
     * Every argument is stored as given, nulls included, so an absent date stays null in the JSON.
     */
    public static DocumentPropertiesResponse success(String message, Date creationDate, Date lastModifiedDate,
                                                     String fileName, Long fileSize,
                                                     Long processingTimeMs, Long processingTimeNs) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.success = true;
        response.message = message;
        response.creationDate = creationDate;
        response.lastModifiedDate = lastModifiedDate;
        response.fileName = fileName;
        response.fileSize = fileSize;
        response.processingTimeMs = processingTimeMs;
        response.processingTimeNs = processingTimeNs;
        return response;
    }

    /**
     * Leaves success false and every data field null.
     */
    public static DocumentPropertiesResponse error(String errorCode, String message) {
        DocumentPropertiesResponse response = new DocumentPropertiesResponse();
        response.errorCode = errorCode;
        response.message = message;
        return response;
    }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public String getErrorCode() { return errorCode; }

    public Date getCreationDate() { return creationDate; }

    public Date getLastModifiedDate() { return lastModifiedDate; }

    public String getFileName() { return fileName; }

    public Long getFileSize() { return fileSize; }

    public Long getProcessingTimeMs() { return processingTimeMs; }

    public Long getProcessingTimeNs() { return processingTimeNs; }
}
