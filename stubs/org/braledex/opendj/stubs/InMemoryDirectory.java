// Stand-in: an in-memory directory that replaces the replication servers and replicas this project cannot have (see README).
package org.braledex.opendj.stubs;

import io.reactivex.rxjava3.core.Flowable;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/**
 * Stand-in for the directory servers that {@code ReplicationServiceDiscoveryMechanism} reads: the
 * replication servers (their {@code cn=servers,cn=topology,cn=monitor} and
 * {@code cn=Servers,cn=admin data} entries) and the replicas (their {@code cn=config} entries and
 * data), which this project cannot have.
 * <p>
 * A small in-memory directory served by this project's own {@link LdapServer} on 127.0.0.1:
 * entries loaded from LDIF (placeholders such as {@code ${port}} are replaced first), simple binds
 * checked against {@code userPassword}, anonymous binds accepted, searches answered by evaluating
 * base, scope and filter (and, or, not, equality, presence) over the entries, NO_SUCH_OBJECT when
 * the base is missing, and the root DSE at the empty DN whose {@code namingContexts} are the entries
 * without a parent. Every request received is recorded with the DN bound on its connection.
 * Anything else is answered with UNWILLING_TO_PERFORM.
 */
public final class InMemoryDirectory implements Closeable {

    /** A request received by the directory, with the DN bound on its connection at that time. */
    public record Received(Dn boundDn, Request request) {
    }

    private final Map<Dn, Entry> entries = new LinkedHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final LdapServer server;

    /**
     * Starts an empty directory on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     * @throws IOException if the port cannot be bound
     */
    public InMemoryDirectory(final int port) throws IOException {
        server = new LdapServer(Set.of(new InetSocketAddress("127.0.0.1", port)), session -> {
            final AtomicReference<Dn> boundDn = new AtomicReference<>(Dn.emptyDn());
            return (id, request) -> {
                received.add(new Received(boundDn.get(), request));
                return handle(request, boundDn);
            };
        });
    }

    /** Runs a directory alone: {@code main(port, ldifFile, [name=value ...])}. */
    public static void main(final String[] args) throws Exception {
        final InMemoryDirectory directory = new InMemoryDirectory(Integer.parseInt(args[0]));
        final Map<String, Object> values = new HashMap<>();
        for (final String arg : Arrays.copyOfRange(args, 2, args.length)) {
            values.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        directory.load(Paths.get(args[1]), values);
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + directory.getPort());
        Thread.currentThread().join();
    }

    /**
     * Returns the port the directory listens on.
     *
     * @return the port
     */
    public int getPort() {
        return server.firstSocketAddress().getPort();
    }

    /**
     * Adds the entries of an LDIF file, after replacing {@code ${port}} by this directory's port and
     * each {@code ${name}} by the given value.
     *
     * @param ldif the LDIF file
     * @param values the placeholder values
     * @return this directory
     * @throws IOException if the file cannot be read
     */
    public InMemoryDirectory load(final Path ldif, final Map<String, ?> values) throws IOException {
        String text = Files.readString(ldif, StandardCharsets.UTF_8).replace("${port}", String.valueOf(getPort()));
        for (final Map.Entry<String, ?> value : values.entrySet()) {
            text = text.replace("${" + value.getKey() + "}", String.valueOf(value.getValue()));
        }
        for (final Entry entry : parseLdif(text)) {
            add(entry);
        }
        return this;
    }

    /**
     * Adds or replaces an entry.
     *
     * @param entry the entry
     */
    private synchronized void add(final Entry entry) {
        entries.put(entry.getName(), entry);
    }

    /**
     * Removes an entry and everything below it.
     *
     * @param dn the DN of the entry
     */
    public synchronized void removeSubtree(final String dn) {
        final Dn base = Dn.valueOf(dn);
        entries.keySet().removeIf(name -> name.isSubordinateOrEqualTo(base));
    }

    /**
     * Returns the requests received so far.
     *
     * @return the requests received, oldest first
     */
    public List<Received> getReceived() {
        return received;
    }

    /** Stops listening. */
    @Override
    public void close() {
        server.close();
    }

    private Flowable<Response> handle(final Request request, final AtomicReference<Dn> boundDn) {
        switch (request.getType()) {
        case BIND:
            return Flowable.just(bind((BindRequest) request, boundDn));
        case SEARCH:
            return search((SearchRequest) request);
        case ABANDON:
        case UNBIND:
            return Flowable.empty();
        default:
            return Flowable.just(Responses.newResult(ResultCode.UNWILLING_TO_PERFORM));
        }
    }

