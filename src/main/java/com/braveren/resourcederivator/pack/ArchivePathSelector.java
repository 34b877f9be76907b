/*
 * Turns configured include paths and ZIP entry names into one slash-separated relative form, and
 * tests whether an entry falls under a selector. parse and normalizeEntry both turn backslashes
 * into slashes, drop trailing slashes and run the shared validation, so selectors and entries
 * compare on equal terms. parse also strips surrounding whitespace, while entry names keep theirs.
 */
package com.braveren.resourcederivator.pack;

/**
 * Normalized archive-relative include selector.
 *
 * @param path Slash-separated file or directory prefix.
 */
record ArchivePathSelector(String path) {
    static ArchivePathSelector parse(String configuredPath) {
        if (configuredPath == null) {
            throw new IllegalArgumentException("Selected archive path must not be null");
        }
        String normalized = configuredPath.strip().replace('\\', '/');
        // Dropping every trailing slash lets "assets/x/" select the same prefix as "assets/x"; an
        // input made only of slashes ends up empty and is rejected as blank.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        validate(normalized, "Selected archive path");
        return new ArchivePathSelector(normalized);
    }

    static String normalizeEntry(String entryName) {
        if (entryName == null) {
            throw new IllegalArgumentException("ZIP entry path must not be null");
        }
        String normalized = entryName.replace('\\', '/');
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        validate(normalized, "ZIP entry path");
        return normalized;
    }

    boolean matches(String entryPath) {
        // The appended slash keeps "textures/block" from matching "textures/blocks/a.png", while
        // it still matches "textures/block/a.png" and the exact path itself.
        return entryPath.equals(path) || entryPath.startsWith(path + "/");
    }

    private static void validate(String path, String label) {
        if (path.isBlank()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        // Absolute paths and NUL characters are rejected; every segment must be
        // a plain name, not empty, "." or "..".
        if (path.startsWith("/") || path.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(label + " must be relative and must not contain NUL characters: " + path);
        }
        // The limit -1 keeps empty segments, so "a//b" fails here.
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException(label + " contains an unsafe segment: " + path);
            }
        }
    }
}
