/*
 * Request body for the flatten endpoint. It carries the id of the archive document to read and the
 * accepted extensions as one string. It also carries an optional target folder, extra properties
 * and a delete flag. JSON binding fills all of them through the setters.
 */
package com.renbevia.DocRestService.model;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

/**
 * Request object voor de ZIP-verwerking.
 * Bevat de FileNet document-ID, gewenste bestandstypes en optionele parameters.
 */
public class ZipProcessRequest {

    @NotBlank(message = "documentId is required")
    private String documentId;

    /**
     * Kept as a single string. This class does no splitting or format check, only the not-blank
     * constraint.
     */
    @NotBlank(message = "validExtensions is required")
    private String validExtensions;
    /**
     * This field and the next have no constraint, so both stay null when omitted from the JSON;
     * code reading the map must handle null.
     */
    private String targetFolderId;
    private Map<String, String> extraBpmProperties;
    /**
     * Defaults to false, so the source is kept unless the client explicitly sends true.
     */
    private boolean deleteSourceAfterProcessing = false;

    public ZipProcessRequest() {
    }

    public ZipProcessRequest(String documentId, String validExtensions) {
        this.documentId = documentId;
        this.validExtensions = validExtensions;
    }

    // ── Getters/Setters ──

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getValidExtensions() {
        return validExtensions;
    }

    public void setValidExtensions(String validExtensions) {
        this.validExtensions = validExtensions;
    }

    public String getTargetFolderId() {
        return targetFolderId;
    }

    public void setTargetFolderId(String targetFolderId) {
        this.targetFolderId = targetFolderId;
    }

    public Map<String, String> getExtraBpmProperties() {
        return extraBpmProperties;
    }

    public void setExtraBpmProperties(Map<String, String> extraBpmProperties) {
        this.extraBpmProperties = extraBpmProperties;
    }

    public boolean isDeleteSourceAfterProcessing() {
        return deleteSourceAfterProcessing;
    }

    public void setDeleteSourceAfterProcessing(boolean deleteSourceAfterProcessing) {
        this.deleteSourceAfterProcessing = deleteSourceAfterProcessing;
    }

    @Override
    public String toString() {
        // Prints every field including the full extra-property map, unlike the base64 request
        // types, which shorten their payload.
        return "ZipProcessRequest{" +
                "documentId='" + documentId + '\'' +
                ", validExtensions='" + validExtensions + '\'' +
                ", targetFolderId='" + targetFolderId + '\'' +
                ", extraBpmProperties=" + extraBpmProperties +
                ", deleteSourceAfterProcessing=" + deleteSourceAfterProcessing +
                '}';
    }
}
