/*
 * Supplies an empty collection chosen by kind: kinds 0 to 3 return the shared immutable empty
 * list, and any other kind gets a new mutable Stack on each call.
 */
package app.playback;

import java.util.Collections;
import java.util.Stack;
import java.util.function.Supplier;

/**
 * 按 kind 提供空集合：0–3 返回空列表，其余返回新的空栈。
 */
public final class EmptyCollectionSupplier implements Supplier {

    public final int kind;

    public EmptyCollectionSupplier(int kind) {
        this.kind = kind;
    }

    /**
     * Callers that need to add elements must use a kind above 3, because the empty list rejects
     * additions.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 0: return Collections.emptyList();
            case 1: return Collections.emptyList();
            case 2: return Collections.emptyList();
            case 3: return Collections.emptyList();
            default: return new Stack<>();
        }
    }
}
