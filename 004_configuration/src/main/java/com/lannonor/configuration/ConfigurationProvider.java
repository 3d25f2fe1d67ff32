/*
 * Contract for merging a loaded copy's values into a live configuration bean.
 */
package com.lannonor.configuration;

public interface ConfigurationProvider {
    void updateFrom(ConfigurationProvider other);
    String toString();
}
