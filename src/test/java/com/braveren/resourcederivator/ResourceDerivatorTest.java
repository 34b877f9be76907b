/*
 * Runs the mod's startup end to end against a temporary game folder, with each StubLauncher.launch
 * call taken as one game start over the same files. The tests read back what a start leaves
 * behind: definitions in config/resourcederivator, generated ZIPs and errors.txt. Several tests
 * launch twice to check what a later start keeps, rewrites or removes. Source packs and hand-made
 * packs are built with TestZips before the first launch.
 */
package com.braveren.resourcederivator;

import net.neoforged.fml.loading.StubLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the mod through the stand-in launcher, as the loader constructs it. */
class ResourceDerivatorTest {
    @TempDir
    Path game;

    /**
     * Matches the definitions folder the constructor resolves: the mod id's folder under the
     * game's config.
     */
    private Path definitions() {
        return game.resolve("config/resourcederivator");
    }

    /**
     * Writes an enabled definition that copies one include path from resourcepacks/source.zip into
     * config/paxi/resourcepacks as name.zip. An include the source lacks makes generation fail for
     * that definition alone.
     */
    private Path writeDefinition(String name, String include) throws Exception {
        Files.createDirectories(definitions());
        return Files.writeString(definitions().resolve(name + ".toml"), """
                enabled = true
                source = "resourcepacks/source.zip"
                output_directory = "config/paxi/resourcepacks"
                output_file_name = "%s.zip"
                include_paths = ["%s"]
                [pack]
                format = 34
                description = "Derived"
                """.formatted(name, include));
    }

    @Test
    void firstStartWritesTheExampleAndGeneratesNothing() throws Exception {
        StubLauncher.launch(game);
        // With no definitions yet, one start leaves the example definition and an autogenfrom
        // folder, and records no error.
        assertTrue(Files.isRegularFile(definitions().resolve("example-pack.toml")));
        assertTrue(Files.isDirectory(definitions().resolve("autogenfrom")));
        assertFalse(Files.exists(definitions().resolve("errors.txt")));
        // The game folder holds only config afterwards, so a start with nothing enabled creates no
        // output or source folders.
        assertEquals(List.of(game.resolve("config")), Files.list(game).toList());
    }

    @Test
    void failedDefinitionIsRecordedUntilItIsFixed() throws Exception {
        TestZips.write(game.resolve("resourcepacks/source.zip"), "pack.mcmeta", "{}", "assets/a.json", "{}");
        writeDefinition("good", "assets/a.json");
        Path bad = writeDefinition("bad", "assets/absent.json");
        // A disabled draft is skipped by loadIfEnabled rather than refused, so it adds no line to
        // errors.txt and the count below stays at 1.
        Files.writeString(definitions().resolve("draft.toml"), "enabled = false\n");
        Path outputs = game.resolve("config/paxi/resourcepacks");

        StubLauncher.launch(game);
        assertTrue(Files.isRegularFile(outputs.resolve("good.zip")));
        assertFalse(Files.exists(outputs.resolve("bad.zip")));
        List<String> errors = Files.readAllLines(definitions().resolve("errors.txt"));
        assertEquals(1, errors.size());
        // The line begins with the definition's file name, as attempt records it.
        assertTrue(errors.get(0).startsWith("bad.toml: include_paths entries were not found"), errors.get(0));
        // Definitions already exist, so no example is written next to them.
        assertFalse(Files.exists(definitions().resolve("example-pack.toml")));

        // Pointing the include at assets/a.json fixes it. On the next start good.zip already
        // exists and is skipped, and the now empty error list deletes errors.txt.
        Files.writeString(bad, Files.readString(bad).replace("absent", "a"));
        StubLauncher.launch(game);
        assertTrue(Files.isRegularFile(outputs.resolve("bad.zip")));
        assertFalse(Files.exists(definitions().resolve("errors.txt")));
    }

    @Test
    void handMadePackBecomesDraftsThatGenerateItsFiles() throws Exception {
        // The JSON text escapes quotes, a backslash and a newline. The description must survive
        // tomlString in the draft, TOML parsing and JSON writing to reach the output unchanged.
        String description = "Say \\\"hi\\\" \\\\ now\\nplease";
        Path handMade = TestZips.write(definitions().resolve("autogenfrom/Hand Made.zip"),
                "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"" + description
                        + "\",\"supported_formats\":[34,35]}}",
                "pack.png", "png", "assets/a.json", "{}", "assets/b/c.png", "c");
        TestZips.write(game.resolve("resourcepacks/Source Pack.zip"), "pack.mcmeta", "{}", "pack.png", "png",
                "assets/a.json", "{}", "assets/b/c.png", "c", "assets/unused.json", "{}");

        StubLauncher.launch(game);
        Path draft = definitions().resolve("autogenfrom.toml");
        String firstDraft = Files.readString(draft);
        // The template is still in autogenfrom, so the second start writes another draft.
        // CREATE_NEW leaves the first draft byte for byte as it was, and the new one takes
        // autogenfrom-2.toml.
        StubLauncher.launch(game);
        assertEquals(firstDraft, Files.readString(draft));
        assertTrue(Files.isRegularFile(definitions().resolve("autogenfrom-2.toml")));

        // Enabling the draft and uncommenting its example lines points it at resourcepacks/Source
        // Pack.zip and the resourcepacks folder; output_file_name is already the ZIP's own name.
        Files.writeString(draft, firstDraft.replace("enabled = false", "enabled = true")
                .replace("# source", "source").replace("# output_directory", "output_directory"));
        StubLauncher.launch(game);
        assertFalse(Files.exists(definitions().resolve("errors.txt")));
        Path output = game.resolve("resourcepacks/Hand Made.zip");
        List<String> outputEntries = new ArrayList<>(TestZips.entries(output));
        // Apart from the notice, the output must hold exactly the hand-made pack's entries. The
        // pack's metadata and icon come anyway, a.json and c.png come from include_paths, and
        // assets/unused.json is left out.
        outputEntries.remove("RESOURCE_DERIVATOR_NOTICE.txt");
        assertEquals(Set.copyOf(TestZips.entries(handMade)), Set.copyOf(outputEntries));
        assertTrue(TestZips.read(output, "pack.mcmeta").contains(description), TestZips.read(output, "pack.mcmeta"));
    }

    @Test
    void handMadePackWithoutMetadataGetsAnErrorInsteadOfADraft() throws Exception {
        TestZips.write(definitions().resolve("autogenfrom/a-broken.zip"), "assets/a.json", "{}");
        TestZips.write(definitions().resolve("autogenfrom/b-good.zip"), "pack.mcmeta",
                "{\"pack\":{\"pack_format\":34,\"description\":\"d\"}}");
        // a-broken.zip has no pack.mcmeta, so readMetadata throws before any draft name is taken.
        // b-good.zip's draft therefore gets autogenfrom.toml, and no -2 file follows.
        StubLauncher.launch(game);
        assertEquals(List.of("a-broken.zip: No draft written: pack.mcmeta is missing"),
                Files.readAllLines(definitions().resolve("errors.txt")));
        assertTrue(Files.readString(definitions().resolve("autogenfrom.toml")).contains("\"b-good.zip\""));
        assertFalse(Files.exists(definitions().resolve("autogenfrom-2.toml")));
    }
}
