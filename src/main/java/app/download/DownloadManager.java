/*
 * Keeps a database table of audio download tasks, runs them on a background executor and posts
 * each new task list to UI listeners on the main thread. enqueue and insertOrResume write a row in
 * QUEUED or WAITING_NETWORK state, then scheduleSync starts the service and a processQueue pass.
 * That pass claims a slot and an id for each eligible row and hands it to runDownload, whose
 * worker calls scheduleSync again when it ends, so the queue keeps draining. runDownload resolves
 * a stream and fetches it either as one file with range resume or as HLS segments, then saves
 * cover and lyrics and records COMPLETED, PAUSED, WAITING_NETWORK or FAILED. cancelledIds is the
 * stop signal checked between reads, and the Wi-Fi-only setting parks work behind a network
 * callback that rescans pending rows.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.StatFs;

import androidx.core.app.q_2;

import app.concurrent.AppExecutors;
import app.playback.DownloadObserver;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.ui.ImageLoader;

import com.zalveria.App;
import com.zalveria.data.AppSettings;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.download.AudioDownloadService;
import com.zalveria.source.MusicModels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadManager implements DownloadObserver {
    /**
     * Created lazily by getInstance under the class lock; every caller of getInstance gets this
     * one object with its own queue sets and semaphore.
     */
    public static DownloadManager instance;
    public final Context context;
    public final OkHttpClient httpClient;
    /**
     * Iterated on the main thread in notifyTasksChanged; copy-on-write lets listeners be added or
     * removed during that loop without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<DownloadObserver.Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read as a stop request before, during and after a run, and a hit ends the run as PAUSED;
     * insertOrResume removes the id so a task enqueued again can run.
     */
    public final ConcurrentHashMap.KeySetView<Long, Boolean> cancelledIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids handed to the executor and not yet finished; a false result from add keeps overlapping
     * processQueue passes from starting the same task twice.
     */
    public final ConcurrentHashMap.KeySetView<Long, Boolean> scheduledIds = ConcurrentHashMap.newKeySet();
    /**
     * processQueue takes one permit per started task with tryAcquire and the worker returns it in
     * finally, so at most two downloads started by processQueue run at once.
     */
    public final Semaphore slots = new Semaphore(2);
    /**
     * Unmodifiable snapshot from the last reloadTasks; main-thread readers use it instead of the
     * database, and it is the empty list until the first reload completes.
     */
    public volatile List<DownloadTaskEntity> cachedTasks = Collections.emptyList();
    /**
     * Set once registration succeeds and never cleared in this class, so the callback is
     * registered at most once per manager.
     */
    public volatile boolean callbackRegistered;
    /**
     * Accepts only networks with internet and either Wi-Fi or unmetered capability;
     * isWaitingForNetwork is asked again because the changed network need not be the active one,
     * and the rescan runs on the IO executor, off the callback thread.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))) {
                if (!isWaitingForNetwork()) {
                    AppExecutors.ioExecutor.execute(DownloadManager.this::startPending);
                }
            }
        }
    };

    public DownloadManager(Context context) {
        // The application context is kept so this long-lived object holds no Activity.
        this.context = context.getApplicationContext();
        // Redirects are off in the client so executeRequest receives every 3xx response and can
        // follow it itself.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Each new manager rescans the table at once, requeueing rows left RUNNING and scheduling
        // rows that can run.
        AppExecutors.ioExecutor.execute(this::startPending);
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * On the main thread this returns the current snapshot, possibly stale or empty, and refreshes
     * it in the background; on other threads it reads the database and refreshes the snapshot
     * before returning it.
     */
    public List<DownloadTaskEntity> getTasks() {
        if (AppExecutors.isMainThread()) {
            AppExecutors.ioExecutor.execute(this::reloadTasks);
            return cachedTasks;
        }
        return reloadTasks();
    }

    // On the main thread the database work runs on the IO executor, waiting at most 3 seconds for the id.
    public long enqueue(MusicModels.CanonicalTrack track, MusicModels.Quality quality) {
        // A null track or empty canonicalId gives -1, the same value insertOrResume returns when
        // no database is available.
        if (track == null || track.canonicalId.isEmpty()) {
            return -1L;
        }
        // A null quality means HIGH_320, and that code becomes part of the task key.
        MusicModels.Quality finalQuality = quality != null ? quality : MusicModels.Quality.HIGH_320;
        if (AppExecutors.isMainThread()) {
            Future<Long> future = null;
            try {
                future = AppExecutors.ioExecutor.submit(() -> insertOrResume(track, finalQuality));
                return future.get(3, TimeUnit.SECONDS);
            } catch (Throwable t) {
                // If submit itself threw, nothing was queued, so the insert is queued again
                // without waiting; after a timeout or other failure of get the submitted insert
                // still runs, and 0 only means the id is not known yet.
                if (future == null) {
                    AppExecutors.ioExecutor.execute(() -> insertOrResume(track, finalQuality));
                }
                return 0L;
            }
        }
        return insertOrResume(track, finalQuality);
    }

    /**
     * Keeps one task row per canonicalId and quality code and returns its id, or -1 without a
     * database. The track row is upserted first because runDownload fails with TRACK_MISSING
     * without it.
     */
    public long insertOrResume(MusicModels.CanonicalTrack track, MusicModels.Quality quality) {
        MusicDao dao = getMusicDao();
        if (dao == null) {
            return -1L;
        }
        dao.upsertTrack(new TrackCanonicalEntity(track.canonicalId, track.title, track.artist, track.album,
                track.versionTag.name(), track.durationMs, track.coverUrl, track.localUri,
                System.currentTimeMillis()));
        DownloadTaskEntity existing = dao.findDownloadTask(track.canonicalId, quality.code);
        long now = System.currentTimeMillis();
        boolean waiting = isWaitingForNetwork();
        String initialState = waiting ? "WAITING_NETWORK" : "QUEUED";
        long id;
        if (existing != null) {
            // A COMPLETED row whose file still exists is returned unchanged, so enqueueing a
            // finished track again does no download.
            if ("COMPLETED".equals(existing.state)
                    && existing.filePath != null && new File(existing.filePath).isFile()) {
                notifyTasksChanged();
                return existing.id;
            }
            // COMPLETED but the file is gone: counters and paths are cleared so the row counts
            // from zero again.
            if ("COMPLETED".equals(existing.state)) {
                existing.bytesDone = 0L;
                existing.bytesTotal = 0L;
                existing.filePath = "";
                existing.lyricPath = "";
            }
            // Paused, failed or other rows keep their byte counts; downloadDirect resumes from the
            // length of the .part file on disk, not from bytesDone.
            existing.state = initialState;
            existing.errorCode = "";
            existing.updatedAt = now;
            dao.updateDownloadTask(existing);
            id = existing.id;
        } else {
            DownloadTaskEntity task = new DownloadTaskEntity(
                    track.canonicalId, quality.code, initialState, "", "", 0L, 0L, "", now);
            id = dao.insertDownloadTask(task);
        }
        // Clears an earlier cancel mark; otherwise processQueue and runDownload would keep
        // skipping this task.
        cancelledIds.remove(id);
        // While the network is blocked only the callback is armed; the callback or the next
        // startPending scan schedules the row later.
        if (waiting) {
            registerNetworkCallback();
        } else {
            scheduleSync();
        }
        notifyTasksChanged();
        return id;
    }

    /**
     * Returns a usable path or "", never null. The main-thread branch reads the cached snapshot
     * without touching the disk, so it can return a path whose file has since been deleted; the
     * other branch also checks that the file exists.
     */
    public String getCompletedFilePath(String canonicalId) {
        if (canonicalId == null || canonicalId.isEmpty()) {
            return "";
        }
        if (AppExecutors.isMainThread()) {
            for (DownloadTaskEntity task : cachedTasks) {
                if (canonicalId.equals(task.canonicalId)
                        && "COMPLETED".equals(task.state)
                        && task.filePath != null && !task.filePath.isEmpty()) {
                    return task.filePath;
                }
            }
            return "";
        }
        MusicDao dao = getMusicDao();
        if (dao == null) {
            return "";
        }
        DownloadTaskEntity task = dao.findCompletedDownloadForTrack(canonicalId);
        return task != null && task.filePath != null && new File(task.filePath).isFile() ? task.filePath : "";
    }

    /**
     * Scans all rows once, runs on the IO executor, and ends with one notification whatever the
     * rows contained.
     */
    private void startPending() {
        MusicDao dao = getMusicDao();
        if (dao == null) {
            return;
        }
        List<DownloadTaskEntity> tasks = dao.getAllDownloadTasks();
        long now = System.currentTimeMillis();
        for (DownloadTaskEntity task : tasks) {
            if ("RUNNING".equals(task.state)) {
                // A task still marked as running was interrupted; queue it again.
                task.state = "QUEUED";
                task.updatedAt = now;
                dao.updateDownloadTask(task);
                // One scheduleSync per row; extra processQueue passes find the row already claimed
                // or no free slot and start nothing.
                scheduleSync();
            } else if ("WAITING_NETWORK".equals(task.state)
                    || "QUEUED".equals(task.state)) {
                // A WAITING_NETWORK row stays as it is while the network is still blocked; once
                // allowed it is scheduled, since processQueue accepts WAITING_NETWORK rows as well
                // as QUEUED ones.
                if ("WAITING_NETWORK".equals(task.state) && isWaitingForNetwork()) {
                    registerNetworkCallback();
                    continue;
                }
                scheduleSync();
            }
        }
        notifyTasksChanged();
    }

    /**
     * Called for new work and at the end of every worker, so each finished download triggers a
     * further queue pass.
     */
    public void scheduleSync() {
        AudioDownloadService.startSync(context);
        AppExecutors.downloadExecutor.execute(this::processQueue);
    }

    /**
     * Checks rows in the order the DAO returns them. A blocked network ends the whole pass after
     * arming the callback; with no free slot the pass drops its claim on the id and returns, and
     * the next worker's scheduleSync retries it. Rows that end COMPLETED, FAILED or PAUSED are no
     * longer eligible, so the chain of passes stops once no QUEUED or runnable WAITING_NETWORK row
     * remains.
     */
    private void processQueue() {
        MusicDao dao = getMusicDao();
        if (dao == null) {
            return;
        }
        List<DownloadTaskEntity> tasks = dao.getAllDownloadTasks();
        for (DownloadTaskEntity task : tasks) {
            if (!"QUEUED".equals(task.state) && !"WAITING_NETWORK".equals(task.state)) {
                continue;
            }
            if (cancelledIds.contains(task.id)) {
                continue;
            }
            if (isWaitingForNetwork()) {
                registerNetworkCallback();
                return;
            }
            long taskId = task.id;
            // For example, two passes both see row 7 as QUEUED; only the first add returns true,
            // and the second pass moves on to the next row.
            if (!scheduledIds.add(taskId)) {
                continue;
            }
            if (!slots.tryAcquire()) {
                scheduledIds.remove(taskId);
                return;
            }
            AppExecutors.downloadExecutor.execute(() -> {
                try {
                    runDownload(taskId);
                } finally {
                    // Slot and claim are freed before the next pass, so that pass can start this
                    // or another task at once.
                    slots.release();
                    scheduledIds.remove(taskId);
                    scheduleSync();
                }
            });
        }
    }

    /**
     * Loads the row and track again, marks the row RUNNING, resolves a stream and chooses the HLS
     * or direct path, then records the result. Cancellation is checked before start, after stream
     * resolution and after the transfer, and each hit writes PAUSED. If applyStateTransition
     * refuses RUNNING nothing is written and the row keeps its state.
     */
    public void runDownload(long taskId) {
        MusicDao dao = getMusicDao();
        App app = App.instance;
        MusicRepository repository = app != null ? app.playbackController : null;
        if (dao == null || repository == null) {
            return;
        }
        DownloadTaskEntity task = dao.getDownloadTaskById(taskId);
        if (task == null || cancelledIds.contains(taskId)) {
            return;
        }
        if (isWaitingForNetwork()) {
            markWaitingForNetwork(dao, task);
            return;
        }
        TrackCanonicalEntity trackEntity = dao.findTrackById(task.canonicalId);
        if (trackEntity == null) {
            markFailed(dao, task, "TRACK_MISSING");
            return;
        }
        MusicModels.CanonicalTrack track = toTrack(trackEntity);
        MusicModels.Quality quality = MusicModels.Quality.fromCode(task.targetQuality);
        // The row is written and announced as RUNNING before the slow stream lookup, so listeners
        // see the task start.
        if (!DownloadStates.applyStateTransition(task, "RUNNING", "", System.currentTimeMillis())) {
            return;
        }
        dao.updateDownloadTask(task);
        notifyTasksChanged();
        LoadResult<MusicModels.PlayStream> streamResult = repository.resolvePlayStream(track, quality);
        if (cancelledIds.contains(taskId)) {
            markPaused(dao, task);
            return;
        }
        if (!streamResult.isSuccess() || streamResult.value == null || streamResult.value.url.isEmpty()) {
            // The failure code stored is derived from the stream result's code through q_2.v.
            markFailed(dao, task, q_2.v(streamResult.code));
            return;
        }
        File downloadDir = getDownloadDir();
        if (downloadDir == null) {
            markFailed(dao, task, "STORAGE_UNAVAILABLE");
            return;
        }
        String baseName = buildFileBaseName(track, quality);
        try {
            File finalFile;
            // The format text is compared ignoring case, and any URL containing .m3u8 in any case
            // also takes the HLS path.
            if ("hls".equalsIgnoreCase(streamResult.value.format)
                    || streamResult.value.url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                finalFile = downloadHls(dao, task, streamResult.value, downloadDir, baseName);
            } else {
                finalFile = downloadDirect(dao, task, track, quality, streamResult.value, downloadDir, baseName);
            }
            if (cancelledIds.contains(taskId)) {
                markPaused(dao, task);
                return;
            }
            // A transfer that produced no file or zero bytes is recorded as EMPTY_OUTPUT rather
            // than completed.
            if (!finalFile.isFile() || finalFile.length() == 0L) {
                markFailed(dao, task, "EMPTY_OUTPUT");
                return;
            }
            // Cover and lyrics are best effort: downloadCover ignores all failures and writeLyrics
            // returns "" on error, so neither can fail the download.
            downloadCover(new File(downloadDir, baseName + ".cover.img"), track.coverUrl);
            String lyricPath = writeLyrics(repository, track, downloadDir, baseName);
            task.filePath = finalFile.getAbsolutePath();
            task.lyricPath = lyricPath;
            // Both counters are set to the final file size, so a completed row always shows 100
            // percent.
            task.bytesDone = finalFile.length();
            task.bytesTotal = finalFile.length();
            DownloadStates.applyStateTransition(task, "COMPLETED", "", System.currentTimeMillis());
            dao.updateDownloadTask(task);
            notifyTasksChanged();
        } catch (CancelledException e) {
            markPaused(dao, task);
        } catch (NetworkBlockedException e) {
            markWaitingForNetwork(dao, task);
        } catch (Throwable e) {
            // Other failures store the exception message as the error code, such as HTTP_404,
            // INSUFFICIENT_STORAGE or LINK_REFRESH_FAILED, and DOWNLOAD_ERROR when there is no
            // message.
            markFailed(dao, task, e.getMessage() != null ? e.getMessage() : "DOWNLOAD_ERROR");
        }
    }

    /**
     * Makes up to three requests; a 416 restart and the single link refresh each use one. Bytes go
     * to a .part file that is moved onto the final name only after the whole body is read, so a
     * cancel or network stop leaves the .part file for the next run to resume.
     */
    public File downloadDirect(MusicDao dao, DownloadTaskEntity task, MusicModels.CanonicalTrack track,
                               MusicModels.Quality quality, MusicModels.PlayStream stream, File dir,
                               String baseName) throws CancelledException, NetworkBlockedException, IOException {
        boolean refreshed = false;
        for (int attempt = 0; attempt < 3; attempt++) {
            // The extension comes from the declared format, or else from the URL path.
            String suffix = stream.format == null ? "" : stream.format.trim().toLowerCase(Locale.ROOT);
            String streamUrl = stream.url;
            if (suffix.isEmpty() && streamUrl != null) {
                int queryStart = streamUrl.indexOf('?');
                if (queryStart >= 0) {
                    streamUrl = streamUrl.substring(0, queryStart);
                }
                int dot = streamUrl.lastIndexOf('.');
                if (dot >= 0 && dot + 1 < streamUrl.length()) {
                    suffix = streamUrl.substring(dot + 1).toLowerCase(Locale.ROOT);
                }
            }
            switch (suffix) {
                case "ts":
                case "aac":
                case "m4a":
                case "mp3":
                case "ogg":
                case "wav":
                case "flac":
                case "opus":
                    break;
                case "hls":
                case "m3u8":
                    suffix = "ts";
                    break;
                default:
                    suffix = "mp3";
                    break;
            }
            File finalFile = new File(dir, baseName + "." + suffix);
            File part = new File(dir, baseName + "." + suffix + ".part");
            // Resuming depends on the .part name, so a stream whose suffix changes between runs
            // starts a new part file.
            long existing = part.isFile() ? part.length() : 0L;
            boolean rangeRequested = existing > 0L;
            Response response = executeRequest(stream.url, stream.headers, rangeRequested ? existing : -1L);
            try {
                int code = response.code();
                // Data is appended only when a range was asked for and the server answered 206; a
                // plain 200 sends the whole file, so the count is reset and the part file is
                // overwritten.
                boolean append = code == 206 && rangeRequested;
                if (!append && (code < 200 || code >= 300)) {
                    if (code == 416) {
                        // The saved partial file no longer fits the resource; start over.
                        part.delete();
                        // The part file is gone, so the next attempt sends no Range header.
                        continue;
                    }
                    // A second 401, 403 or 410 after a refresh falls through to HTTP_ and the
                    // code.
                    if ((code == 401 || code == 403 || code == 410) && !refreshed) {
                        // The link has likely expired; resolve a fresh one once.
                        App app = App.instance;
                        MusicRepository repository = app != null ? app.playbackController : null;
                        LoadResult<MusicModels.PlayStream> refresh = repository.resolvePlayStream(track, quality);
                        if (!refresh.isSuccess() || refresh.value == null || refresh.value.url.isEmpty()) {
                            throw new IOException("LINK_REFRESH_FAILED");
                        }
                        stream = refresh.value;
                        refreshed = true;
                        continue;
                    }
                    throw new IOException("HTTP_" + code);
                }
                if (!append && existing > 0L) {
                    existing = 0L;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("EMPTY_BODY");
                }
                // An unknown length, reported as -1, is treated as 0.
                long contentLength = Math.max(0L, body.contentLength());
                long total;
                if (append) {
                    // For example, with 3,000,000 bytes saved and Content-Range bytes
                    // 3000000-9999999/10000000, total becomes 10,000,000; a * or unparsable total
                    // keeps existing plus the body length.
                    total = existing + contentLength;
                    String contentRange = response.header("Content-Range");
                    if (contentRange != null && !contentRange.isEmpty()) {
                        int slash = contentRange.lastIndexOf('/');
                        if (slash >= 0 && slash + 1 < contentRange.length()) {
                            String totalText = contentRange.substring(slash + 1).trim();
                            if (!"*".equals(totalText)) {
                                try {
                                    total = Long.parseLong(totalText);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                } else {
                    total = contentLength;
                }
                long freeSpace = 0L;
                try {
                    // If StatFs throws, free space stays 0 and the check below fails with
                    // INSUFFICIENT_STORAGE.
                    freeSpace = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
                } catch (Throwable ignored) {
                }
                // For example, total 10,000,000 with 3,000,000 saved needs 7,000,000 bytes plus
                // the 52,428,800 reserve; with an unknown total and nothing saved only the reserve
                // is required.
                long needed = total > existing ? total - existing : contentLength;
                // The remaining bytes plus a 50 MB reserve must fit.
                if (freeSpace <= 0L || freeSpace < Math.max(0L, needed) + 50L * 1024 * 1024) {
                    throw new IOException("INSUFFICIENT_STORAGE");
                }
                task.bytesTotal = total;
                task.bytesDone = existing;
                long last = System.currentTimeMillis();
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(part, append)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Cancel and network state are checked once per read of up to 16 KB, and
                        // both exceptions leave the bytes written so far in the part file.
                        if (cancelledIds.contains(task.id)) {
                            throw new CancelledException();
                        }
                        if (isWaitingForNetwork()) {
                            throw new NetworkBlockedException();
                        }
                        output.write(buffer, 0, read);
                        existing += read;
                        task.bytesDone = existing;
                        long now = System.currentTimeMillis();
                        // Progress is written to the database and announced at most every 400 ms
                        // instead of on every chunk.
                        if (now - last >= 400L) {
                            task.updatedAt = now;
                            dao.updateDownloadTask(task);
                            notifyTasksChanged();
                            last = now;
                        }
                    }
                    output.flush();
                }
                Files.move(part.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return finalFile;
            } finally {
                // Runs for every attempt, including the ones that end in continue, so no response
                // is left open before the next request.
                response.close();
            }
        }
        // Reached only when all three attempts ended in continue.
        throw new IOException("DOWNLOAD_ATTEMPTS_EXHAUSTED");
    }

    /**
     * Reads the playlist, follows one nested playlist URL if the parser finds one, then appends
     * the init segment and media segments in order to a .hls.part file. After each segment the
     * count of finished segments goes to a .hls.idx file, so a later run starts at that index and
     * appends; the final name is .ts or .aac depending on the first byte.
     */
    public File downloadHls(MusicDao dao, DownloadTaskEntity task, MusicModels.PlayStream stream,
                            File dir, String baseName) throws CancelledException, NetworkBlockedException, IOException {
        DownloadStates.ParseResult playlist = DownloadStates.parse(stream.url, fetchText(stream.url, stream.headers));
        if (playlist.found && !playlist.url.isEmpty()) {
            playlist = DownloadStates.parse(playlist.url, fetchText(playlist.url, stream.headers));
        }
        if (playlist.variantUrls.isEmpty()) {
            throw new IOException("EMPTY_HLS_PLAYLIST");
        }
        long freeSpace = 0L;
        try {
            freeSpace = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) {
        }
        // A 5 MB estimate plus a 50 MB reserve must fit.
        if (freeSpace <= 0L || freeSpace < 5L * 1024 * 1024 + 50L * 1024 * 1024) {
            throw new IOException("INSUFFICIENT_STORAGE");
        }
        File part = new File(dir, q_2.e(baseName, ".hls.part"));
        File indexFile = new File(dir, q_2.e(baseName, ".hls.idx"));
        int startIndex = 0;
        if (indexFile.isFile()) {
            try {
                // A missing, unreadable or negative index counts as 0, and a start at 0 discards
                // any old part file.
                startIndex = Math.max(0, Integer.parseInt(new String(Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8).trim()));
            } catch (Throwable ignored) {
                startIndex = 0;
            }
        }
        if (startIndex == 0 && part.isFile()) {
            part.delete();
        }
        List<String> urls = playlist.variantUrls;
        int count = urls.size();
        // Placeholder of 100 per segment until real byte counts come in.
        task.bytesTotal = count * 100L;
        long downloaded = part.isFile() ? part.length() : 0L;
        if (startIndex == 0 && !playlist.initUrl.isEmpty()) {
            downloaded += downloadSegment(playlist.initUrl, stream.headers, part, true);
        }
        boolean tsSignature = false;
        for (int i = startIndex; i < count; i++) {
            if (cancelledIds.contains(task.id)) {
                throw new CancelledException();
            }
            if (isWaitingForNetwork()) {
                throw new NetworkBlockedException();
            }
            long partLengthBefore = part.isFile() ? part.length() : 0L;
            try {
                // Only the very first write with no init segment truncates the file; every later
                // write appends.
                downloaded += downloadSegment(urls.get(i), stream.headers, part, i > 0 || !playlist.initUrl.isEmpty());
            } catch (IOException e) {
                // Bytes of an unfinished segment are dropped so the next run appends it whole.
                try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
                    // Truncates the part file back to its length before this segment.
                    file.setLength(partLengthBefore);
                } catch (IOException ignored) {
                }
                throw e;
            }
            // The first segment is checked at once; a resumed run never sees index 0, so the check
            // is repeated after the loop.
            if (i == 0 && part.isFile() && part.length() > 0L) {
                tsSignature = isTsFile(part);
            }
            try {
                Files.write(indexFile.toPath(), String.valueOf(i + 1).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
            task.bytesDone = downloaded;
            // For example, 40 segments with 2,000,000 bytes after 10 gives max(2,000,000, 40 ×
            // 2,000,000 / 10) = 8,000,000.
            task.bytesTotal = Math.max(downloaded, count * downloaded / (i + 1));
            task.updatedAt = System.currentTimeMillis();
            dao.updateDownloadTask(task);
            notifyTasksChanged();
        }
        if (!tsSignature && part.isFile() && part.length() > 0L) {
            tsSignature = isTsFile(part);
        }
        String suffix = tsSignature ? "ts" : "aac";
        File finalFile = new File(dir, baseName + "." + suffix);
        Files.move(part.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The index is removed after the move so a later download of the same name starts at
        // segment 0.
        indexFile.delete();
        task.bytesDone = downloaded;
        task.bytesTotal = downloaded;
        return finalFile;
    }

    /**
     * Fetches a whole segment without a Range header and returns the number of bytes written;
     * append false truncates the output first. Any non-2xx answer or missing body throws
     * HLS_SEG_HTTP_ with the status code.
     */
    public long downloadSegment(String url, Map<String, String> headers, File output, boolean append) throws IOException {
        try (Response response = executeRequest(url, headers, -1L);
             InputStream input = response.isSuccessful() && response.body() != null
                     ? response.body().byteStream()
                     : null) {
            if (!response.isSuccessful() || input == null) {
                throw new IOException("HLS_SEG_HTTP_" + response.code());
            }
            try (FileOutputStream outputStream = new FileOutputStream(output, append)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                long total = 0L;
                while ((read = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    total += read;
                }
                outputStream.flush();
                return total;
            }
        }
    }

    // Follows up to 5 redirects by hand so that every hop passes the URL check.
    public Response executeRequest(String url, Map<String, String> headers, long rangeStart) throws IOException {
        String current = url;
        for (int redirects = 0; redirects < 5; redirects++) {
            ImageLoader.checkUrlSafe(current);
            Request.Builder builder = new Request.Builder()
                    .url(current)
                    .header("User-Agent",
                            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null
                            && entry.getValue() != null
                            && !"cookie".equalsIgnoreCase(entry.getKey())) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (rangeStart > 0L) {
                builder.header("Range", "bytes=" + rangeStart + "-");
            }
            Response response = httpClient.newCall(builder.build()).execute();
            int code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = response.header("Location");
                response.close();
                if (location == null || location.trim().isEmpty()) {
                    throw new IOException("REDIRECT_MISSING");
                }
                current = new URL(new URL(current), location.trim()).toString();
                continue;
            }
            return response;
        }
        throw new IOException("TOO_MANY_REDIRECTS");
    }

    /**
     * Returns the whole body as text and throws HTTP_ with the status code for any non-2xx answer
     * or missing body.
     */
    public String fetchText(String url, Map<String, String> headers) throws IOException {
        try (Response response = executeRequest(url, headers, -1L)) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP_" + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * The row is written even when applyStateTransition returns false, and the same holds for
     * markFailed and markWaitingForNetwork.
     */
    public void markPaused(MusicDao dao, DownloadTaskEntity task) {
        DownloadStates.applyStateTransition(task, "PAUSED", "", System.currentTimeMillis());
        dao.updateDownloadTask(task);
        notifyTasksChanged();
    }

    /**
     * A pause that came in while the task was stopping may have been written before this state; the
     * cancel mark is set first, so it is checked after the write and the pause is written again.
     */
    public void markWaitingForNetwork(MusicDao dao, DownloadTaskEntity task) {
        DownloadStates.applyStateTransition(task, "WAITING_NETWORK", "", System.currentTimeMillis());
        dao.updateDownloadTask(task);
        if (cancelledIds.contains(task.id)) {
            markPaused(dao, task);
            return;
        }
        registerNetworkCallback();
        notifyTasksChanged();
    }

    public void markFailed(MusicDao dao, DownloadTaskEntity task, String errorCode) {
        DownloadStates.applyStateTransition(task, "FAILED", errorCode, System.currentTimeMillis());
        dao.updateDownloadTask(task);
        notifyTasksChanged();
    }

    /**
     * Reads the table on the calling thread, then posts that one snapshot, so all listeners get
     * the same list; calls from the download loops make this run every 400 ms or so per active
     * task.
     */
    public void notifyTasksChanged() {
        List<DownloadTaskEntity> tasks = reloadTasks();
        AppExecutors.postToMain(() -> {
            for (DownloadObserver.Listener listener : listeners) {
                listener.onDownloadsUpdated(tasks);
            }
        });
    }

    /**
     * Registers for any network with internet; the callback does the Wi-Fi or unmetered filtering
     * itself.
     */
    public void registerNetworkCallback() {
        if (callbackRegistered) {
            return;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                manager.registerNetworkCallback(request, networkCallback);
                callbackRegistered = true;
            }
        } catch (Throwable ignored) {
        }
    }

    // True when downloads are limited to Wi-Fi and the active network is missing or metered.
    public boolean isWaitingForNetwork() {
        App app = App.instance;
        AppSettings settings = app != null ? app.settings : null;
        if (settings == null || !settings.bool("wifi_only_download", true)) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return true;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return true;
            }
            return !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the app-specific external offline folder, or the internal one when external storage is
     * not available; null when the folder cannot be created.
     */
    public File getDownloadDir() {
        File base = context.getExternalFilesDir("offline");
        if (base == null) {
            base = new File(context.getFilesDir(), "offline");
        }
        if (!base.isDirectory() && !base.mkdirs()) {
            return null;
        }
        return base;
    }

    /**
     * Only http and https URLs are fetched; a body of 1 byte to 8,388,608 bytes is written to a
     * .part file and then moved, so the cover name never holds a half-written file. Every failure
     * is ignored.
     */
    public void downloadCover(File target, String coverUrl) {
        if (coverUrl == null || coverUrl.trim().isEmpty()) {
            return;
        }
        String safeCoverUrl = coverUrl.trim();
        if (!(safeCoverUrl.regionMatches(true, 0, "http://", 0, 7)
                || safeCoverUrl.regionMatches(true, 0, "https://", 0, 8))) {
            return;
        }
        try {
            Response response = executeRequest(safeCoverUrl, null, -1L);
            try {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    if (bytes.length > 0 && bytes.length <= 8 * 1024 * 1024) {
                        File part = new File(target.getParentFile(), target.getName() + ".part");
                        Files.write(part.toPath(), bytes);
                        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } finally {
                response.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers raw LRC text, else builds LRC from timed lines; raw YRC is written as well. Returns
     * the LRC path, else the YRC path, else "", and "" on any error.
     */
    public static String writeLyrics(MusicRepository repository, MusicModels.CanonicalTrack track, File dir,
                                     String baseName) {
        try {
            LoadResult<MusicModels.LyricData> result = repository.fetchLyrics(track);
            if (!result.isSuccess() || result.value == null) {
                return "";
            }
            String lyricPath = "";
            if (result.value.rawLrc != null && !result.value.rawLrc.trim().isEmpty()) {
                File lyricFile = new File(dir, baseName + ".lrc");
                Files.write(lyricFile.toPath(), result.value.rawLrc.getBytes(StandardCharsets.UTF_8));
                lyricPath = lyricFile.getAbsolutePath();
            } else if (!result.value.lines.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (MusicModels.LyricLine line : result.value.lines) {
                    // For example, startMs 83,456 gives 8,345 centiseconds: minutes 1, seconds 83
                    // % 60 = 23, centis 45, so the tag is [01:23.45].
                    long centiseconds = line.startMs / 10;
                    long minutes = centiseconds / 6000;
                    long seconds = (centiseconds / 100) % 60;
                    long centis = centiseconds % 100;
                    builder.append(String.format(Locale.ROOT, "[%02d:%02d.%02d]%s\n", minutes, seconds, centis,
                            line.text));
                }
                File lyricFile = new File(dir, baseName + ".lrc");
                Files.write(lyricFile.toPath(), builder.toString().getBytes(StandardCharsets.UTF_8));
                lyricPath = lyricFile.getAbsolutePath();
            }

            if (result.value.rawYrc != null && !result.value.rawYrc.trim().isEmpty()) {
                File yrcFile = new File(dir, baseName + ".yrc");
                Files.write(yrcFile.toPath(), result.value.rawYrc.getBytes(StandardCharsets.UTF_8));
                if (lyricPath.isEmpty()) {
                    lyricPath = yrcFile.getAbsolutePath();
                }
            }
            return lyricPath;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Copies the DAO list into an unmodifiable list and publishes it through the volatile field;
     * with no DAO it returns an empty list and leaves the cache as it was.
     */
    public List<DownloadTaskEntity> reloadTasks() {
        MusicDao dao = getMusicDao();
        if (dao == null) {
            return Collections.emptyList();
        }
        List<DownloadTaskEntity> tasks = dao.getAllDownloadTasks();
        cachedTasks = Collections.unmodifiableList(new ArrayList<>(tasks));
        return cachedTasks;
    }

    /**
     * Fields the entity does not store are filled with empty lists, 0 and false.
     */
    public static MusicModels.CanonicalTrack toTrack(TrackCanonicalEntity entity) {
        return new MusicModels.CanonicalTrack(entity.canonicalId, entity.title, entity.artist, entity.album,
                MusicModels.VersionTag.fromString(entity.versionTag), entity.durationMs, entity.coverUrl,
                entity.localUri, Collections.emptyList(), 0, false, false, Collections.emptyList());
    }

    public static String buildFileBaseName(MusicModels.CanonicalTrack track, MusicModels.Quality quality) {
        // Only the first 10 characters of the canonicalId go into the name, so abcdefghijklmn
        // contributes abcdefghij before the title and quality code are joined with underscores.
        String safeId = DownloadStates.sanitizeFileName(track.canonicalId.length() > 10 ? track.canonicalId.substring(0, 10) : track.canonicalId);
        return DownloadStates.sanitizeFileName(track.title) + "_" + safeId + "_" + quality.code;
    }

    public static void deleteMatchingFiles(File dir, String baseName) {
        if (!dir.isDirectory() || baseName == null || baseName.isEmpty()) {
            return;
        }
        // listFiles returns null when the directory cannot be read, which is handled below; failed
        // deletes are ignored.
        File[] files = dir.listFiles(new PrefixFilter(baseName));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    // 0x47 is the MPEG-TS sync byte.
    public static boolean isTsFile(File file) {
        // Only the first byte is read; an empty file gives -1 and an open or read error gives
        // false, so both count as not TS.
        try (InputStream input = new FileInputStream(file)) {
            return input.read() == 0x47;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null while the app or its database is not ready; each caller then does nothing or returns
     * -1, "" or an empty list.
     */
    public static MusicDao getMusicDao() {
        App app = App.instance;
        return app != null && app.database != null ? app.database.musicDao() : null;
    }

    /**
     * Thrown by the transfer loops when the task id is in cancelledIds; runDownload records it as
     * PAUSED.
     */
    public static final class CancelledException extends Exception {
    }

    /**
     * Thrown when the Wi-Fi-only rule blocks the current network mid-transfer; runDownload records
     * WAITING_NETWORK and arms the callback.
     */
    public static final class NetworkBlockedException extends Exception {
    }
}
