/*
 * Edge-file YAML handler: it inherits loading and saving from the interface and only prefixes its
 * log lines.
 */
package com.lannonor.configuration.handlers;

import com.lannonor.configuration.ConfigurationProvider;

import org.springframework.stereotype.Component;

@Component
public class EdgeYamlConfigurationHandler<T extends ConfigurationProvider> implements YamlConfigurationHandler<T> {
    @Override
    public String logMessage(String message) {
        return "EdgeYamlConfigurationHandler: " + message;
    }
}
