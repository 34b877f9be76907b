/*
 * An immutable record of one parsed pack definition. Its compact constructor enforces the
 * cross-field rules: required references must be non-null, and the mode decides whether include
 * paths and metadata are required or discarded. The two extra constructors build derive-mode
 * definitions from a plain PackMetadata. One takes explicit download settings and the other uses
 * DownloadSettings.defaults().
 */
package com.braveren.resourcederivator.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Definition of a resource pack entry loaded from a single TOML configuration file. */
public record PackDefinition(
        Path configFile,
        boolean enabled,
        PackMode mode,
        String source,
        String outputDirectory,
        String outputFileName,
        List<String> includePaths,
        Optional<PackMetadata> metadata,
        DownloadSettings downloadSettings
) {
    public PackDefinition {
        Objects.requireNonNull(configFile, "configFile");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(outputDirectory, "outputDirectory");
        Objects.requireNonNull(outputFileName, "outputFileName");
        // List.copyOf gives an unmodifiable list and throws NullPointerException for a null list
        // or element, so the record's paths cannot be changed afterwards.
        includePaths = List.copyOf(includePaths);
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(downloadSettings, "downloadSettings");
        // Derive mode needs something to select and a pack.mcmeta to write; an empty include_paths
        // such as [] fails here.
        if (mode == PackMode.DERIVE) {
            if (includePaths.isEmpty()) {
                throw new IllegalArgumentException("include_paths must contain at least one path in derive mode");
            }
            if (metadata.isEmpty()) {
                throw new IllegalArgumentException("pack metadata is required in derive mode");
            }
        } else {
            // Copy mode discards any paths or metadata passed in, so a copy definition always
            // holds an empty list and empty metadata.
            includePaths = List.of();
            metadata = Optional.empty();
        }
    }

    /** Creates a derive-mode definition with the given download settings. */
    public PackDefinition(
            Path configFile,
            boolean enabled,
            String source,
            String outputDirectory,
            String outputFileName,
            List<String> includePaths,
            PackMetadata metadata,
            DownloadSettings downloadSettings
    ) {
        // requireNonNull fails with the name metadata rather than the bare NullPointerException
        // that Optional.of would throw.
        this(
                configFile,
                enabled,
                PackMode.DERIVE,
                source,
                outputDirectory,
                outputFileName,
                includePaths,
                Optional.of(Objects.requireNonNull(metadata, "metadata")),
                downloadSettings
        );
    }

    /** Creates a derive-mode definition with default download settings. */
    public PackDefinition(
            Path configFile,
            boolean enabled,
            String source,
            String outputDirectory,
            String outputFileName,
            List<String> includePaths,
            PackMetadata metadata
    ) {
        this(
                configFile,
                enabled,
                PackMode.DERIVE,
                source,
                outputDirectory,
                outputFileName,
                includePaths,
                Optional.of(Objects.requireNonNull(metadata, "metadata")),
                DownloadSettings.defaults()
        );
    }
}
