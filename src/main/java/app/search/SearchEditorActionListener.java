/*
 * Runs a search with the field's current text when the keyboard's search or done action fires.
 */
package app.search;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
   public final EditText editText;
   public final SearchPanel panel;

   public SearchEditorActionListener(SearchPanel panel, EditText editText) {
      this.panel = panel;
      this.editText = editText;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      SearchPanel panel = this.panel;
      EditText editText = this.editText;
      boolean handled;
      // 3 and 6 are EditorInfo.IME_ACTION_SEARCH and IME_ACTION_DONE. Other actions return false,
      // so default handling of the key continues.
      if (actionId != 3 && actionId != 6) {
         handled = false;
      } else {
         panel.search(editText.getText().toString());
         handled = true;
      }

      return handled;
   }
}
