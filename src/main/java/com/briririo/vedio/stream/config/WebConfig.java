/*
 * Sets up cross-origin access for every endpoint, with the allowed origin patterns read from
 * configuration. Credentials are allowed, so browsers may send cookies to any origin that matches
 * a pattern.
 */
package com.briririo.vedio.stream.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * Comma-separated property value split into patterns as written; without the property, any
     * localhost port matches.
     */
    @Value("#{'${cors.originPatterns:http://localhost:*}'.split(',')}")
    private String[] originPatterns;

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        registry.addMapping("/**")
                .allowedOriginPatterns(originPatterns)
                .allowedMethods("*")
                .allowedHeaders("*")
                .allowCredentials(true);
    }
}
