/*
 * Holds connection settings that Spring Boot binds from configuration keys under the filenet
 * prefix, such as filenet.base-url or filenet.source-object-store, by calling the public setters
 * after the bean is created. Other beans read the values through the getters. The class does no
 * validation of its own, so a key that is absent leaves its field at the default set below, or
 * null where no default is given.
 */
package com.renbevia.DocRestService.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "filenet")
public class FileNetProperties {
    
    /**
     * These five String fields have no default, so each stays null when its matching key is
     * missing.
     */
    private String baseUrl;
    private String username;
    private String password;
    private String sourceObjectStore;
    private String targetObjectStore;
    /**
     * Starts as an empty string rather than null, so a caller that reads it before any override
     * still gets a non-null value.
     */
    private String defaultFolderId = "";
    /**
     * A fixed default document class name, used unless filenet.document-class is configured.
     */
    private String documentClass = "IBM_BPM_Document";
    /**
     * The two flags start as shown, with the XSRF cookie on and trust-all-certificates off, and
     * change only when the matching filenet key is set.
     */
    private boolean useXsrfCookie = true;
    private boolean trustAllCerts = false;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSourceObjectStore() {
        return sourceObjectStore;
    }

    public void setSourceObjectStore(String sourceObjectStore) {
        this.sourceObjectStore = sourceObjectStore;
    }

    public String getTargetObjectStore() {
        return targetObjectStore;
    }

    public void setTargetObjectStore(String targetObjectStore) {
        this.targetObjectStore = targetObjectStore;
    }

    public String getDefaultFolderId() {
        return defaultFolderId;
    }

    public void setDefaultFolderId(String defaultFolderId) {
        this.defaultFolderId = defaultFolderId;
    }

    public String getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(String documentClass) {
        this.documentClass = documentClass;
    }

    public boolean isUseXsrfCookie() {
        return useXsrfCookie;
    }

    public void setUseXsrfCookie(boolean useXsrfCookie) {
        this.useXsrfCookie = useXsrfCookie;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }
}
