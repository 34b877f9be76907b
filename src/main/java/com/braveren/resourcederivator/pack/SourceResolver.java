package com.braveren.resourcederivator.pack;

import com.braveren.resourcederivator.config.DownloadSettings;

import java.io.IOException;
import java.nio.file.Path;

/** Resolves the configured source into a ZIP file that can be streamed normally. */
@FunctionalInterface
interface SourceResolver {
    /**
     * In PackSourceResolver, URLs are downloaded and cached under definitionsDirectory, while
     * other values are resolved against gameDirectory.
     */
    ResolvedPackSource resolve(String source, Path gameDirectory, Path definitionsDirectory,
                               DownloadSettings downloadSettings) throws IOException;
}
