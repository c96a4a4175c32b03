/*
 * Starts the Spring Boot application that hosts the video upload and streaming API.
 */
package com.briririo.vedio.stream;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application  {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
