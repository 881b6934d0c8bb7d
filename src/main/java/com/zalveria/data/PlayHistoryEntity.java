/*
 * Per-track play statistics keyed by canonicalId; MusicDao.recordPlay creates one with count 1 or
 * bumps count, time and total listening.
 */
package com.zalveria.data;

public final class PlayHistoryEntity {
    public String canonicalId = "";

    public long lastPlayedAt;
    public int playCount;
    public long totalListenMs;

    public PlayHistoryEntity() {}

    public PlayHistoryEntity(String canonicalId, long lastPlayedAt, int playCount, long totalListenMs) {
        this.canonicalId = canonicalId;
        this.lastPlayedAt = lastPlayedAt;
        this.playCount = playCount;
        this.totalListenMs = totalListenMs;
    }
}
