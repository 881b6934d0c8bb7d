/*
 * Serves a single staged update package, cache/app-update/xx-music.apk, as a read-only content
 * provider, so that read access to it can be granted by URI. openFile and query both resolve the
 * request through validatedFile, which accepts only a one-segment path equal to FILE_NAME. Both do
 * their file-system work on AppExecutors.ioExecutor through worker, which blocks the calling
 * thread until the work finishes. getType answers from the path alone, and insert, delete and
 * update always throw.
 */
package com.zalveria.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.concurrent.AppExecutors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Exposes only the update package file. The caller does not choose a file
 * name, and the resolved path must remain the canonical
 * {@code cache/app-update/} file named {@link #FILE_NAME}.
 */
public class UpdateFileProvider extends ContentProvider {

    /**
     * FILE_NAME is also the path segment UpdateInstaller.install builds its URI with, and the
     * display name that query reports.
     */
    public static final String FILE_NAME = "xx-music.apk";
    public static final String MIME_TYPE = "application/vnd.android.package-archive";

    private File validatedFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null || uri == null) throw new FileNotFoundException("UPDATE_PATH_INVALID");
        java.util.List<String> segments = uri.getPathSegments();
        // Example: a path of /xx-music.apk gives the segments [xx-music.apk] and passes. An empty
        // path, a second segment or any other name is rejected before the file system is touched.
        if (segments == null || segments.size() != 1 || !FILE_NAME.equals(segments.get(0))) {
            throw new FileNotFoundException("UPDATE_PATH_INVALID");
        }
        try {
            File directory = new File(context.getCacheDir(), "app-update").getCanonicalFile();
            File file = new File(directory, FILE_NAME).getCanonicalFile();
            // Comparing canonical paths rejects the file when it resolves outside the app-update
            // directory, for example through a symbolic link; a directory or a missing file fails
            // isFile.
            if (!directory.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException("UPDATE_NOT_FOUND");
            }
            return file;
        } catch (IOException ignored) {
            throw new FileNotFoundException("UPDATE_UNAVAILABLE");
        }
    }

    private static <T> T worker(Callable<T> task) throws FileNotFoundException {
        try {
            // get blocks until the task ends. A FileNotFoundException thrown inside the task
            // arrives wrapped in ExecutionException, so its message is replaced by
            // UPDATE_UNAVAILABLE below.
            return AppExecutors.ioExecutor.submit(task).get();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new FileNotFoundException("UPDATE_CANCELLED");
        } catch (Exception ignored) {
            throw new FileNotFoundException("UPDATE_UNAVAILABLE");
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        // Only the exact mode r is accepted; w, rw and even rt are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("UPDATE_READ_ONLY");
        return worker(() -> ParcelFileDescriptor.open(validatedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final File file;
        try {
            file = worker(() -> validatedFile(uri));
        } catch (FileNotFoundException ignored) {
            // Any invalid path yields a null cursor rather than an exception.
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(FILE_NAME);
            } else if (OpenableColumns.SIZE.equals(column)) {
                try {
                    row.add(worker(file::length));
                } catch (FileNotFoundException ignored) {
                    row.add(null);
                }
            } else {
                // Unknown columns get null so the row still has one value per requested column.
                row.add(null);
            }
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        if (uri == null) return null;
        java.util.List<String> segments = uri.getPathSegments();
        return segments != null && segments.size() == 1
                && FILE_NAME.equals(segments.get(0)) ? MIME_TYPE : null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }
}
