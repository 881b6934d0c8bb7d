/*
 * Routes an integer choice by kind: kind 0 treats the owner as a MainActivity and selects tab
 * number which, while any other kind treats the owner as a SettingsPage and turns the choice into
 * a backup export or a restore confirmation dialog.
 */
package app.concurrent;

import com.zalveria.MainActivity;
import com.zalveria.R;

import app.action.HostActivity;
import app.discover.ActionCallback;
import app.ui.DialogUtils;
import app.ui.UiBuilder;
import app.ui.settings.SettingsPage;

import java.util.function.IntConsumer;

/**
 * Int-choice callbacks: a tab selection for {@link MainActivity}, or the backup export/restore
 * choice made on the {@link SettingsPage}.
 */
public final class ActivityIntConsumer implements IntConsumer {

    private static final int SELECT_TAB = 0;

    public final int kind;
    public final Object owner;

    public ActivityIntConsumer(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(int which) {
        switch (kind) {
            case SELECT_TAB:
                ((MainActivity) owner).selectTab(which);
                break;
            default: {
                // Every kind other than 0 lands here, so the owner must then be a SettingsPage or
                // this cast throws ClassCastException.
                SettingsPage self = (SettingsPage) owner;
                // Called before the host check, so it runs even when the page has no activity.
                self.releaseHandler();
                HostActivity host = self.activity;
                if (host == null) {
                    break;
                }
                // Choice 0 exports a backup; any other choice asks to confirm a restore.
                if (which == 0) {
                    ((MainActivity) host).startBackupExport();
                } else {
                    // The restore dialog's title and message are read through the page's UiBuilder
                    // context, and the confirm callback is bound to the host activity.
                    UiBuilder ui = self.ui;
                    DialogUtils.showMessageDialog(ui, ui.context.getString(R.string.settings_backup_restore),
                            ui.context.getString(R.string.backup_restore_confirm),
                            R.string.confirm, false,
                            new ActionCallback(host, 8));
                }
                break;
            }
        }
    }
}
