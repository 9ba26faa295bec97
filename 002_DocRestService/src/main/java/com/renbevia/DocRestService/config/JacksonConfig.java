/*
 * Builds the application's ObjectMapper from Spring Boot's preconfigured builder, so Boot's usual
 * customizations are kept. It then raises Jackson's limit on the length of a single JSON string
 * value, so requests that carry whole files as base64 text can be parsed.
 */
package com.renbevia.DocRestService.config;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * Jackson configuration for handling large JSON payloads with base64 content
 */
@Configuration
public class JacksonConfig {
    
    private static final Logger logger = LoggerFactory.getLogger(JacksonConfig.class);
    
    /**
     * Defaults to 50,000,000 characters. Base64 uses 4 characters for every 3 bytes, so this
     * admits a file of about 37,500,000 bytes in one field.
     */
    @Value("${jackson.stream.max-string-length:50000000}")
    private int maxStringLength;
    
    @Bean
    public ObjectMapper objectMapper(Jackson2ObjectMapperBuilder builder) {
        ObjectMapper mapper = builder.build();
        
        // Configure stream read constraints for large base64 content
        StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
                .maxStringLength(maxStringLength)
                .build();
        
        // Applies to every parser that this mapper's factory creates from now on.
        mapper.getFactory().setStreamReadConstraints(streamReadConstraints);
        
        logger.info("Configured Jackson max string length: {}", maxStringLength);
        return mapper;
    }
}
