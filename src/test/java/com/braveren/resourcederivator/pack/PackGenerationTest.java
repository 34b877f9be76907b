/*
 * Runs PackGenerator on definitions written and loaded as the mod does, in a temporary game folder
 * whose config/resourcederivator also holds the URL cache. The tests cover a derived pack's
 * contents and order, byte-exact copy mode and HTTP sources served by a local server. They also
 * cover skipping an existing output and refusals that must leave no file behind. Most tests build
 * the same source pack first, then call generate with a different mode, source, output name and
 * extra TOML.
 */
package com.braveren.resourcederivator.pack;

import com.braveren.resourcederivator.TestZips;
import com.braveren.resourcederivator.config.PackConfigLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each definition is written as TOML, loaded and generated as the mod joins the two. */
class PackGenerationTest {
    /**
     * Selects the folder assets/x and the single file assets/single.json, plus the pack metadata a
     * derive definition needs.
     */
    private static final String DERIVE = """
            include_paths = ["assets/x", "assets/single.json"]
            [pack]
            format = 34
            description = "Derived"
            """;

    @TempDir
    Path game;

    private Path definitions() {
        return game.resolve("config/resourcederivator");
    }

    /**
     * Rewrites pack.toml on every call, sends output to game/out and passes definitions() as the
     * folder whose cache holds downloads. A definition that loadIfEnabled skips would fail at
     * orElseThrow.
     */
    private GenerationResult generate(String mode, String source, String outputName, String rest)
            throws IOException {
        Path config = definitions().resolve("pack.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "enabled = true\nmode = \"" + mode + "\"\nsource = \"" + source
                + "\"\noutput_directory = \"out\"\noutput_file_name = \"" + outputName + "\"\n" + rest);
        return new PackGenerator().generate(
                new PackConfigLoader().loadIfEnabled(config).orElseThrow(), game, definitions());
    }

    private Path sourcePack() throws IOException {
        // assets/xy/c.png shares the text prefix assets/x without being inside that folder, and
        // assets/other.json is outside both includes, so neither may appear in a derived pack.
        return TestZips.write(game.resolve("resourcepacks/source.zip"),
                "pack.mcmeta", "{}", "pack.png", "png",
                "assets/x/a.png", "a", "assets/x/sub/b.png", "b", "assets/xy/c.png", "c",
                "assets/single.json", "{}", "assets/other.json", "{}");
    }

    @Test
    void deriveWritesMetadataNoticeIconAndSelectedFilesOnly() throws IOException {
        sourcePack();
        GenerationResult result = generate("derive", "resourcepacks/source.zip", "ranged.zip",
                DERIVE + "supported_format_min = 34\nsupported_format_max = 35\n");

        // The order expected is the generated pack.mcmeta, the notice, the source's pack.png, then
        // the selected files in source order.
        assertEquals(List.of("pack.mcmeta", PackGenerator.REDISTRIBUTION_NOTICE_FILE, "pack.png",
                "assets/x/a.png", "assets/x/sub/b.png", "assets/single.json"),
                TestZips.entries(result.outputPath()));
        // The count of 4 covers a.png, sub/b.png, single.json and pack.png; the generated
        // pack.mcmeta and the notice are not counted.
        assertEquals(4, result.copiedFileCount());
        JsonObject pack = JsonParser.parseString(TestZips.read(result.outputPath(), "pack.mcmeta"))
                .getAsJsonObject().getAsJsonObject("pack");
        assertEquals(34, pack.get("pack_format").getAsInt());
        assertEquals("Derived", pack.get("description").getAsString());
        JsonObject range = pack.getAsJsonObject("supported_formats");
        assertEquals(34, range.get("min_inclusive").getAsInt());
        assertEquals(35, range.get("max_inclusive").getAsInt());

        // Without supported_format_min and supported_format_max, the written metadata has no
        // supported_formats key at all.
        Path plain = generate("derive", "resourcepacks/source.zip", "plain.zip", DERIVE).outputPath();
        assertFalse(TestZips.read(plain, "pack.mcmeta").contains("supported_formats"));
    }

    @Test
    void copyKeepsTheSourceBytesAndRefusesANonPack() throws IOException {
        Path source = sourcePack();
        Path output = generate("copy", "resourcepacks/source.zip", "copy.zip", "").outputPath();
        // Copy mode writes the source's bytes exactly, not a rebuilt archive.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(output));

        TestZips.write(game.resolve("resourcepacks/plain.zip"), "assets/a.txt", "a");
        // A ZIP without pack.mcmeta is refused as a non-pack, and the refusal leaves no output
        // file behind.
        IOException refused = assertThrows(IOException.class,
                () -> generate("copy", "resourcepacks/plain.zip", "refused.zip", ""));
        assertTrue(refused.getMessage().contains("pack.mcmeta is missing"), refused.getMessage());
        assertFalse(Files.exists(game.resolve("out/refused.zip")));
    }

