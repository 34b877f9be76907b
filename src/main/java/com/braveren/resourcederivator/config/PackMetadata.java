/*
 * Holds the values that become pack.mcmeta and rejects bad combinations at construction: the
 * format must be positive, the description non-blank, and the optional supported range given with
 * both ends or neither.
 */
package com.braveren.resourcederivator.config;

import java.util.Objects;

/** Metadata that becomes {@code pack.mcmeta} inside the generated ZIP. */
public record PackMetadata(
        int format,
        String description,
        Integer supportedFormatMinimum,
        Integer supportedFormatMaximum
) {
    public PackMetadata {
        Objects.requireNonNull(description, "description");
        if (format < 1) {
            throw new IllegalArgumentException("pack.format must be a positive integer");
        }
        if (description.isBlank()) {
            throw new IllegalArgumentException("pack.description must not be blank");
        }
        // Comparing the two null checks with != acts as an exclusive-or: min 34 with max null
        // throws, while both null passes.
        if ((supportedFormatMinimum == null) != (supportedFormatMaximum == null)) {
            throw new IllegalArgumentException("pack.supported_format_min and pack.supported_format_max must be specified together");
        }
        // Past the previous check both bounds are non-null, so unboxing them here cannot throw.
        if (supportedFormatMinimum != null && (supportedFormatMinimum < 1 || supportedFormatMaximum < 1)) {
            throw new IllegalArgumentException("Supported pack formats must be positive integers");
        }
        // Equal bounds are allowed, e.g. 34 to 34, while 35 to 34 throws.
        if (supportedFormatMinimum != null && supportedFormatMinimum > supportedFormatMaximum) {
            throw new IllegalArgumentException("pack.supported_format_min must not be greater than pack.supported_format_max");
        }
    }
}
