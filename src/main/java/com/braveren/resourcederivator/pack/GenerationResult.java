package com.braveren.resourcederivator.pack;

import java.nio.file.Path;
import java.util.List;

/**
 * Summary of one generation attempt.
 *
 * @param outputPath Exact output pack path generated or inspected.
 * @param copiedFileCount Number of selected source files copied, excluding
 * {@code pack.mcmeta}.
 * @param unmatchedSelectors Include selectors with no matching ZIP entry.
 * @param skippedBecauseOutputExists True when an existing output was left
 * untouched.
 */
public record GenerationResult(
    Path outputPath,
    int copiedFileCount,
    List<String> unmatchedSelectors,
    boolean skippedBecauseOutputExists
) {
    /**
     * List.copyOf leaves the list unmodifiable and throws NullPointerException for a null list or
     * null elements.
     */
    public GenerationResult {
        unmatchedSelectors = List.copyOf(unmatchedSelectors);
    }

    static GenerationResult generated(Path outputPath, int copiedFileCount, List<String> unmatchedSelectors) {
        return new GenerationResult(outputPath, copiedFileCount, unmatchedSelectors, false);
    }

    /**
     * Nothing is read for a skipped output, so the count is 0 and no selectors are reported.
     */
    static GenerationResult skipped(Path outputPath) {
        return new GenerationResult(outputPath, 0, List.of(), true);
    }
}
