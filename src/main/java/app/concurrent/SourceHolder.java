package app.concurrent;

import com.zalveria.source.NetClientPool;
import com.zalveria.source.rule.RuleInvoker;
import com.zalveria.source.rule.RuleStore;

/**
 * Holds a rule invoker for use as the rule store's install listener and the network client's
 * request transport.
 */
public final class SourceHolder implements RuleStore.InstallListener, NetClientPool.RequestTransport {

    public final RuleInvoker source;

    /**
     * Only the invoker is kept. The same instance serves both the install-listener and
     * request-transport roles.
     */
    public SourceHolder(RuleInvoker source, int kind) {
        this.source = source;
    }
}
