/*
 * Boots the Spring application from main, with component scanning, auto-configuration and support
 * for @Async methods switched on for this package tree.
 */
package com.renbevia.DocRestService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class DocRestServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(DocRestServiceApplication.class, args);
	}

}
