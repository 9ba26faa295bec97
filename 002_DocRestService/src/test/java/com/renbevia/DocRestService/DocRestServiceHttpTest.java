/*
 * Runs the whole application on a random port and drives the controllers through TestRestTemplate,
 * parsing each body as JSON. The tests share one context, so counters, cache and stored batches
 * carry over between them, and the metrics test compares before-and-after differences. Documents
 * are built in memory with fixed UTC dates, so the returned ISO strings can be compared as
 * Instants.
 */
package com.renbevia.DocRestService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The endpoints through HTTP, with the real application context and the modules it loads by name.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocRestServiceHttpTest {

    /**
     * Whole seconds, matching the second-precision dates that come back from the extraction
     * module.
     */
    static final Instant CREATED = Instant.parse("2024-01-15T10:30:00Z");
    static final Instant MODIFIED = Instant.parse("2024-02-20T12:00:00Z");

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ObjectMapper mapper;

    /**
     * Each test passes its own title, so tests do not send the same bytes and share cache entries.
     */
    static String pdf(String title) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.getDocumentInformation().setTitle(title);
            Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            created.setTimeInMillis(CREATED.toEpochMilli());
            Calendar modified = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            modified.setTimeInMillis(MODIFIED.toEpochMilli());
            document.getDocumentInformation().setCreationDate(created);
            document.getDocumentInformation().setModificationDate(modified);
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /**
     * Arguments alternate between entry name and content, so an odd count fails with an index
     * error on the last name.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                // ISO-8859-1 maps each char to one byte, so the entry holds exactly the string's
                // characters for the ASCII contents used here.
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * The response body goes into the status assertion, so a failure shows the server's error
     * JSON.
     */
    private JsonNode post(String path, Object body, HttpStatus expected) throws Exception {
        ResponseEntity<String> response = rest.postForEntity(path, body, String.class);
        assertEquals(expected, response.getStatusCode(), response.getBody());
        return mapper.readTree(response.getBody());
    }

    private JsonNode get(String path) throws Exception {
        ResponseEntity<String> response = rest.getForEntity(path, String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode(), response.getBody());
        return mapper.readTree(response.getBody());
    }

    @Test
    void documentEndpointsGiveTheDatesOfAFile() throws Exception {
        Map<String, String> request = Map.of("base64", pdf("documents"), "fileName", "report.pdf");

        JsonNode properties = post("/api/v1/documents/properties", request, HttpStatus.OK);
        assertTrue(properties.get("success").asBoolean());
        // The dates arrive as ISO-8601 text with a Z suffix, which Instant.parse reads directly.
        assertEquals(CREATED, Instant.parse(properties.get("creationDate").asText()));
        assertEquals(MODIFIED, Instant.parse(properties.get("lastModifiedDate").asText()));
        assertEquals("report.pdf", properties.get("fileName").asText());
        assertTrue(properties.get("fileSize").asLong() > 0);

        JsonNode creation = post("/api/v1/documents/creation-date", request, HttpStatus.OK);
        assertEquals(CREATED, Instant.parse(creation.get("creationDate").asText()));
        // The key is present but null here, unlike the module's getCreationDate output, which
        // removes the key.
        assertTrue(creation.get("lastModifiedDate").isNull());

        // An unsupported type still gets HTTP 200; the failure shows only in success and
        // errorCode.
        JsonNode unsupported = post("/api/v1/documents/properties",
                Map.of("base64", pdf("documents"), "fileName", "report.gif"), HttpStatus.OK);
        assertFalse(unsupported.get("success").asBoolean());
        assertEquals("UNSUPPORTED_FILE_TYPE", unsupported.get("errorCode").asText());

        // An empty base64 fails request validation and gets 400, while bad content still gets 200.
        post("/api/v1/documents/properties", Map.of("base64", "", "fileName", "report.pdf"), HttpStatus.BAD_REQUEST);
        assertTrue(rest.getForObject("/api/v1/documents/limits", String.class).contains("/creation-date"));
        assertTrue(rest.getForObject("/api/v1/documents/health", String.class).contains("8082"));
    }

    @Test
    void aRepeatedDocumentIsAnsweredFromTheCache() throws Exception {
        Map<String, String> request = Map.of("base64", pdf("cache"), "fileName", "cached.pdf");
        JsonNode first = post("/api/v1/documents/properties", request, HttpStatus.OK);
        JsonNode second = post("/api/v1/documents/properties", request, HttpStatus.OK);
        // An identical processingTimeNs on the second call shows that the stored result was
        // returned, since a fresh nanosecond timing would almost surely differ.
        assertEquals(first.get("processingTimeNs"), second.get("processingTimeNs"));

        // The same bytes under another name give a new timing, so the file name is part of what
        // the cache matches on.
        JsonNode otherName = post("/api/v1/documents/properties",
                Map.of("base64", pdf("cache"), "fileName", "renamed.pdf"), HttpStatus.OK);
        assertNotEquals(first.get("processingTimeNs"), otherName.get("processingTimeNs"));

        JsonNode cache = get("/api/v1/metrics/cache");
        assertTrue(cache.has("cacheLookupDurationMs") && cache.has("cacheLookupMaxDurationMs"));
    }

    @Test
    void metricsCountWhatTheDocumentEndpointsAnswered() throws Exception {
        // The baselines are read first because other tests in the shared context have already
        // moved these counters.
        JsonNode errorsBefore = get("/api/v1/metrics/errors");
        JsonNode summaryBefore = get("/api/v1/metrics/summary");
        long countBefore = get("/api/v1/metrics/performance").get("processingCount").asLong();

        post("/api/v1/documents/properties", Map.of("base64", pdf("metrics"), "fileName", "good.pdf"), HttpStatus.OK);
        // One of these two failures is expected to count as a validation error and the other as a
        // processing error, and both still return 200.
        post("/api/v1/documents/creation-date", Map.of("base64", "@@@@", "fileName", "bad.pdf"), HttpStatus.OK);
        post("/api/v1/documents/properties", Map.of("base64", "bm90IGEgcGRm", "fileName", "broken.pdf"), HttpStatus.OK);

        JsonNode errors = get("/api/v1/metrics/errors");
        assertEquals(1, errors.get("validationErrors").asInt() - errorsBefore.get("validationErrors").asInt());
        assertEquals(1, errors.get("processingErrors").asInt() - errorsBefore.get("processingErrors").asInt());
        assertEquals(2, errors.get("totalErrors").asInt() - errorsBefore.get("totalErrors").asInt());

        JsonNode summary = get("/api/v1/metrics/summary");
        // Of the three requests only the good PDF counts as a processed document. All three count
        // as requests and as processing runs.
        assertEquals(1, summary.get("totalDocumentsProcessed").asInt() - summaryBefore.get("totalDocumentsProcessed").asInt());
        assertEquals(3, summary.get("totalRequests").asInt() - summaryBefore.get("totalRequests").asInt());
        assertTrue(summary.has("overallSuccessRate"));

        assertEquals(3, get("/api/v1/metrics/performance").get("processingCount").asLong() - countBefore);
        JsonNode hourly = get("/api/v1/metrics/hourly");
        // The hourly rate is expected to equal the running request total, compared as a double.
        assertEquals(summary.get("totalRequests").asDouble(), hourly.get("totalRequestsPerHour").asDouble());
    }

    @Test
    void outlookParseReturnsTheMessageAsJson() throws Exception {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            // A compound file holding only the MSG subject stream, written as UTF-16LE; that
            // stream alone is enough for the parser to report a subject.
            fs.getRoot().createDocument("__substg1.0_0037001F",
                    new ByteArrayInputStream("Hello from Outlook".getBytes(StandardCharsets.UTF_16LE)));
            fs.writeFilesystem(msg);
        }
        JsonNode parsed = post("/api/v1/outlook/parse",
                Map.of("base64", Base64.getEncoder().encodeToString(msg.toByteArray()), "includeAttachments", "false"),
                HttpStatus.OK);
        assertTrue(parsed.get("success").asBoolean());
        assertEquals("Outlook message successfully parsed", parsed.get("message").asText());
        // data is itself a JSON string, so it is parsed a second time to reach the subject.
        assertEquals("Hello from Outlook", mapper.readTree(parsed.get("data").asText()).get("subject").asText());

        // Unlike the document endpoints, a parse failure here gets HTTP 500 with errorCode
        // PARSING_ERROR, and a blank base64 gets 400.
        JsonNode unreadable = post("/api/v1/outlook/parse", Map.of("base64", "bm90IGEgbXNn"), HttpStatus.INTERNAL_SERVER_ERROR);
        assertEquals("PARSING_ERROR", unreadable.get("errorCode").asText());
        post("/api/v1/outlook/parse", Map.of("base64", " "), HttpStatus.BAD_REQUEST);

        assertTrue(rest.getForObject("/api/v1/outlook/info", String.class).contains("POST /parse"));
        assertTrue(rest.getForObject("/api/v1/outlook/health", String.class).contains("healthy"));
    }

    @Test
    void zipEndpointsListTheFilesOfAZip() throws Exception {
        String zip = Base64.getEncoder().encodeToString(zip("a.txt", "alpha", "b.pdf", "beta"));
        // Only txt is listed as valid, so b.pdf is expected to be marked invalid.
        Map<String, String> request = Map.of("base64", zip, "validExtensions", "txt");

        JsonNode streamed = post("/api/v1/zip/process", request, HttpStatus.OK);
        // The body is a bare JSON array with one element per entry in ZIP order. Each element's
        // data is the entry content, base64-encoded.
        assertEquals(2, streamed.size());
        assertEquals("YWxwaGE=", streamed.get(0).get("data").asText());
        assertFalse(streamed.get(1).get("valid").asBoolean());
        // Leaving base64 out gets a 400 here, while the legacy endpoint answers an empty base64
        // with 500 and INVALID_INPUT.
        post("/api/v1/zip/process", Map.of("validExtensions", "txt"), HttpStatus.BAD_REQUEST);

        JsonNode legacy = post("/api/v1/zip/legacy", request, HttpStatus.OK);
        assertTrue(legacy.get("success").asBoolean());
        // The legacy data string parses to the same array that /zip/process returns.
        assertEquals(streamed, mapper.readTree(legacy.get("data").asText()));

        JsonNode empty = post("/api/v1/zip/legacy", Map.of("base64", "", "validExtensions", "txt"),
                HttpStatus.INTERNAL_SERVER_ERROR);
        assertEquals("INVALID_INPUT", empty.get("errorCode").asText());
    }

    @Test
    void performanceEndpointsRunAsyncAndBatchJobs() throws Exception {
        assertEquals("running", get("/api/v1/performance/stats").get("status").asText());
        assertTrue(get("/api/v1/performance/metrics").get("max_memory").asLong() > 0);
        // A POST with no body is enough to clear the cache.
        assertEquals("success", post("/api/v1/performance/cache/clear", null, HttpStatus.OK).get("status").asText());

        Map<String, String> request = Map.of("base64", pdf("async"), "fileName", "async.pdf");
        JsonNode properties = post("/api/v1/performance/async/properties", request, HttpStatus.OK);
        assertEquals(MODIFIED, Instant.parse(properties.get("lastModifiedDate").asText()));
        // The async endpoints return the same fields as the document endpoints, including the null
        // lastModifiedDate for creation-date.
        JsonNode creation = post("/api/v1/performance/async/creation-date", request, HttpStatus.OK);
        assertEquals(CREATED, Instant.parse(creation.get("creationDate").asText()));
        assertTrue(creation.get("lastModifiedDate").isNull());
        // A request without fileName is refused with 400.
        post("/api/v1/performance/async/properties", Map.of("base64", "x"), HttpStatus.BAD_REQUEST);

        List<Map<String, String>> batch = List.of(request, Map.of("base64", pdf("async"), "fileName", "async.gif"));
        // One good PDF and one .gif give one success and one error. The responses keep request
        // order, so the error is at index 1.
        JsonNode result = post("/api/v1/performance/batch?batchId=batch-1", batch, HttpStatus.OK);
        assertEquals("batch-1", result.get("batchId").asText());
        assertEquals(1, result.get("successCount").asInt());
        assertEquals(1, result.get("errorCount").asInt());
        assertEquals("UNSUPPORTED_FILE_TYPE", result.get("responses").get(1).get("errorCode").asText());
        // The batch result is stored under its id, and a later GET returns it unchanged.
        assertEquals(result, get("/api/v1/performance/batch/batch-1"));

        // Without the batchId parameter a non-empty id is still assigned, and an unknown id gives
        // 404.
        assertFalse(post("/api/v1/performance/batch", List.of(request), HttpStatus.OK).get("batchId").asText().isEmpty());
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/api/v1/performance/batch/unknown", String.class).getStatusCode());
    }
}
