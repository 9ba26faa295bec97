package com.renbevia.DocRestService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbevia.DocRestService.model.IbmBpmDocumentProperties;
import com.renbevia.DocRestService.model.SourceDocumentInfo;
import com.renbevia.DocRestService.service.FileNetClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The flatten job through the controller, ZipProcessingService and FileNetRestClient, against the
 * FileNet stand-in of stubs/filenet started on a free loopback port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ZipFlattenTest {

    private static Process fileNet;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FileNetClient fileNetClient;

    @Autowired
    private ObjectMapper mapper;

    @DynamicPropertySource
    static void fileNetOnLoopback(DynamicPropertyRegistry registry) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        fileNet = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/filenet/FileNetStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens
        new BufferedReader(new InputStreamReader(fileNet.getInputStream(), StandardCharsets.UTF_8)).readLine();
        registry.add("filenet.base-url", () -> "http://127.0.0.1:" + port);
        // One object store, so the test can put the ZIP in with the client's own upload
        registry.add("filenet.source-object-store", () -> "OS1");
        registry.add("filenet.target-object-store", () -> "OS1");
    }

    @AfterAll
    static void stopFileNet() {
        fileNet.destroy();
    }

    private String storeZip() throws Exception {
        byte[] inner = DocRestServiceHttpTest.zip("deep/report.txt", "nested text");
        byte[] zip = DocRestServiceHttpTest.zip("notes.txt", "top text", "image.png", "png",
                "inner.zip", new String(inner, StandardCharsets.ISO_8859_1));
        IbmBpmDocumentProperties source = IbmBpmDocumentProperties.forExtractedFile("source.zip", "application/zip", null);
        source.setUserId("7");
        source.setProcessInstanceId("42");
        source.addProperty("caseNumber", "A-1");
        return fileNetClient.uploadDocument(new ByteArrayInputStream(zip), source, null);
    }

    private JsonNode flatten(Map<String, Object> request, HttpStatus expected) throws Exception {
        ResponseEntity<String> response = rest.postForEntity("/api/v1/zip/flatten", request, String.class);
        assertEquals(expected, response.getStatusCode(), response.getBody());
        return mapper.readTree(response.getBody());
    }

    @Test
    void flattensAZipIntoDocumentsThatInheritTheSourceProperties() throws Exception {
        String sourceId = storeZip();

        JsonNode response = flatten(Map.of("documentId", sourceId, "validExtensions", "txt",
                "extraBpmProperties", Map.of("origin", "flatten")), HttpStatus.OK);
        assertEquals(sourceId, response.get("sourceDocumentId").asText());
        JsonNode files = response.get("files");
        assertEquals(3, files.size());
        assertEquals("notes.txt", files.get(0).get("fileName").asText());
        assertFalse(files.get(1).get("valid").asBoolean());
        assertTrue(files.get(1).get("documentId").isNull());
        assertEquals("report.txt", files.get(2).get("fileName").asText());

        String extractedId = files.get(2).get("documentId").asText();
        try (InputStream content = fileNetClient.downloadDocument(extractedId)) {
            assertEquals("nested text", new String(content.readAllBytes(), StandardCharsets.UTF_8));
        }
        SourceDocumentInfo extracted = fileNetClient.getSourceDocumentInfo(extractedId);
        assertEquals("7", extracted.getUserId());
        assertEquals("42", extracted.getProcessInstanceId());
        assertEquals(Map.of("caseNumber", "A-1", "origin", "flatten"), extracted.getBpmProperties());

        // Kept unless the caller asks for the delete
        fileNetClient.downloadDocument(sourceId).close();
    }

    @Test
    void deletesTheSourceOnlyWhenAsked() throws Exception {
        String sourceId = storeZip();
        flatten(Map.of("documentId", sourceId, "validExtensions", "txt", "deleteSourceAfterProcessing", true),
                HttpStatus.OK);
        assertThrows(IllegalArgumentException.class, () -> fileNetClient.downloadDocument(sourceId));

        JsonNode missing = flatten(Map.of("documentId", sourceId, "validExtensions", "txt"),
                HttpStatus.INTERNAL_SERVER_ERROR);
        assertEquals("PROCESSING_ERROR", missing.get("errorCode").asText());
        assertTrue(missing.get("files").isNull());

        flatten(Map.of("validExtensions", "txt"), HttpStatus.BAD_REQUEST);
        flatten(Map.of("documentId", sourceId), HttpStatus.BAD_REQUEST);
    }
}
