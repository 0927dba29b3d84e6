/*
 * Runs DIGEST-MD5 binds from an LdapClient against an LdapServer whose handler drives the JDK
 * SaslServer one step at a time. Each session gets its own stage reference, which holds the
 * SaslServer while an exchange is in progress. On completion the SaslServer is attached to the
 * BindResult so the server can install the negotiated layer. Large searches then show that both
 * ends wrap and unwrap frames, and the session's security strength confirms which layer is active.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.opendj.ldap.ResultCode.*;
import static org.junit.jupiter.api.Assertions.*;

import io.reactivex.rxjava3.core.Flowable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.braledex.opendj.ldap.messages.*;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** DIGEST-MD5 binds between LdapClients and LdapServer, with and without a negotiated SASL layer. */
@Timeout(20)
class SaslBindTest {
    /** Larger than the 4096-byte buffer both sides negotiate, so each entry spans several SASL frames. */
    private static final String BIG = "x".repeat(20_000);
    /**
     * Holds the last session created; read after a bind to get its strength.
     */
    private final AtomicReference<LdapSession> session = new AtomicReference<>();
    private LdapServer server;
    private LdapClient client;
    private LdapClientSocket socket;

    private static CallbackHandler callbacks(final String password) {
        // Supplies the fixed name "user" and the given password, accepts the realm's default, and
        // authorizes every id. Both sides use it, so a differing password is the only way a bind
        // fails.
        return cbs -> {
            for (final Callback cb : cbs) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName("user");
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                } else if (cb instanceof RealmCallback) {
                    ((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
                } else if (cb instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) cb).setAuthorized(true);
                }
            }
        };
    }

    private static Map<String, String> props(final String qop) {
        // MAX_BUFFER caps frames at 4096 bytes, so BIG must be split; QOP may list several
        // comma-separated values.
        return Map.of(Sasl.QOP, qop, Sasl.MAX_BUFFER, "4096");
    }

    /** Runs each stage with the JDK's DIGEST-MD5 server and attaches it to the final SUCCESS. */
    private static Flowable<Response> handle(final String qop, final AtomicReference<SaslServer> stage,
            final Request request) throws SaslException {
        // The search ignores the request's content and always returns two entries and then a
        // SUCCESS result, three responses in all.
        if (request instanceof SearchRequest) {
            return Flowable.just(Responses.newSearchResultEntry("cn=big").addAttribute("cn", BIG, "secret"),
                    Responses.newSearchResultEntry("cn=b").addAttribute("cn", BIG + "b"), Responses.newResult(SUCCESS));
        } else if (!(request instanceof BindRequest)) {
            // Any other non-bind request gets no response at all.
            return Flowable.empty();
        }
        // A null stage means a new exchange, so a bind after a finished one starts over.
        if (stage.get() == null) {
            stage.set(Sasl.createSaslServer("DIGEST-MD5", "ldap", "localhost", props(qop), callbacks("pw")));
        }
        final SaslServer sasl = stage.get();
        final byte[] credentials = ((BindRequest) request).getAuthenticationValue();
        try {
            // The first DIGEST-MD5 step carries no initial response, so null credentials become an
            // empty array for evaluateResponse.
            final byte[] challenge = sasl.evaluateResponse(credentials != null ? credentials : new byte[0]);
            // Until the server reports completion, the result is SASL_BIND_IN_PROGRESS carrying
            // the challenge, and the client answers it with the next step.
            final BindResult result = Responses.newBindResult(sasl.isComplete() ? SUCCESS : SASL_BIND_IN_PROGRESS)
                    .setServerSaslCredentials(challenge != null ? ByteString.valueOfBytes(challenge) : null);
            if (sasl.isComplete()) {
                // Clearing the stage before handing the server to the result lets the next bind
                // create a fresh SaslServer.
                stage.set(null);
                result.setSaslServer(sasl);
            }
            return Flowable.just(result);
        } catch (final SaslException e) {
            // A failed step also resets the stage and turns the error into INVALID_CREDENTIALS,
            // which the client receives as an LdapException.
            stage.set(null);
            return Flowable.error(LdapException.newLdapException(INVALID_CREDENTIALS, e.getMessage()));
        }
    }

    private void start(final String qop) throws Exception {
        server = new LdapServer(Set.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), s -> {
            session.set(s);
            final AtomicReference<SaslServer> stage = new AtomicReference<>();
            return (id, request) -> handle(qop, stage, request);
        }, Options.defaultOptions());
        final InetSocketAddress address = server.firstSocketAddress();
        client = LdapClients.newLdapClient(address.getHostString(), address.getPort(), Options.defaultOptions());
        socket = client.connect().timeout(5, SECONDS).blockingGet();
    }

    @AfterEach
    void tearDown() {
        if (socket != null) {
            socket.close();
        }
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private List<Response> send(final Request request) {
        // toList collects every response of the operation so callers can count them.
        return socket.send(request).toList().timeout(5, SECONDS).blockingGet();
    }

    private Result bind(final String qop, final String password) throws SaslException {
        // newSaslBindRequest drives the whole exchange over the socket, and only the final result
        // reaches the caller, so exactly one response is expected.
        final List<Response> responses = send(Requests.newSaslBindRequest(Sasl.createSaslClient(
                new String[] { "DIGEST-MD5" }, null, "ldap", "localhost", props(qop), callbacks(password))));
        assertEquals(1, responses.size());
        return (Result) responses.get(0);
    }

    /** Two large entries in a row cross the layer intact, in both directions of the search. */
    private void assertSearch() {
        // The DN embeds BIG as well, so the request itself also spans several frames.
        final List<Response> responses = send(Requests.newSearchRequest("cn=" + BIG, SearchScope.BASE_OBJECT));
        assertEquals(3, responses.size());
        final SearchResultEntry entry = (SearchResultEntry) responses.get(0);
        assertEquals(List.of(BIG, "secret"),
                entry.getAttribute("cn").getValues().stream().map(ByteString::toString).toList());
        assertEquals(BIG + "b", ((SearchResultEntry) responses.get(1)).parseAttribute("cn").asString());
        assertEquals(SUCCESS, ((Result) responses.get(2)).getResultCode());
    }

    @ParameterizedTest
    @CsvSource({ "auth-int, 1", "auth-conf, 128" })
    void saslBindInstallsTheNegotiatedLayerOnBothSides(final String qop, final int ssf) throws Exception {
        start(qop);
        assertEquals(SUCCESS, bind(qop, "pw").getResultCode());
        assertSearch();
        assertSearch();
        // The server's layer is in place (SSF), and the client's too, since the searches went through.
        assertEquals(ssf, session.get().getSecurityStrengthFactor());
    }

    @Test
    void secondSaslBindReplacesTheFirstLayer() throws Exception {
        // The server offers both protections, so each bind's own QOP decides which layer is
        // negotiated.
        start("auth-conf,auth-int");
        assertEquals(SUCCESS, bind("auth-int", "pw").getResultCode());
        // The second bind replaces the auth-int layer, as the strength of 128 below confirms.
        assertEquals(SUCCESS, bind("auth-conf", "pw").getResultCode());
        assertSearch();
        assertEquals(128, session.get().getSecurityStrengthFactor());
    }

    @Test
    void wrongPasswordFailsTheBindAndLeavesTheConnectionInClear() throws Exception {
        start("auth-conf");
        final LdapException e = assertThrows(LdapException.class, () -> {
            try {
                bind("auth-conf", "wrong");
            } catch (final RuntimeException wrapped) {
                // blockingGet wraps the error in a RuntimeException; rethrowing its cause lets
                // assertThrows see the LdapException.
                throw wrapped.getCause();
            }
        });
        assertEquals(INVALID_CREDENTIALS, e.getResultCode());
        // The failed bind installs no layer, so searches still pass in clear and the strength
        // stays 0.
        assertSearch();
        assertEquals(0, session.get().getSecurityStrengthFactor());
        assertTrue(socket.isValid());
    }
}
