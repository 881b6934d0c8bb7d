/*
 * Carries the outcome of a load as a code with either a value or a message and detail, built only
 * through the static factories because the constructor is private. Failure messages come from
 * defaultMessage unless the caller passes its own.
 */
package app.result;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/** Outcome of a load: code 0 = success with value; 2 network, 3 unavailable, 4 not found, 5 parse, 6 cancelled, 7 challenge. */
public final class LoadResult<T> {
    public final int code;
    /**
     * Null for every failure; only success sets it.
     */
    public final T value;
    public final String message;
    public final String detail;

    private LoadResult(int code, T value, String message, String detail) {
        this.code = code;
        this.value = value;
        this.message = message;
        this.detail = detail;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public static <T> LoadResult<T> success(T value) {
        return new LoadResult<>(0, value, "", "");
    }

    public static <T> LoadResult<T> failure(int code) {
        return new LoadResult<>(code, null, defaultMessage(code), "");
    }

    /**
     * The message is used as given and is not checked against the code.
     */
    public static <T> LoadResult<T> failure(int code, String message, String detail) {
        return new LoadResult<>(code, null, message, detail);
    }

    /**
     * Any other IOException maps to 2, and anything outside IOException to 3, so a
     * RuntimeException reads "Unavailable".
     */
    public static <T> LoadResult<T> fromThrowable(Throwable t) {
        // SocketTimeoutException is an InterruptedIOException, so it is tested first.
        int code = t instanceof SocketTimeoutException ? 2
                : t instanceof InterruptedIOException ? 6
                : t instanceof IOException ? 2 : 3;
        // A null or empty exception message falls back to the class name, so a bare IOException
        // gives detail "IOException".
        String detail = t.getMessage() == null || t.getMessage().isEmpty() ? t.getClass().getSimpleName() : t.getMessage();
        return new LoadResult<>(code, null, defaultMessage(code), detail);
    }

    /**
     * Codes without a case, including 0 and 3, fall to "Unavailable".
     */
    public static String defaultMessage(int code) {
        switch (code) {
            case 2: return "Network error";
            case 4: return "Not found";
            case 5: return "Invalid response";
            case 6: return "Cancelled";
            case 7: return "Verification required";
            default: return "Unavailable";
        }
    }
}
