package com.lannonor.configuration.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Static-only hashing helper for the device token.
 */
public final class HashGenerator {
    private HashGenerator() {}

    /**
     * SHA3-256 of the UTF-8 bytes of the input, as 64 lowercase hex characters.
     */
    public static String generateSHA3Hash(String input) {
        try {
            // Fixed UTF-8, so the same input gives the same token whatever the platform charset.
            byte[] digest = MessageDigest.getInstance("SHA3-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so callers need no throws clause; without SHA3-256 no token can be made.
            throw new IllegalStateException("SHA3-256 is not available", e);
        }
    }
}
