/*
 * Playlist row with its type, display fields, sort order and timestamps, used by MusicDao's
 * playlist methods, including lookup by type and of the single favorite.
 */
package com.zalveria.data;

public final class PlaylistEntity {
    public static final String TYPE_FAVORITE = "FAVORITE";
    public static final String TYPE_USER = "USER";
    public static final String TYPE_COLLECTED = "COLLECTED";
    public static final String TYPE_IMPORTED = "IMPORTED";

    /**
     * 0 until set; ensureFavoritePlaylist hands back insertPlaylist's result rather than reading
     * this field.
     */
    public long id;

    public String name = "";
    public String type = TYPE_USER;
    public String coverUrl;
    public String description;
    /**
     * Defaults to 0; the favorite created by ensureFavoritePlaylist gets -100.
     */
    public int sortOrder;
    public long createdAt;
    public long updatedAt;

    public PlaylistEntity() {}

    public PlaylistEntity(String name, String type,
                          String coverUrl, String description,
                          int sortOrder, long createdAt, long updatedAt) {
        this.name = name;
        this.type = type;
        this.coverUrl = coverUrl;
        this.description = description;
        this.sortOrder = sortOrder;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
