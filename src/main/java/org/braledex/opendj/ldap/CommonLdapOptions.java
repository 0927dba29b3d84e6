package org.braledex.opendj.ldap;

import java.util.function.IntConsumer;

import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.time.Duration;

/**
 * Options shared by LDAP clients and servers, inherited by {@link LdapClients} and
 * {@link LdapServer}.
 */
public abstract class CommonLdapOptions {
    /**
     * The transport: "Default", "AsyncRx", "SyncRx" or "MemoryRx". Defaults to "Default".
     */
    public static final Option<String> TRANSPORT = Option.withDefault("Default");
    /** The SSL options. SSL is used when they are present. Defaults to null (no SSL). */
    public static final Option<SslOptions> SSL_OPTIONS = Option.of(SslOptions.class, null);
    /** The maximum size of an LDAP message in bytes. Defaults to 0 (no limit). */
    public static final Option<Integer> MAX_MSG_SIZE_IN_BYTES = Option.withDefault(0);
    /** The options used to decode LDAP messages. */
    public static final Option<DecodeOptions> DECODE_OPTIONS = Option.withDefault(new DecodeOptions());
    /** The name of the I/O threads. With the default each transport chooses its own name. */
    public static final Option<String> SELECTOR_THREAD_NAME = Option.withDefault("LDAP I/O");
    /** Whether sockets reuse addresses. Defaults to true. */
    public static final Option<Boolean> SO_REUSE_ADDRESS = Option.withDefault(true);
    /** Whether sockets disable Nagle's algorithm. Defaults to true. */
    public static final Option<Boolean> TCP_NO_DELAY = Option.withDefault(true);
    /** Whether sockets send keep-alive probes. Defaults to true. */
    public static final Option<Boolean> SO_KEEPALIVE = Option.withDefault(true);
    /** The socket linger time in seconds. Defaults to -1 (disabled). */
    public static final Option<Integer> SO_LINGER_IN_SECONDS = Option.withDefault(-1);
    /** The size of socket read buffers in bytes. Defaults to 8192. */
    public static final Option<Integer> BUFFER_SIZE = Option.withDefault(8192);
    /** Called with the number of bytes of each socket read. Defaults to doing nothing. */
    public static final Option<IntConsumer> PROBE_BYTES_READ = Option.of(IntConsumer.class, bytes -> { });
    /** Called with the number of bytes of each socket write. Defaults to doing nothing. */
    public static final Option<IntConsumer> PROBE_BYTES_WRITTEN = Option.of(IntConsumer.class, bytes -> { });
    /** The time after which a stalled write closes the socket. Defaults to unlimited. */
    public static final Option<Duration> WRITE_TIMEOUT = Option.withDefault(Duration.duration("unlimited"));

    /** Only subclasses are instantiated. */
    protected CommonLdapOptions() {
    }
}
