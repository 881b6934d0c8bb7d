/*
 * Holds the collaborators b and a passed to the constructor, plus c taken from the database's f();
 * v_2 reads b and c.
 */
package app.work;

import androidx.work.impl.WorkDatabase;

public final class w_2 implements e0.e_2 {

    static {
        e0.j_2.f("WMFgUpdater");
    }

    public final m0.a_2 b;
    public final q0.b_2 a;
    public final n0.t_2 c;

    public w_2(WorkDatabase workDatabase, m0.a_2 foregroundProcessor, q0.b_2 taskExecutor) {
        this.b = foregroundProcessor;
        this.a = taskExecutor;
        this.c = workDatabase.f();
    }
}
