/*
 * Builds one output pack ZIP per definition. generate checks the output name and directory,
 * returns early when the output already exists, obtains the source through the SourceResolver, and
 * writes into a temporary file in the output directory. That file is moved onto the final name
 * only once it is complete. Copy mode copies the source archive unchanged. In derive mode,
 * writePack writes the generated pack.mcmeta and the notice first, then streams each picked source
 * file under a shared 2 GiB uncompressed cap. A failure before the move deletes the temporary
 * file.
 */
package com.braveren.resourcederivator.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.braveren.resourcederivator.config.PackDefinition;
import com.braveren.resourcederivator.config.PackMetadata;
import com.braveren.resourcederivator.config.PackMode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Creates one output {@code .zip} per configured pack.
 *
 * <p>Selected source files are copied bytewise into the generated archive.
 * Derive mode writes a generated {@code pack.mcmeta}, the notice, any
 * {@code pack.png} and the selected entries; copy mode copies the complete
 * source ZIP unchanged.</p>
 */
public final class PackGenerator {
    /**
     * Name of the notice entry written into every derived pack.
     */
    public static final String REDISTRIBUTION_NOTICE_FILE = "RESOURCE_DERIVATOR_NOTICE.txt";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 2 GiB is 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes, which is beyond int range, so the
     * arithmetic is done in long.
     */
    private static final long MAX_SELECTED_UNCOMPRESSED_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Encoded once as UTF-8 and written verbatim as the notice entry of every derived pack.
     */
    private static final byte[] REDISTRIBUTION_NOTICE = """
            RESOURCE DERIVATOR - LOCAL USE AND REDISTRIBUTION NOTICE

            This resource pack was generated locally from selected files in another
            resource pack. Resource Derivator does not grant any copyright, license,
            or permission for the source material. All rights in source files remain
            with their respective rights holders.

            This generated resource pack is intended only for the user's local use.
            DO NOT upload, publish, share, sell, bundle, or otherwise redistribute it.
            The user is solely responsible for obtaining any required permissions and
            for complying with the source pack's license and applicable law. Any
            consequences caused by unauthorized use or redistribution are the user's
            responsibility, to the fullest extent permitted by applicable law.
            """.getBytes(StandardCharsets.UTF_8);

    /**
     * Provides the source archive path; the package-private constructor accepts another resolver,
     * and the public one uses PackSourceResolver.
     */
    private final SourceResolver sourceResolver;

    public PackGenerator() {
        this(new PackSourceResolver());
    }

    PackGenerator(SourceResolver sourceResolver) {
        this.sourceResolver = sourceResolver;
    }

    /** Generates the configured output, or skips it when the output already exists. */
    public GenerationResult generate(
        PackDefinition definition,
        Path gameDirectory,
        Path definitionsDirectory
    ) throws IOException {
        Path outputDirectory = ConfiguredPathResolver.resolve(
            gameDirectory,
            definition.outputDirectory(),
            "output_directory"
        );
        // The name is checked before createDirectories, so a bad name fails without touching the
        // disk.
        String outputFileName = validateOutputFileName(definition.outputFileName());
        Files.createDirectories(outputDirectory);
        Path outputPath = outputDirectory.resolve(outputFileName).normalize();
        // Files.exists is also true for a directory at this path, so that case is reported as
        // skipped as well, with zero copied files.
        if (Files.exists(outputPath)) {
            return GenerationResult.skipped(outputPath);
        }

        // Path normalization and source downloading are performed only for an
        // absent output.
        List<ArchivePathSelector> selectors = definition.mode() == PackMode.DERIVE
            ? definition.includePaths().stream().map(ArchivePathSelector::parse).toList()
            : List.of();
        // The source is closed only when this block ends, which is after the inner finally has
        // installed or deleted the temporary file.
        try (ResolvedPackSource source = sourceResolver.resolve(
            definition.source(),
            gameDirectory,
            definitionsDirectory,
            definition.downloadSettings()
        )) {
            // Compares normalized absolute paths and, when the output exists, file identity, so a
            // source reached through another path or a link is caught too.
            rejectSourceAsOutput(source.path(), outputPath);
            // The temporary file is created in the output directory, so the later move is a rename
            // within one filesystem, where an atomic move can be possible.
            Path temporaryOutput = Files.createTempFile(
                outputDirectory,
                ".resourcederivator-output-",
                ".zip"
            );
            // Set only after a successful move; on any exception before that, the finally block
            // deletes the temporary file.
            boolean installed = false;
            try {
                if (definition.mode() == PackMode.COPY) {
                    // Validate the source unless the resolver already did so.
                    if (!source.validatedResourcePack()) {
                        PackSourceResolver.validateResourcePackZip(source.path());
                    }
                    // Copy mode copies the source archive byte for byte.
                    Files.copy(source.path(), temporaryOutput, StandardCopyOption.REPLACE_EXISTING);
                    moveIntoPlace(temporaryOutput, outputPath);
                    installed = true;
                    // Copy mode reports zero copied files and no unmatched selectors, because its
                    // selector list is empty.
                    return GenerationResult.generated(outputPath, 0, List.of());
                }

                // orElseThrow throws NoSuchElementException when a derive definition carries no
                // metadata, and the finally block then removes the temporary file.
                WriteResult writeResult = writePack(
                    source.path(),
                    temporaryOutput,
                    selectors,
                    definition.metadata().orElseThrow()
                );
                moveIntoPlace(temporaryOutput, outputPath);
                installed = true;
                return GenerationResult.generated(
                    outputPath,
                    writeResult.copiedFileCount(),
                    writeResult.unmatchedSelectors()
                );
            } finally {
                if (!installed) {
                    Files.deleteIfExists(temporaryOutput);
                }
            }
        }
    }

