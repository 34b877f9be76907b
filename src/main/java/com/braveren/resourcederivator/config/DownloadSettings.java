package com.braveren.resourcederivator.config;

import java.time.Duration;
import java.util.Objects;

/**
 * Timeouts for an HTTP(S) source, from the [download] table.
 *
 * @param connectTimeout Limit for establishing the network connection.
 * @param totalTimeout Limit for the complete request and response body.
 */
public record DownloadSettings(Duration connectTimeout, Duration totalTimeout) {
    /**
     * Durations are kept as given, so code that builds settings directly may use less than a
     * second; only the TOML keys are restricted to whole seconds by fromSeconds.
     */
    public DownloadSettings {
        Objects.requireNonNull(connectTimeout, "connectTimeout");
        Objects.requireNonNull(totalTimeout, "totalTimeout");
    }

    /** The template's values: 15 seconds to connect and 120 seconds in all. */
    public static DownloadSettings defaults() {
        return fromSeconds(15, 120);
    }

    /**
     * PackConfigLoader leaves the ranges to this method, so a timeout that is not a positive
     * number of seconds is refused here with the name of its key.
     */
    public static DownloadSettings fromSeconds(int connectTimeoutSeconds, int totalTimeoutSeconds) {
        requirePositive(connectTimeoutSeconds, "download.connect_timeout_seconds");
        requirePositive(totalTimeoutSeconds, "download.total_timeout_seconds");
        return new DownloadSettings(Duration.ofSeconds(connectTimeoutSeconds), Duration.ofSeconds(totalTimeoutSeconds));
    }

    private static void requirePositive(int seconds, String key) {
        if (seconds < 1) {
            throw new IllegalArgumentException(key + " must be a positive number of seconds");
        }
    }
}
