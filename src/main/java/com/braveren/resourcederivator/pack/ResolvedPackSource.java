package com.braveren.resourcederivator.pack;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A source ZIP on disk, as handed from a SourceResolver to PackGenerator.
 *
 * @param path The ZIP to read.
 * @param temporary True when the file exists only for this generation; close deletes it then.
 * @param validatedResourcePack True when the resolver already checked that it is a resource pack.
 */
record ResolvedPackSource(Path path, boolean temporary, boolean validatedResourcePack) implements Closeable {
    /** Local sources and the URL cache are kept; only a temporary file is removed. */
    @Override
    public void close() throws IOException {
        if (temporary) {
            Files.deleteIfExists(path);
        }
    }
}
