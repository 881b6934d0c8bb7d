/*
 * Each call clamps the value to 0..1000, stores it in the chosen strength field and applies the
 * effects again while holding the controller's monitor, the same lock that applySettings and
 * recreateEffects use. When settings exist it then queues an EqualizerSaveTask on the IO executor.
 */
package app.player.ui;

import java.util.function.IntConsumer;

import app.concurrent.AppExecutors;

/**
 * mode 0：調整低音強度；其他：調整虛擬環繞強度，並在 IO 執行緒保存。
 */
public final class EqualizerStrengthListener
implements IntConsumer {
    public final int mode;
    public final EqualizerController controller;

    public EqualizerStrengthListener(EqualizerController equalizerController, int mode) {
        this.mode = mode;
        this.controller = equalizerController;
    }

    @Override
    public final void accept(int n) {
        // Mode 0 hits case 0, which drops out of the switch into the bass code below; every other
        // mode runs the virtualizer branch and returns.
        switch (this.mode) {
            default: {
                EqualizerController equalizerController = this.controller;
                // The lock stops the strength write and applyEffects from interleaving with
                // recreateEffects on another thread.
                synchronized (equalizerController) {
                    equalizerController.virtualizerStrength = EqualizerController.clampStrength(n);
                    equalizerController.applyEffects();
                    if (equalizerController.settings != null) {
                        int strength = equalizerController.virtualizerStrength;
                        // The strength is read inside the lock, so the save carries exactly the
                        // value just applied; the last argument is 0 here and 1 in the bass
                        // branch.
                        AppExecutors.ioExecutor.execute(new EqualizerSaveTask(equalizerController, strength, 0));
                    }
                }
                return;
            }
            case 0:
        }
        EqualizerController equalizerController = this.controller;
        synchronized (equalizerController) {
            equalizerController.bassStrength = EqualizerController.clampStrength(n);
            equalizerController.applyEffects();
            if (equalizerController.settings != null) {
                int strength = equalizerController.bassStrength;
                AppExecutors.ioExecutor.execute(new EqualizerSaveTask(equalizerController, strength, 1));
            }
        }
    }
}
