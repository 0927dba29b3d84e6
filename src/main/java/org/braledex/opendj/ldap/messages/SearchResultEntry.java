/*
 * Represents a search result entry as an Entry that also carries response controls. Controls are
 * kept in the order they were added, attributes go to Entry, and a lookup by decoder runs
 * AbstractMessage.getControl over the same list.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.util.Reject;

/** An entry returned by a search. */
public final class SearchResultEntry extends Entry implements Response {
    private final List<Control> controls = new ArrayList<>();

    SearchResultEntry(final Dn name) {
        super(name);
    }

    @Override
    public SearchResultEntry addAttribute(final String attributeName, final Object... values) {
        // Overridden only to narrow the return type, so chained calls keep the SearchResultEntry
        // type.
        super.addAttribute(attributeName, values);
        return this;
    }

    @Override
    public SearchResultEntry addControl(final Control control) {
        Reject.ifNull(control);
        controls.add(control);
        return this;
    }

    @Override
    public List<Control> getControls() {
        // Returns the field itself, so callers that change the list change this entry's controls.
        return controls;
    }

    @Override
    public <C> C getControl(final ControlDecoder<C> decoder) throws DecodeException {
        return AbstractMessage.getControl(controls, decoder);
    }
}
