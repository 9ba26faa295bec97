/*
 * Loads an Outlook .msg parser class by name through reflection when the service is built. For
 * each request it calls that class's parseMsg method with the base64 text and two option strings.
 * Blank input and every failure come back as an error response rather than an exception; on
 * success the elapsed milliseconds are logged and returned.
 */
package com.renbevia.DocRestService.service;

import com.renbevia.DocRestService.model.OutlookMessageRequest;
import com.renbevia.DocRestService.model.OutlookMessageResponse;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Service for Outlook Message operations.
 * Uses OutlookMessageParserWrapper from external library.
 */
@Slf4j
@Service
public class OutlookMessageService {

    /**
     * Created at construction; parsing uses it only to reach its class, because parseMsg is
     * invoked without a receiver.
     */
    private Object parserWrapper;

    /**
     * Construction fails with a RuntimeException when the class is not on the classpath or has no
     * accessible no-argument constructor, so the bean cannot start without the parser.
     */
    public OutlookMessageService() {
        try {
            Class<?> parserClass = Class.forName("com.renbevia.outlookmessageparser.OutlookMessageParserWrapper");
            this.parserWrapper = parserClass.getDeclaredConstructor().newInstance();
            log.info("Successfully loaded OutlookMessageParserWrapper from: libs/outlook-message-parser.jar");
        } catch (Exception e) {
            log.error("Failed to load OutlookMessageParserWrapper: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to initialize OutlookMessageParserWrapper", e);
        }
    }

    /**
     * Parse a base64-encoded Outlook .msg file.
     *
     * @param request the parsing request
     * @return the parsing response
     */
    public OutlookMessageResponse parseOutlookMessage(OutlookMessageRequest request) {
        long startTime = System.currentTimeMillis();

        try {
            // Null, empty and whitespace-only input are all rejected before any parser call.
            if (request.getBase64() == null || request.getBase64().trim().isEmpty()) {
                return OutlookMessageResponse.error(
                        "INVALID_INPUT",
                        "Base64 content is required"
                );
            }

            // Use reflection to call the parseMsg method
            Method parseMethod = parserWrapper.getClass()
                    .getMethod("parseMsg", String.class, String.class, String.class);

            // Both options default to the string true when not given. Reflection failures and
            // exceptions thrown by parseMsg both end up in the catch below.
            String result = (String) parseMethod.invoke(
                    null, // static method
                    request.getBase64(),
                    request.getKeepRootFormat() != null ? request.getKeepRootFormat() : "true",
                    request.getIncludeAttachments() != null ? request.getIncludeAttachments() : "true"
            );

            long processingTime = System.currentTimeMillis() - startTime;
            log.info("Outlook message parsing completed in {} ms", processingTime);

            return OutlookMessageResponse.success(result, processingTime);

        } catch (Exception e) {
            // The elapsed time of the failed attempt is logged, but the error response carries
            // only a code and a message.
            long processingTime = System.currentTimeMillis() - startTime;
            log.error("Error parsing Outlook message after {} ms: {}", processingTime, e.getMessage(), e);

            return OutlookMessageResponse.error(
                    "PARSING_ERROR",
                    "Failed to parse Outlook message: " + e.getMessage()
            );
        }
    }
}
