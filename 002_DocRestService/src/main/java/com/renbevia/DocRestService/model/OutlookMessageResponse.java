/*
 * success() fixes the message text and records the timing. error() sets only the code and the
 * message, and leaves success false and the timing null.
 */
package com.renbevia.DocRestService.model;

/**
 * Response of POST /api/v1/outlook/parse; data holds the parser's JSON string.
 */
public class OutlookMessageResponse {

    private boolean success;
    private String message;
    /**
     * A JSON document kept as a string, so clients must parse it a second time, as the HTTP test
     * does.
     */
    private String data;
    /**
     * Boxed, so error responses carry null here.
     */
    private Long processingTimeMs;
    private String errorCode;

    public static OutlookMessageResponse success(String data, long processingTimeMs) {
        OutlookMessageResponse response = new OutlookMessageResponse();
        response.success = true;
        response.message = "Outlook message successfully parsed";
        response.data = data;
        response.processingTimeMs = processingTimeMs;
        return response;
    }

    public static OutlookMessageResponse error(String errorCode, String message) {
        OutlookMessageResponse response = new OutlookMessageResponse();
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
