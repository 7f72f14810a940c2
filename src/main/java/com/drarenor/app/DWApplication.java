package com.drarenor.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The program: a Spring Boot web service hosting the DWSys service module.
 */
@SpringBootApplication
public class DWApplication {

    public static void main(String[] args) {
        SpringApplication.run(DWApplication.class, args);
    }
}
