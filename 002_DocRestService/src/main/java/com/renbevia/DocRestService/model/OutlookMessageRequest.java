/*
 * Holds a base64-encoded message file and two option flags, kept as strings, for a conversion
 * request. The bean constraints on base64 apply only where the object is bound with @Valid.
 */
package com.renbevia.DocRestService.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request wrapper for Outlook MSG file conversion.
 */
public class OutlookMessageRequest {

    @NotNull(message = "Base64 content is required")
    @NotBlank(message = "Base64 content cannot be blank")
    private String base64;

    /**
     * Both flags default to the string "true" when the JSON omits them, because the no-argument
     * constructor keeps these initialisers. The three-argument constructor overwrites them, even
     * with null.
     */
    private String keepRootFormat = "true";
    private String includeAttachments = "true";

    public OutlookMessageRequest() {
    }

    public OutlookMessageRequest(String base64, String keepRootFormat, String includeAttachments) {
        this.base64 = base64;
        this.keepRootFormat = keepRootFormat;
        this.includeAttachments = includeAttachments;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getKeepRootFormat() {
        return keepRootFormat;
    }

    public void setKeepRootFormat(String keepRootFormat) {
        this.keepRootFormat = keepRootFormat;
    }

    public String getIncludeAttachments() {
        return includeAttachments;
    }

    public void setIncludeAttachments(String includeAttachments) {
        this.includeAttachments = includeAttachments;
    }

    @Override
    public String toString() {
        // Prints the base64 length instead of its content: a 12-character value appears as [12
        // chars], which keeps payloads out of logs.
        return "OutlookMessageRequest{" +
                "base64='" + (base64 != null ? "[" + base64.length() + " chars]" : "null") + '\'' +
                ", keepRootFormat='" + keepRootFormat + '\'' +
                ", includeAttachments='" + includeAttachments + '\'' +
                '}';
    }
}
