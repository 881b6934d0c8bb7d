package app.action;

import com.zalveria.data.AppSettings;

import java.util.function.Consumer;

/** A lyric switch: kind 0 stores the translation setting, 1 the romanization one, then onDone runs. */
public final class ToggleConsumer implements Consumer<Boolean> {
    public final AppSettings settings;
    public final Runnable onDone;
    public final int kind;

    public ToggleConsumer(AppSettings settings, Runnable onDone, int kind) {
        this.settings = settings;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override
    public void accept(Boolean checked) {
        settings.putBool(kind == 0 ? AppSettings.KEY_LYRIC_SHOW_TRANSLATION : AppSettings.KEY_LYRIC_SHOW_ROMANIZATION, checked);
        onDone.run();
    }
}
