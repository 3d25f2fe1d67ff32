package com.lannonor.configuration.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads identifiers of the system the service runs on.
 */
public final class SystemIdentifiersReader {
    private static final Path MACHINE_ID_PATH = Path.of("/etc/machine-id");

    private SystemIdentifiersReader() {}

    /**
     * The 32-character machine ID kept by the operating system; without it the device has no
     * identity, so a read failure is thrown.
     */
    public static String getMachineId() {
        try {
            // The trim drops the trailing newline of the file; without it the ID and its token
            // would differ.
            return Files.readString(MACHINE_ID_PATH).trim();
        } catch (IOException e) {
            // Thrown rather than returning an empty ID, since an empty ID would still hash to a
            // token.
            throw new UncheckedIOException("Cannot read machine ID from " + MACHINE_ID_PATH, e);
        }
    }
}
