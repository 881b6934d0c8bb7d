/*
 * Null-tolerant equality and hashing, delegating to java.util.Objects.
 */
package app.util;

import java.util.Objects;

public final class ObjectUtils {
    public static boolean areEqual(Object object, Object other) {
        return Objects.equals(object, other);
    }

    public static int hashAll(Object... values) {
        return Objects.hash(values);
    }
}
