package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.util.Reject;

/**
 * The controls of a request or a response, and the unmodifiable flag of requests.
 *
 * @param <M> the concrete type, returned by chained methods
 */
public abstract class AbstractMessage<M> implements Cloneable {
    private List<Control> controls = new ArrayList<>();
    private boolean unmodifiable;

    AbstractMessage() {
        // Subclassed in this package only.
    }

    /** Adds a control and returns this. */
    public M addControl(final Control control) {
        Reject.ifNull(control);
        checkModifiable();
        controls.add(control);
        return self();
    }

    /** Returns the controls. */
    public List<Control> getControls() {
        return unmodifiable ? Collections.unmodifiableList(controls) : controls;
    }

    /** Returns the first control having the decoder's OID, decoded, or {@code null}. */
    public <C> C getControl(final ControlDecoder<C> decoder) throws DecodeException {
        return getControl(controls, decoder);
    }

    static <C> C getControl(final List<Control> controls, final ControlDecoder<C> decoder) throws DecodeException {
        for (final Control control : controls) {
            if (control.getOid().equals(decoder.getOid())) {
                return decoder.decodeControl(control);
            }
        }
        return null;
    }

    /** Throws UnsupportedOperationException if this is an unmodifiable request. */
    final void checkModifiable() {
        if (unmodifiable) {
            throw new UnsupportedOperationException("Unmodifiable request");
        }
    }

    final boolean isUnmodifiable() {
        return unmodifiable;
    }

    @SuppressWarnings("unchecked")
    final M self() {
        return (M) this;
    }

    /** Returns a shallow, modifiable copy with a list of controls of its own; lists of fields are copied too. */
    @SuppressWarnings("unchecked")
    M copy() {
        try {
            final AbstractMessage<M> copy = (AbstractMessage<M>) clone();
            copy.controls = new ArrayList<>(controls);
            copy.unmodifiable = false;
            return (M) copy;
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Returns an unmodifiable copy. */
    final M unmodifiableCopy() {
        final M copy = copy();
        ((AbstractMessage<?>) copy).unmodifiable = true;
        return copy;
    }
}
