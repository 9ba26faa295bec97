package com.renbevia.outlookmessageparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

class OutlookMessageParserWrapperTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static void text(DirectoryEntry dir, String property, String value) throws Exception {
        dir.createDocument("__substg1.0_" + property + "001F", new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16LE)));
    }

    private static void binary(DirectoryEntry dir, String property, byte[] value) throws Exception {
        dir.createDocument("__substg1.0_" + property + "0102", new ByteArrayInputStream(value));
    }

    /** An RTF body as stored in a .msg: a compressed-RTF header of the uncompressed kind, then the RTF. */
    private static void rtf(DirectoryEntry dir, String rtf) throws Exception {
        ByteBuffer stored = ByteBuffer.allocate(16 + rtf.length()).order(ByteOrder.LITTLE_ENDIAN);
        stored.putInt(12 + rtf.length()).putInt(rtf.length()).putInt(0x414C454D).putInt(0);
        binary(dir, "1009", stored.put(rtf.getBytes(StandardCharsets.US_ASCII)).array());
    }

    /** A .msg with subject, sender, a recipient, text, HTML and RTF bodies, an inline image, a file and a nested message. */
    static String message() throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            DirectoryEntry root = fs.getRoot();
            text(root, "0037", "Quarterly report");
            text(root, "0042", "Alice Sender");
            text(root, "0E04", "Bob Receiver");
            text(root, "0C1F", "alice@example.com");
            text(root, "1000", "Plain body");
            binary(root, "1013", "<html><body><img src=\"cid:logo\">Report</body></html>".getBytes(StandardCharsets.UTF_8));
            rtf(root, "{\\rtf1 Report}");
            text(root, "007D", "Date: Mon, 15 Jan 2024 10:30:00 +0000\r\nSubject: Quarterly report\r\n");

            DirectoryEntry recipient = root.createDirectory("__recip_version1.0_#00000000");
            text(recipient, "3001", "Bob Receiver");
            text(recipient, "39FE", "bob@example.com");

            DirectoryEntry file = root.createDirectory("__attach_version1.0_#00000000");
            text(file, "3707", "notes.txt");
            text(file, "370E", "text/plain");
            binary(file, "3701", "attached notes".getBytes(StandardCharsets.UTF_8));

            DirectoryEntry image = root.createDirectory("__attach_version1.0_#00000001");
            text(image, "3707", "logo.png");
            text(image, "370E", "image/png");
            text(image, "3712", "logo");
            binary(image, "3701", new byte[] {1, 2, 3});

            DirectoryEntry nested = root.createDirectory("__attach_version1.0_#00000002")
                    .createDirectory("__substg1.0_3701000D");
            text(nested, "0037", "Forwarded message");
            text(nested, "1000", "Nested body");
            rtf(nested, "{\\rtf1\\ansi Nested body}");

            fs.writeFilesystem(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    @Test
    void parsesAMessageWithItsBodiesAndAttachments() throws Exception {
        JsonNode json = MAPPER.readTree(OutlookMessageParserWrapper.parseMsg(message(), "true", "true"));

        assertEquals("Quarterly report", json.get("subject").asText());
        assertEquals("Alice Sender", json.get("from").get("name").asText());
        assertEquals("alice@example.com", json.get("from").get("email").asText());
        assertEquals("bob@example.com", json.get("to").get(0).get("email").asText());
        assertEquals(0, json.get("cc").size());
        assertEquals("2024-01-15T10:30:00Z", json.get("date").asText());
        assertEquals("Plain body", json.get("bodyText").asText());
        assertEquals("<html><body><img src=\"data:image/png;base64,AQID\">Report</body></html>", json.get("bodyHtml").asText());
        assertEquals("{\\rtf1 Report}", json.get("bodyRtf").asText());

        JsonNode attachments = json.get("attachments");
        assertEquals(2, attachments.size(), "the inline image is embedded, not listed");
        assertEquals("notes.txt", attachments.get(0).get("fileName").asText());
        assertEquals("text/plain", attachments.get(0).get("mimeType").asText());
        assertEquals(14, attachments.get(0).get("size").asInt());
        assertEquals("attached notes", new String(Base64.getDecoder().decode(attachments.get(0).get("content").asText()),
                StandardCharsets.UTF_8));

        JsonNode nested = attachments.get(1).get("nestedMessage");
        assertEquals("Forwarded message", nested.get("subject").asText());
        assertTrue(nested.get("bodyHtml").asText().contains("Nested body"), "RTF body converted to HTML");
        assertFalse(nested.has("bodyRtf"));
    }

    @Test
    void leavesOutTheStoredBodyAndTheAttachmentsWhenAsked() throws Exception {
        JsonNode json = MAPPER.readTree(OutlookMessageParserWrapper.parseMsg(message(), "false", "false"));
        assertEquals("Quarterly report", json.get("subject").asText());
        assertFalse(json.has("bodyRtf"));
        assertFalse(json.has("attachments"));
    }

    @Test
    void throwsOnContentThatIsNoMessage() {
        String text = Base64.getEncoder().encodeToString("not a message".getBytes(StandardCharsets.UTF_8));
        assertThrows(java.io.IOException.class, () -> OutlookMessageParserWrapper.parseMsg(text, "true", "true"));
    }
}
