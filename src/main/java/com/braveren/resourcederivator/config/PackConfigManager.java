/*
 * Prepares the directory that holds pack definitions and returns the TOML files in it for loading.
 * prepareAndList creates that directory and its autogenfrom subdirectory, then lists the top-level
 * .toml files. Only when there are none does it write the built-in guide as example-pack.toml and
 * return just that file. The guide sets enabled = false, so the first launch produces a file that
 * loadIfEnabled skips instead of a pack. The same listing helper serves other extensions through
 * listFiles.
 */
package com.braveren.resourcederivator.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Ensures the definition directory exists and contains at least one TOML file. */
public final class PackConfigManager {
    /**
     * Name given to the guide written when the definitions directory holds no TOML file.
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = "example-pack.toml";
    /** Hand-made packs put here become drafts; see AutogenDraftWriter. */
    static final String AUTOGEN_DIRECTORY_NAME = "autogenfrom";

    /**
     * A commented guide written verbatim as the first definition. Its keys and defaults mirror
     * what PackConfigLoader reads: mode derive, timeouts of 15 and 120 seconds, and enabled false.
     * Because enabled is false, the example generates nothing until a user edits and enables it.
     * Its sample include_paths and format 34 satisfy derive-mode validation. Renaming a key in the
     * loader means updating the matching line here too.
     */
    private static final String DEFAULT_CONFIG = """
            # Resource Derivator - complete configuration guide
            #
            # WHAT THIS MOD DOES
            # Resource Derivator reads a local or remotely downloaded source resource
            # pack during Minecraft startup. It can either build a derivative ZIP from
            # selected content or install the complete source ZIP unchanged.
            #
            # NORMAL SETUP
            # 1. Copy this TOML for each pack you want to generate.
            # 2. Choose mode = "derive" or mode = "copy", then complete the fields
            #    required for that mode as described below.
            # 3. Review the source pack's license and obtain any required permission.
            # 4. Set enabled = true and start Minecraft.
            # 5. If the output ZIP already exists, this definition is skipped. Delete or
            #    move that ZIP when you intentionally want to generate it again.
            #
            # QUICK SETUP FROM A HAND-MADE DERIVATIVE PACK
            # 1. Put the hand-made derivative ZIP in config/resourcederivator/autogenfrom.
            # 2. Start Minecraft once. A draft named autogenfrom.toml is created here.
            #    Existing drafts are never overwritten; repeated launches create
            #    autogenfrom-2.toml, autogenfrom-3.toml, and so on.
            # 3. Remove or move the template ZIP from autogenfrom after the draft exists.
            # 4. Open the draft, uncomment and complete source and output_directory,
            #    review all generated paths, then set enabled = true.
            #
            # ERRORS AND PAXI
            # Errors skip only the affected definition and are written to
            # config/resourcederivator/errors.txt; they do not cancel game startup.
            # When Paxi is installed, setting output_directory exactly to
            # config/paxi/resourcepacks generates the pack before Paxi scans that folder.
            #
            # One TOML file defines one generated resource pack. To define more packs,
            # copy this file in config/resourcederivator, give each copy a unique .toml
            # file name, and configure it independently.
            #
            # Disabled definitions do not validate the remaining fields, download, or
            # generate anything. This allows autogenfrom to create incomplete drafts.
            enabled = false

            # Operation mode:
            #   "derive" selects include_paths and creates new pack.mcmeta metadata.
            #   "copy" installs the complete source ZIP byte-for-byte unchanged.
            # In copy mode, include_paths and [pack] are not required and are ignored
            # if present. No redistribution notice is inserted because that would
            # modify the source archive. Existing configs without mode use "derive".
            mode = "derive"

            # Source resource-pack ZIP. Use either:
            #   - a path relative to the game directory (normally .minecraft),
            #   - an absolute local path, or
            #   - an http:// or https:// URL.
            # Forward slashes are recommended in paths on every operating system.
            # Successful URL downloads are cached in config/resourcederivator/cache.
            # A cache is reused until it is damaged or the configured URL changes.
            # Missing URLs, HTTP errors, and downloads that exceed the startup timeout
            # skip this pack for the current launch; they never prevent game startup.
            source = "resourcepacks/Source Pack.zip"

            # The destination directory. Relative paths start at the game directory.
            # Absolute paths are also accepted. Missing directories are created.
            # When Paxi is installed, the exact target config/paxi/resourcepacks is
            # generated before Paxi discovers and fixes its global resource-pack list.
            output_directory = "resourcepacks"

            # Output is always a ZIP resource pack. This must be a file name, not a path.
            # If this output already exists, the entire definition is skipped. For a URL
            # source, this check happens before cache access or any network request.
            # Delete or move the existing output when you want to generate it again.
            output_file_name = "Derived Pack.zip"

            # Used only in mode = "derive". Each item may name one file or one
            # directory inside the source ZIP.
            # A directory path recursively includes all files below it. Matching is
            # case-sensitive and uses forward slashes. Wildcards are not used.
            # Every configured item must match the source. If even one item is absent,
            # this entire definition is skipped and no output pack is installed.
            #
            # Do not include pack.mcmeta: it is always generated from the [pack] table.
            # A root-level pack.png is inherited from the source automatically.
            # Every output also contains RESOURCE_DERIVATOR_NOTICE.txt, which warns
            # that the locally generated pack must not be redistributed. This notice
            # does not replace the source pack's license or grant permission to use it.
            include_paths = [
                "assets/minecraft/textures/block/nature/flowers",
                "assets/minecraft/models/block/nature/flowers",
                "assets/minecraft/blockstates/dandelion.json"
            ]

            [pack]
            # Used only in mode = "derive". The entire table may be omitted in copy mode.
            # Minecraft 1.21.1 uses resource-pack format 34.
            format = 34
            description = "A locally generated derivative resource pack"

            # Optional supported-format range. Uncomment both lines or neither line.
            # supported_format_min = 34
            # supported_format_max = 34

            [download]
            # Used only for HTTP(S) sources. Both values are in seconds.
            # connect_timeout_seconds limits establishing the network connection.
            # total_timeout_seconds limits the complete request and response body.
            connect_timeout_seconds = 15
            total_timeout_seconds = 120
            """;

