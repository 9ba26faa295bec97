package com.renbevia.DocRestService.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Builder voor de IBM BPM documentproperties van een document.
 *
 * Dynamische properties worden als key-value paren meegegeven
 * via {@link #addProperty(String, String)}.
 */
public class IbmBpmDocumentProperties {

    // ── Geclassificeerde FileNet-properties ──
    private String documentTitle;
    /**
     * This is a mutable builder. Fields that forExtractedFile does not set keep the defaults below
     * until a setter overrides them.
     */
    private String mimeType;
    private String bpmDocumentId;
    private String parentDocumentId;

    // ── IBM BPM Attachment-properties ──
    private String userId = "2";
    /**
     * The process instance ids default to "-1" and are never derived in this class.
     */
    private String processInstanceId = "-1";
    private String processInstanceIdString = "-1";
    private String fileNameUrl;
    private String fileType = "FILE";
    private boolean hideInPortal = true;

    // ── Property Extraction Key-Value paren ──
    private final Map<String, String> bpmProperties = new LinkedHashMap<>();

    // ── Factory ──

    /**
     * Maak een builder-instantie voor uitgepakte bestanden uit ZIP-decompositie.
     *
     * @param fileName         bestandsnaam van het uitgepakte bestand
     * @param mimeType         MIME-type van het uitgepakte bestand
     * @param parentDocumentId document-ID van het bovenliggende document
     * @return ingevulde builder-instantie
     */
    public static IbmBpmDocumentProperties forExtractedFile(String fileName,
                                                             String mimeType,
                                                             String parentDocumentId) {
        // Each call draws a fresh id. The title and fileNameUrl are both the given fileName.
        IbmBpmDocumentProperties p = new IbmBpmDocumentProperties();
        p.documentTitle = fileName;
        p.mimeType = mimeType;
        p.bpmDocumentId = generateNumericId();
        p.parentDocumentId = parentDocumentId;
        p.fileNameUrl = fileName;
        return p;
    }

    // ── Builder ──

    /**
     * Voeg een property toe aan de Property Extraction Key-Value paren.
     * Wordt samengevoegd tot "key,value" strings in {@link #toKeyValueStrings()}.
     *
     * @param key   propertynaam
     * @param value propertywaarde (mag null zijn, wordt dan overgeslagen)
     * @return this
     */
    public IbmBpmDocumentProperties addProperty(String key, String value) {
        // A null or blank key is dropped silently, and so is a null value. An empty value is kept.
        if (key != null && !key.isBlank() && value != null) {
            bpmProperties.put(key, value);
        }
        return this;
    }

    // ── Output ──

    /**
     * Serialiseer de toegevoegde properties naar "key,value" strings.
     *
     * @return lijst van strings in formaat "propertyNaam,waarde"
     */
    public List<String> toKeyValueStrings() {
        List<String> result = new ArrayList<>(bpmProperties.size());
        for (Map.Entry<String, String> e : bpmProperties.entrySet()) {
            // Key and value are joined as they are. For example, key "a" with value "b,c" gives
            // "a,b,c".
            result.add(e.getKey() + "," + e.getValue());
        }
        return result;
    }

    // ── Helpers ──

    private static String generateNumericId() {
        // Numeriek BPM Document ID: tijd in milliseconden * 1000 plus willekeurige component
        long unique = System.currentTimeMillis() * 1000
                + ThreadLocalRandom.current().nextInt(1000);
        // Millis times 1000 stays far below Long.MAX_VALUE. For example, millis 42 with random 7
        // gives "42007". Calls in the same millisecond differ only through the random part.
        return String.valueOf(unique);
    }

    // ── Getters/Setters ──

    public String getDocumentTitle() { return documentTitle; }
    public void setDocumentTitle(String documentTitle) { this.documentTitle = documentTitle; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public String getBpmDocumentId() { return bpmDocumentId; }
    public void setBpmDocumentId(String bpmDocumentId) { this.bpmDocumentId = bpmDocumentId; }

    public String getParentDocumentId() { return parentDocumentId; }
    public void setParentDocumentId(String parentDocumentId) { this.parentDocumentId = parentDocumentId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(String processInstanceId) { this.processInstanceId = processInstanceId; }

    public String getProcessInstanceIdString() { return processInstanceIdString; }
    public void setProcessInstanceIdString(String processInstanceIdString) { this.processInstanceIdString = processInstanceIdString; }

    public String getFileNameUrl() { return fileNameUrl; }
    public void setFileNameUrl(String fileNameUrl) { this.fileNameUrl = fileNameUrl; }

    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }

    public boolean isHideInPortal() { return hideInPortal; }
    public void setHideInPortal(boolean hideInPortal) { this.hideInPortal = hideInPortal; }

    /**
     * This returns the live map, so entries put through it skip the null and blank filtering of
     * addProperty.
     */
    public Map<String, String> getBpmProperties() { return bpmProperties; }
}
