package app.playback;

import app.player.ui.StreamResolver;

import java.util.Map;
import java.util.function.Predicate;

/** Kind 0: a String key starting with arg. Kind 2: a stream-cache entry whose stream came from source arg. */
public final class KeyPrefixFilter implements Predicate {
    public final String arg;
    public final int kind;

    public KeyPrefixFilter(String arg, int kind) {
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                return ((String) obj).startsWith(arg);
            default:
                return arg.equals(((StreamResolver.CacheEntry) ((Map.Entry) obj).getValue()).stream.internalSourceId);
        }
    }
}
