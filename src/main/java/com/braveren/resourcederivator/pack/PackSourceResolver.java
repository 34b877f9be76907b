package com.braveren.resourcederivator.pack;

import com.braveren.resourcederivator.config.DownloadSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Converts the configured local path or URL into one ZIP on disk. */
final class PackSourceResolver implements SourceResolver {
    /**
     * 1L << 30 is 1,073,741,824 bytes. It is checked against the declared Content-Length before a
     * subscriber is chosen, against the bytes streamed, and again after the response arrives.
     */
    private static final long MAX_DOWNLOAD_BYTES = 1L << 30;
    /**
     * 8L << 30 is 8 GiB, summed across all entries of one ZIP.
     */
    private static final long MAX_VALIDATED_UNCOMPRESSED_BYTES = 8L << 30;
    /**
     * One daemon thread serves the deadline timers of every download, so it never keeps the JVM
     * alive.
     */
    private static final ScheduledExecutorService TIMEOUT_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> Thread.ofPlatform()
                    .daemon(true)
                    .name("ResourceDerivator-DownloadTimeout")
                    .unstarted(runnable));
    /**
     * When null, each download builds its own client from the DownloadSettings timeouts and
     * closes it once the response has arrived.
     */
    private final HttpClient suppliedHttpClient;

    PackSourceResolver() {
        this(null);
    }

    /**
     * A supplied client is used for every download and is never closed here. Its own connect
     * timeout and redirect policy apply in place of those from DownloadSettings.
     */
    PackSourceResolver(HttpClient httpClient) {
        this.suppliedHttpClient = httpClient;
    }

    @Override
    public ResolvedPackSource resolve(String configuredSource, Path gameDirectory, Path definitionsDirectory,
                                      DownloadSettings downloadSettings)
            throws IOException {
        String lowerCaseSource = configuredSource.toLowerCase(Locale.ROOT);
        if (lowerCaseSource.startsWith("http://") || lowerCaseSource.startsWith("https://")) {
            return download(configuredSource, definitionsDirectory, downloadSettings);
        }

        Path localSource = ConfiguredPathResolver.resolve(gameDirectory, configuredSource, "source");
        if (!Files.isRegularFile(localSource)) {
            throw new IOException("Source resource-pack ZIP does not exist or is not a file: " + localSource);
        }
        // The third flag is true only on the URL paths below.
        return new ResolvedPackSource(localSource, false, false);
    }

    private ResolvedPackSource download(String sourceUrl, Path definitionsDirectory,
                                        DownloadSettings downloadSettings) throws IOException {
        URI uri;
        try {
            uri = URI.create(sourceUrl);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Source URL is invalid", exception);
        }

        // The key is the exact URL string, so URLs differing only in case or a trailing slash get
        // separate cache files.
        Path cacheFile = cacheFileFor(sourceUrl, definitionsDirectory);
        Files.createDirectories(cacheFile.getParent());
        // A cache hit is served without contacting the server, for as long as the file still
        // validates.
        if (Files.exists(cacheFile)) {
            if (!Files.isRegularFile(cacheFile)) {
                throw new IOException("URL cache path exists but is not a file: " + cacheFile);
            }
            try {
                validateResourcePackZip(cacheFile);
                return new ResolvedPackSource(cacheFile, false, true);
            } catch (IOException damagedCache) {
                // A damaged cached file is discarded and downloaded again.
                Files.delete(cacheFile);
            }
        }

        // The temporary file sits beside the cache file, so the final move stays within one
        // directory. TRUNCATE_EXISTING below is needed because createTempFile has already created
        // it.
        Path download = Files.createTempFile(cacheFile.getParent(), ".resourcederivator-download-", ".zip");
        // The flag is set only after the move succeeds, so every earlier failure deletes the
        // temporary file in the finally block.
        boolean cached = false;
        try {
            Duration downloadTimeout = downloadSettings.totalTimeout();
            HttpClient httpClient = this.suppliedHttpClient == null ? HttpClient.newBuilder()
                    .connectTimeout(downloadSettings.connectTimeout())
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build()
                    : this.suppliedHttpClient;
            // One absolute deadline covers the request and the body. The subscriber receives it,
            // so the body timer only gets whatever time remains after the headers arrive.
            long downloadDeadlineNanos = System.nanoTime() + downloadTimeout.toNanos();
            // Several layers can throw once their subscriber has converted the timeout into a cancellation.
            AtomicBoolean responseBodyTimedOut = new AtomicBoolean();
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(downloadTimeout)
                    .header("User-Agent", "ResourceDerivator/1.0")
                    .GET()
                    .build();
            HttpResponse<Path> response;
            try {
                response = httpClient.send(request, responseInfo -> {
                    // A missing Content-Length yields -1, which passes the size check below; the
                    // streaming cap then applies instead.
                    long declaredLength = responseInfo.headers().firstValueAsLong("Content-Length").orElse(-1L);
                    HttpResponse.BodySubscriber<Path> bodySubscriber;
                    // For a non-2xx status or an oversized declared length, replacing discards the
                    // body but still completes. The status and length checks after send then
                    // throw. The wrapper still caps and times that discarded body.
                    if (responseInfo.statusCode() >= 200 && responseInfo.statusCode() < 300
                            && declaredLength <= MAX_DOWNLOAD_BYTES) {
                        bodySubscriber = HttpResponse.BodySubscribers.ofFile(download,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE);
                    } else {
                        bodySubscriber = HttpResponse.BodySubscribers.replacing(download);
                    }
                    return new LimitedFileBodySubscriber(
                            bodySubscriber, downloadDeadlineNanos, downloadTimeout, responseBodyTimedOut);
                });
            } catch (HttpTimeoutException exception) {
                // HttpTimeoutException is a subclass of IOException, so it must be caught before
                // the general IOException clause.
                throw downloadTimedOut(downloadTimeout, exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while downloading source resource pack", exception);
            } catch (IOException exception) {
                // A timeout raised by the subscriber may surface as a plain IOException once the
                // cancellation spreads. Either the shared flag or an HttpTimeoutException in the
                // cause chain turns it into the timeout message.
                if (!responseBodyTimedOut.get() && !causedByTimeout(exception)) {
                    throw exception;
                }
                throw downloadTimedOut(downloadTimeout, exception);
            } finally {
                // A client built for this download is closed here so its threads and connections
                // do not linger; a supplied client belongs to the caller.
                if (httpClient != this.suppliedHttpClient) {
                    httpClient.close();
                }
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("Source URL returned HTTP " + response.statusCode());
            }
            // This second check covers a 2xx response whose declared length was too large, where
            // replacing produced no error of its own.
            long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (declaredLength > MAX_DOWNLOAD_BYTES) {
                throw new IOException("Source download exceeds the 1 GiB safety limit");
            }
            // Validation runs before the move, so a file that fails it never reaches the cache
            // path from this method.
            validateResourcePackZip(download);
            moveIntoCache(download, cacheFile);
            cached = true;
            return new ResolvedPackSource(cacheFile, false, true);
        } finally {
            if (!cached) {
                Files.deleteIfExists(download);
            }
        }
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters plus ".zip", for example
     * definitionsDirectory/cache/<64 hex>.zip.
     */
    static Path cacheFileFor(String sourceUrl, Path definitionsDirectory) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("Java runtime does not provide SHA-256", exception);
        }
        byte[] hash = digest.digest(sourceUrl.getBytes(StandardCharsets.UTF_8));
        return definitionsDirectory.resolve("cache")
                .resolve(HexFormat.of().formatHex(hash) + ".zip");
    }

    /**
     * Every entry is read fully, so read or decompression failures surface as IOException. Callers
     * treat that as an invalid pack: the cache path deletes the file and the download path
     * discards it.
     */
    static void validateResourcePackZip(Path zipPath) throws IOException {
        long uncompressedBytes = 0L;
        boolean hasPackMetadata = false;
        byte[] buffer = new byte[64 * 1024];
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the exact root name counts; "assets/pack.mcmeta" does not.
                if (entry.getName().equals("pack.mcmeta")) {
                    hasPackMetadata = true;
                }
                // getSize returns -1 when unknown, so only positive declared sizes allow early
                // rejection. Subtracting from the limit instead of adding avoids overflow: after 7
                // GiB have been read, an entry declaring 2 GiB is rejected before it is read.
                long declaredSize = entry.getSize();
                if (declaredSize > 0 && declaredSize > MAX_VALIDATED_UNCOMPRESSED_BYTES - uncompressedBytes) {
                    throw new IOException("Downloaded resource pack exceeds the 8 GiB uncompressed safety limit");
                }
                // The bytes actually read are authoritative, because declared sizes may be absent
                // or untrue.
                try (InputStream input = zip.getInputStream(entry)) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        uncompressedBytes += read;
                        if (uncompressedBytes > MAX_VALIDATED_UNCOMPRESSED_BYTES) {
                            throw new IOException("Downloaded resource pack exceeds the 8 GiB uncompressed safety limit");
                        }
                    }
                }
            }
        }
        // This runs after all entries, so size and read errors are reported first.
        if (!hasPackMetadata) {
            throw new IOException("Downloaded ZIP is not a resource pack because pack.mcmeta is missing");
        }
    }

    private static void moveIntoCache(Path download, Path cacheFile) throws IOException {
        try {
            // REPLACE_EXISTING overwrites a file another download placed there meanwhile. If the
            // file store cannot move atomically, a plain move is used instead.
            Files.move(download, cacheFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(download, cacheFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static IOException downloadTimedOut(Duration downloadTimeout, Exception cause) {
        // 500 ms prints "500 milliseconds"; 1500 ms prints "1 seconds", because toSeconds
        // truncates.
        String duration = downloadTimeout.toMillis() < 1000
                ? downloadTimeout.toMillis() + " milliseconds"
                : downloadTimeout.toSeconds() + " seconds";
        return new IOException("Timed out after " + duration + " while downloading source resource pack", cause);
    }

    private static boolean causedByTimeout(Throwable throwable) {
        // getCause returns null at the end of the chain, which ends the loop.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof HttpTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the HTTP body to a file subscriber while counting bytes and running a deadline
     * timer. Every signal method is synchronized, so the timer thread and the client's threads
     * never interleave. The terminated flag lets only the first terminal event reach the delegate.
     */
    private static final class LimitedFileBodySubscriber
            implements HttpResponse.BodySubscriber<Path> {
        private final HttpResponse.BodySubscriber<Path> delegate;
        private final long deadlineNanos;
        private final Duration timeout;
        private final AtomicBoolean timeoutSignal;
        private Flow.Subscription subscription;
        private ScheduledFuture<?> timeoutTask;
        /**
         * Running total of the bytes forwarded across all onNext calls.
         */
        private long receivedBytes;
        private boolean terminated;

        private LimitedFileBodySubscriber(HttpResponse.BodySubscriber<Path> delegate,
                                          long deadlineNanos, Duration timeout,
                                          AtomicBoolean timeoutSignal) {
            this.delegate = delegate;
            this.deadlineNanos = deadlineNanos;
            this.timeout = timeout;
            this.timeoutSignal = timeoutSignal;
        }

        @Override
        public CompletionStage<Path> getBody() {
            // The delegate completes this stage exceptionally when it receives onError, which
            // makes send throw.
            return this.delegate.getBody();
        }

        @Override
        public synchronized void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            // The delegate gets the subscription first and controls demand; this wrapper never
            // requests data itself.
            this.delegate.onSubscribe(subscription);
            if (this.terminated) {
                return;
            }
            long remainingNanos = this.deadlineNanos - System.nanoTime();
            // If the headers used up the whole budget, the download times out at once without
            // scheduling a task.
            if (remainingNanos <= 0) {
                timeOut();
                return;
            }
            this.timeoutTask = TIMEOUT_EXECUTOR.schedule(
                    this::timeOut, remainingNanos, TimeUnit.NANOSECONDS);
        }

        @Override
        public synchronized void onNext(List<ByteBuffer> buffers) {
            if (this.terminated) {
                return;
            }
            long batchBytes = 0;
            for (ByteBuffer buffer : buffers) {
                int remaining = buffer.remaining();
                // Enforce the size limit on the bytes actually received.
                if (remaining > MAX_DOWNLOAD_BYTES - receivedBytes - batchBytes) {
                    this.terminated = true;
                    cancelTimeoutTask();
                    this.subscription.cancel();
                    // This error does not set the timeout flag, so send rethrows it without the
                    // timeout message.
                    this.delegate.onError(new IOException(
                            "Source download exceeds the 1 GiB safety limit"));
                    return;
                }
                batchBytes += remaining;
            }
            receivedBytes += batchBytes;
            this.delegate.onNext(buffers);
        }

        @Override
        public synchronized void onError(Throwable throwable) {
            if (!this.terminated) {
                this.terminated = true;
                cancelTimeoutTask();
                this.delegate.onError(throwable);
            }
        }

        @Override
        public synchronized void onComplete() {
            if (!this.terminated) {
                this.terminated = true;
                cancelTimeoutTask();
                this.delegate.onComplete();
            }
        }

        /**
         * Runs on TIMEOUT_EXECUTOR. The shared flag is set before cancelling, so the catch in
         * download sees it whichever exception the cancellation produces.
         */
        private synchronized void timeOut() {
            if (this.terminated) {
                return;
            }
            this.terminated = true;
            this.timeoutSignal.set(true);
            this.subscription.cancel();
            this.delegate.onError(new HttpTimeoutException(
                    "Resource-pack download exceeded " + this.timeout));
        }

        private void cancelTimeoutTask() {
            if (this.timeoutTask != null) {
                // cancel(false) does not interrupt a timeOut that has already started. Such a call
                // blocks on the monitor and then returns, because terminated is already set.
                this.timeoutTask.cancel(false);
            }
        }
    }
}
