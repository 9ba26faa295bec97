package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.IbmBpmDocumentProperties;
import com.renbevia.DocRestService.model.SourceDocumentInfo;

import java.io.InputStream;

/**
 * Interface naar de FileNet/g:Dms REST-API.
 */
public interface FileNetClient {

    /**
     * Download een document als stream uit FileNet g:Dms.
     *
     * @param documentId  het FileNet Document ID
     * @return inputstream met de inhoud van het document
     * @throws Exception bij FileNet-fouten
     */
    InputStream downloadDocument(String documentId) throws Exception;

    /**
     * Upload een bestand naar FileNet g:Dms.
     *
     * @param content         inputstream van de te uploaden bestandscontent
     * @param props           metadata voor de upload, gegroepeerd via {@link IbmBpmDocumentProperties}
     * @param targetFolderId  het FileNet folder ID waar het document opgeslagen moet worden
     * @return ID van het aangemaakte document
     * @throws Exception bij FileNet-fouten
     */
    String uploadDocument(InputStream content, IbmBpmDocumentProperties props, String targetFolderId) throws Exception;

    /**
     * Haal de metadata van het bron-document op bij FileNet g:Dms.
     *
     * @param documentId  het FileNet Document ID
     * @return metadata van het bron-document
     * @throws Exception bij FileNet-fouten
     */
    SourceDocumentInfo getSourceDocumentInfo(String documentId) throws Exception;

    /**
     * Verwijder een document uit FileNet g:Dms.
     *
     * @param documentId  het FileNet Document ID
     * @throws Exception bij FileNet-fouten
     */
    void deleteDocument(String documentId) throws Exception;
}
