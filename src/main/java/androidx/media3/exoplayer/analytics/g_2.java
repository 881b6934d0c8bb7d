/*
 * Sends one host operation from a running rule script back to the calling side and returns the
 * text reply. The method b wraps op and body into a JSON request, writes it to a pipe and passes
 * it through the call's host binder. It then reads the reply pipe back as a string.
 */
package androidx.media3.exoplayer.analytics;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.zalveria.source.rule.PipeUtils;
import com.zalveria.source.rule.RuleEngineService;
import com.zalveria.source.rule.RuleScripts;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's script host bridge (kind 14): sends one host operation of a rule call back to the caller's host. */
public final class g_2 implements RuleScripts.ScriptMarker {
    public final RuleEngineService.RuleCall call;
    public final String method;
    public final int kind;

    public g_2(RuleEngineService.RuleCall call, String method, int kind) {
        this.call = call;
        this.method = method;
        this.kind = kind;
    }

    public final String b(String op, String body) throws IOException {
        // An interrupted worker stops before any IPC and reports CANCELLED as an
        // InterruptedIOException.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
        ParcelFileDescriptor reply;
        // try-with-resources closes the request descriptor once the host call returns or throws.
        try (ParcelFileDescriptor request = PipeUtils.writePipe(new JSONObject().put("op", op).put("body", body).toString())) {
            reply = call.host.request(request);
        } catch (RemoteException | JSONException e) {
            // Binder and JSON failures surface as one IOException code, with the original
            // exception kept as the cause.
            throw new IOException("RULE_HOST_DISCONNECTED", e);
        }
        if (reply == null) throw new IOException("RULE_HOST_DISCONNECTED");
        return PipeUtils.readPipe(reply);
    }
}
