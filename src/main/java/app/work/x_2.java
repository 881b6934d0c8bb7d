/*
 * Only calls e0.j_2.f with a tag string once, at class initialization.
 */
package app.work;

public final class x_2 {

    static {
        e0.j_2.f("WorkProgressUpdater");
    }
}
