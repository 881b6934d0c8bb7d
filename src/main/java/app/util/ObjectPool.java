/*
 * Keeps up to a fixed number of reusable instances in an array used as a stack: release pushes
 * onto the end, and acquire pops the most recent one or returns null when the pool is empty.
 * Release rejects an instance already in the pool, compared by identity.
 */
package app.util;

public final class ObjectPool<T> {
    public final Object[] items;
    public int size;

    public ObjectPool(final int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxPoolSize];
    }

    @SuppressWarnings("unchecked")
    public final T acquire() {
        int currentSize = this.size;
        if (currentSize > 0) {
            int newSize = currentSize - 1;
            Object[] objArr = this.items;
            Object element = objArr[newSize];
            // Clearing the slot drops the pool's reference, so the array does not keep a
            // handed-out instance alive.
            objArr[newSize] = null;
            this.size = currentSize - 1;
            return (T) element;
        }
        return null;
    }

    public final void release(Object instance) {
        boolean alreadyPooled;
        int i = 0;
        while (true) {
            // A linear identity scan over the occupied slots only; with size 3 it checks items 0
            // to 2.
            if (i >= this.size) {
                alreadyPooled = false;
                break;
            } else if (this.items[i] == instance) {
                alreadyPooled = true;
                break;
            } else {
                i++;
            }
        }
        if (!alreadyPooled) {
            int currentSize = this.size;
            Object[] objArr = this.items;
            // A full pool silently drops the instance.
            if (currentSize < objArr.length) {
                objArr[currentSize] = instance;
                this.size = currentSize + 1;
                return;
            }
            return;
        }
        throw new IllegalStateException("Already in the pool!");
    }
}
