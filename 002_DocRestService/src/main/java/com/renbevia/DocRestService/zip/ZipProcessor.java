package com.renbevia.DocRestService.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pakt ZIP-bestanden streaming uit zonder ze volledig in memory te laden.
 *
 * Ondersteunt geneste ZIP-bestanden tot een maximale diepte van MAX_DEPTH (5).
 * Geneste ZIPs worden tijdelijk op disk uitgepakt zodat ZipFile (random access)
 * beschikbaar is.
 *
 * Callback {@link EntryHandler} wordt per (niet-ZIP) bestand aangeroepen met
 * de bestandsmetadata en een InputStream van de inhoud. Na de aanroep
 * sluit de processor de stream automatisch.
 */
public class ZipProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ZipProcessor.class);
    private static final int    MAX_DEPTH = 5;
    private static final String ZIP_EXT   = "zip";

    // ── Publieke API ─────────────────────────────────────────────────────────

    @FunctionalInterface
    public interface EntryHandler {
        /**
         * Verwerk één bestand uit de ZIP.
         *
         * @param info bestandsinformatie
         * @param in   inputstream van de bestandsinhoud (nog niet uitgelezen)
         */
        void handle(ZipEntryInfo info, InputStream in) throws Exception;
    }

    public static class ZipEntryInfo {
        public final String fileName;
        public final String extension;
        public final boolean valid;
        public final long   size;
        public final long   creationTime; // epoch ms, -1 als onbekend
        public final int    depth;

        public ZipEntryInfo(String fileName, String extension, boolean valid,
                            long size, long creationTime, int depth) {
            this.fileName     = fileName;
            this.extension    = extension;
            this.valid        = valid;
            this.size         = size;
            this.creationTime = creationTime;
            this.depth        = depth;
        }
    }

    /**
     * Verwerkt een ZIP-bestand (pad op disk) en roept de handler per entry aan.
     *
     * @param zipPath        pad naar het ZIP-bestand op disk
     * @param validExtensions set van toegestane extensies (lowercase, zonder punt).
     *                        Lege set = alle bestanden zijn geldig.
     * @param handler        callback per ZIP-entry
     */
    public static void process(Path zipPath, Set<String> validExtensions, EntryHandler handler)
            throws Exception {
        processInternal(zipPath, validExtensions, handler, 0);
    }

    // ── Interne verwerking ───────────────────────────────────────────────────

    private static void processInternal(Path zipPath, Set<String> validExtensions,
                                        EntryHandler handler, int depth) throws Exception {
        if (depth >= MAX_DEPTH) {
            logger.warn("Max ZIP-nesting bereikt op diepte {}, sla over: {}", depth, zipPath);
            return;
        }

        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;

                String name = extractFileName(entry.getName());
                String ext  = extractExtension(name);

                if (ZIP_EXT.equalsIgnoreCase(ext)) {
                    // Genest ZIP-bestand: extract naar temp file en recurse
                    handleNestedZip(zip, entry, validExtensions, handler, depth);
                } else {
                    boolean valid = validExtensions.isEmpty() || validExtensions.contains(ext);
                    ZipEntryInfo info = new ZipEntryInfo(
                            name, ext, valid, entry.getSize(), entry.getTime(), depth);

                    // Open inputstream VOOR de handler aanroep; sluit daarna altijd
                    try (InputStream in = zip.getInputStream(entry)) {
                        handler.handle(info, in);
                    }
                }
            }
        }
    }

    private static void handleNestedZip(ZipFile parent, ZipEntry entry,
                                        Set<String> validExtensions, EntryHandler handler,
                                        int depth) throws Exception {
        Path nested = Files.createTempFile("nested_d" + depth + "_", ".zip");
        try {
            try (InputStream in = parent.getInputStream(entry)) {
                Files.copy(in, nested, StandardCopyOption.REPLACE_EXISTING);
            }
            processInternal(nested, validExtensions, handler, depth + 1);
        } finally {
            try { Files.deleteIfExists(nested); }
            catch (IOException e) { logger.warn("Kon temp file {} niet verwijderen: {}", nested, e.getMessage()); }
        }
    }

    // ── Hulpmethoden ─────────────────────────────────────────────────────────

    private static String extractFileName(String entryName) {
        String[] parts = entryName.split("/");
        return parts[parts.length - 1];
    }

    private static String extractExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return "";
        return fileName.substring(dot + 1).toLowerCase();
    }
}
