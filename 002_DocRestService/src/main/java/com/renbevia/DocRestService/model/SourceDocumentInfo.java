/*
 * Immutable carrier of a source document's identifiers and its property map, built once and then
 * only read through getters.
 */
package com.renbevia.DocRestService.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transport-object voor de bronmetadata van een FileNet-document.
 */
public class SourceDocumentInfo {

    private final String bpmDocumentId;
    private final String userId;
    private final String processInstanceId;
    private final Map<String, String> bpmProperties;

    public SourceDocumentInfo(String bpmDocumentId,
                              String userId,
                              String processInstanceId,
                              Map<String, String> bpmProperties) {
        this.bpmDocumentId = bpmDocumentId;
        this.userId = userId;
        this.processInstanceId = processInstanceId;
        // The map is copied into a LinkedHashMap, so later changes to the caller's map do not leak
        // in and insertion order is kept. A null map becomes an empty one, so getBpmProperties
        // never returns null.
        this.bpmProperties = bpmProperties != null
                ? new LinkedHashMap<>(bpmProperties)
                : new LinkedHashMap<>();
    }

    public String getBpmDocumentId() { return bpmDocumentId; }

    public String getUserId() { return userId; }

    public String getProcessInstanceId() { return processInstanceId; }

    public Map<String, String> getBpmProperties() {
        // Returns a read-only view; a caller's put or remove throws UnsupportedOperationException.
        return Collections.unmodifiableMap(bpmProperties);
    }
}
