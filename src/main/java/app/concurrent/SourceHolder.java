package app.concurrent;

import com.zalveria.source.MusicSourceClient;
import com.zalveria.source.rule.RuleInvoker;
import com.zalveria.source.rule.RuleStore;
import com.zalveria.source.rule.SourceRule;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Holds a rule invoker for use as the rule store's install listener and the network client's
 * request transport.
 */
public final class SourceHolder implements RuleStore.InstallListener, MusicSourceClient.RequestTransport {

    public final RuleInvoker source;

    /**
     * Only the invoker is kept. The same instance serves both the install-listener and
     * request-transport roles.
     */
    public SourceHolder(RuleInvoker source, int kind) {
        this.source = source;
    }

    @Override
    public void onRuleInstall(SourceRule rule) throws IOException {
        source.validateRule(rule);
    }

    @Override
    public String invoke(SourceRule rule, String method, JSONArray args) throws IOException {
        return source.callRule(rule, method, args);
    }
}
