package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.ZipServiceRequest;
import com.renbevia.DocRestService.model.ZipServiceResponse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service voor het verwerken van zip-bestanden via ZipHelper uit zipservice.jar
 * (via reflectie geladen).
 *
 * STREAMING-STRATEGIE (wanneer parseZipToStream beschikbaar is):
 * ┌─────────────────────────────────────────────────────────────┐
 * │  Inkomende zip stream                                       │
 * │       ↓  (geen tussenopslag)                               │
 * │  ZipHelper.parseZipToStream()                               │
 * │       ↓                                                     │
 * │  Resultaat direct naar HttpServletResponse                  │
 * └─────────────────────────────────────────────────────────────┘
 *
 * FALLBACK-STRATEGIE (als parseZipToStream NIET beschikbaar is):
 * ┌─────────────────────────────────────────────────────────────┐
 * │  Volledige zip laden als byte[]  → Base64 String           │
 * │  ZipHelper.parseZip()            → JSON String             │
 * │  JSON als byte[] naar response   → client                  │
 * └─────────────────────────────────────────────────────────────┘
 *
 * ⚠️  Upgrade zipservice.jar naar een versie met parseZipToStream voor optimale
 *     memory-efficiëntie.
 */
@Service
public class ZipService {

    private static final Logger logger = LoggerFactory.getLogger(ZipService.class);

    private final Method parseZipMethod;           // Altijd vereist
    private final Method parseZipToStreamMethod;   // Alleen als zipservice.jar dit ondersteunt, anders null

    public ZipService() {
        try {
            Class<?> zipHelperClass = Class.forName("com.renbevia.zipservice.ZipHelper");
            logger.info("Found ZipHelper class: {}", zipHelperClass.getName());

            // Streaming-methode: optioneel, afhankelijk van de versie van zipservice.jar
            Method streamMethod = null;
            try {
                streamMethod = zipHelperClass.getMethod(
                        "parseZipToStream",
                        InputStream.class,
                        String.class,
                        OutputStream.class);
                logger.info("Streaming parseZipToStream methode beschikbaar — optimale memory-efficiëntie actief");
            } catch (NoSuchMethodException e) {
                logger.warn("parseZipToStream niet gevonden in ZipHelper — val terug op parseZip (Base64). " +
                        "Update zipservice.jar voor optimale memory-efficiëntie.");
            }
            this.parseZipToStreamMethod = streamMethod;

            // Backwards-compatible methode (vereist)
            this.parseZipMethod = zipHelperClass.getMethod("parseZip", String.class, String.class);
            logger.info("Backwards-compatibele parseZip methode beschikbaar");

        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "ZipHelper class not found. Make sure zipservice.jar is in the libs directory.", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(
                    "parseZip methode niet gevonden in ZipHelper class.", e);
        }
    }

    /**
     * Verwerkt een zip-bestand en schrijft het resultaat direct als JSON
     * naar de HTTP-response.
     *
     * Bij beschikbaarheid van parseZipToStream:
     *   zip InputStream → ZipHelper → direct naar response
     *
     * Als fallback (parseZipToStream niet beschikbaar):
     *   zip InputStream → byte[] → Base64-String → JSON-String → response
     *
     * @param zipInputStream InputStream van de zip-file (wordt NIET gesloten door ZipService)
     * @param validExtensions Kommagescheiden lijst (bijv. "txt,pdf") of null
     * @param response HTTP-response waarnaar de JSON wordt geschreven
     * @throws Exception Bij fouten in de zip-verwerking of I/O
     */
    public void processZipFileStreaming(InputStream zipInputStream, String validExtensions,
                                        HttpServletResponse response) throws Exception {
        long startTime = System.currentTimeMillis();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        if (parseZipToStreamMethod != null) {
            // ── STREAMING PAD ──────────────────────────────────────────────────
            // Geen volledige zip als byte[] geladen; resultaat direct naar response.
            logger.info("Verwerking via streaming (parseZipToStream), extensies: {}", validExtensions);
            OutputStream out = response.getOutputStream();
            parseZipToStreamMethod.invoke(null, zipInputStream, validExtensions, out);
            out.flush();

        } else {
            // ── FALLBACK PAD: Base64 in geheugen (parseZip) ───────────────────
            // Volledige zip als byte[] in geheugen, samen met Base64-String en JSON-String.
            logger.warn("Streaming methode niet beschikbaar — fallback naar parseZip (hogere memory)");

            byte[] zipBytes = zipInputStream.readAllBytes();
            String base64 = Base64.getEncoder().encodeToString(zipBytes);
            zipBytes = null; // hint GC om zip-bytes vrij te geven

            String jsonResult = (String) parseZipMethod.invoke(null, base64, validExtensions);

            OutputStream out = response.getOutputStream();
            out.write(jsonResult.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        long processingTime = System.currentTimeMillis() - startTime;
        logger.info("ZIP verwerking voltooid in {} ms", processingTime);
    }

    /**
     * Verwerkt een zip-bestand via de Base64-codering (backwards-compatibel JSON-response).
     *
     * @param request het ZipServiceRequest met base64 payload en extensies
     * @return het ZipServiceResponse met JSON string en meta
     */
    public ZipServiceResponse processZipFile(ZipServiceRequest request) {
        long startTime = System.currentTimeMillis();

        try {
            if (request.getBase64() == null || request.getBase64().isBlank()) {
                return ZipServiceResponse.error("INVALID_INPUT", "Base64 payload is empty");
            }

            logger.info("Verwerking via parseZip (Base64), extensies: {}", request.getValidExtensions());

            String jsonResult = (String) parseZipMethod.invoke(
                    null, request.getBase64(), request.getValidExtensions());

            if (jsonResult == null || jsonResult.trim().isEmpty()) {
                throw new RuntimeException("ZipHelper.parseZip returned null or empty result");
            }

            long processingTime = System.currentTimeMillis() - startTime;
            logger.info("ZIP verwerking voltooid in {} ms", processingTime);
            return ZipServiceResponse.success(jsonResult, processingTime, null);

        } catch (InvocationTargetException e) {
            long processingTime = System.currentTimeMillis() - startTime;
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            logger.error("ZipHelper fout na {} ms: {}", processingTime, cause.getMessage(), cause);
            return ZipServiceResponse.error("ZIP_SERVICE_ERROR",
                    "Error in zip service library: " + cause.getMessage());

        } catch (IllegalArgumentException e) {
            logger.error("Ongeldig verzoek: {}", e.getMessage(), e);
            return ZipServiceResponse.error("INVALID_INPUT", e.getMessage());

        } catch (Exception e) {
            long processingTime = System.currentTimeMillis() - startTime;
            logger.error("Onverwachte fout na {} ms: {}", processingTime, e.getMessage(), e);
            return ZipServiceResponse.error("PROCESSING_ERROR",
                    "Failed to process zip file: " + e.getMessage());
        }
    }
}
