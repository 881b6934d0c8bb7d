/*
 * Runs each command inline, so its exceptions propagate to execute's caller.
 */
package app.work;

import java.util.concurrent.Executor;

/** 在调用线程直接执行任务的 Executor。 */
public final class r_2 implements Executor {
    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
