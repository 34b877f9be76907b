package com.braveren.resourcederivator.config;

import java.util.Locale;

/** Describes how a source ZIP becomes a generated resource-pack ZIP. */
public enum PackMode {
    /** Select configured paths and generate a new derivative pack.mcmeta. */
    DERIVE,
    /** Install the complete source ZIP byte-for-byte without adding the redistribution notice. */
    COPY;

    /**
     * Null or blank means derive. Matching ignores case, and Locale.ROOT keeps "DERIVE"
     * lowercasing to "derive" under locales with special rules for the letter I.
     */
    public static PackMode fromConfig(String configuredValue) {
        if (configuredValue == null || configuredValue.isBlank()) {
            return DERIVE;
        }
        return switch (configuredValue.toLowerCase(Locale.ROOT)) {
            case "derive" -> DERIVE;
            case "copy" -> COPY;
            default -> throw new IllegalArgumentException("mode must be either \"derive\" or \"copy\"");
        };
    }
}
