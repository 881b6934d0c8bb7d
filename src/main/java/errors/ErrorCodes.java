package errors;

/** Maps LoadResult codes and page kinds to the 0-based categories their switches use. */
public final class ErrorCodes {
    /** 1 network, 2 unavailable, 3 not found, 4 parse, 5 cancelled, 6 challenge. */
    public static int categorize(int code) {
        return code - 1;
    }

    /** Page kind 1..5 to 0 online playlist, 1 stored playlist, 2 chart, 3 album, 4 artist. */
    public static int ordinalOf(int kind) {
        return kind - 1;
    }
}
