/*
 * Restyles one row to match its selected flag: background, text colour, text weight and icon
 * visibility all switch together.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveria.R;

public final class SelectionUpdater implements Runnable {
    /**
     * Shared flag array; only the slot at index is read, and it is read each time run() executes,
     * so the row shows whatever that flag holds at that moment.
     */
    public final boolean[] flags;
    public final int index;
    public final LinearLayout container;
    public final UiBuilder theme;
    public final TextView label;
    public final ImageView icon;

    public SelectionUpdater(boolean[] flags, int index, LinearLayout container, UiBuilder theme, TextView label, ImageView icon) {
        this.flags = flags;
        this.index = index;
        this.container = container;
        this.theme = theme;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public void run() {
        var selected = flags[index];
        int bgColor = selected ? R.color.primary_container : R.color.transparent;
        var bg = theme.rippleBackground(theme.roundedBackground(bgColor, R.dimen.radius_xs));
        container.setBackground(bg);
        label.setTextColor(theme.color(selected ? R.color.accent : R.color.text_primary));
        label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the icon's space reserved in the layout while it is
        // hidden.
        icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
