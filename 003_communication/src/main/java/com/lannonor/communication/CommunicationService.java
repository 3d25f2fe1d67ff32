package com.lannonor.communication;

import com.lannonor.communication.helpers.JsonPayloadGenerator;
import com.lannonor.logging.CustomLogger;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP calls never throw to the caller: errors are logged and either null is returned or the call
 * ends silently.
 */
@Service
public class CommunicationService {
    private static final CustomLogger LOGGER = new CustomLogger(CommunicationService.class);

    private final RestTemplate restTemplate;

    public CommunicationService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Returns the raw response body, or null on any HTTP status error or other failure.
     */
    public String getConfigurationFromCloud(String url, String vehicleToken) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.set("X-Device-Token", vehicleToken);

            HttpEntity<Void> entity = new HttpEntity<>(headers);
            LOGGER.info(String.format("Fetching configuration from %s", url));
            LOGGER.info(String.format("Using headers: %s", headers.keySet()));
            ResponseEntity<String> resp = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            return resp.getBody();
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            LOGGER.error(String.format("HTTP error while fetching from %s: %s - body=%s", url,
                    e.getStatusCode(),
                    e.getResponseBodyAsString()), e);
            return null;
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to send message to %s: %s", url, e.getMessage()), e);
            return null;
        }
    }


    /**
     * Strings are sent as-is and assumed to already be JSON; anything else is serialized by
     * Jackson.
     */
    public String sendTrigger(String url, Object requestPayload) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            String payloadJson = requestPayload instanceof String ? (String) requestPayload : JsonPayloadGenerator.toJson(requestPayload);
            HttpEntity<String> entity = new HttpEntity<>(payloadJson, headers);
            LOGGER.info(String.format("Sending message to %s with payload: %s", url, payloadJson));
            ResponseEntity<String> resp = restTemplate.postForEntity(url, entity, String.class);
            return resp.getBody();
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            LOGGER.warn(String.format("HTTP error while sending to %s", url));
            return null;
        } catch (Exception e) {
            LOGGER.warn(String.format("Failed to send message to %s", url));
            return null;
        }
    }

    /**
     * Unlike sendTrigger, this does not return the response and logs errors with their full stack
     * trace.
     */
    public void sendOmittedStop(String url, String vehicleToken, Object payload) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.set("X-Device-Token", vehicleToken);

            String payloadJson = payload instanceof String ? (String) payload : JsonPayloadGenerator.toJson(payload);
            HttpEntity<String> entity = new HttpEntity<>(payloadJson, headers);
            LOGGER.info(String.format("Fetching configuration from %s", url));
            LOGGER.info(String.format("Sending message to %s with payload: %s", url, payloadJson));
            LOGGER.info(String.format("Using headers: %s", headers.keySet()));

            restTemplate.postForEntity(url, entity, String.class);
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            LOGGER.error(String.format("HTTP error while fetching from %s: %s - body=%s", url,
                    e.getStatusCode(),
                    e.getResponseBodyAsString()), e);
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to send message to %s: %s", url, e.getMessage()), e);
        }
    }

    /**
     * Uses GET with no body; the notification is carried by the URL and token header alone.
     */
    public void sendNoGps(String url, String vehicleToken) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.set("X-Device-Token", vehicleToken);

            HttpEntity<Void> entity = new HttpEntity<>(headers);
            LOGGER.info(String.format("Sending no GPS signal notification to %s", url));
            LOGGER.info(String.format("Using headers: %s", headers.keySet()));

            restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            LOGGER.error(String.format("HTTP error while fetching from %s: %s - body=%s", url,
                    e.getStatusCode(),
                    e.getResponseBodyAsString()), e);
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to send message to %s: %s", url, e.getMessage()), e);
        }
    }
}
