package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.util.Reject;

/** A search request. */
public final class SearchRequest extends AbstractRequest<SearchRequest> {
    private final Dn name;
    private final SearchScope scope;
    private int dereferenceAliasesPolicy;
    private int sizeLimit;
    private int timeLimit;
    private boolean typesOnly;
    private Filter filter;
    private List<String> attributes = new ArrayList<>();

    SearchRequest(final Dn name, final SearchScope scope, final Filter filter) {
        Reject.ifNull(name, scope, filter);
        this.name = name;
        this.scope = scope;
        this.filter = filter;
    }

    /** Returns the base DN of the search. */
    public Dn getName() {
        return name;
    }

    /** Returns the scope of the search. */
    public SearchScope getScope() {
        return scope;
    }

    /** Returns the alias dereferencing policy (0 never, 1 in searching, 2 finding base, 3 always). */
    public int getDereferenceAliasesPolicy() {
        return dereferenceAliasesPolicy;
    }

    /** Sets the alias dereferencing policy. */
    public SearchRequest setDereferenceAliasesPolicy(final int policy) {
        checkModifiable();
        this.dereferenceAliasesPolicy = policy;
        return this;
    }

    /** Returns the maximum number of entries to return (0: no limit). */
    public int getSizeLimit() {
        return sizeLimit;
    }

    /** Sets the maximum number of entries to return (0: no limit). */
    public SearchRequest setSizeLimit(final int sizeLimit) {
        checkModifiable();
        this.sizeLimit = sizeLimit;
        return this;
    }

    /** Returns the time limit in seconds (0: no limit). */
    public int getTimeLimit() {
        return timeLimit;
    }

    /** Sets the time limit in seconds (0: no limit). */
    public SearchRequest setTimeLimit(final int timeLimit) {
        checkModifiable();
        this.timeLimit = timeLimit;
        return this;
    }

    /** Returns whether only attribute names, without values, are returned. */
    public boolean isTypesOnly() {
        return typesOnly;
    }

    /** Sets whether only attribute names, without values, are returned. */
    public SearchRequest setTypesOnly(final boolean typesOnly) {
        checkModifiable();
        this.typesOnly = typesOnly;
        return this;
    }

    /** Returns the filter. */
    public Filter getFilter() {
        return filter;
    }

    /** Sets the filter. */
    public SearchRequest setFilter(final Filter filter) {
        Reject.ifNull(filter);
        checkModifiable();
        this.filter = filter;
        return this;
    }

    /** Returns the attributes to return (empty: all user attributes). */
    public List<String> getAttributes() {
        return isUnmodifiable() ? Collections.unmodifiableList(attributes) : attributes;
    }

    /** Adds attributes to return. */
    public SearchRequest addAttribute(final String... attributeDescriptions) {
        checkModifiable();
        Collections.addAll(attributes, attributeDescriptions);
        return this;
    }

    @Override
    SearchRequest copy() {
        final SearchRequest copy = super.copy();
        copy.attributes = new ArrayList<>(attributes);
        return copy;
    }

    @Override
    public RequestType getType() {
        return RequestType.SEARCH;
    }
}
