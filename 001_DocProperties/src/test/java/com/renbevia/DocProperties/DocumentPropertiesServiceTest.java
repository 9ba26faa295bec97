/*
 * Checks DocumentPropertiesService in three ways: called directly, through the JSON of BAWService,
 * and as a separate command-line process. The documents come from TestFiles with known dates.
 * Success cases compare both dates, the file name and the size; failure cases check only status
 * and errorCode, and show the message when an assertion fails.
 */
package com.renbevia.DocProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DocumentPropertiesServiceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The message goes into the status check so that an extraction that fails unexpectedly shows
     * the service's own error text.
     */
    private static void assertDates(DocumentPropertiesResponse response, Date created, Date modified) {
        assertEquals(DocumentPropertiesResponse.STATUS_SUCCESS, response.getStatus(), response.getMessage());
        assertEquals(created, response.getCreationDate());
        assertEquals(modified, response.getLastModifiedDate());
    }

    private static void assertError(String errorCode, String base64, String fileName) {
        DocumentPropertiesResponse response = DocumentPropertiesService.getDocumentPropertiesResponse(base64, fileName);
        assertEquals(DocumentPropertiesResponse.STATUS_ERROR, response.getStatus());
        assertEquals(errorCode, response.getErrorCode(), response.getMessage());
    }

    @Test
    void readsTheDatesOfEachSupportedType() throws Exception {
        String pdf = TestFiles.pdf();
        DocumentPropertiesResponse response = DocumentPropertiesService.getDocumentPropertiesResponse(pdf, "Report.PDF");
        assertDates(response, TestFiles.CREATED, TestFiles.MODIFIED);
        assertEquals("Report.PDF", response.getFileName());
        // The expected size comes from the base64 length, not the decoded bytes: 1000 characters
        // give 750 even when padding makes the real byte count smaller.
        assertEquals((long) (pdf.length() * 0.75), response.getFileSize());

        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(TestFiles.docx(), "a.docx"),
                TestFiles.CREATED, TestFiles.MODIFIED);
        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(TestFiles.doc(), "a.doc"),
                TestFiles.CREATED, TestFiles.MODIFIED);
        // These formats are accepted, but the files built for them carry no dates, so success with
        // both dates null is expected.
        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(TestFiles.xls(), "a.xls"), null, null);
        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(TestFiles.ppt(), "a.ppt"), null, null);
        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(TestFiles.png(), "a.png"), null, null);
    }

    @Test
    void readsExifDatesOfAJpeg() throws Exception {
        // The EXIF date strings carry no zone, and the test expects them read as UTC.
        // DateTimeOriginal becomes the creation date and DateTimeDigitized the last-modified date.
        String jpeg = TestFiles.jpegWithExif("2024:01:15 10:30:00", "2024:02:20 12:00:00");
        assertDates(DocumentPropertiesService.getDocumentPropertiesResponse(jpeg, "photo.jpeg"),
                TestFiles.CREATED, TestFiles.MODIFIED);
    }

    @Test
    void answersEachFailureWithItsErrorCode() throws Exception {
        String text = Base64.getEncoder().encodeToString("not a document".getBytes(StandardCharsets.UTF_8));
        // An empty base64 string and a blank file name both report INVALID_BASE64, so the code
        // does not say which field was at fault.
        assertError("INVALID_BASE64", "", "a.pdf");
        assertError("INVALID_BASE64", text, " ");
        assertError("INVALID_BASE64", "not base64!", "a.pdf");
        // Valid PNG content named .gif is rejected, so the type is chosen by the extension, not by
        // the bytes.
        assertError("UNSUPPORTED_FILE_TYPE", TestFiles.png(), "a.gif");
        // The same plain text decodes cleanly, so each of these fails in the parser that its
        // extension selects; .xlsx and .doc share one error code.
        assertError("PDF_PROCESSING_ERROR", text, "a.pdf");
        assertError("OFFICE_DOCUMENT_PROCESSING_ERROR", text, "a.xlsx");
        assertError("OFFICE_DOCUMENT_PROCESSING_ERROR", text, "a.doc");
        assertError("IMAGE_PROCESSING_ERROR", text, "a.jpg");
    }

    @Test
    void validatesRequestsAndReportsHealth() throws Exception {
        assertTrue(DocumentPropertiesService.isValidRequest(TestFiles.png(), "a.png"));
        assertFalse(DocumentPropertiesService.isValidRequest(null, "a.png"));
        assertFalse(DocumentPropertiesService.isValidRequest(TestFiles.png(), ""));
        assertFalse(DocumentPropertiesService.isValidRequest("@@", "a.png"));
        assertEquals("HEALTHY", MAPPER.readTree(DocumentPropertiesService.getHealthStatus()).get("status").asText());
    }

    @Test
    void bawServiceWritesDatesThatSurviveTheTripToTheRestService() throws Exception {
        BAWService bawService = new BAWService();
        // Same pattern and zone as DATE_PATTERN in DocumentPropertiesResponse. A parsed value
        // equal to the Date from TestFiles therefore shows that whole-second dates survive the
        // round trip.
        SimpleDateFormat restServiceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        restServiceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JsonNode properties = MAPPER.readTree(bawService.getDocProperties(TestFiles.pdf(), "a.pdf"));
        assertEquals("SUCCESS", properties.get("status").asText());
        assertEquals(TestFiles.CREATED, restServiceFormat.parse(properties.get("creationDate").asText()));
        assertEquals(TestFiles.MODIFIED, restServiceFormat.parse(properties.get("lastModifiedDate").asText()));
        // Only the nanosecond figure has to be positive, since a fast run can round down to 0
        // milliseconds.
        assertTrue(properties.get("processingTimeNs").asLong() > 0);
        assertTrue(properties.has("processingTimeMs"));

        JsonNode creation = MAPPER.readTree(bawService.getCreationDate(TestFiles.pdf(), "a.pdf"));
        assertEquals(properties.get("creationDate"), creation.get("creationDate"));
        assertFalse(creation.has("lastModifiedDate"));

        JsonNode error = MAPPER.readTree(bawService.getDocProperties(TestFiles.png(), "a.gif"));
        assertEquals("ERROR", error.get("status").asText());
        assertEquals("UNSUPPORTED_FILE_TYPE", error.get("errorCode").asText());
    }

    @Test
    void commandLinePrintsTheJsonAloneOrItsUsage() throws Exception {
        // The whole of stdout is parsed as one JSON document, so anything else printed there would
        // fail the test.
        Process run = cli(TestFiles.pdf(), "a.pdf");
        String stdout = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, run.waitFor());
        assertEquals("SUCCESS", MAPPER.readTree(stdout).get("status").asText());

        Process usage = cli("only-one-argument");
        String stderr = new String(usage.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // With the wrong number of arguments the main method exits with status 1 and prints its
        // usage to stderr.
        assertEquals(1, usage.waitFor());
        assertTrue(stderr.contains("Usage: java -jar DocProperties.jar <base64> <fileName>"));
    }

    /**
     * Starts a new JVM from the running java.home with the test classpath, so the main class runs
     * with the same dependencies as the tests.
     */
    private static Process cli(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = DocumentPropertiesService.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.PIPE).start();
    }
}
