/*
 * Carries the two fields that Bean Validation checks before a document endpoint runs.
 */
package com.renbevia.DocRestService.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request body for the document endpoints: base64 file content plus the file name with extension.
 */
public class DocumentPropertiesRequest {

    @NotNull(message = "Base64 content is required")
    @NotBlank(message = "Base64 content cannot be blank")
    private String base64;

    @NotNull(message = "File name is required")
    @NotBlank(message = "File name cannot be blank")
    private String fileName;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
