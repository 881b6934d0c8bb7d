/*
 * Mutable record of one track download at one quality, stored and read through MusicDao's
 * download-task methods, which find a task by id or by its canonicalId and targetQuality pair. It
 * carries the task's state, file locations, byte progress and the last error code.
 */
package com.zalveria.data;

public final class DownloadTaskEntity {
    /**
     * The state field holds one of these six strings; nothing in this class checks that it does.
     */
    public static final String STATE_QUEUED = "QUEUED";
    public static final String STATE_RUNNING = "RUNNING";
    public static final String STATE_PAUSED = "PAUSED";
    public static final String STATE_FAILED = "FAILED";
    public static final String STATE_COMPLETED = "COMPLETED";
    public static final String STATE_WAITING_NETWORK = "WAITING_NETWORK";

    public long id;

    /**
     * These three start non-null, so a no-argument instance is a queued "320k" task with an empty
     * id; the full constructor overwrites all three with whatever it is given, null included.
     */
    public String canonicalId = "";
    public String targetQuality = "320k";
    public String state = STATE_QUEUED;

    public String filePath;
    public String lyricPath;

    /**
     * Both stay 0 until set, so progress from them is meaningful only once bytesTotal is above 0.
     */
    public long bytesDone;
    public long bytesTotal;

    public String errorCode;
    public long updatedAt;

    public DownloadTaskEntity() {}

    public DownloadTaskEntity(String canonicalId,
                              String targetQuality,
                              String state,
                              String filePath,
                              String lyricPath,
                              long bytesDone,
                              long bytesTotal,
                              String errorCode,
                              long updatedAt) {
        this.canonicalId = canonicalId;
        this.targetQuality = targetQuality;
        this.state = state;
        this.filePath = filePath;
        this.lyricPath = lyricPath;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.errorCode = errorCode;
        this.updatedAt = updatedAt;
    }
}