    @Test
    void urlSourceIsDownloadedCachedAndRefetchedWhenDamaged() throws Exception {
        byte[] packBytes = Files.readAllBytes(sourcePack());
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets later requests be served while the slow handler is still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        // Only this handler counts, so downloads tallies fetches of /pack.zip alone.
        server.createContext("/pack.zip", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, packBytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(packBytes);
            }
        });
        // Sends the first 10 bytes, then stalls for 3 seconds, longer than the 1-second total
        // timeout the request below sets.
        server.createContext("/slow.zip", exchange -> {
            exchange.sendResponseHeaders(200, packBytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(packBytes, 0, 10);
                body.flush();
                Thread.sleep(3000);
                body.write(packBytes, 10, packBytes.length - 10);
            } catch (InterruptedException | IOException ignored) {
                // The client gave up, as the test expects.
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // No context matches /missing.zip, so the server answers 404.
            IOException missing = assertThrows(IOException.class,
                    () -> generate("copy", base + "/missing.zip", "missing.zip", ""));
            assertEquals("Source URL returned HTTP 404", missing.getMessage());
            IOException slow = assertThrows(IOException.class, () -> generate("copy", base + "/slow.zip",
                    "slow.zip", "[download]\ntotal_timeout_seconds = 1\n"));
            assertTrue(slow.getMessage().startsWith("Timed out after 1 seconds"), slow.getMessage());
            // Neither failed request may leave an output file.
            assertFalse(Files.exists(game.resolve("out/missing.zip")) || Files.exists(game.resolve("out/slow.zip")));

            // The first derive downloads the pack into the cache, at the path cacheFileFor derives
            // from the URL.
            generate("derive", base + "/pack.zip", "first.zip", DERIVE);
            Path cacheFile = PackSourceResolver.cacheFileFor(base + "/pack.zip", definitions());
            assertEquals(definitions().resolve("cache"), cacheFile.getParent());
            assertArrayEquals(packBytes, Files.readAllBytes(cacheFile));

            // A damaged cache file must be fetched again and replaced with the good bytes, making
            // two downloads in all.
            Files.writeString(cacheFile, "damaged");
            generate("derive", base + "/pack.zip", "second.zip", DERIVE);
            assertEquals(2, downloads.get());
            assertArrayEquals(packBytes, Files.readAllBytes(cacheFile));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the cached file alone serves the source. The download count
        // stays at 2, and the cache holds one file, since the 404 and timed-out requests left
        // none.
        generate("derive", base + "/pack.zip", "offline.zip", DERIVE);
        assertEquals(2, downloads.get());
        assertEquals(1, Files.list(definitions().resolve("cache")).count());
    }

    @Test
    void existingOutputIsSkippedBeforeTheSourceIsTouched() throws IOException {
        // The source named below does not exist, so success shows the existing output is checked
        // before the source is resolved.
        Files.createDirectories(game.resolve("out"));
        Files.writeString(game.resolve("out/kept.zip"), "kept");
        GenerationResult result = generate("derive", "resourcepacks/absent.zip", "kept.zip", DERIVE);
        assertTrue(result.skippedBecauseOutputExists());
        assertEquals("kept", Files.readString(game.resolve("out/kept.zip")));
    }

    @Test
    void unmatchedIncludePathLeavesNoOutputAndNoTemporaryFile() throws IOException {
        sourcePack();
        IOException failure = assertThrows(IOException.class, () -> generate("derive",
                "resourcepacks/source.zip", "broken.zip", DERIVE.replace("assets/single.json", "assets/absent")));
        // The message lists the unmatched include in brackets. The out folder stays empty, with
        // neither a partial ZIP nor a temporary file.
        assertTrue(failure.getMessage().contains("[assets/absent]"), failure.getMessage());
        assertEquals(0, Files.list(game.resolve("out")).count());
    }

    @Test
    void pathsThatLeaveTheirRootAreRefused() throws IOException {
        sourcePack();
        // An include path that climbs out with .. is refused with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> generate("derive", "resourcepacks/source.zip",
                "unsafe.zip", DERIVE.replace("assets/single.json", "assets/../pack.png")));
        Path config = definitions().resolve("pack.toml");
        // The file still holds the refused assets/../pack.png include, and only output_directory
        // changes, to ../outside. The expected IOException is the report that the output leaves
        // the game directory.
        Files.writeString(config, Files.readString(config).replace("\"out\"", "\"../outside\""));
        PackGenerator generator = new PackGenerator();
        IOException escape = assertThrows(IOException.class, () -> generator.generate(
                new PackConfigLoader().load(config), game, definitions()));
        assertTrue(escape.getMessage().contains("escapes the game directory"), escape.getMessage());
    }
}
