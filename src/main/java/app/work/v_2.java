/*
 * Runs one foreground update for a work id and reports the outcome through c. Unless c's state
 * field is already a b_2, it takes the record that g.c.s returns for the id, throws when that
 * record is null or its b.a() is true, passes the id and e to g.b, and starts the service whose
 * intent is built from them. On success c.h gets null; any Throwable goes to c.i instead.
 */
package app.work;

import android.content.Context;
import android.content.Intent;

import f0.i0_2;

import java.util.UUID;

public final class v_2 implements Runnable {
    public final w_2 g;
    public final p0.c_2 c;
    public final UUID d;
    public final e0.d_2 e;
    public final Context f;

    public v_2(w_2 updater, p0.c_2 future, UUID workId, e0.d_2 foregroundInfo, Context context) {
        this.g = updater;
        this.c = future;
        this.d = workId;
        this.e = foregroundInfo;
        this.f = context;
    }

    @Override
    public final void run() {
        try {
            p0.c_2 future = this.c;
            if (!(future.c instanceof p0.a_2.b_2)) {
                String workId = this.d.toString();
                n0.s workSpec = this.g.c.s(workId);
                if (workSpec == null || workSpec.b.a()) {
                    // The check comes before startService, so a rejected record starts no service.
                    throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                }
                ((f0.r_2) this.g.b).f(workId, this.e);
                Intent intent = androidx.work.impl.foreground.a_2.c(this.f, i0_2.B(workSpec), this.e);
                this.f.startService(intent);
                future = this.c;
            }
            future.h(null);
        } catch (Throwable th) {
            this.c.i(th);
        }
    }
}
