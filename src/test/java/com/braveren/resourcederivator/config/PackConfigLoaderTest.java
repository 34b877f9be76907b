/*
 * Checks PackConfigLoader's validation on small TOML files in a temporary folder. It covers which
 * keys each mode reads, when a disabled file is validated, how download timeouts are refused and
 * that an upper-case extension is listed. The last test builds PackMetadata directly to check its
 * supported-format bounds.
 */
package com.braveren.resourcederivator.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackConfigLoaderTest {
    /**
     * The three keys every definition here needs; each test appends its own mode and extra keys
     * around them.
     */
    private static final String REQUIRED = """
            source = "resourcepacks/source.zip"
            output_directory = "resourcepacks"
            output_file_name = "out.zip"
            """;

    @TempDir
    Path directory;

    private final PackConfigLoader loader = new PackConfigLoader();

    private Path write(String name, String text) throws IOException {
        return Files.writeString(directory.resolve(name), text);
    }

    @Test
    void copyModeIgnoresMalformedSelectionAndMetadata() throws IOException {
        // Mode is matched regardless of case. In copy mode the malformed include_paths = 7 and a
        // text format are never read, leaving an empty include list.
        PackDefinition definition = loader.load(write("copy.toml", "enabled = true\nmode = \"COPY\"\n" + REQUIRED
                + "include_paths = 7\n[pack]\nformat = \"x\"\n"));
        assertEquals(PackMode.COPY, definition.mode());
        assertEquals(List.of(), definition.includePaths());
    }

    @Test
    void incompleteDisabledDraftIsSkippedButRefusedByLoad() throws IOException {
        // A disabled draft with only two keys. loadIfEnabled returns empty without validating,
        // while load checks it anyway and names the file in its message.
        Path draft = write("draft.toml", "enabled = false\nmode = \"derive\"\n");
        assertTrue(loader.loadIfEnabled(draft).isEmpty());
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> loader.load(draft));
        assertTrue(refused.getMessage().startsWith("Invalid pack definition " + draft), refused.getMessage());
    }

    @Test
    void timeoutsMustBePositiveWholeSeconds() throws IOException {
        // Ends with an empty download table, and each case below appends one key to it.
        String copy = "enabled = true\nmode = \"copy\"\n" + REQUIRED + "[download]\n";
        // A value of 1.5 fails in the loader as a non-integer; fromSeconds only checks positivity.
        IllegalArgumentException fraction = assertThrows(IllegalArgumentException.class,
                () -> loader.load(write("a.toml", copy + "connect_timeout_seconds = 1.5\n")));
        assertTrue(fraction.getMessage().contains("download.connect_timeout_seconds must be an integer"));
        // A value of 0 is an integer, so it reaches fromSeconds, whose message names the key.
        IllegalArgumentException zero = assertThrows(IllegalArgumentException.class,
                () -> loader.load(write("b.toml", copy + "total_timeout_seconds = 0\n")));
        assertTrue(zero.getMessage().contains("download.total_timeout_seconds must be a positive"), zero.getMessage());
        // With the table present but empty, the defaults of 15 and 120 seconds apply.
        assertEquals(new DownloadSettings(Duration.ofSeconds(15), Duration.ofSeconds(120)),
                loader.load(write("c.toml", copy)).downloadSettings());
    }

    @Test
    void upperCaseExtensionLoads() throws IOException {
        // The extension is matched regardless of case, both by listConfigs and by loadIfEnabled.
        Path upper = write("X.TOML", "enabled = true\nmode = \"copy\"\n" + REQUIRED);
        assertEquals(List.of(upper), new PackConfigManager().listConfigs(directory));
        assertTrue(loader.loadIfEnabled(upper).isPresent());
    }

    @Test
    void supportedRangeIsBothBoundsInOrder() {
        // Equal bounds are allowed, while a missing maximum or a minimum above the maximum is
        // refused.
        assertDoesNotThrow(() -> new PackMetadata(34, "d", 34, 34));
        assertThrows(IllegalArgumentException.class, () -> new PackMetadata(34, "d", 34, null));
        assertThrows(IllegalArgumentException.class, () -> new PackMetadata(34, "d", 35, 34));
    }
}
