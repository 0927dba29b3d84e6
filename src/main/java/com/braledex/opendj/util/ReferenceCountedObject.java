package com.braledex.opendj.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.braledex.util.Reject;

/**
 * An object created on its first reference and disposed of when its last reference is released.
 *
 * @param <T> The type of the object.
 */
public class ReferenceCountedObject<T> {
    private final Supplier<T> factory;
    private final Consumer<T> disposer;
    private T instance;
    private int refCount;

    /**
     * Creates a reference counted object.
     *
     * @param factory Creates the object on the first reference.
     * @param disposer Disposes of the object when the last reference is released.
     */
    public ReferenceCountedObject(final Supplier<T> factory, final Consumer<T> disposer) {
        Reject.ifNull(factory, disposer);
        this.factory = factory;
        this.disposer = disposer;
    }

    /**
     * Returns a new reference to the object, creating the object if there was no reference.
     *
     * @return The reference.
     */
    public Reference<T> acquire() {
        final T value;
        synchronized (this) {
            if (refCount == 0) {
                instance = factory.get();
            }
            refCount++;
            value = instance;
        }
        return new Reference<>(this, value);
    }

    private void release() {
        final T toDispose;
        synchronized (this) {
            if (--refCount > 0) {
                return;
            }
            toDispose = instance;
            instance = null;
        }
        disposer.accept(toDispose);
    }

    /**
     * A reference to a reference counted object; release it once when done.
     *
     * @param <T> The type of the object.
     */
    public static final class Reference<T> {
        private final ReferenceCountedObject<T> owner;
        private final T value;
        private final AtomicBoolean released = new AtomicBoolean();

        private Reference(final ReferenceCountedObject<T> owner, final T value) {
            this.owner = owner;
            this.value = value;
        }

        /**
         * Returns the referenced object.
         *
         * @return The object.
         */
        public T get() {
            return value;
        }

        /** Releases this reference; the last release disposes of the object. Later calls do nothing. */
        public void release() {
            if (released.compareAndSet(false, true)) {
                owner.release();
            }
        }
    }
}
