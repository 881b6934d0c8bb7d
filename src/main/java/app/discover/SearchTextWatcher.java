/*
 * Refilters a collection section's tracks whenever the search text changes and reports the changed
 * range to the section's adapter. Only afterTextChanged does any work; the other two callbacks are
 * empty.
 */
package app.discover;

import android.text.Editable;
import android.text.TextWatcher;

import app.action.UiHelpers;

public final class SearchTextWatcher implements TextWatcher {
    public final DetailPage.TrackAdapter adapter;

    public SearchTextWatcher(DetailPage.TrackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // A null Editable counts as empty text; text equal to the current filterText returns
        // without refiltering.
        String text = s == null ? "" : s.toString();
        DetailPage.TrackAdapter trackAdapter = this.adapter;
        if (!text.equals(trackAdapter.section.filterText)) {
            DetailPage collectionSection = trackAdapter.section;
            if (!text.equals(collectionSection.filterText)) {
                // Both counts are floored at one, so an empty result and a single match both count
                // as 1.
                int oldFilteredSize = Math.max(1, collectionSection.filteredTracks.size());
                collectionSection.filterText = text;
                collectionSection.filteredTracks = UiHelpers.filterTracks(text, collectionSection.tracks);
                int newFilteredSize = Math.max(1, collectionSection.filteredTracks.size());
                // Filtered tracks follow one header row, or two when the section has tracks.
                int trackStart = collectionSection.tracks.size() > 0 ? 2 : 1;
                DetailPage.TrackAdapter listAdapter = collectionSection.adapter;
                // Equal counts, for example 5 before and 5 after, take a single call with the
                // start and the size. Otherwise the old range is removed and the new range
                // inserted, both from trackStart.
                if (oldFilteredSize == newFilteredSize) {
                    listAdapter.notifyItemRangeChanged(trackStart, newFilteredSize);
                    return;
                }
                listAdapter.notifyItemRangeRemoved(trackStart, oldFilteredSize);
                listAdapter.notifyItemRangeInserted(trackStart, newFilteredSize);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