    private static WriteResult writePack(
        Path sourcePath,
        Path temporaryOutput,
        List<ArchivePathSelector> selectors,
        PackMetadata metadata
    ) throws IOException {
        // Insertion order keeps unmatched selectors in configured order for the error message.
        // Because records compare by path, duplicate selectors share one key.
        Map<ArchivePathSelector, Boolean> selectorMatches = new LinkedHashMap<>();
        selectors.forEach(selector -> selectorMatches.put(selector, false));
        // Tracks written entry names so duplicate ZIP entries are skipped.
        Set<String> writtenEntries = new HashSet<>();
        int copiedFiles = 0;
        // A running total across all entries; it is passed into and returned from
        // copySelectedEntry, so the cap applies to the whole pack rather than to each file.
        long copiedUncompressedBytes = 0;

        try (
            ZipFile sourceZip = new ZipFile(sourcePath.toFile());
            ZipOutputStream outputZip = new ZipOutputStream(Files.newOutputStream(temporaryOutput))
        ) {
            writeMetadata(outputZip, metadata);
            // Reserving these names means a source entry with the notice's name counts as a
            // duplicate and is skipped.
            writtenEntries.add("pack.mcmeta");
            writeRedistributionNotice(outputZip);
            writtenEntries.add(REDISTRIBUTION_NOTICE_FILE);

            Enumeration<? extends ZipEntry> entries = sourceZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry sourceEntry = entries.nextElement();
                // Only file entries are copied; directories show up only through the paths of
                // their files.
                if (sourceEntry.isDirectory()) {
                    continue;
                }
                String entryPath;
                try {
                    entryPath = ArchivePathSelector.normalizeEntry(sourceEntry.getName());
                } catch (IllegalArgumentException ignoredUnsafeEntry) {
                    // Entries with unsafe names are skipped.
                    continue;
                }
                // The source pack.mcmeta is always replaced by the generated one. add returns
                // false for a name already written, so when "a\\b.png" and "a/b.png" both
                // normalize to the same path, only the first selected one is kept.
                if (entryPath.equals("pack.mcmeta") || !writtenEntries.add(entryPath)) {
                    continue;
                }
                // pack.png is always copied along with the selected entries.
                boolean selected = entryPath.equals("pack.png");
                // All selectors are checked instead of stopping at the first hit, so each one that
                // covers this entry is marked as matched.
                for (ArchivePathSelector selector : selectors) {
                    if (selector.matches(entryPath)) {
                        selectorMatches.put(selector, true);
                        selected = true;
                    }
                }
                if (!selected) {
                    // Removing the name keeps the set limited to entries actually written.
                    writtenEntries.remove(entryPath);
                    continue;
                }
                // getSize returns -1 when the size is unknown, so this early check applies only to
                // declared positive sizes. The subtraction avoids overflow: with 1.5 GiB already
                // copied, only 512 MiB remain, so an entry declaring 600 MiB fails before any byte
                // is written.
                long declaredSize = sourceEntry.getSize();
                if (declaredSize > 0
                    && declaredSize > MAX_SELECTED_UNCOMPRESSED_BYTES - copiedUncompressedBytes
                ) {
                    throw new IOException("Selected source files exceed the 2 GiB uncompressed safety limit");
                }
                ZipEntry outputEntry = new ZipEntry(entryPath);
                // getTime returns -1 when the source entry has no time; in that case the output
                // entry's time is left unset.
                if (sourceEntry.getTime() >= 0) {
                    outputEntry.setTime(sourceEntry.getTime());
                }
                outputZip.putNextEntry(outputEntry);
                try (InputStream input = sourceZip.getInputStream(sourceEntry)) {
                    copiedUncompressedBytes = copySelectedEntry(
                        input,
                        outputZip,
                        copiedUncompressedBytes
                    );
                }
                outputZip.closeEntry();
                copiedFiles++;
            }
        }
        // Any selector that matched no file fails the whole run. The exception propagates to
        // generate, whose finally block deletes the temporary archive.
        List<String> unmatched = new ArrayList<>();
        selectorMatches.forEach((selector, matched) -> {
            if (!matched) {
                unmatched.add(selector.path());
            }
        });
        if (!unmatched.isEmpty()) {
            throw new IOException(
                "include_paths entries were not found in the source resource pack: " + unmatched
            );
        }
        // This point is reached only when every selector matched, so the list is empty here.
        return new WriteResult(copiedFiles, List.of());
    }

    /**
     * Counts the bytes actually decompressed, which also limits entries whose size is unknown or
     * declared too small.
     */
    private static long copySelectedEntry(
        InputStream input,
        ZipOutputStream output,
        long bytesAlreadyCopied
    ) throws IOException {
        byte[] buffer = new byte[65_536];
        long total = bytesAlreadyCopied;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            // The check comes before the write, so the chunk that would cross the cap is not
            // written.
            if (total > MAX_SELECTED_UNCOMPRESSED_BYTES) {
                throw new IOException("Selected source files exceed the 2 GiB uncompressed safety limit");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Produces {"pack": {...}} holding pack_format and description, pretty-printed by GSON and
     * stored as UTF-8.
     */
    private static void writeMetadata(ZipOutputStream outputZip, PackMetadata metadata) throws IOException {
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", metadata.format());
        pack.addProperty("description", metadata.description());
        // supported_formats is written only when a minimum format is configured.
        if (metadata.supportedFormatMinimum() != null) {
            JsonObject supportedFormats = new JsonObject();
            supportedFormats.addProperty("min_inclusive", metadata.supportedFormatMinimum());
            supportedFormats.addProperty("max_inclusive", metadata.supportedFormatMaximum());
            pack.add("supported_formats", supportedFormats);
        }
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        byte[] metadataBytes = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        outputZip.putNextEntry(new ZipEntry("pack.mcmeta"));
        outputZip.write(metadataBytes);
        outputZip.closeEntry();
    }

    /**
     * Writes the fixed local-use/no-redistribution notice into the generated
     * pack.
     */
    private static void writeRedistributionNotice(ZipOutputStream outputZip) throws IOException {
        outputZip.putNextEntry(new ZipEntry(REDISTRIBUTION_NOTICE_FILE));
        outputZip.write(REDISTRIBUTION_NOTICE);
        outputZip.closeEntry();
    }

    private static String validateOutputFileName(String configuredName) throws IOException {
        if (configuredName == null || configuredName.isBlank()) {
            throw new IOException("output_file_name must not be blank");
        }
        // Only separators and the two dot names are rejected as paths; the .zip check ignores case
        // under Locale.ROOT, so "Pack.ZIP" passes and keeps its casing.
        if (configuredName.contains("/")
            || configuredName.contains("\\")
            || configuredName.equals(".")
            || configuredName.equals("..")
        ) {
            throw new IOException("output_file_name must be a file name, not a path: " + configuredName);
        }
        if (!configuredName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException("output_file_name must end with .zip: " + configuredName);
        }
        return configuredName;
    }

    private static void rejectSourceAsOutput(Path sourcePath, Path outputPath) throws IOException {
        Path normalizedSource = sourcePath.toAbsolutePath().normalize();
        Path normalizedOutput = outputPath.toAbsolutePath().normalize();
        // isSameFile is called only when the output exists, because it reads the attributes of
        // both files and throws for a missing one.
        if (normalizedSource.equals(normalizedOutput)
            || (Files.exists(outputPath) && Files.isSameFile(sourcePath, outputPath))
        ) {
            throw new IOException("The source and output resource packs must be different files");
        }
    }

    private static void moveIntoPlace(Path temporaryOutput, Path outputPath) throws IOException {
        try {
            // ATOMIC_MOVE is tried first so the final name switches in one step; when the
            // filesystem cannot do that, the fallback is a plain replacing move.
            Files.move(
                temporaryOutput,
                outputPath,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporaryOutput, outputPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * copiedFileCount counts only source entries copied in the loop, pack.png included;
     * pack.mcmeta and the notice are not counted.
     */
    private record WriteResult(int copiedFileCount, List<String> unmatchedSelectors) {
    }
}
