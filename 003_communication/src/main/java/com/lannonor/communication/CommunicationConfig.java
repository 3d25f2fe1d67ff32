package com.lannonor.communication;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class CommunicationConfig {
    /**
     * A single shared RestTemplate with default settings is injected into CommunicationService.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
