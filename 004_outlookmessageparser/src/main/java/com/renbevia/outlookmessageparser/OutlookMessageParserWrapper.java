package com.renbevia.outlookmessageparser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.simplejavamail.outlookmessageparser.OutlookMessageParser;
import org.simplejavamail.outlookmessageparser.model.OutlookAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookFileAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookMessage;
import org.simplejavamail.outlookmessageparser.model.OutlookMsgAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookRecipient;

/**
 * Parses a base64 Outlook .msg into JSON; DocRestService creates this class by name and calls parseMsg.
 * keepRootFormat "true" also keeps the root body as stored (RTF) beside the converted bodies; nested messages
 * get the converted bodies alone. includeAttachments "false" leaves the attachments out.
 */
public class OutlookMessageParserWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @throws IOException when the content is not a readable .msg
     */
    public static String parseMsg(String base64, String keepRootFormat, String includeAttachments) throws IOException {
        byte[] msgBytes = Base64.getDecoder().decode(base64);
        OutlookMessage message = new OutlookMessageParser().parseMsg(new ByteArrayInputStream(msgBytes));
        return MAPPER.writeValueAsString(toJson(message,
                "true".equalsIgnoreCase(keepRootFormat), !"false".equalsIgnoreCase(includeAttachments)));
    }

    private static ObjectNode toJson(OutlookMessage message, boolean keepStoredFormat, boolean includeAttachments) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("subject", message.getSubject());
        node.set("from", address(message.getFromName(), message.getFromEmail()));
        node.set("to", addresses(message.getToRecipients()));
        node.set("cc", addresses(message.getCcRecipients()));
        node.set("bcc", addresses(message.getBccRecipients()));
        node.put("date", date(message));
        node.put("bodyText", message.getBodyText());

        Map<String, OutlookFileAttachment> inlineImages = message.fetchCIDMap();
        String html = message.getBodyHTML() != null && !message.getBodyHTML().isEmpty()
                ? message.getBodyHTML() : message.getConvertedBodyHTML();
        node.put("bodyHtml", embedInlineImages(html, inlineImages));
        if (keepStoredFormat) {
            node.put("bodyRtf", message.getBodyRTF());
        }

        if (includeAttachments) {
            ArrayNode attachments = node.putArray("attachments");
            for (OutlookAttachment attachment : message.getOutlookAttachments()) {
                if (attachment instanceof OutlookMsgAttachment nested) {
                    attachments.addObject().set("nestedMessage", toJson(nested.getOutlookMessage(), false, true));
                } else if (attachment instanceof OutlookFileAttachment file && !inlineImages.containsValue(file)) {
                    ObjectNode fileNode = attachments.addObject();
                    fileNode.put("fileName", file.getLongFilename() != null ? file.getLongFilename() : file.getFilename());
                    fileNode.put("mimeType", file.getMimeTag());
                    fileNode.put("size", file.getSize());
                    fileNode.put("content", Base64.getEncoder().encodeToString(file.getData()));
                }
            }
        }
        return node;
    }

    /**
     * The parser's getDate() throws when the message holds no date at all.
     */
    private static String date(OutlookMessage message) {
        try {
            return message.getDate().toInstant().toString();
        } catch (NullPointerException noDate) {
            return null;
        }
    }

    private static String embedInlineImages(String html, Map<String, OutlookFileAttachment> inlineImages) {
        if (html == null) {
            return null;
        }
        for (Map.Entry<String, OutlookFileAttachment> image : inlineImages.entrySet()) {
            OutlookFileAttachment file = image.getValue();
            html = html.replace("cid:" + image.getKey(),
                    "data:" + file.getMimeTag() + ";base64," + Base64.getEncoder().encodeToString(file.getData()));
        }
        return html;
    }

    private static ArrayNode addresses(Collection<OutlookRecipient> recipients) {
        ArrayNode array = MAPPER.createArrayNode();
        for (OutlookRecipient recipient : recipients) {
            array.add(address(recipient.getName(), recipient.getAddress()));
        }
        return array;
    }

    private static ObjectNode address(String name, String email) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("name", name);
        node.put("email", email);
        return node;
    }
}
