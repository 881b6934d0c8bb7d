/*
 * Source-independent track record keyed by canonicalId, which the playlist, queue, history, lyric,
 * download and source-reference records all point to. Track lists from MusicDao come back as these
 * objects.
 */
package com.zalveria.data;

public final class TrackCanonicalEntity {
    /**
     * Starts empty rather than null; the full constructor stores whatever it is given.
     */
    public String canonicalId = "";

    public String title;
    public String artist;
    public String album;

    public String versionTag;

    public long durationMs;
    public String coverUrl;

    /**
     * Changed alone by MusicDao.updateTrackLocalUri, which takes a new updatedAt alongside it;
     * findLocalTracks lists tracks with a local copy.
     */
    public String localUri;

    public long updatedAt;

    public TrackCanonicalEntity() {}

    public TrackCanonicalEntity(String canonicalId,
                                String title,
                                String artist,
                                String album,
                                String versionTag,
                                long durationMs,
                                String coverUrl,
                                String localUri,
                                long updatedAt) {
        this.canonicalId = canonicalId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.versionTag = versionTag;
        this.durationMs = durationMs;
        this.coverUrl = coverUrl;
        this.localUri = localUri;
        this.updatedAt = updatedAt;
    }
}