    private synchronized Response bind(final BindRequest request, final AtomicReference<Dn> boundDn) {
        if (request.getAuthenticationType() != BindRequest.AUTHENTICATION_TYPE_SIMPLE) {
            return Responses.newBindResult(ResultCode.AUTH_METHOD_NOT_SUPPORTED);
        }
        final byte[] password = request.getAuthenticationValue();
        if (password == null || password.length == 0) {
            boundDn.set(Dn.emptyDn());
            return Responses.newBindResult(ResultCode.SUCCESS);
        }
        final Entry entry = entries.get(request.getName());
        final Attribute userPassword = entry != null ? entry.getAttribute("userPassword") : null;
        if (userPassword == null || !userPassword.getValues().contains(ByteString.valueOfBytes(password))) {
            boundDn.set(Dn.emptyDn());
            return Responses.newBindResult(ResultCode.INVALID_CREDENTIALS);
        }
        boundDn.set(request.getName());
        return Responses.newBindResult(ResultCode.SUCCESS);
    }

    private synchronized Flowable<Response> search(final SearchRequest request) {
        final Dn base = request.getName();
        final SearchScope scope = request.getScope();
        final List<Response> responses = new ArrayList<>();
        if (base.isEmpty() && scope == SearchScope.BASE_OBJECT) {
            final Entry rootDse = new Entry(Dn.emptyDn()).addAttribute("objectClass", "top");
            for (final Dn name : entries.keySet()) {
                if (!entries.containsKey(name.parent())) {
                    rootDse.addAttribute("namingContexts", name.toString());
                }
            }
            addIfMatches(responses, rootDse, request.getFilter());
        } else if (!base.isEmpty() && !entries.containsKey(base)) {
            return Flowable.just(Responses.newResult(ResultCode.NO_SUCH_OBJECT));
        } else {
            for (final Entry entry : entries.values()) {
                final Dn name = entry.getName();
                final boolean inScope = scope == SearchScope.BASE_OBJECT ? name.equals(base)
                        : scope == SearchScope.SINGLE_LEVEL ? base.equals(name.parent())
                        : scope == SearchScope.SUBORDINATES ? !name.equals(base) && name.isSubordinateOrEqualTo(base)
                        : name.isSubordinateOrEqualTo(base);
                if (inScope) {
                    addIfMatches(responses, entry, request.getFilter());
                }
            }
        }
        responses.add(Responses.newResult(ResultCode.SUCCESS));
        return Flowable.fromIterable(responses);
    }

    private static void addIfMatches(final List<Response> responses, final Entry entry, final Filter filter) {
        if (matches(entry, filter)) {
            final SearchResultEntry result = Responses.newSearchResultEntry(entry.getName());
            for (final Attribute attribute : entry.getAttributes()) {
                result.addAttribute(attribute.getName(), attribute.getValues().toArray());
            }
            responses.add(result);
        }
    }

    private static boolean matches(final Entry entry, final Filter filter) {
        switch (filter.getType()) {
        case AND:
            return filter.getSubFilters().stream().allMatch(f -> matches(entry, f));
        case OR:
            return filter.getSubFilters().stream().anyMatch(f -> matches(entry, f));
        case NOT:
            return !matches(entry, filter.getSubFilters().get(0));
        case PRESENT:
            return entry.getAttribute(filter.getAttributeDescription()) != null;
        case EQUALITY:
            final Attribute attribute = entry.getAttribute(filter.getAttributeDescription());
            return attribute != null && attribute.getValues().stream()
                    .anyMatch(v -> v.toString().equalsIgnoreCase(filter.getAssertionValue().toString()));
        default:
            return false;
        }
    }

    /** Parses LDIF content records: {@code dn:} then {@code attr: value} or {@code attr:: base64} lines. */
    private static List<Entry> parseLdif(final String text) {
        final List<Entry> result = new ArrayList<>();
        Entry entry = null;
        for (final String line : text.replaceAll("\r?\n ", "").split("\r?\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                entry = line.isBlank() ? null : entry;
                continue;
            }
            final int colon = line.indexOf(':');
            final String name = line.substring(0, colon);
            final boolean base64 = line.startsWith("::", colon);
            final String raw = line.substring(colon + (base64 ? 2 : 1)).strip();
            final String value = base64 ? new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8) : raw;
            if (entry == null) {
                entry = new Entry(Dn.valueOf(value));
                result.add(entry);
            } else {
                entry.addAttribute(name, value);
            }
        }
        return result;
    }
}
