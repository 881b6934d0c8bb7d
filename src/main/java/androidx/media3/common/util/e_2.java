/*
 * Thread factory that builds each thread from the stored name: variant 0 passes name and runnable
 * to Util.e, and every other variant passes them to Util.b.
 */
package androidx.media3.common.util;

import java.util.concurrent.ThreadFactory;

public final class e_2 implements ThreadFactory {
    public final int a;
    public final String b;

    public e_2(final String name, final int variant) {
        this.a = variant;
        this.b = name;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        switch (this.a) {
            default: {
                return Util.b(this.b, runnable);
            }
            case 0: {
                return Util.e(this.b, runnable);
            }
        }
    }
}
