/*
 * Talks to a document repository's REST and GraphQL endpoints over one pooled Apache HttpClient.
 * It streams a document's content out, reads selected properties of a source document, deletes a
 * document, and creates a new document from a stream. The constructor derives the Basic
 * Authorization value and its SHA-256 token once, and applyAuthHeaders puts both on every request.
 * GraphQL text is built by string concatenation, with escapeGraphQL applied to quoted values.
 * Responses are read whole with readEntity and checked first for an HTTP status of 400 or more,
 * then for a non-empty GraphQL errors array. Uploads wrap a multipart body around the caller's
 * stream, so the content is never buffered.
 */
package com.renbevia.DocRestService.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbevia.DocRestService.config.FileNetProperties;
import com.renbevia.DocRestService.model.IbmBpmDocumentProperties;
import com.renbevia.DocRestService.model.SourceDocumentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;
import org.springframework.stereotype.Service;

/**
 * FileNet REST client (content download + GraphQL).
 *
 * <ul>
 *   <li>Auth is HTTP Basic, optionally <b>plus</b> an XSRF header/cookie
 *       ({@code ECM-CS-XSRF-Token}) whose value is the SHA-256 HEX digest of the
 *       exact Basic Authorization string (uppercase hex, no separators).</li>
 *   <li>Download: GET {@code {base-url}/content?repositoryIdentifier=...&documentId=...&elementSequenceNumber=0}</li>
 *   <li>Create: GraphQL <b>multipart</b> POST ({@code multipart/form-data}) to
 *       {@code /graphql}: operation text in field {@code query}, binary in field
 *       {@code contvar}.</li>
 *   <li>The create mutation returns the new id under
 *       {@code data.createDocument.id}.</li>
 * </ul>
 *
 * <p>The binary part is streamed (never materialized) so that large files
 * do not exhaust memory.
 */
@Slf4j
@Service
public class FileNetRestClient implements FileNetClient {

    /**
     * Username and password are read only at construction, where they go into basicAuth and
     * xsrfToken; every other setting is read again on each call.
     */
    private final FileNetProperties props;
    /**
     * One pooled client, built once in the constructor and shared by every method of this
     * instance.
     */
    private final CloseableHttpClient http;
    /**
     * Shared Jackson mapper, used both to parse responses and to serialise the delete request
     * body.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** "Basic " + base64("user:pass") */
    private final String basicAuth;
    /** SHA-256 HEX (uppercase) of basicAuth — used as XSRF token */
    private final String xsrfToken;

    /**
     * Because credentials are read only here, a change to username or password takes effect only
     * when a new instance is built. Throws if SHA-256 or the SSL context cannot be created, which
     * fails creation of the bean.
     */
    public FileNetRestClient(FileNetProperties props) throws Exception {
        this.props = props;
        // Example: user user and password pw give the word Basic, a space, then base64 of the
        // UTF-8 bytes of user:pw. The XSRF token is derived from this exact string, so the two
        // always change together.
        this.basicAuth = "Basic " + Base64.getEncoder().encodeToString(
                (props.getUsername() + ":" + props.getPassword()).getBytes(StandardCharsets.UTF_8));
        this.xsrfToken = sha256HexUpper(this.basicAuth);

        // SHA-256 yields 32 bytes, which is 64 hex characters, so only the first 16 are logged;
        // the Math.min guard matters only for a shorter string.
        log.info("FileNet auth configured — username: {}, XSRF token prefix: {}...",
                props.getUsername(),
                xsrfToken.substring(0, Math.min(16, xsrfToken.length())));

        // TLS: optionally accept all certificates (training/dev)
        SSLConnectionSocketFactory sslSocketFactory;
        // When trustAllCerts is set, the trust strategy accepts every certificate chain and
        // NoopHostnameVerifier skips host name matching. Otherwise the client's default socket
        // factory is used, with normal certificate and host checks.
        if (props.isTrustAllCerts()) {
            log.warn("⚠️ TLS-validatie uitgeschakeld — alleen voor dev/training!");
            TrustStrategy acceptAll = (chain, authType) -> true;
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, acceptAll).build();
            sslSocketFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
        } else {
            sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
        }

        // Every request of this instance shares the connections of this pooled manager, which uses
        // the chosen TLS factory.
        PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .build();

