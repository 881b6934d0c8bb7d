/*
 * Checks LoadResult.fromThrowable, which turns an exception into a numeric failure code and a
 * detail string. It also checks UiBuilder.errorMessage, which turns a result into the text shown
 * to the user.
 */
package app.result;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import app.ui.UiBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/** The code a failure maps to, and the message each code's category shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadResultTest {
    @Test
    public void fromThrowableMapsIoToNetworkInterruptedToCancelledElseUnavailable() {
        // SocketTimeoutException is a subclass of InterruptedIOException, yet it must map to the
        // network code 2, not to cancelled (6). A plain InterruptedIOException gets 6.
        assertEquals(2, LoadResult.fromThrowable(new SocketTimeoutException()).code);
        assertEquals(6, LoadResult.fromThrowable(new InterruptedIOException()).code);
        assertEquals(2, LoadResult.fromThrowable(new IOException("reset")).code);
        assertEquals(3, LoadResult.fromThrowable(new IllegalStateException()).code);
        // The detail is the exception's message when there is one; without a message it falls back
        // to the class's simple name, as the next line checks.
        assertEquals("reset", LoadResult.fromThrowable(new IOException("reset")).detail);
        assertEquals("SocketTimeoutException", LoadResult.fromThrowable(new SocketTimeoutException()).detail);
    }

    @Test
    public void errorMessageFollowsTheCodesCategory() {
        Context c = RuntimeEnvironment.getApplication();
        String[] byCode = {"Network error. Check your connection.", "Not available right now", "Not found.",
                "Couldn't read the response.", "The request was cancelled.", "Not available right now"};
        // Codes 2 to 7 index byCode from zero, so code 4 expects "Not found." Codes 3 and 7 share
        // one text.
        for (int code = 2; code <= 7; code++) {
            assertEquals("code " + code, byCode[code - 2], UiBuilder.errorMessage(c, LoadResult.failure(code)));
        }
        // A success result or a null result both give the generic message.
        assertEquals("Something went wrong", UiBuilder.errorMessage(c, LoadResult.success("x")));
        assertEquals("Something went wrong", UiBuilder.errorMessage(c, null));
    }
}
