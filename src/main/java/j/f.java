package j$.util.stream;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collector;

public abstract class f {

    static final Set a = Collections.emptySet();

    static {
        // Builds an UNORDERED characteristics set; the result is not kept.
        Collections.unmodifiableSet(EnumSet.of(Collector.Characteristics.UNORDERED));
    }

    public static Collector a() {
        // Each call creates new component objects; only the empty characteristics set a is shared.
        return new e_2(new a_2(), new b_2(), new c_2(), new d_2(), a);
    }

}
