/*
 * Adapts one Consumer type to three callbacks picked by kind, with target, second and third
 * holding the objects each branch casts them to. Kinds 0 and 1 apply a chosen MusicModels.Quality
 * for SettingsPage or SettingsPage2. Any other kind stores a Boolean into a shared one-element
 * array and then runs two Runnables.
 */
package app.ui.settings;

import com.zalveria.App;
import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;

import java.util.function.Consumer;

public final class ChoiceListener
        implements Consumer {
    public final int kind;
    public final Object target;
    public final Object second;
    public final Object third;

    public ChoiceListener(Object target, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void accept(Object object) {
        // The casts happen when a value arrives, so building the listener with objects of the
        // wrong types fails with ClassCastException only at accept time.
        switch (this.kind) {
            default: {
                boolean[] changed = (boolean[]) this.target;
                Runnable rebuildDown = (Runnable) this.second;
                Runnable rebuildUp = (Runnable) this.third;
                // A null object throws NullPointerException on unboxing before either Runnable
                // runs; the flag is written first so both runnables see the new value.
                changed[0] = (Boolean) object;
                rebuildDown.run();
                rebuildUp.run();
                return;
            }
            case 0: {
                SettingsPage settingsPage = (SettingsPage) this.target;
                AppSettings settings = (AppSettings) this.second;
                App app = (App) this.third;
                MusicModels.Quality selected = (MusicModels.Quality) object;
                // Dereferences the page, so a null target throws before any setting is written.
                settingsPage.getClass();
                if (settings != null) {
                    // The choice is saved under "play_quality" as the quality's code and then
                    // pushed to the player if one exists. Only after both steps is the page
                    // rebuilt, so it is redrawn after both updates; a missing settings object or
                    // player just skips that step.
                    settings.putText("play_quality", selected.code);
                }
                if (app != null && app.player != null) {
                    app.player.setQuality(selected);
                }
                settingsPage.rebuild();
                return;
            }
            case 1: {
                SettingsPage2 settingsPage2 = (SettingsPage2) this.target;
                AppSettings settings = (AppSettings) this.second;
                App app = (App) this.third;
                MusicModels.Quality selected = (MusicModels.Quality) object;
                settingsPage2.getClass();
                if (settings != null) {
                    settings.putText("play_quality", selected.code);
                }
                if (app != null && app.player != null) {
                    app.player.setQuality(selected);
                }
                settingsPage2.rebuild();
                return;
            }
        }
    }
}
