/*
 * Exposes three POST endpoints under /api/v1/zip that accept JSON and pass the work to two
 * constructor-injected services. /process decodes an inline base64 ZIP on the fly and lets
 * ZipService stream its output straight into the servlet response. /legacy passes the whole
 * request to ZipService and wraps the returned result object. /flatten passes a document-ID
 * request to ZipProcessingService. Both /legacy and /flatten turn the success flag of the returned
 * object into a 200 or a 500 status, and send the same body either way.
 */
package com.renbevia.DocRestService.controller;

import com.renbevia.DocRestService.model.ZipProcessRequest;
import com.renbevia.DocRestService.model.ZipProcessResponse;
import com.renbevia.DocRestService.model.ZipServiceRequest;
import com.renbevia.DocRestService.model.ZipServiceResponse;
import com.renbevia.DocRestService.service.ZipProcessingService;
import com.renbevia.DocRestService.service.ZipService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/zip")
public class ZipServiceController {
    
    private static final Logger logger = LoggerFactory.getLogger(ZipServiceController.class);
    private final ZipService zipService;
    private final ZipProcessingService zipProcessingService;
    
    public ZipServiceController(ZipService zipService, ZipProcessingService zipProcessingService) {
        this.zipService = zipService;
        this.zipProcessingService = zipProcessingService;
    }
    
    /**
     * Streaming ZIP-processing via JSON-endpoint met base64.
     * Header input  : Content-Type: application/json   (body: ZipServiceRequest)
     */
    @PostMapping(value = "/process", consumes = MediaType.APPLICATION_JSON_VALUE)
    public void processZip(
            @RequestBody ZipServiceRequest request,
            HttpServletResponse response) throws Exception {

        // The body is bound without @Valid, so the constraints on ZipServiceRequest are not
        // checked here. This explicit check sends a 400 for a null or whitespace-only base64 field
        // and returns before anything else is written, because sendError commits the response.
        if (request.getBase64() == null || request.getBase64().isBlank()) {
            response.sendError(HttpStatus.BAD_REQUEST.value(), "base64 field is required");
            return;
        }

        // Only the length of the base64 string is logged, never its content.
        logger.info("Base64 ZIP ontvangen: base64-lengte={}, extensies={}",
                request.getBase64().length(), request.getValidExtensions());

        // Wrap base64-string as InputStream → Decoder.wrap decodeert on-the-fly
        try (InputStream b64Stream = new ByteArrayInputStream(
                     request.getBase64().getBytes(StandardCharsets.US_ASCII));
             InputStream decoded = Base64.getDecoder().wrap(b64Stream)) {

            // Decoding is lazy: bytes are decoded only as the service reads them, so malformed
            // base64 surfaces as an IOException from a read and propagates out of this method. The
            // service writes the response itself, which is why the method returns void. Both
            // streams are closed when the service returns or throws.
            zipService.processZipFileStreaming(decoded, request.getValidExtensions(), response);
        }
    }

    @PostMapping(value = "/legacy",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ZipServiceResponse> processZipLegacy(
            @RequestBody ZipServiceRequest request) {

        logger.info("Legacy verzoek ontvangen, extensies: {}", request.getValidExtensions());
        ZipServiceResponse serviceResponse = zipService.processZipFile(request);
        // Any result whose isSuccess is false becomes a 500 with the same body, so clients must
        // read the body to tell failure kinds apart.
        if (serviceResponse.isSuccess()) {
            return ResponseEntity.ok(serviceResponse);
        } else {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(serviceResponse);
        }
    }

    /**
     * Flatten een ZIP uit FileNet: elk geldig bestand wordt als eigen document geüpload.
     */
    @PostMapping(value = "/flatten",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ZipProcessResponse> flattenZip(@Valid @RequestBody ZipProcessRequest request) {

        // @Valid has already enforced the @NotBlank checks on documentId and validExtensions, so a
        // blank value never reaches this line. The logged toString includes the full
        // extra-property map.
        logger.info("Flatten verzoek ontvangen: {}", request);
        ZipProcessResponse processResponse = zipProcessingService.processFromFileNet(request);
        if (processResponse.isSuccess()) {
            return ResponseEntity.ok(processResponse);
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(processResponse);
    }
}
