/*
 * Persists one equalizer integer into the controller's settings: action 0 stores it as the
 * virtualizer value, and any other action stores it as the bass value.
 */
package app.player.ui;

/** Runnable that saves an equalizer setting value. */
public final class EqualizerSaveTask implements Runnable {
    public final int action;
    public final EqualizerController settingsEditor;
    public final int value;

    public EqualizerSaveTask(EqualizerController settingsEditor, int value, int action) {
        this.action = action;
        this.settingsEditor = settingsEditor;
        this.value = value;
    }

    @Override
    public final void run() {
        int task = this.action;
        int value = this.value;
        EqualizerController settingsEditor = this.settingsEditor;
        // Only 0 is singled out; 1 and every other code fall through to the bass key.
        switch (task) {
            case 0:
                settingsEditor.settings.putInt("equalizer_virtualizer", value);
                break;
            default:
                settingsEditor.settings.putInt("equalizer_bass", value);
                break;
        }
    }
}
