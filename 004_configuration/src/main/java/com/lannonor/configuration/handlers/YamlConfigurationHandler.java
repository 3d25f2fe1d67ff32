/*
 * Reads and writes a configuration object as YAML with one Jackson mapper, shared by every
 * implementation because interface fields are static. Loading parses into a fresh instance and
 * merges it through updateFrom, so the caller's bean keeps its identity and injected
 * collaborators. I/O errors are logged and not rethrown in either direction.
 */
package com.lannonor.configuration.handlers;

import com.lannonor.configuration.ConfigurationProvider;
import com.lannonor.logging.CustomLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;

public interface YamlConfigurationHandler<T extends ConfigurationProvider> {

    ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
    CustomLogger LOGGER = new CustomLogger(YamlConfigurationHandler.class);

    default void loadConfiguration(String filePath, T provider, Class<T> clazz) {

        try {
            // clazz needs a no-argument constructor; Jackson fills the new instance through its
            // setters.
            T loadedConfig = yamlMapper.readValue(new File(filePath), clazz);
            provider.updateFrom(loadedConfig);
            LOGGER.info(this.logMessage("Loaded configuration from: " + filePath));

        } catch (IOException e) {
            LOGGER.error(this.logMessage("Failed to load configuration from" + filePath), e);
        }
    }

    default void saveConfiguration(String filePath, T provider) {

        try {
            // Serializes through the provider's getters and overwrites the whole file.
            yamlMapper.writeValue(new File(filePath), provider);
            LOGGER.info(this.logMessage("Saved configuration to: " + filePath));

        } catch (IOException e) {
            LOGGER.error(this.logMessage("Failed to save configuration to: " + filePath), e);
        }
    }

    /**
     * Lets each implementation tag the shared logger's messages with its own prefix.
     */
    String logMessage(String message);
}
