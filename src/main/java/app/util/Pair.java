/*
 * Immutable two-value holder whose equality compares both values null-safely through
 * ObjectUtils.areEqual.
 */
package app.util;

public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) other;
        return ObjectUtils.areEqual(pair.first, this.first) && ObjectUtils.areEqual(pair.second, this.second);
    }

    @Override
    public final int hashCode() {
        F f = this.first;
        int hashCode = (f == null) ? 0 : f.hashCode();
        S s = this.second;
        // The hash is the XOR of both hashes with null counted as 0, so hashes of 5 and 3 give 6.
        // Swapped pairs collide, and equal first and second values hash to 0.
        return (s != null ? s.hashCode() : 0) ^ hashCode;
    }

    @Override
    public final String toString() {
        return "Pair{" + String.valueOf(this.first) + " " + String.valueOf(this.second) + "}";
    }
}
