package com.renbevia.DocRestService.util;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * MIME type of a file extension for the FileNet upload, from spring-web's MIME table.
 */
public final class MimeTypeResolver {

    private MimeTypeResolver() {
    }

    public static String resolve(String extension) {
        return MediaTypeFactory.getMediaType("file." + extension)
                .map(MediaType::toString)
                .orElse(MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }
}
