/*
 * Holds this edge's identity and current stop, loaded from a YAML file at startup and written back
 * on change. init lets the handler read the file into a Jackson-built copy and merge it here
 * through updateFrom. If no 32-character machine ID arrives, one is read from the system and the
 * file is saved at once. The machine ID feeds calculateConfigurationHash, and ConfigurationManager
 * changes currentStop through setCurrentStop followed by saveConfiguration.
 */
package com.lannonor.configuration;

import com.lannonor.configuration.handlers.EdgeYamlConfigurationHandler;
import com.lannonor.configuration.helpers.HashGenerator;
import com.lannonor.configuration.helpers.SystemIdentifiersReader;
import com.lannonor.logging.CustomLogger;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EdgeConfiguration implements ConfigurationProvider {

    /**
     * Kept at startup only if it is exactly 32 characters; otherwise it is replaced from
     * SystemIdentifiersReader.
     */
    private String machineId;
    private int currentStop = 0; // Current stop index
    /**
     * Null in instances Jackson creates while reading the file; only the Spring bean holds a
     * handler.
     */
    private final EdgeYamlConfigurationHandler<EdgeConfiguration> yamlHandler;

    private static final CustomLogger LOGGER = new CustomLogger(EdgeConfiguration.class);

    /**
     * Not injected into copies made by Jackson, which exist only to be merged through updateFrom.
     */
    @Value("${configuration.edge.config.file.path:/opt/GPS-MPK-edge/config/edge-config.yml}")
    private String configFilePath;

    public EdgeConfiguration() {
        // Default constructor for Jackson deserialization
        this.yamlHandler = null;
    }

    @Autowired
    public EdgeConfiguration(EdgeYamlConfigurationHandler<EdgeConfiguration> yamlHandler) {
        this.yamlHandler = yamlHandler;
    }

    @PostConstruct
    private void init() {
        LOGGER.info("EdgeConfiguration initialized");
        LOGGER.info("Loading edge configuration from file: " + configFilePath);
        // A missing or unreadable file is only logged, leaving machineId null and currentStop 0,
        // so the branch below creates the file.
        yamlHandler.loadConfiguration(configFilePath, this, EdgeConfiguration.class);

        if (machineId == null || machineId.length() != 32) {
            LOGGER.info("Machine ID is invalid, acquiring system identifiers");
            acquireSystemIdentifiers();
            // Saved at once so the acquired ID is reused on the next start instead of being read
            // again.
            yamlHandler.saveConfiguration(configFilePath, this);
        } else {
            LOGGER.info("Machine ID loaded: " + machineId);
        }

        LOGGER.info("EdgeConfiguration setup complete, machineId: " + machineId);
    }

    private void acquireSystemIdentifiers() {
        machineId = SystemIdentifiersReader.getMachineId();
    }

    public String calculateConfigurationHash() {
        // Depends only on machineId, so the hash stays the same for as long as the ID in the file
        // does.
        return HashGenerator.generateSHA3Hash(machineId);
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public int getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(int currentStop) {
        this.currentStop = currentStop;
    }

    /**
     * Saves the current configuration to disk
     */
    public void saveConfiguration() {
        // Guards the Jackson-built copies, which have no handler; on them this call does nothing.
        if (yamlHandler != null) {
            yamlHandler.saveConfiguration(configFilePath, this);
            LOGGER.info("EdgeConfiguration saved to file");
        }
    }

    @Override
    public void updateFrom(ConfigurationProvider other) {
        // Copies both fields, so values from a loaded file override anything set on this bean
        // before init.
        if (other instanceof EdgeConfiguration) {
            LOGGER.info("Updating EdgeConfiguration");
            EdgeConfiguration otherConfig = (EdgeConfiguration) other;
            this.machineId = otherConfig.getMachineId();
            this.currentStop = otherConfig.getCurrentStop();
        } else {
            LOGGER.warn("Attempted to update EdgeConfiguration from incompatible type");
        }
    }

    @Override
    public String toString() {
        return "EdgeConfiguration{" +
                "machineId='" + machineId + '\'' +
                ", currentStop=" + currentStop +
                '}';
    }
}
