/*
 * One searched keyword and its time; MusicDao lists recent ones by limit and deletes by keyword.
 */
package com.zalveria.data;

public final class SearchHistoryEntity {
    public String keyword = "";
    public long searchedAt;

    public SearchHistoryEntity() {}

    public SearchHistoryEntity(String keyword, long searchedAt) {
        this.keyword = keyword;
        this.searchedAt = searchedAt;
    }
}
