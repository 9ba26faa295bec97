/*
 * Carries an inline base64 ZIP and the accepted extensions for the /process and /legacy endpoints.
 * Its constraint annotations take effect only where binding uses @Valid.
 */
package com.renbevia.DocRestService.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class ZipServiceRequest {
    
    @NotNull(message = "Base64 content is required")
    @NotBlank(message = "Base64 content cannot be empty")
    private String base64;
    
    @NotNull(message = "Valid extensions are required")
    @NotBlank(message = "Valid extensions cannot be empty")
    private String validExtensions;
    
    /**
     * The no-argument constructor lets JSON binding fill the fields through the setters.
     */
    public ZipServiceRequest() {}
    
    public ZipServiceRequest(String base64, String validExtensions) {
        this.base64 = base64;
        this.validExtensions = validExtensions;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getValidExtensions() {
        return validExtensions;
    }

    public void setValidExtensions(String validExtensions) {
        this.validExtensions = validExtensions;
    }
    
    @Override
    public String toString() {
        // Shows at most the first 50 base64 characters followed by "..."; a 10-character value is
        // printed whole, still with "..." appended.
        return "ZipServiceRequest{" +
                "base64='" + (base64 != null ? base64.substring(0, Math.min(base64.length(), 50)) + "..." : "null") + '\'' +
                ", validExtensions='" + validExtensions + '\'' +
                '}';
    }
}