        // A connection must open within 30 seconds; the 30-minute response timeout bounds how long
        // the client waits on the server, for downloads and uploads alike.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(30))
                .setResponseTimeout(Timeout.ofMinutes(30)) // generous for large docs
                .build();

        this.http = HttpClientBuilder.create()
                .setConnectionManager(cm)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    // ------------------------------------------------------------------
    // Download
    // ------------------------------------------------------------------

    @Override
    public InputStream downloadDocument(String documentId) throws Exception {
        // Only the first content element (sequence 0) is fetched from the sourceObjectStore
        // repository. Both query values are URL-encoded: for example, an id {A B} becomes
        // %7BA+B%7D.
        String url = String.format(
                "%s/content?repositoryIdentifier=%s&documentId=%s&elementSequenceNumber=0",
                trimSlash(props.getBaseUrl()),
                urlEncode(props.getSourceObjectStore()),
                urlEncode(documentId));

        log.info("FileNet download van {} : {}", props.getSourceObjectStore(), url);

        HttpGet get = new HttpGet(url);
        applyAuthHeaders(get);
        get.setHeader("Accept", "*/*");

        // executeOpen returns an open response, so this method owns it from here. Each error
        // branch must close it, and on success ownership passes to the returned stream.
        ClassicHttpResponse resp = http.executeOpen(null, get, null);
        int status = resp.getCode();

        // A 404 drains the body before closing and is reported as IllegalArgumentException, so
        // callers can tell a missing document apart from other failures.
        if (status == 404) {
            EntityUtils.consumeQuietly(resp.getEntity());
            resp.close();
            throw new IllegalArgumentException("Document not found: " + documentId);
        }
        // Auth failures log the body and every response header before the response is closed, then
        // surface as a SecurityException carrying the status and body.
        if (status == 401 || status == 403) {
            String body = readEntity(resp.getEntity());
            // Collect response headers for diagnosis (e.g. WWW-Authenticate)
            StringBuilder hdrs = new StringBuilder();
            for (Header h : resp.getHeaders()) {
                hdrs.append("\n  ").append(h.getName()).append(": ").append(h.getValue());
            }
            resp.close();
            log.error("FileNet 401/403 — headers:{}\nBody: {}", hdrs, body);
            throw new SecurityException(
                    "FileNet auth failed (HTTP " + status + "). Response: " + body);
        }
        // Any other status of 400 or more, including 5xx, becomes a RuntimeException with the
        // body; any status below 400 counts as success.
        if (status >= 400) {
            String body = readEntity(resp.getEntity());
            resp.close();
            throw new RuntimeException("FileNet download failed: HTTP " + status + " — " + body);
        }
        // The body is not buffered: data arrives as the caller reads it. The caller must close the
        // returned stream, and closing it also closes the response.
        return new ResponseClosingInputStream(resp);
    }

