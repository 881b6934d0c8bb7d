/*
 * Mutable record stored and fetched through MusicDao's source-reference methods, which read these
 * by canonicalId, by source, or by one or more tracks.
 */
package com.zalveria.data;

/**
 * Links a canonical track to its remoteTrackId on one source. findSourceRef looks it up by
 * sourceId and remoteTrackId.
 */
public final class TrackSourceRefEntity {
    /**
     * 0 until set; upsertSourceRef returns a long for the stored row.
     */
    public long id;

    public String canonicalId = "";
    public String sourceId = "";
    public String remoteTrackId = "";

    // JSON 字符串
    public String qualitiesJson;

    /**
     * The no-argument constructor leaves confidence, lastOkAt and failStreak at 0;
     * MusicDao.markSourceRefOk takes a lastOkAt and markSourceRefFailed takes no time.
     */
    public float confidence;
    public long lastOkAt;
    public int failStreak;

    public TrackSourceRefEntity() {}

    public TrackSourceRefEntity(String canonicalId,
                                String sourceId,
                                String remoteTrackId,
                                String qualitiesJson,
                                float confidence,
                                long lastOkAt,
                                int failStreak) {
        this.canonicalId = canonicalId;
        this.sourceId = sourceId;
        this.remoteTrackId = remoteTrackId;
        this.qualitiesJson = qualitiesJson;
        this.confidence = confidence;
        this.lastOkAt = lastOkAt;
        this.failStreak = failStreak;
    }
}
