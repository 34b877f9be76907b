/*
 * Builds and reads the small ZIPs the tests use as source and hand-made packs. Entries come back
 * in the order they were written, which lets tests compare entry lists in order.
 */
package com.braveren.resourcederivator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Writes and lists the small ZIPs the tests use as source and hand-made packs. */
public final class TestZips {
    private TestZips() {
    }

    /** Takes entry names and their text contents in turn. */
    public static Path write(Path zip, String... namesAndContents) throws IOException {
        // Creates missing parent folders, so a test can write straight into resourcepacks or
        // autogenfrom.
        Files.createDirectories(zip.getParent());
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream output = new ZipOutputStream(file)) {
            // Steps by two, taking the name at index and its text at index + 1, so the argument
            // count must be even.
            for (int index = 0; index < namesAndContents.length; index += 2) {
                output.putNextEntry(new ZipEntry(namesAndContents[index]));
                output.write(namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
        }
        return zip;
    }

    public static List<String> entries(Path zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Names come in the ZIP's stored order, which for these files is the order write added
            // them; PackGenerationTest compares them as a list.
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    public static String read(Path zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Reads the whole entry as UTF-8 text, so the named entry must exist.
            return new String(file.getInputStream(file.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
