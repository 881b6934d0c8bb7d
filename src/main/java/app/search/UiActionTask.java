/*
 * Performs one search panel UI action chosen by a code. The actions set the original-only filter,
 * empty the shown history, clear the input, hide the keyboard and leave the page, rerun the
 * search, or start a background history clear.
 */
package app.search;

import android.view.inputmethod.InputMethodManager;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;

import com.zalveria.App;
import com.zalveria.MainActivity;

import java.util.Collections;

public final class UiActionTask implements Runnable {
   public final int action;
   public final SearchPanel panel;

   public UiActionTask(SearchPanel panel, int action) {
      this.action = action;
      this.panel = panel;
   }

   @Override
   public final void run() {
      int action = this.action;
      SearchPanel panel = this.panel;
      switch(action) {
      case 0:
         panel.setOriginalOnly(false);
         return;
      case 1:
         panel.setOriginalOnly(false);
         return;
      case 2:
         panel.setOriginalOnly(true);
         return;
      case 3:
         if (!panel.destroyed) {
            // The destroyed check matters because this case arrives from LoadHistoryTask after the
            // background clear, when the panel may already be gone.
            panel.history = Collections.emptyList();
            panel.renderHistory();
            return;
         }

         return;
      case 4:
         panel.input.setText("");
         panel.resetToHome();
         return;
      case 5:
         try {
            // Hiding the keyboard is inside a catch-all, so a failure there still lets the page be
            // popped.
            InputMethodManager inputManager = (InputMethodManager)panel.uiBuilder.context.getSystemService("input_method");
            if (inputManager != null) {
               inputManager.hideSoftInputFromWindow(panel.input.getWindowToken(), 0);
            }
         } catch (Throwable ignored) {
         }

         HostActivity host = panel.appHost;
         if (host != null) {
            ((MainActivity)host).popPage();
            return;
         }

         return;
      case 6:
         panel.search(panel.input.getText().toString());
         return;
      default:
         // Any other code clears history by running LoadHistoryTask action 0 on the IO executor,
         // which posts case 3 back. With no app instance or controller, nothing happens.
         App app = App.instance;
         MusicRepository repository;
         if (app != null) {
            repository = app.playbackController;
         } else {
            repository = null;
         }

         if (repository != null) {
            AppExecutors.ioExecutor.execute(new LoadHistoryTask(panel, repository, 0));
            return;
         }

      }
   }
}
