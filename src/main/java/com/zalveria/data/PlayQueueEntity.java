/*
 * One saved play-queue row mapping a slotIndex to a canonicalId; MusicDao.replacePlayQueue clears
 * and reinserts the whole set.
 */
package com.zalveria.data;

public final class PlayQueueEntity {
    public int slotIndex;
    public String canonicalId = "";
    public long addedAt;

    public PlayQueueEntity() {}

    public PlayQueueEntity(int slotIndex, String canonicalId, long addedAt) {
        this.slotIndex = slotIndex;
        this.canonicalId = canonicalId;
        this.addedAt = addedAt;
    }
}
