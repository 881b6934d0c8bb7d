/*
 * Carries a request body across an Android pipe. writePipe encodes the text as UTF-8, creates a
 * pipe and schedules a UiActionTask with the pipe and the bytes on a shared pool, then returns the
 * read end. readPipe drains a read end into a string. It polls with a 200 ms timeout so it can
 * notice thread interruption between reads, and it caps the collected data at 16 MiB.
 */
package com.zalveria.source.rule;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.player.ui.UiActionTask;

/** 请求体管道：写端在后台线程写入，读端轮询读取。 */
public final class PipeUtils {
    private static final int echoBatchSize = 5;
    /**
     * The pool has 8 core threads and a maximum of 16. Because the queue is unbounded, extra tasks
     * wait in the queue instead of starting threads beyond the core 8.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            8, 16, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new app.concurrent.NamedThreadFactory("xxm-rule-pipe", new AtomicInteger(1)));

    static {
        // Core threads also exit after 30 s idle, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Close errors are swallowed so that cleanup on a failure path cannot replace the original
     * exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static ParcelFileDescriptor writePipe(String body) throws IOException {
        // A null body is sent as an empty payload.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        try {
            executor.execute(new UiActionTask(pipe, bytes, echoBatchSize));
        } catch (RejectedExecutionException | OutOfMemoryError e) {
            closeQuietly(pipe[0]);
            closeQuietly(pipe[1]);
            throw new IOException("PIPE_SCHEDULE_FAILED", e);
        }
        // Only the read end goes to the caller; the write end was handed to the scheduled task.
        return pipe[0];
    }

    public static String readPipe(ParcelFileDescriptor descriptor) throws IOException {
        if (descriptor == null) throw new IOException("PIPE_EMPTY");
        // The auto-close stream owns the descriptor, so the descriptor is closed on every exit
        // from this block.
        try (InputStream raw = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            StructPollfd event = new StructPollfd();
            event.fd = descriptor.getFileDescriptor();
            event.events = (short) (OsConstants.POLLIN | OsConstants.POLLHUP);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A return of 0 means 200 ms passed with nothing ready. Looping back rechecks
                    // the interrupt flag.
                    if (Os.poll(new StructPollfd[] {event}, 200) == 0) continue;
                } catch (ErrnoException e) {
                    // EINTR means poll was interrupted by a signal, not that the pipe broke, so
                    // poll is retried.
                    if (e.errno == OsConstants.EINTR) continue;
                    throw new IOException("PIPE_DISCONNECTED", e);
                }
                int count = raw.read(buffer);
                // A read result of -1 means the write end was closed. The collected bytes are
                // decoded as UTF-8.
                if (count < 0) return new String(output.toByteArray(), StandardCharsets.UTF_8);
                // The check runs before the write, so a read that would pass 16,777,216 bytes
                // fails and nothing partial is kept.
                if (output.size() + count > 16 * 1024 * 1024) {
                    throw new IOException("PIPE_SIZE_LIMIT");
                }
                output.write(buffer, 0, count);
            }
            // Reached only when the interrupt flag is set, and the flag stays set.
            throw new InterruptedIOException("PIPE_CANCELLED");
        }
    }
}
