package org.braledex.opendj.ldap.messages;

import java.util.List;

/** A search result reference: URIs of other servers to continue the search on. */
public final class SearchResultReference extends AbstractResponse<SearchResultReference> {
    private final List<String> uris;

    SearchResultReference(final List<String> uris) {
        this.uris = uris;
    }

    /** Returns the URIs. */
    public List<String> getUris() {
        return uris;
    }
}
