/*
 * Turns one TOML pack definition file into a validated PackDefinition using night-config. Both
 * public entry points load the file, read the enabled flag and pass the parsed config to
 * loadDefinition. loadDefinition reads the other keys through small typed accessors, each of which
 * throws IllegalArgumentException naming the key. Any runtime failure, whether from parsing, an
 * accessor or a record constructor, is rewrapped with the file path.
 */
package com.braveren.resourcederivator.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

/** Loads one TOML pack definition and validates its fields. */
public final class PackConfigLoader {
    /**
     * Parses and validates every field whatever the enabled flag says, so a disabled but
     * incomplete file still fails here; enabled is only recorded in the result.
     */
    public PackDefinition load(Path configFile) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(configFile, TomlFormat.instance()).sync().build()) {
            config.load();
            boolean enabled = optionalBoolean(config, "enabled", false);
            return loadDefinition(configFile, config, enabled);
        } catch (RuntimeException exception) {
            throw invalid(configFile, exception);
        }
    }

    /**
     * Returns empty without reading any other key when enabled is false or absent, so incomplete
     * drafts can sit beside real definitions; a non-boolean enabled value still throws.
     */
    public Optional<PackDefinition> loadIfEnabled(Path configFile) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(configFile, TomlFormat.instance()).sync().build()) {
            config.load();
            boolean enabled = optionalBoolean(config, "enabled", false);
            if (!enabled) {
                return Optional.empty();
            }
            return Optional.of(loadDefinition(configFile, config, true));
        } catch (RuntimeException exception) {
            throw invalid(configFile, exception);
        }
    }

    /**
     * The mode decides which keys are read: copy mode never reads include_paths or the [pack]
     * table, so they may be missing or malformed, while derive mode requires both. Download
     * timeouts are read in either mode, defaulting to 15 and 120 seconds.
     */
    private static PackDefinition loadDefinition(Path configFile, CommentedFileConfig config, boolean enabled) {
        String source = requiredString(config, "source");
        String outputDirectory = requiredString(config, "output_directory");
        String outputFileName = requiredString(config, "output_file_name");
        // A missing mode means derive; a blank or non-string mode throws in optionalString before
        // fromConfig sees it.
        PackMode mode = PackMode.fromConfig(optionalString(config, "mode", "derive"));
        List<String> includePaths;
        Optional<PackMetadata> metadata;
        if (mode == PackMode.COPY) {
            includePaths = List.of();
            metadata = Optional.empty();
        } else {
            includePaths = requiredStringList(config, "include_paths");
            // Dotted keys such as pack.format reach into the [pack] table.
            int packFormat = requiredInteger(config, "pack.format");
            String description = requiredString(config, "pack.description");
            // Left null when absent; PackMetadata then requires both ends or neither.
            Integer supportedMinimum = optionalInteger(config, "pack.supported_format_min");
            Integer supportedMaximum = optionalInteger(config, "pack.supported_format_max");
            metadata = Optional.of(new PackMetadata(
                    packFormat,
                    description,
                    supportedMinimum,
                    supportedMaximum
            ));
        }

        int connectTimeoutSeconds = optionalInteger(config, "download.connect_timeout_seconds", 15);
        int totalTimeoutSeconds = optionalInteger(config, "download.total_timeout_seconds", 120);
        return new PackDefinition(
                configFile,
                enabled,
                mode,
                source,
                outputDirectory,
                outputFileName,
                includePaths,
                metadata,
                DownloadSettings.fromSeconds(connectTimeoutSeconds, totalTimeoutSeconds)
        );
    }

    /**
     * Separates absent, which yields the fallback, from present but invalid, which throws, so a
     * bad value is not silently replaced by the default.
     */
    private static String optionalString(CommentedFileConfig config, String key, String fallback) {
        Object value = config.getRaw(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            return stringValue;
        }
        throw new IllegalArgumentException(key + " must be a non-blank string");
    }

    private static String requiredString(CommentedFileConfig config, String key) {
        Object value = config.getRaw(key);
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            return stringValue;
        }
        throw new IllegalArgumentException(key + " must be a non-blank string");
    }

    private static boolean optionalBoolean(CommentedFileConfig config, String key, boolean fallback) {
        Object value = config.getRaw(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        throw new IllegalArgumentException(key + " must be true or false");
    }

    private static int requiredInteger(CommentedFileConfig config, String key) {
        Integer value = optionalInteger(config, key);
        if (value == null) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
        return value;
    }

    private static Integer optionalInteger(CommentedFileConfig config, String key) {
        Object value = config.getRaw(key);
        if (value == null) {
            return null;
        }
        // Only integer types are accepted, so 15.0 or a quoted "15" fails. Longs outside int range
        // also fall through to the throw; for example, 3000000000 exceeds Integer.MAX_VALUE
        // (2147483647).
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            long longValue = ((Number) value).longValue();
            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                return (int) longValue;
            }
        }
        throw new IllegalArgumentException(key + " must be an integer");
    }

    private static int optionalInteger(CommentedFileConfig config, String key, int fallback) {
        Integer value = optionalInteger(config, key);
        return value == null ? fallback : value;
    }

    /**
     * Duplicates are dropped but first-seen order is kept, so ["a", "b", "a"] becomes ["a", "b"].
     * An empty list passes here, and PackDefinition rejects it in derive mode. Any blank or
     * non-string item fails the whole list.
     */
    private static List<String> requiredStringList(CommentedFileConfig config, String key) {
        Object value = config.getRaw(key);
        if (value instanceof List<?> values) {
            LinkedHashSet<String> uniqueValues = new LinkedHashSet<>();
            for (Object item : values) {
                if (item instanceof String stringValue && !stringValue.isBlank()) {
                    uniqueValues.add(stringValue);
                } else {
                    throw new IllegalArgumentException(key + " must contain only non-blank strings");
                }
            }
            return new ArrayList<>(uniqueValues);
        }
        throw new IllegalArgumentException(key + " must be a list of strings");
    }

    /**
     * Keeps the original exception as the cause and prefixes its message with the path, e.g.
     * "Invalid pack definition <path>: source must be a non-blank string".
     */
    private static IllegalArgumentException invalid(Path configFile, RuntimeException exception) {
        return new IllegalArgumentException("Invalid pack definition " + configFile + ": " + exception.getMessage(), exception);
    }
}
