/*
 * Runs an LDAP server on a loopback port and talks to it with a client in the same program. The
 * server sends every request to handle, which checks binds against one fixed user and password,
 * answers searches from a fixed list of entries and refuses other operations. main binds, searches
 * and then binds with a wrong password to show the failure path. It then closes the socket, client
 * and server, in that order.
 */
package example;

import io.reactivex.rxjava3.core.Flowable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/** Starts an LDAP server holding a few entries, then binds and searches it with an LDAP client. */
public final class LdapExample {
    private static final String USER = "uid=alice,ou=people,dc=example,dc=com";
    private static final String PASSWORD = "secret";
    private static final List<SearchResultEntry> ENTRIES = List.of(
            Responses.newSearchResultEntry("ou=people,dc=example,dc=com").addAttribute("ou", "people"),
            Responses.newSearchResultEntry(USER).addAttribute("cn", "Alice Liddell").addAttribute("uid", "alice"),
            Responses.newSearchResultEntry("uid=bob,ou=people,dc=example,dc=com").addAttribute("cn", "Bob Dobbs"));

    /** Answers a simple bind checking the password and a search from the entries held. */
    private static Flowable<Response> handle(final Request request) {
        switch (request.getType()) {
        case BIND:
            final BindRequest bind = (BindRequest) request;
            // The bind succeeds only when both the DN and the password bytes match.
            final boolean ok = bind.getName().equals(Dn.valueOf(USER))
                    && Arrays.equals(bind.getAuthenticationValue(), PASSWORD.getBytes());
            return Flowable.just(ok ? Responses.newBindResult(ResultCode.SUCCESS)
                    : Responses.newBindResult(ResultCode.INVALID_CREDENTIALS).setDiagnosticMessage("Wrong password"));
        case SEARCH:
            final Dn base = ((SearchRequest) request).getName();
            // Only the base DN is read, so scope and filter have no effect: each entry at or below
            // the base is sent, then one SUCCESS result ends the stream. With base
            // ou=people,dc=example,dc=com all three entries match.
            return Flowable.fromIterable(ENTRIES)
                    .filter(entry -> entry.getName().isSubordinateOrEqualTo(base))
                    .<Response>map(entry -> entry)
                    .concatWith(Flowable.just(Responses.newResult(ResultCode.SUCCESS)));
        case ABANDON:
        case UNBIND:
            // An empty stream sends nothing back to the client.
            return Flowable.empty(); // No response to these.
        default:
            return Flowable.just(Responses.newResult(ResultCode.UNWILLING_TO_PERFORM));
        }
    }

    public static void main(final String[] args) throws Exception {
        // Port 0 lets the system choose a free port; firstSocketAddress returns the port actually
        // bound.
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // The handler ignores the session and the request ID and passes only the request on.
        try (LdapServer server = new LdapServer(Set.of(address), session -> (id, request) -> handle(request))) {
            final InetSocketAddress bound = server.firstSocketAddress();
            System.out.println("Server listening on " + server);
            try (LdapClient client = LdapClients.newLdapClient(bound.getHostString(), bound.getPort())) {
                final LdapClientSocket socket = client.connect().blockingGet();
                // Blocks until the bind result arrives.
                socket.send(Requests.newSimpleBindRequest(USER, PASSWORD.toCharArray())).blockingLast();
                System.out.println("Bound as " + USER);
                socket.send(Requests.newSearchRequest("ou=people,dc=example,dc=com", SearchScope.WHOLE_SUBTREE))
                      .ofType(SearchResultEntry.class)
                      .blockingForEach(entry -> System.out.println(entry + System.lineSeparator()));
                try {
                    socket.send(Requests.newSimpleBindRequest(USER, "wrong".toCharArray())).blockingLast();
                } catch (RuntimeException e) {
                    // The cause is expected to carry the INVALID_CREDENTIALS result and the
                    // diagnostic message set in handle.
                    final LdapException error = (LdapException) e.getCause();
                    System.out.println("Bind with a wrong password failed: " + error.getResultCode() + ": "
                            + error.getResult().getDiagnosticMessage());
                }
                socket.close();
            }
        }
    }
}
