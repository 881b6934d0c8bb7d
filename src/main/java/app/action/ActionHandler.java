/*
 * Runs the actions behind two playlist dialogs and runs single methods of source-rule scripts,
 * with the mode set by the constructor choosing the role. As a dialog button action, it reads a
 * trimmed playlist name, rejects an empty one by returning false, and queues the rest of the work
 * on the IO executor. As a Rhino ContextAction, it builds a reduced scope and adds a read-only
 * host bridge. It then compiles the rule script behind a frozen helper prelude and an env
 * envelope, reusing compiled scripts through a cache. It checks that the script's "source" object
 * has every function its declared capabilities need, calls the requested one and returns the
 * result as JSON text.
 */
package app.action;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.RuleScripts;
import com.zalveria.source.rule.RuleScripts.ScriptMarker;
import com.zalveria.source.rule.ScriptHostFunction;
import com.zalveria.source.rule.SourceRule;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class ActionHandler implements DialogUtils.ButtonAction, ContextAction {
    // Helper object exposed to rule scripts as "xx", followed by the start of the "env" declaration
    private static final String PRELUDE_PREFIX = "var xx=Object.freeze({request:function(o){return JSON.parse(__host('http',JSON.stringify(o)));},get:function(u,h){var r=this.request({url:u,headers:h||{}});if(r.error)throw Error(r.error);if(r.status<200||r.status>=300)throw Error('HTTP_STATUS_'+r.status);return r;},post:function(u,b,h){var payload=(b===undefined||b===null)?'':(typeof b==='string'?b:JSON.stringify(b));var hdrs=h||{};var r=this.request({method:'POST',url:u,body:payload,headers:hdrs});if(r.error)throw Error(r.error);if(r.status<200||r.status>=300)throw Error('HTTP_STATUS_'+r.status);return r;},select:function(h,s,b){return JSON.parse(__host('select',JSON.stringify({html:h,selector:s,base:b||''})));},resolve:function(b,u){return JSON.parse(__host('resolve',JSON.stringify({base:b,url:u})));},cacheGet:function(k){var r=JSON.parse(__host('cache',JSON.stringify({action:'get',key:k})));if(r&&r.error)throw Error(r.error);return r;},cacheSet:function(k,v){var r=JSON.parse(__host('cache',JSON.stringify({action:'set',key:k,value:v})));if(r&&r.error)throw Error(r.error);return r;},convert:function(o){return JSON.parse(__host('convert',JSON.stringify(o)));},unescape:function(s){return unescape(String(s));}});\nvar env=Object.freeze(";

    /**
     * 0 is the playlist name dialog, 1 is the player's playlist dialog and 2 is a script run.
     */
    public final int mode;
    /**
     * Untyped slots whose meaning depends on mode; each constructor's assignments must match the
     * casts in onAction or run, or those casts fail.
     */
    public final Object first, second, third, fourth;

    // Button handler of the playlist name dialog
    public ActionHandler(EditText nameInput, UiBuilder ui, EditText songInput, Consumer callback) {
        // Mode 0 slots: first is the name input, second is the UI builder, third is the song input
        // and fourth is the callback.
        this.mode = 0; this.first = nameInput; this.second = ui; this.third = songInput; this.fourth = callback;
    }

    // Button handler of the player's playlist dialog
    public ActionHandler(PlayerActivity activity, EditText nameInput, Content playlist, MusicModels.CanonicalTrack track) {
        // Here third holds the activity, not an input, which matches the cast at the start of the
        // else branch.
        this.mode = 1; this.third = activity; this.first = nameInput; this.second = playlist; this.fourth = track;
    }

    @Override
    public boolean onAction(Dialog dialog, TextView button) {
        // Only mode 0 takes this branch; every other mode reads its slots with the mode 1 casts
        // below.
        if (mode == 0) {
            EditText nameInput = (EditText) first;
            UiBuilder ui = (UiBuilder) second;
            EditText songInput = (EditText) third;
            Consumer callback = (Consumer) fourth;

            // A whitespace-only name such as "  " trims to empty, so the hint toast is shown and
            // false is returned.
            String name = nameInput.getText().toString().trim(); if (name.isEmpty()) { UiHelpers.showToastResource(ui.context, R.string.playlist_name_hint); return false; }
            // The song text may be empty; only the name is required. A missing App instance or
            // playback controller shows an error toast but still returns true.
            String song = songInput.getText().toString().trim(); App app = App.instance; MusicRepository playback = app != null ? app.playbackController : null; if (playback == null) { UiHelpers.showToastResource(ui.context, R.string.error_unavailable); return true; }
            // Moving the repository work onto the IO executor lets onAction return at once on the
            // calling thread.
            AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.h_2(playback, name, song, callback, 3));
            return true;
        } else {
            PlayerActivity activity = (PlayerActivity) third;
            EditText nameInput = (EditText) first;
            Content playlist = (Content) second;
            MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) fourth;
            // The getText result is checked for null before trimming, and a null counts as an
            // empty name.
            String name = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
            // An empty name returns false without showing a toast, unlike mode 0.
            if (name.isEmpty()) return false;
            AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.h_2(activity, playlist, name, track, 13));
            return true;
        }
    }

    // Runs one method of a source rule's script inside a Rhino context
    public ActionHandler(SourceRule rule, androidx.media3.exoplayer.analytics.g_2 marker, String method, JSONArray arguments) {
        // Mode 2 slots: first is the rule, second is the method name, third is the marker and
        // fourth is the JSON arguments.
        this.mode = 2; this.first = rule; this.second = method; this.third = marker; this.fourth = arguments;
    }

    @Override
    public Object run(Context cx) {
        SourceRule rule = (SourceRule) first;
        ScriptMarker marker = (ScriptMarker) third;
        String method = (String) second;
        JSONArray arguments = (JSONArray) fourth;

        // Rhino's safe standard objects leave out Java class access, and the loop then also
        // removes each name listed in RuleScripts.RESERVED_NAMES.
        ScriptableObject scope = cx.initSafeStandardObjects();
        for (String reserved : RuleScripts.RESERVED_NAMES) ScriptableObject.deleteProperty(scope, reserved);
        // Every helper on the prelude's xx object reaches the app through this __host function.
        Function host = new ScriptHostFunction(rule, marker);
        host.setParentScope(scope);
        host.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        // READONLY and PERMANENT stop the script from replacing or deleting the bridge.
        ScriptableObject.defineProperty(scope, "__host", host, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
        // A JSONException from building the envelope is rethrown as an IllegalStateException.
        try {
            // "api" repeats baseUrl, so scripts can read either env.baseUrl or env.api.
            JSONObject envelope = new JSONObject().put("id", rule.id).put("baseUrl", rule.baseUrl).put("api", rule.baseUrl).put("engineApi", rule.engineApi)
                    .put("capabilities", new JSONArray(rule.capabilityNames())).put("qualities", new JSONArray(rule.qualityCodes()));
            String envelopeText = envelope.toString();
            // The envelope is compiled into the source text, so the key includes it. The same
            // script under a different baseUrl gets its own compiled entry.
            String scriptKey = rule.fingerprint + ":" + envelopeText;
            Script compiled = RuleScripts.scriptCache.get(scriptKey);
            if (compiled == null) {
                compiled = cx.compileString(PRELUDE_PREFIX + envelopeText + ");\n" + rule.script, "source-rule:" + rule.id, 1, null);
                RuleScripts.scriptCache.put(scriptKey, compiled);
            }
            // Running the top level must leave a global "source" object behind, and the next check
            // depends on it.
            compiled.exec(cx, scope);

            Object sourceValue = ScriptableObject.getProperty(scope, "source");
            if (!(sourceValue instanceof Scriptable)) throw Context.reportRuntimeError("SOURCE_OBJECT_MISSING");
            Scriptable source = (Scriptable) sourceValue;
            // Each declared capability needs its named functions; CHARTS and PLAYLISTS each need
            // two.
            for (MusicModels.Capability capability : rule.capabilities) {
                switch (capability) {
                    case SEARCH: RuleScripts.requireMethod(source, "search"); break;
                    case PLAY: RuleScripts.requireMethod(source, "playUrl"); break;
                    case LYRIC: RuleScripts.requireMethod(source, "lyric"); break;
                    case CHARTS: RuleScripts.requireMethod(source, "charts"); RuleScripts.requireMethod(source, "chartDetail"); break;
                    case PLAYLISTS: RuleScripts.requireMethod(source, "playlists"); RuleScripts.requireMethod(source, "playlistDetail"); break;
                    case ARTIST: RuleScripts.requireMethod(source, "artistDetail"); break;
                    case ALBUM: RuleScripts.requireMethod(source, "albumDetail"); break;
                }
            }
            // "validate" returns "true" after the compile and capability checks, without calling
            // any script function.
            if ("validate".equals(method)) return "true";
            Object target = ScriptableObject.getProperty(source, method);
            if (!(target instanceof Function)) throw Context.reportRuntimeError("CAPABILITY_METHOD_MISSING:" + method);
            // The arguments cross over as a quoted JSON string that the script engine parses,
            // giving native JS values; a null arguments array becomes []. For example, ["abc",2]
            // yields two parameters.
            NativeArray arrayValue = (NativeArray) cx.evaluateString(scope, "JSON.parse(" + JSONObject.quote((arguments == null ? new JSONArray() : arguments).toString()) + ")", "arguments", 1, null);
            Object[] parameters = new Object[(int) arrayValue.getLength()];
            for (int i = 0; i < parameters.length; i++) parameters[i] = arrayValue.get(i, arrayValue);
            // The method is called with "this" bound to the source object.
            Object result = ((Function) target).call(cx, scope, source, parameters);
            Scriptable jsonObject = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
            // The script scope's own JSON.stringify serializes the result. A result of undefined
            // or a function gives undefined, which is rejected below.
            Object jsonResult = ((Function) ScriptableObject.getProperty(jsonObject, "stringify")).call(cx, scope, jsonObject, new Object[]{result});
            if (jsonResult == Undefined.instance) throw Context.reportRuntimeError("EMPTY_SCRIPT_RETURN");
            String text = Context.toString(jsonResult);
            // The limit is 6 × 1024 × 1024 = 6,291,456 characters of JSON text, counted as chars
            // and not bytes.
            if (text.length() > 6 * 1024 * 1024) throw Context.reportRuntimeError("RESPONSE_TOO_LARGE");
            return text;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