    /**
     * Reads the source document's properties through a GraphQL query sent as a GET parameter and
     * maps the recognised ones into a SourceDocumentInfo. Throws on an HTTP status of 400 or more,
     * on GraphQL errors, when there is no properties array, or when the DocumentId property is
     * absent.
     */
    @Override
    public SourceDocumentInfo getSourceDocumentInfo(String fileNetDocumentId) throws Exception {
        // The document id is escaped for a GraphQL string literal, the object store name is
        // inserted as it stands, and the whole query is then URL-encoded.
        String query = "query{document(repositoryIdentifier:\"" + props.getSourceObjectStore()
                + "\",identifier:\"" + escapeGraphQL(fileNetDocumentId) + "\")"
                + "{id,properties{id,value}}}";
        String url = trimSlash(props.getBaseUrl()) + "/graphql?query="
                + urlEncode(query);

        log.info("FileNet query: get source document info for {}", fileNetDocumentId);

        HttpGet get = new HttpGet(url);
        applyAuthHeaders(get);
        get.setHeader("Accept", "application/json");

        // try-with-resources closes the response after readEntity has read the body whole into a
        // string.
        try (ClassicHttpResponse resp = http.executeOpen(null, get, null)) {
            int status = resp.getCode();
            String body = readEntity(resp.getEntity());
            if (status >= 400) {
                throw new RuntimeException("FileNet query failed: HTTP " + status + " — " + body);
            }
            JsonNode root = json.readTree(body);
            JsonNode errors = root.get("errors");
            if (errors != null && errors.isArray() && errors.size() > 0) {
                throw new RuntimeException("FileNet GraphQL error: " + errors);
            }

            // path never returns null. A missing data, document or properties level therefore
            // yields a missing node, which fails the isArray check and raises the not-found error.
            JsonNode properties = root.path("data").path("document").path("properties");
            if (!properties.isArray()) {
                throw new RuntimeException("Source document properties not found: " + fileNetDocumentId);
            }

            // Only the DocumentId is required below; userId and processInstanceId stay null when
            // their property is absent.
            String bpmDocumentId = null;
            String userId = null;
            String processInstanceId = null;
            // Insertion order keeps keys in the order the server sent them; a key that repeats
            // keeps the last value read.
            Map<String, String> bpmProps = new LinkedHashMap<>();

            // Each element is an object with an id and a value; any property whose id matches none
            // of the four cases is ignored.
            for (JsonNode prop : properties) {
                String id = prop.path("id").asText();
                JsonNode value = prop.path("value");
                switch (id) {
                    case "IBM_BPM_Document_DocumentId":
                        bpmDocumentId = singleValue(value);
                        break;
                    case "IBM_BPM_Document_UserId":
                        userId = singleValue(value);
                        break;
                    case "IBM_BPM_Document_ProcessInstanceId":
                        processInstanceId = singleValue(value);
                        break;
                    case "IBM_BPM_Document_Properties":
                        // Entries are "key,value" strings
                        if (value.isArray()) {
                            for (JsonNode entry : value) {
                                String s = entry.asText();
                                // Each entry is split at its first comma only, and both sides are
                                // trimmed: " color , dark,red " gives key color and value
                                // dark,red. An entry with no comma (index -1) or starting with a
                                // comma (index 0) is skipped.
                                int comma = s.indexOf(',');
                                if (comma > 0) {
                                    bpmProps.put(s.substring(0, comma).trim(), s.substring(comma + 1).trim());
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            if (bpmDocumentId == null) {
                throw new RuntimeException("IBM_BPM_Document_DocumentId not found on source: " + fileNetDocumentId);
            }

            log.info("Source ZIP info: DocumentId={}, UserId={}, ProcessInstanceId={}, BPM keys={}",
                    bpmDocumentId, userId, processInstanceId, bpmProps.keySet());
            return new SourceDocumentInfo(bpmDocumentId, userId, processInstanceId, bpmProps);
        }
    }

    /**
     * Collapses a property value to one string. Null or JSON null gives null, an array gives its
     * first element's text (or null when empty), and a scalar gives its text. A missing node is
     * neither null nor an array, so it reaches asText, which Jackson returns as an empty string.
     */
    private static String singleValue(JsonNode value) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isArray()) {
            return value.size() > 0 ? value.get(0).asText() : null;
        }
        return value.asText();
    }

    // ------------------------------------------------------------------
    // Delete (GraphQL JSON POST)
    // ------------------------------------------------------------------

    @Override
    public void deleteDocument(String documentId) throws Exception {
        // Deletes from the source object store, not the target; only the document id is escaped.
        String mutation = "mutation{deleteDocument(repositoryIdentifier:\"" + props.getSourceObjectStore()
                + "\",identifier:\"" + escapeGraphQL(documentId) + "\"){id}}";

        log.info("FileNet delete van {} : {}", props.getSourceObjectStore(), documentId);

        HttpPost post = new HttpPost(trimSlash(props.getBaseUrl()) + "/graphql");
        applyAuthHeaders(post);
        post.setHeader("Accept", "application/json");
        // Jackson builds the JSON body, so the mutation's quotes and backslashes are escaped for
        // JSON on top of the GraphQL escaping.
        post.setEntity(new StringEntity(json.writeValueAsString(Map.of("query", mutation)), ContentType.APPLICATION_JSON));

        try (ClassicHttpResponse resp = http.executeOpen(null, post, null)) {
            int status = resp.getCode();
            String body = readEntity(resp.getEntity());
            if (status >= 400) {
                throw new RuntimeException("FileNet delete failed: HTTP " + status + " — " + body);
            }
            // Success is judged only by the status and the absence of GraphQL errors; the id
            // returned under data is not read.
            JsonNode errors = json.readTree(body).get("errors");
            if (errors != null && errors.isArray() && errors.size() > 0) {
                throw new RuntimeException("FileNet GraphQL error: " + errors);
            }
        }
    }

    // ------------------------------------------------------------------
    // Upload (GraphQL multipart/form-data)
    // ------------------------------------------------------------------

    @Override
    public String uploadDocument(InputStream content, IbmBpmDocumentProperties docProps, String folderId) throws Exception {
        // Effective folder: per-call override, else environment default. May be blank,
        // in which case the document is created unfiled (the fileInFolderIdentifier fragment
        // is omitted).
        String targetFolder = (folderId != null && !folderId.isBlank())
                ? folderId : props.getDefaultFolderId();
        // Example: a folderId of only spaces falls back to the default folder; if that is null or
        // blank too, unfiled is true and no folder argument is written.
        boolean unfiled = targetFolder == null || targetFolder.isBlank();

        StringBuilder mutation = new StringBuilder();
        // The mutation declares the variable $contvar. The multipart body supplies it through its
        // part named contvar, and the content element below refers to it.
        mutation.append("mutation createNewDocument($contvar:String){");
        mutation.append("createDocument(");
        // The target object store and document class are written without escaping, unlike the
        // folder id, the title and the property values.
        mutation.append("repositoryIdentifier:\"").append(props.getTargetObjectStore()).append("\",");
        if (!unfiled) {
            mutation.append("fileInFolderIdentifier:\"").append(escapeGraphQL(targetFolder)).append("\",");
        }
        mutation.append("classIdentifier:\"").append(props.getDocumentClass()).append("\",");
        mutation.append("documentProperties:{");
        // escapeGraphQL writes a null title as an empty name.
        mutation.append("name:\"").append(escapeGraphQL(docProps.getDocumentTitle())).append("\",");
        mutation.append("properties:").append(buildPropertiesArray(docProps)).append(",");
        mutation.append("contentElements:{replace:[{");
        mutation.append("type:CONTENT_TRANSFER,");
        mutation.append("subContentTransfer:{content:$contvar}");
        mutation.append("}]}");
        mutation.append("},checkinAction:{}");
        mutation.append("){id,name}");
        mutation.append("}");

        log.info("Upload naar {} als {} — folder: {}",
                props.getTargetObjectStore(), props.getDocumentClass(),
                unfiled ? "(unfiled)" : targetFolder);

        // The title also becomes the multipart file name, and the MIME type becomes the content
        // part's type. The lambda reads data.createDocument.id; asText(null) gives null when it is
        // missing, so the blank-id check fails the upload.
        return executeMultipartGraphQL(mutation.toString(), content, docProps.getDocumentTitle(),
                docProps.getMimeType(), root -> root.path("data").path("createDocument").path("id").asText(null));
    }

    /** Builds the {@code properties:[...]} array for the IBM_BPM document properties. */
    private String buildPropertiesArray(IbmBpmDocumentProperties p) {
        // DocumentTitle and HideInPortal are always written, the other single values only when
        // non-null, and the key/value list only when non-empty. Example: title a.pdf, no MIME type
        // or ids, hideInPortal false and no entries give
        // [{DocumentTitle:"a.pdf"},{IBM_BPM_Document_HideInPortal:false}].
        List<String> parts = new ArrayList<>();
        parts.add(singleValueProp("DocumentTitle", p.getDocumentTitle()));
        if (p.getMimeType() != null) {
            parts.add(singleValueProp("MimeType", p.getMimeType()));
        }
        if (p.getBpmDocumentId() != null) {
            // The id fields are written as bare literals with no quotes or escaping, so each value
            // must already be a valid number.
            parts.add(numericProp("IBM_BPM_Document_DocumentId", p.getBpmDocumentId()));
        }
        if (p.getParentDocumentId() != null) {
            parts.add(numericProp("IBM_BPM_Document_ParentDocumentId", p.getParentDocumentId()));
        }
        if (p.getUserId() != null) {
            parts.add(numericProp("IBM_BPM_Document_UserId", p.getUserId()));
        }
        if (p.getProcessInstanceId() != null) {
            parts.add(numericProp("IBM_BPM_Document_ProcessInstanceId", p.getProcessInstanceId()));
        }
        if (p.getProcessInstanceIdString() != null) {
            parts.add(singleValueProp("IBM_BPM_Document_ProcessInstanceIdString", p.getProcessInstanceIdString()));
        }
        if (p.getFileNameUrl() != null) {
            parts.add(singleValueProp("IBM_BPM_Document_FileNameURL", p.getFileNameUrl()));
        }
        if (p.getFileType() != null) {
            parts.add(singleValueProp("IBM_BPM_Document_FileType", p.getFileType()));
        }
        parts.add(booleanProp("IBM_BPM_Document_HideInPortal", p.isHideInPortal()));

        List<String> kvEntries = p.toKeyValueStrings();
        if (!kvEntries.isEmpty()) {
            parts.add(multiValueProp("IBM_BPM_Document_Properties", kvEntries));
        }
        return "[" + String.join(",", parts) + "]";
    }

    /**
     * Produces {id:"value"} with the value escaped; a null title, for example, gives
     * {DocumentTitle:""}.
     */
    private String singleValueProp(String id, String value) {
        return "{" + id + ":\"" + escapeGraphQL(value) + "\"}";
    }

    private String numericProp(String id, String value) {
        return "{" + id + ":" + value + "}";
    }

    /**
     * Java's boolean text gives {id:true} or {id:false}.
     */
    private String booleanProp(String id, boolean value) {
        return "{" + id + ":" + value + "}";
    }

    /**
     * Example: entries a,1 and b,2 give {id:["a,1","b,2"]}, each entry escaped and separated by
     * commas; getSourceDocumentInfo splits such entries back at their first comma.
     */
    private String multiValueProp(String id, List<String> values) {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(id).append(":[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\"").append(escapeGraphQL(values.get(i))).append("\"");
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Builds a single-request GraphQL multipart POST and streams the binary
     * content from {@code content}. Returns the new document id.
     */
    private String executeMultipartGraphQL(String query, InputStream content, String fileName,
                                           String mimeType, IdExtractor extractor) throws Exception {
        String url = trimSlash(props.getBaseUrl()) + "/graphql";
        // The boundary must not match any bytes inside the parts; nanoTime makes it vary between
        // calls.
        String boundary = "----DocRestBoundary" + System.nanoTime();

        // The body is three streams read in order. First comes the prefix, holding the query part
        // and the headers of the content part. Next is the caller's stream, unchanged. Last is the
        // suffix, whose leading CRLF ends the content part before the closing delimiter.
        byte[] prefix = buildMultipartPrefix(boundary, query, fileName, mimeType);
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        // Stream: prefix (headers + query part) + binary + suffix (close boundary)
        InputStream multipartStream = new SequenceInputStream(Collections.enumeration(
                List.of(new ByteArrayInputStream(prefix), content, new ByteArrayInputStream(suffix))));

        HttpPost post = new HttpPost(url);
        applyAuthHeaders(post);
        post.setHeader("Accept", "application/json");

        // A length of -1 tells HttpClient the size is unknown, so the caller's stream is read
        // while sending instead of being measured first.
        InputStreamEntity entity = new InputStreamEntity(multipartStream, -1, null); // -1 = unknown length
        post.setEntity(entity);
        // Content-Type with the actual boundary
        post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        // On success the body must be JSON, since readTree throws on anything else.
        try (ClassicHttpResponse resp = http.executeOpen(null, post, null)) {
            int status = resp.getCode();
            String body = readEntity(resp.getEntity());
            if (status >= 400) {
                throw new RuntimeException("FileNet upload failed: HTTP " + status + " — " + body);
            }
            JsonNode root = json.readTree(body);
            // Surface GraphQL-level errors even when HTTP is 200
            JsonNode errors = root.get("errors");
            if (errors != null && errors.isArray() && errors.size() > 0) {
                throw new RuntimeException("FileNet GraphQL error: " + errors);
            }
            // The extractor decides where the id is found. A null or blank result is an error even
            // with HTTP 200 and no GraphQL errors.
            String id = extractor.extract(root);
            if (id == null || id.isBlank()) {
                throw new RuntimeException("Geen document id in response: " + body);
            }
            log.info("Document aangemaakt in {} : id={}", props.getTargetObjectStore(), id);
            return id;
        }
    }

    /**
     * Writes the query part as text/plain, then only the headers of the contvar part, ending in a
     * blank line, so the next byte sent is the first content byte. Example: file name my"doc.pdf
     * is sent as mydoc.pdf, and a null MIME type becomes application/octet-stream.
     */
    private byte[] buildMultipartPrefix(String boundary, String query, String fileName, String mimeType) {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"query\"\r\n");
        sb.append("Content-Type: text/plain\r\n\r\n");
        sb.append(query).append("\r\n");

        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"contvar\"; filename=\"")
          .append(escapeHeader(fileName))
          .append("\"\r\n");
        sb.append("Content-Type: ").append(mimeType != null ? mimeType : ContentType.APPLICATION_OCTET_STREAM.getMimeType()).append("\r\n\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------
    // Auth & helpers
    // ------------------------------------------------------------------

    private void applyAuthHeaders(HttpMessage req) {
        // setHeader replaces any earlier value, so calling this twice on one request still leaves
        // a single Authorization header.
        req.setHeader(new BasicHeader("Authorization", basicAuth));
        // With useXsrfCookie set, the same token value is sent both as a request header and as a
        // cookie.
        if (props.isUseXsrfCookie()) {
            req.setHeader(new BasicHeader("ECM-CS-XSRF-Token", xsrfToken));
            req.setHeader(new BasicHeader("Cookie", "ECM-CS-XSRF-Token=" + xsrfToken));
        }
    }

    /** SHA-256 HEX (uppercase) of the input string. */
    private static String sha256HexUpper(String input) throws Exception {
        // Each of the 32 digest bytes is formatted as two uppercase hex digits (byte 0x0a becomes
        // 0A), giving 64 characters with no separators.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String trimSlash(String s) {
        // Removes one trailing slash only: base/ becomes base, but base// becomes base/.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static String escapeGraphQL(String s) {
        // Backslashes are doubled before quotes are escaped; the other order would also double the
        // backslash added for each quote. Example: a"b becomes a\"b, and null becomes an empty
        // string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String escapeHeader(String s) {
        // Quotes are dropped rather than escaped, because the name sits inside a quoted header
        // parameter; null gives an empty file name.
        return s == null ? "" : s.replace("\"", "");
    }

    /**
     * Reads the whole body into memory as UTF-8. It returns an empty string when there is no
     * entity, and placeholder text instead of throwing when reading fails, so callers still raise
     * their own status errors.
     */
    private static String readEntity(HttpEntity entity) {
        if (entity == null) {
            return "";
        }
        try (InputStream in = entity.getContent()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException | UnsupportedOperationException e) {
            return "<unreadable: " + e.getMessage() + ">";
        }
    }

    /**
     * Keeps the multipart upload independent of which response field holds the new id.
     */
    @FunctionalInterface
    private interface IdExtractor {
        String extract(JsonNode root);
    }

    /**
     * InputStream wrapper that closes the underlying HTTP response when the
     * caller closes this stream, so streamed downloads do not leak connections.
     */
    private static class ResponseClosingInputStream extends InputStream {
        /**
         * The response this stream owns; it is closed only when this stream is closed.
         */
        private final ClassicHttpResponse resp;
        private final InputStream delegate;

        ResponseClosingInputStream(ClassicHttpResponse resp) throws IOException {
            this.resp = resp;
            // The content stream is opened once here, and every read goes straight to it.
            this.delegate = resp.getEntity().getContent();
        }

        /**
         * Only these methods are forwarded; mark and reset keep InputStream's defaults, so
         * markSupported is false.
         */
        @Override public int read() throws IOException { return delegate.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException { return delegate.read(b, off, len); }
        @Override public long skip(long n) throws IOException { return delegate.skip(n); }
        @Override public int available() throws IOException { return delegate.available(); }

        @Override
        public void close() throws IOException {
            // The finally block closes the response even if closing the content stream throws.
            try {
                delegate.close();
            } finally {
                resp.close();
            }
        }
    }
}
