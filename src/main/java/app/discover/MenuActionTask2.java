/*
 * Carries out one detail-page menu action on the adapter's page, chosen by an action code fixed at
 * construction.
 */
package app.discover;

import com.zalveria.App;
import com.zalveria.player.MusicPlayerController;

import app.action.UiHelpers;
import app.playback.PlayMode;

public final class MenuActionTask2 implements Runnable {
    public final int action;
    public final DetailPage.TrackAdapter adapter;

    public MenuActionTask2(DetailPage.TrackAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    /**
     * 执行菜单项对应的实际动作：
     * 0    — 当前是本地收藏歌单时重新加载歌曲
     * 1    — 展开或收起描述文字
     * 2    — 播放全部歌曲
     * 3    — 开启心动模式并播放
     * 其他 — 切换多选模式
     */
    @Override
    public final void run() {
        switch (action) {
            case 0:
                DetailPage section = adapter.section;
                // Only a kind-2 page whose playlist type is exactly "FAVORITE" reloads; a null
                // playlist or any other type does nothing.
                if (section.kind == 2 && section.playlist != null && "FAVORITE".equals(section.playlist.type)) {
                    section.loadTracks();
                }
                break;
            case 1:
                section = adapter.section;
                section.expandedDescription = !section.expandedDescription;
                // Item 0 is rebound so the description redraws in its new expanded or collapsed
                // state.
                adapter.notifyItemChanged(0);
                break;
            // Label order does not affect matching, so this default still catches every code other
            // than 0 to 3.
            default:
                section = adapter.section;
                section.setSelectionMode(!section.selectionMode);
                break;
            case 2:
                section = adapter.section;
                if (!section.tracks.isEmpty()) {
                    UiHelpers.playTracks(section.uiFactory.context, section.tracks, 0);
                }
                break;
            case 3:
                MusicPlayerController player = null;
                App app = App.instance;
                // Nothing happens when the app instance or its player is missing, or when the page
                // has no tracks.
                if (app != null) player = app.player;
                if (player != null) {
                    section = adapter.section;
                    if (!section.tracks.isEmpty()) {
                        // The mode is set before the queue is replaced, and the queue starts from
                        // index 0.
                        player.setPlayMode(PlayMode.HEART_MODE);
                        player.setQueue(section.tracks, 0);
                    }
                }
                break;
        }
    }
}
