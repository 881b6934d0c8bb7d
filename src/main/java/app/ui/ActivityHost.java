/*
 * Wraps an Activity so callers can launch intents for a result without crashing, and carries a
 * request id, a string consumer and a pending action for whoever uses it. The nested DrawerSheet
 * builds a drawer overlay: a full-size root frame holding a clickable scrim behind a fixed-width
 * panel that wraps caller-supplied content. The panel starts one full width off to the left, and
 * close() fades the scrim and slides the panel back there, doing nothing unless open is true.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalveria.R;

import java.util.function.Consumer;

import app.roam.ClickHandler;

public final class ActivityHost {

    public final Activity activity;

    public long requestId = -1L;

    public Consumer<String> resultConsumer;
    public Runnable pendingAction;

    public ActivityHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any Throwable from the launch, such as no activity matching the intent, is swallowed and
     * shown as the generic error toast, so a bad intent never reaches the caller.
     */
    public final void startActivitySafely(Intent intent, int requestCode) {
        Activity activity = this.activity;

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable error) {
            Toast.makeText(activity, R.string.error_generic, 0).show();
        }
    }

    public static final class DrawerSheet {

        public final FrameLayout drawerPanel;

        public final FrameLayout root;
        public boolean open;

        public final int drawerWidth;
        public final View scrim;

        public DrawerSheet(UiBuilder ui, LinearLayout content) {
            Context context = ui.context;

            this.root = new FrameLayout(context);
            this.root.setVisibility(8);

            Context context2 = ui.context;
            View scrimView = new View(context2);
            this.scrim = scrimView;
            scrimView.setBackgroundColor(ui.color(R.color.sheet_scrim));
            this.scrim.setAlpha(0.0f);

            ClickHandler closeHandler = new ClickHandler(3, this);
            this.scrim.setOnClickListener(closeHandler);

            FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(-1, -1);
            this.root.addView(this.scrim, scrimParams);

            // 82% of the screen width, capped by the landscape drawer width, at least half a bottom sheet
            int screenWidth = ScreenUtils.getViewWidth(context2, null);
            int maxWidth = ui.dimension(R.dimen.landscape_drawer_width);
            // Worked example: a 1000px screen gives 820. A 400px landscape_drawer_width caps that
            // at 400. A 640px bottom_sheet_max_width gives a floor of 320, so the drawer is 400px.
            // The floor wins over the cap when half the sheet width is larger.
            this.drawerWidth = Math.max(ui.dimension(R.dimen.bottom_sheet_max_width) / 2,
                    Math.min(maxWidth, Math.round(screenWidth * 0.82F)));

            this.drawerPanel = new FrameLayout(context2);
            this.drawerPanel.setBackgroundColor(ui.color(R.color.background));
            this.drawerPanel.setElevation(ui.dimension(R.dimen.elevation_floating));
            // A View can have only one parent, so content is detached first; addView would
            // otherwise throw IllegalStateException.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            this.drawerPanel.addView(content, new FrameLayout.LayoutParams(-1, -1));
            this.drawerPanel.setTranslationX(-this.drawerWidth);
            this.root.addView(this.drawerPanel, new FrameLayout.LayoutParams(this.drawerWidth, -1, 8388611));
        }

        public final void close() {
            if (!open) {
                return;
            }
            open = false;
            View scrim = this.scrim;
            // Any running animation on either view is cancelled first so it cannot keep moving
            // them after the close starts.
            scrim.animate().cancel();
            View panel = this.drawerPanel;
            panel.animate().cancel();
            scrim.animate().alpha(0.0F).setDuration(160L).start();
            panel.animate().translationX(-drawerWidth).setDuration(180L)
                    .withEndAction(new androidx.media3.exoplayer.analytics.n_2(19, this)).start();
        }
    }
}