    /**
     * Both directories are created on every call, and createDirectories does nothing when they
     * exist, so autogenfrom is present even when definitions already exist.
     */
    public List<Path> prepareAndList(Path definitionsDirectory) throws IOException {
        Files.createDirectories(definitionsDirectory);
        Files.createDirectories(definitionsDirectory.resolve(AUTOGEN_DIRECTORY_NAME));

        // Any TOML file, even a disabled draft, stops the guide from being written; deleting every
        // .toml file makes the next call write it again.
        List<Path> configs = listConfigs(definitionsDirectory);
        if (!configs.isEmpty()) {
            return configs;
        }

        Path defaultConfig = definitionsDirectory.resolve(DEFAULT_CONFIG_FILE_NAME);
        // CREATE_NEW makes the write fail with FileAlreadyExistsException instead of overwriting
        // when the name is taken, for example by a directory called example-pack.toml, which the
        // regular-file filter leaves out of the listing.
        Files.writeString(
                defaultConfig,
                DEFAULT_CONFIG,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        );
        // This matches what listConfigs would now return, the single new file.
        return List.of(defaultConfig);
    }

    /**
     * Only the top level is listed, so files inside autogenfrom or other subdirectories are not
     * treated as definitions.
     */
    public List<Path> listConfigs(Path definitionsDirectory) throws IOException {
        return listFiles(definitionsDirectory, ".toml");
    }

    /** The listing of listConfigs for any lower-case extension; drafts list autogenfrom with it. */
    static List<Path> listFiles(Path directory, String extension) throws IOException {
        // Files.list is not recursive and holds an open directory handle, which try-with-resources
        // closes once toList has collected the stream.
        try (Stream<Path> files = Files.list(directory)) {
            // The name is lower-cased with Locale.ROOT before matching, so Pack.TOML is found, but
            // the extension argument must itself be lower case. Sorting ignores case, so b.toml
            // and A.toml come out as A.toml then b.toml.
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension))
                    .sorted((left, right) -> left.getFileName().toString().compareToIgnoreCase(right.getFileName().toString()))
                    .toList();
        }
    }
}
