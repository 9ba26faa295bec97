/*
 * Built only through its two factories. success() stores the given list reference without copying
 * it. error() leaves success false, with the id, files and timing null.
 */
package com.renbevia.DocRestService.model;

import java.util.List;

/**
 * Response of the flatten-ZIP job: the source document id and one entry per file found.
 */
public class ZipProcessResponse {

    private boolean success;
    private String message;
    private String errorCode;
    private String sourceDocumentId;
    /**
     * This is the same list the caller passed, so later changes to it show in the response.
     */
    private List<ExtractedFile> files;
    /**
     * Boxed, so it is null on errors; success() takes a primitive, so it is always set there.
     */
    private Long processingTimeMs;

    public static ZipProcessResponse success(String sourceDocumentId, List<ExtractedFile> files, long processingTimeMs) {
        ZipProcessResponse response = new ZipProcessResponse();
        response.success = true;
        response.message = "ZIP file successfully processed";
        response.sourceDocumentId = sourceDocumentId;
        response.files = files;
        response.processingTimeMs = processingTimeMs;
        return response;
    }

    public static ZipProcessResponse error(String errorCode, String message) {
        ZipProcessResponse response = new ZipProcessResponse();
        response.errorCode = errorCode;
        response.message = message;
        return response;
    }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public String getErrorCode() { return errorCode; }

    public String getSourceDocumentId() { return sourceDocumentId; }

    public List<ExtractedFile> getFiles() { return files; }

    public Long getProcessingTimeMs() { return processingTimeMs; }
}
