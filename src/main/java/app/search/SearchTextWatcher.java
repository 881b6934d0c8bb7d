/*
 * Keeps the clear button in step with the search field and returns the panel to its home view when
 * the field is emptied during a search.
 */
package app.search;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
   public final SearchPanel panel;

   public SearchTextWatcher(SearchPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      boolean hasText;
      if (editable != null && editable.length() > 0) {
         hasText = true;
      } else {
         hasText = false;
      }

      SearchPanel panel = this.panel;
      int visibility;
      if (hasText) {
         // 0 and 8 are View.VISIBLE and View.GONE.
         visibility = 0;
      } else {
         visibility = 8;
      }

      panel.clearButton.setVisibility(visibility);
      // The panel resets only when the text is cleared while searching; an empty field outside a
      // search changes just the button.
      if (!hasText && panel.searching) {
         panel.resetToHome();
      }

   }

   @Override
   public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
