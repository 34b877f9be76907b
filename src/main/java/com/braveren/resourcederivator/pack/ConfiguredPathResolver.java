/*
 * Turns a configured output path into a normalized filesystem path. Absolute paths are only
 * normalized and returned. Relative ones are resolved against the absolute game directory and must
 * stay inside it after normalization.
 */
package com.braveren.resourcederivator.pack;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Resolves user-configured output paths.
 */
public final class ConfiguredPathResolver {
    private ConfiguredPathResolver() {
    }

    public static Path resolve(Path gameDirectory, String configuredPath, String label) throws IOException {
        if (configuredPath == null || configuredPath.isBlank()) {
            throw new IOException(label + " must not be blank");
        }
        try {
            Path rawPath = Path.of(configuredPath);
            if (rawPath.isAbsolute()) {
                return rawPath.normalize();
            }
            Path normalizedGameDirectory = gameDirectory.toAbsolutePath().normalize();
            Path resolved = normalizedGameDirectory.resolve(rawPath).normalize();
            // This runs after normalize, so "../other" is rejected because it climbs above the
            // game directory, while "a/../b" stays inside and passes.
            if (!resolved.startsWith(normalizedGameDirectory)) {
                throw new IOException(label + " escapes the game directory: " + configuredPath);
            }
            return resolved;
        } catch (InvalidPathException exception) {
            throw new IOException(label + " is not a valid filesystem path: " + configuredPath, exception);
        }
    }
}
