/*
 * Serves two unrelated deferred jobs as one Runnable. One reports a first rendered frame through a
 * media3 EventDispatcher. The other exports a finished download: it copies the local file into a
 * document Uri through the ContentResolver, then wraps a LoadResult in an ExportResultToast for
 * AppExecutors.postToMain. The export does blocking file I/O on whatever thread runs it. Its
 * branches converge on a single post at the end, so each attempt that gets that far reports once.
 */
package androidx.media3.exoplayer.video;

import android.net.Uri;

import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.result.LoadResult;
import app.ui.ActivityHost;
import app.ui.ExportResultToast;

/**
 * classId is fixed by the constructor: the media3 one sets 0 for the first-frame event, and the
 * ActivityHost one sets 1 for the export.
 */
public final class h_2 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object argument;
    public final long value;

    public h_2(ActivityHost activityHost, long taskId, Uri uri) {
        this.classId = 1;
        this.target = activityHost;
        this.value = taskId;
        this.argument = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LoadResult exportResult;
        int i = this.classId;
        long value = this.value;
        Object argument = this.argument;
        Object target = this.target;
        switch (i) {
            case 0:
                // The dispatcher's listener is private to media3, so the event goes out through its
                // public call, which posts it with the time of this run.
                ((VideoRendererEventListener.EventDispatcher) target).renderedFirstFrame(argument);
                return;
            default:
                // Copies the downloaded file of the task to the chosen document and posts the outcome.
                ActivityHost activityHost = (ActivityHost) target;
                Uri uri = (Uri) argument;
                // The manager is fetched before any check because its context later opens the
                // output stream; this lookup runs even when uri is null.
                DownloadManager offlineDownloadManager = DownloadManager.getInstance(activityHost.activity);
                // Failure code 3 covers a null destination here, a missing MusicDao below and a
                // null output stream further down.
                if (uri == null) {
                    exportResult = LoadResult.failure(3);
                } else {
                    MusicDao musicDao = DownloadManager.getMusicDao();
                    if (musicDao == null) {
                        exportResult = LoadResult.failure(3);
                    } else {
                        // Looks the task up by the id given to the constructor; a null task, a
                        // null path or an empty path all fall to the failure(4) branch at the end.
                        DownloadTaskEntity downloadTask = musicDao.getDownloadTaskById(value);
                        String filePath;
                        if (downloadTask != null && (filePath = downloadTask.filePath) != null && !filePath.isEmpty()) {
                            File file = new File(downloadTask.filePath);
                            // isFile() is false both for a missing path and for a directory, so
                            // neither reaches the copy.
                            if (!file.isFile()) {
                                exportResult = LoadResult.failure(4);
                            } else {
                                try {
                                    InputStream fileInputStream = new FileInputStream(file);
                                    try {
                                        // The destination opens only after the source file is
                                        // open, so a failure here still closes the input stream
                                        // through the catch below.
                                        OutputStream openOutputStream = offlineDownloadManager.context.getContentResolver().openOutputStream(uri);
                                        try {
                                            if (openOutputStream == null) {
                                                exportResult = LoadResult.failure(3);
                                            } else {
                                                // Copies in 16384-byte chunks until read returns -1;
                                                // a 40000-byte file takes reads of 16384, 16384 and
                                                // 7232 bytes, then -1.
                                                byte[] buffer = new byte[16384];
                                                while (true) {
                                                    int read = fileInputStream.read(buffer);
                                                    if (read == -1) {
                                                        break;
                                                    } else {
                                                        openOutputStream.write(buffer, 0, read);
                                                    }
                                                }
                                                openOutputStream.flush();
                                                // Success is recorded before the streams close, but
                                                // a close failure below still sends control to the
                                                // outer catch, which replaces it with fromThrowable.
                                                exportResult = LoadResult.success(Boolean.TRUE);
                                            }
                                        } catch (Throwable error) {
                                            if (openOutputStream != null) {
                                                try {
                                                    openOutputStream.close();
                                                } catch (Throwable closeError) {
                                                    error.addSuppressed(closeError);
                                                }
                                            }
                                            throw error;
                                        }
                                        if (openOutputStream != null) {
                                            openOutputStream.close();
                                        }
                                    } catch (Throwable error) {
                                        try {
                                            fileInputStream.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        }
                                        throw error;
                                    }
                                    fileInputStream.close();
                                } catch (Throwable error) {
                                    exportResult = LoadResult.fromThrowable(error);
                                }
                            }
                        } else {
                            exportResult = LoadResult.failure(4);
                        }
                    }
                }
                AppExecutors.postToMain(new ExportResultToast(activityHost, exportResult, 0));
                return;
        }
    }

    public h_2(VideoRendererEventListener.EventDispatcher eventDispatcher, Object obj, long j) {
        this.classId = 0;
        this.target = eventDispatcher;
        this.argument = obj;
        this.value = j;
    }
}
