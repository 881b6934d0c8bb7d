/*
 * Wraps one of three blocking jobs as a Callable selected by kind, with a and b as its inputs.
 * Kinds 2 and 3 return repository results directly. Any other kind serves one rule script host
 * request. It reads a JSON request from a pipe, dispatches on its op and writes the reply text to
 * a new pipe. Failures while parsing or dispatching become an error reply rather than an
 * exception.
 */
package androidx.media3.datasource;

import android.os.ParcelFileDescriptor;

import app.playback.MusicRepository;

import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;
import com.zalveria.source.rule.NetworkGuard;
import com.zalveria.source.rule.PipeUtils;
import com.zalveria.source.rule.RuleCache;
import com.zalveria.source.rule.RuleHostStub;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The app's Callable: kind 2 loads one source's charts, kind 3 one chart's detail, kind 4 runs one
 * host request of a rule script (http through the guard, cache through RuleCache) and returns the
 * reply pipe.
 */
public final class b_2 implements Callable<Object> {
    public final Object a;
    public final Object b;
    public final int kind;

    public b_2(Object a, Object b, int kind) {
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 2:
                // Passes MusicSource::getCharts as the fetch step for source b.
                return ((MusicRepository) a).fetchFromSource((MusicSource) b, MusicSource::getCharts);
            case 3: {
                MusicModels.ChartSummary chart = (MusicModels.ChartSummary) b;
                return ((MusicRepository) a).chartDetail(chart.id, chart.sourceId);
            }
            default: {
                RuleHostStub host = (RuleHostStub) a;
                String reply;
                try {
                    // The request must be JSON with string fields op and body, and body is itself
                    // JSON text that is parsed a second time.
                    JSONObject request = new JSONObject(PipeUtils.readPipe((ParcelFileDescriptor) b));
                    String op = request.getString("op");
                    JSONObject body = new JSONObject(request.getString("body"));
                    // Cancellation is checked before dispatch, so a cancelled host starts no new
                    // http or cache work.
                    if (host.cancelToken.isCancelled()) reply = NetworkGuard.error("CANCELLED");
                    else if ("http".equals(op)) reply = host.guard.execute(body);
                    else if ("cache".equals(op)) reply = RuleCache.execute(host.rule.id, body);
                    else reply = NetworkGuard.error("UNSUPPORTED_HOST_OP");
                } catch (Exception e) {
                    // A null message falls back to the class's simple name, so a message-less
                    // NullPointerException replies with the error text "NullPointerException".
                    reply = NetworkGuard.error(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                }
                return PipeUtils.writePipe(reply);
            }
        }
    }
}
