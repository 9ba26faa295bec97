/*
 * Plain mutable bean whose fields are all set through setters, with no checks between them.
 */
package com.renbevia.DocRestService.model;

import java.time.Instant;

/**
 * One file from a flattened ZIP; documentId is set once the file is uploaded to FileNet.
 */
public class ExtractedFile {

    private String fileName;
    private String extension;
    /**
     * Primitive, so it stays false until it is set.
     */
    private boolean valid;
    /**
     * Primitive long, so an unknown size reads as 0.
     */
    private long sizeBytes;
    private Instant creationTime;
    private String documentId;
    /**
     * Null unless set; nothing in the bean ties it to valid being false.
     */
    private String errorMessage;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }

    public long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; }

    public Instant getCreationTime() { return creationTime; }
    public void setCreationTime(Instant creationTime) { this.creationTime = creationTime; }

    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
