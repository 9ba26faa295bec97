package com.renbevia.DocRestService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning and auto-configuration start from this package downward.
 */
@SpringBootApplication
public class DocRestServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(DocRestServiceApplication.class, args);
	}

}
