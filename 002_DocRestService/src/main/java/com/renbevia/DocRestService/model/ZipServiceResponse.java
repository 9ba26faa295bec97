/*
 * Same shape as OutlookMessageResponse. The payload is a JSON string in data, and success carries
 * a timing. error() carries only errorCode and message, with success false.
 */
package com.renbevia.DocRestService.model;

/**
 * Response of POST /api/v1/zip/legacy; data holds the JSON string of ZipHelper.parseZip.
 */
public class ZipServiceResponse {

    private boolean success;
    private String message;
    /**
     * Holds a JSON array as text; the HTTP test parses it and finds it equal to the /zip/process
     * response body.
     */
    private String data;
    private Long processingTimeMs;
    private String errorCode;

    /**
     * A null message keeps the default text.
     */
    public static ZipServiceResponse success(String data, long processingTimeMs, String message) {
        ZipServiceResponse response = new ZipServiceResponse();
        response.success = true;
        // Only null falls back to the default text; an empty string is kept as the message.
        response.message = message != null ? message : "ZIP file successfully processed";
        response.data = data;
        response.processingTimeMs = processingTimeMs;
        return response;
    }

    public static ZipServiceResponse error(String errorCode, String message) {
        ZipServiceResponse response = new ZipServiceResponse();
        response.errorCode = errorCode;
        response.message = message;
        return response;
    }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public String getData() { return data; }

    public Long getProcessingTimeMs() { return processingTimeMs; }

    public String getErrorCode() { return errorCode; }
}
