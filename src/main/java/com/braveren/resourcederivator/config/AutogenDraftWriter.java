package com.braveren.resourcederivator.config;

import com.braveren.resourcederivator.pack.PackGenerator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns each hand-made derivative ZIP in the autogenfrom folder into a disabled draft definition
 * that lists the pack's files, for the user to complete with its source and output directory.
 */
public final class AutogenDraftWriter {
    /** Every derived pack gets these anyway, so listing them as include paths would be wrong. */
    private static final Set<String> INHERITED_ENTRIES =
            Set.of("pack.mcmeta", "pack.png", PackGenerator.REDISTRIBUTION_NOTICE_FILE);

    /** The ZIPs directly in autogenfrom, in the order listConfigs gives definitions. */
    public List<Path> listTemplates(Path definitionsDirectory) throws IOException {
        return PackConfigManager.listFiles(definitionsDirectory.resolve(PackConfigManager.AUTOGEN_DIRECTORY_NAME), ".zip");
    }

    /**
     * Writes the draft under the first free name of autogenfrom.toml, autogenfrom-2.toml, ... and
     * returns it. CREATE_NEW means an existing draft, which the user may have edited, is never
     * overwritten.
     */
    public Path writeDraft(Path templateZip, Path definitionsDirectory) throws IOException {
        String draft = draftText(templateZip);
        for (int number = 1; ; number++) {
            Path draftFile = definitionsDirectory.resolve(
                    number == 1 ? "autogenfrom.toml" : "autogenfrom-" + number + ".toml");
            try {
                return Files.writeString(draftFile, draft, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException taken) {
                // Try the next number.
            }
        }
    }

    private static String draftText(Path templateZip) throws IOException {
        String zipName = templateZip.getFileName().toString();
        List<String> includePaths = new ArrayList<>();
        PackMetadata metadata;
        try (ZipFile zip = new ZipFile(templateZip.toFile())) {
            zip.stream()
                    .filter(entry -> !entry.isDirectory() && !INHERITED_ENTRIES.contains(entry.getName()))
                    .forEach(entry -> includePaths.add(tomlString(entry.getName())));
            metadata = readMetadata(zip);
        }
        DownloadSettings downloadDefaults = DownloadSettings.defaults();
        StringBuilder text = new StringBuilder()
                .append("# Draft from the hand-made pack ").append(tomlString(zipName)).append(" in autogenfrom.\n")
                .append("# Uncomment and complete source and output_directory, review include_paths,\n")
                .append("# then set enabled = true.\n")
                .append("enabled = false\n")
                .append("mode = \"derive\"\n")
                .append("# source = \"resourcepacks/Source Pack.zip\"\n")
                .append("# output_directory = \"resourcepacks\"\n")
                .append("output_file_name = ").append(tomlString(zipName)).append('\n')
                .append("include_paths = [\n    ").append(String.join(",\n    ", includePaths)).append("\n]\n\n")
                .append("[pack]\n")
                .append("format = ").append(metadata.format()).append('\n')
                .append("description = ").append(tomlString(metadata.description())).append('\n');
        if (metadata.supportedFormatMinimum() != null) {
            text.append("supported_format_min = ").append(metadata.supportedFormatMinimum()).append('\n')
                    .append("supported_format_max = ").append(metadata.supportedFormatMaximum()).append('\n');
        }
        return text.append("\n[download]\n")
                .append("connect_timeout_seconds = ").append(downloadDefaults.connectTimeout().toSeconds()).append('\n')
                .append("total_timeout_seconds = ").append(downloadDefaults.totalTimeout().toSeconds()).append('\n')
                .toString();
    }

    /**
     * Builds PackMetadata from the pack's own pack.mcmeta, so a value the loader would refuse is
     * reported now rather than after the user completes the draft.
     */
    private static PackMetadata readMetadata(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("pack.mcmeta");
        if (entry == null) {
            throw new IOException("No draft written: pack.mcmeta is missing");
        }
        try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
            JsonObject pack = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            JsonElement description = pack.get("description");
            if (description == null || !description.isJsonPrimitive()) {
                throw new IllegalArgumentException("pack.description must be plain text");
            }
            Integer minimum = null;
            Integer maximum = null;
            JsonElement supported = pack.get("supported_formats");
            // pack.mcmeta allows one format, [min, max] or {"min_inclusive", "max_inclusive"}.
            if (supported != null && supported.isJsonObject()) {
                minimum = supported.getAsJsonObject().get("min_inclusive").getAsInt();
                maximum = supported.getAsJsonObject().get("max_inclusive").getAsInt();
            } else if (supported != null && supported.isJsonArray()) {
                minimum = supported.getAsJsonArray().get(0).getAsInt();
                maximum = supported.getAsJsonArray().get(1).getAsInt();
            } else if (supported != null) {
                minimum = supported.getAsInt();
                maximum = minimum;
            }
            return new PackMetadata(pack.get("pack_format").getAsInt(), description.getAsString(), minimum, maximum);
        } catch (RuntimeException exception) {
            throw new IOException("No draft written: pack.mcmeta is unreadable: " + exception.getMessage(), exception);
        }
    }

    /** A TOML basic string: quotes, backslashes and control characters are escaped. */
    private static String tomlString(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') {
                quoted.append('\\').append(character);
            } else if (character < 0x20 || character == 0x7F) {
                quoted.append(String.format("\\u%04X", (int) character));
            } else {
                quoted.append(character);
            }
        }
        return quoted.append('"').toString();
    }
}
