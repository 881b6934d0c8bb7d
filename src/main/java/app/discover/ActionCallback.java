package app.discover;

import app.action.HostActivity;

import com.zalveria.MainActivity;

/**
 * Host actions: kind 8 (the restore confirmation) starts the restore import; every other kind is
 * a toolbar back that pops the page.
 */
public final class ActionCallback implements Runnable {
    public final int kind;
    public final HostActivity host;

    public ActionCallback(HostActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                ((MainActivity) host).startRestoreImport();
                return;
            default:
                host.popPage();
                return;
        }
    }
}
