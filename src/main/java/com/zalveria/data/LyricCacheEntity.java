/*
 * Cached lyrics for one track, looked up by MusicDao.getLyricCache with its canonicalId and
 * holding four separate lyric texts plus a timing offset.
 */
package com.zalveria.data;

public final class LyricCacheEntity {
    public String canonicalId = "";

    public String lrcText;
    public String tlyricText;
    public String romalrcText;
    public String yrcText;

    /**
     * Can be changed alone through MusicDao.updateLyricOffset, which also takes a new updatedAt,
     * without rewriting any of the four texts.
     */
    public int offsetMs;
    public long updatedAt;

    public LyricCacheEntity() {}

    public LyricCacheEntity(String canonicalId,
                            String lrcText,
                            String tlyricText,
                            String romalrcText,
                            String yrcText,
                            int offsetMs,
                            long updatedAt) {
        this.canonicalId = canonicalId;
        this.lrcText = lrcText;
        this.tlyricText = tlyricText;
        this.romalrcText = romalrcText;
        this.yrcText = yrcText;
        this.offsetMs = offsetMs;
        this.updatedAt = updatedAt;
    }
}
