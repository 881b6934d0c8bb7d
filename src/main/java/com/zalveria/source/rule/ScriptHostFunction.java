/*
 * Exposes one host function to Rhino scripts, called with an operation name and a string body.
 * http and cache calls go to callbacks. An http call is allowed only while this instance's count
 * stays within the rule's requestLimit. Any other operation runs through RuleScripts.runLocalOp
 * with the body parsed as JSON. Every failure is rethrown into the script as a runtime error.
 */
package com.zalveria.source.rule;

import java.io.IOException;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** 脚本宿主函数：明确 HTTP/缓存/纯本地三类入口，并给 HTTP 次数做本地兜底。 */
public final class ScriptHostFunction extends BaseFunction {
    /**
     * Counts http calls made through this instance. It is never reset here, so the limit applies
     * for the instance's whole lifetime.
     */
    public int requestCount;
    public final SourceRule rules;
    public final RuleScripts.ScriptMarker callbacks;

    public ScriptHostFunction(SourceRule rules, RuleScripts.ScriptMarker callbacks) {
        this.rules = rules;
        this.callbacks = callbacks;
    }

    @Override
    public final Object call(Context context, Scriptable scope, Scriptable self, Object[] args) {
        try {
            if (args.length != 2) throw new IOException("INVALID_HOST_ARGS");
            String operation = Context.toString(args[0]);
            String body = Context.toString(args[1]);
            // Bodies longer than 6,291,456 characters are refused before any dispatch.
            if (body.length() > 6 * 1024 * 1024) throw new IOException("REQUEST_TOO_LARGE");
            if ("http".equals(operation)) {
                // The count is incremented before the comparison. With requestLimit 3, the fourth
                // http call throws, and the refused call still raises the count.
                if (++requestCount > rules.requestLimit) throw new RuleScripts.QuotaExceededError();
                return ((androidx.media3.exoplayer.analytics.g_2) callbacks).b(operation, body);
            }
            if ("cache".equals(operation)) {
                return ((androidx.media3.exoplayer.analytics.g_2) callbacks).b(operation, body);
            }
            return RuleScripts.runLocalOp(operation, new JSONObject(body));
        } catch (Exception error) {
            // An IOException passes its code through to the script; any other exception is
            // reported as HOST_OP_FAILED.
            String message = error instanceof IOException ? error.getMessage() : "HOST_OP_FAILED";
            throw Context.reportRuntimeError(message);
        }
    }
}
