/*
 * One track's membership in one playlist at a position; MusicDao removes it by playlistId plus
 * canonicalId and reads the highest position.
 */
package com.zalveria.data;

public final class PlaylistTrackEntity {
    public long playlistId;
    public String canonicalId = "";
    public int position;
    public long addedAt;

    public PlaylistTrackEntity() {}

    public PlaylistTrackEntity(long playlistId, String canonicalId, int position, long addedAt) {
        this.playlistId = playlistId;
        this.canonicalId = canonicalId;
        this.position = position;
        this.addedAt = addedAt;
    }
}
