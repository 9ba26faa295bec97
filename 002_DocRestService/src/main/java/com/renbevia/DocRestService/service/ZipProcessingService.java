package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.ExtractedFile;
import com.renbevia.DocRestService.model.IbmBpmDocumentProperties;
import com.renbevia.DocRestService.model.SourceDocumentInfo;
import com.renbevia.DocRestService.model.ZipProcessRequest;
import com.renbevia.DocRestService.model.ZipProcessResponse;
import com.renbevia.DocRestService.util.MimeTypeResolver;
import com.renbevia.DocRestService.zip.ZipProcessor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Hoofd-orchestrator voor het flatten-ZIP endpoint.
 *
 * Stroom:
 *   1. FileNet: download ZIP → temp file
 *   2. FileNet: haal metadata op van bron-document
 *   3. ZipProcessor: pak ZIP uit (recursief), filter op extensie
 *   4. Per geldig bestand: upload met geërfde metadata
 *   5. Gooi temp file weg
 *   6. Geef ZipProcessResponse terug met alle resultaten
 *
 * Memory-gedrag:
 *   - ZIP wordt eerst geschreven naar een temp file op schijf (configureerbaar via app.zip.temp-dir)
 *   - ZipFile opent de file zodat de volledige ZIP niet in memory wordt geladen
 *   - Individuele bestanden worden direct geüpload en niet in bulk bewaard
 *   - Temp file wordt altijd opgeruimd in een finally-blok
 */
@Service
public class ZipProcessingService {

    private static final Logger logger = LoggerFactory.getLogger(ZipProcessingService.class);

    private final FileNetClient fileNet;
    private final Path tempDir;

    public ZipProcessingService(
            FileNetClient fileNet,
            @Value("${app.zip.temp-dir:${java.io.tmpdir}}") String tempDirPath) {
        this.fileNet = fileNet;
        this.tempDir = Paths.get(tempDirPath);
    }

    /**
     * Verwerkt een ZIP-document vanuit FileNet.
     *
     * @param req verzoek met documentId en verwerkingsopties
     * @return response met de originele ZIP-id en de lijst van extracted files
     */
    public ZipProcessResponse processFromFileNet(ZipProcessRequest req) {
        long start = System.currentTimeMillis();
        Path tempZip = null;

        try {
            // --- Stap 1: Download ZIP naar temp file (geen volledige in-memory buffer) ---
            Files.createDirectories(tempDir);
            tempZip = Files.createTempFile(tempDir, "filenet_zip_", ".zip");

            try (InputStream in = fileNet.downloadDocument(req.getDocumentId())) {
                Files.copy(in, tempZip, StandardCopyOption.REPLACE_EXISTING);
            }
            logger.info("ZIP {} gedownload ({} bytes)", req.getDocumentId(), Files.size(tempZip));

            // --- Stap 2: Haal ouder-metadata op één keer op ---
            SourceDocumentInfo sourceInfo = fileNet.getSourceDocumentInfo(req.getDocumentId());

            // --- Stap 3: Verwerk ZIP ---
            Set<String> extensions = parseExtensions(req.getValidExtensions());
            List<ExtractedFile> results = new ArrayList<>();

            ZipProcessor.process(tempZip, extensions, (info, content) -> {
                ExtractedFile ef = new ExtractedFile();
                ef.setFileName(info.fileName);
                ef.setExtension(info.extension);
                ef.setValid(info.valid);
                ef.setSizeBytes(info.size);
                ef.setCreationTime(info.creationTime > 0
                        ? Instant.ofEpochMilli(info.creationTime) : null);

                if (info.valid) {
                    try {
                        String mimeType = MimeTypeResolver.resolve(info.extension);

                        // Bouw metadata voor nieuw document
                        IbmBpmDocumentProperties bpmProps =
                                IbmBpmDocumentProperties.forExtractedFile(
                                        info.fileName, mimeType, sourceInfo.getBpmDocumentId());

                        // Erf relevante velden van het ouder-document
                        if (sourceInfo.getUserId() != null)
                            bpmProps.setUserId(sourceInfo.getUserId());
                        if (sourceInfo.getProcessInstanceId() != null) {
                            bpmProps.setProcessInstanceId(sourceInfo.getProcessInstanceId());
                            bpmProps.setProcessInstanceIdString(sourceInfo.getProcessInstanceId());
                        }
                        // Erf extra properties van de bron
                        sourceInfo.getBpmProperties().forEach(bpmProps::addProperty);
                        // Voeg eventuele extra properties van de request toe
                        if (req.getExtraBpmProperties() != null)
                            req.getExtraBpmProperties().forEach(bpmProps::addProperty);

                        String newDocId = fileNet.uploadDocument(
                                content, bpmProps, req.getTargetFolderId());
                        ef.setDocumentId(newDocId);

                    } catch (Exception e) {
                        logger.error("Upload mislukt voor {}: {}", info.fileName, e.getMessage(), e);
                        ef.setErrorMessage("Upload failed: " + e.getMessage());
                    }
                }
                results.add(ef);
            });

            // --- Stap 4b: Verwijder de bron alleen als de caller dat vraagt en alle uploads slaagden ---
            if (req.isDeleteSourceAfterProcessing()
                    && results.stream().allMatch(ef -> ef.getErrorMessage() == null)) {
                fileNet.deleteDocument(req.getDocumentId());
            }

            long duration = System.currentTimeMillis() - start;
            logger.info("ZIP verwerking voltooid in {} ms ({} bestanden)", duration, results.size());
            return ZipProcessResponse.success(req.getDocumentId(), results, duration);

        } catch (Exception e) {
            logger.error("ZIP verwerking mislukt voor documentId={}: {}", req.getDocumentId(), e.getMessage(), e);
            return ZipProcessResponse.error("PROCESSING_ERROR", e.getMessage());

        } finally {
            // --- Stap 5: Opruimen temp file ---
            if (tempZip != null) {
                try { Files.deleteIfExists(tempZip); }
                catch (Exception e) { logger.warn("Kon temp ZIP niet verwijderen: {}", e.getMessage()); }
            }
        }
    }

    private Set<String> parseExtensions(String csv) {
        if (csv == null || csv.isBlank()) return Collections.emptySet();
        return Arrays.stream(csv.toLowerCase().split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }
}
