/*
 * Sets a shared one-element flag to a chosen value, redraws the row's favorite icon from that
 * flag, then runs an optional callback. The array is shared by reference, so every other holder of
 * it sees the new state.
 */
package app.discover;

import android.widget.ImageView;

import app.ui.UiBuilder;

public final class FlagImageUpdateTask implements Runnable {
    public final boolean[] flag;
    public final boolean checked;
    public final UiBuilder uiFactory;
    public final TrackRowFactory.TrackRowViews holder;
    public final Runnable onChanged;

    public FlagImageUpdateTask(boolean[] flag, boolean checked, UiBuilder uiFactory, TrackRowFactory.TrackRowViews holder, Runnable onChanged) {
        this.flag = flag;
        this.checked = checked;
        this.uiFactory = uiFactory;
        this.holder = holder;
        this.onChanged = onChanged;
    }

    /**
     * 设置标记状态，同步更新 UI 图标，完成后触发外层回调
     */
    @Override
    public final void run() {
        // The icon is drawn from the array after this write, so it matches the stored state.
        flag[0] = checked;
        ImageView iv = holder.favoriteButton;
        TrackRowFactory.setFavoriteIcon(uiFactory, iv, flag[0]);
        if (onChanged != null) onChanged.run();
    }
}
