package com.braledex.opendj.util;

import java.net.InetSocketAddress;
import java.util.Objects;

import org.braledex.util.Reject;

/** A host name and port; IPv6 addresses are written in brackets, as in {@code [::1]:389}. */
public final class HostPort {
    private final String host;
    private final int port;

    /**
     * Creates a host and port.
     *
     * @param host The host name or address.
     * @param port The port.
     */
    public HostPort(final String host, final int port) {
        Reject.ifNull(host, "host cannot be null");
        Reject.ifTrue(port < 0 || port > 65535, "invalid port: " + port);
        this.host = host;
        this.port = port;
    }

    /**
     * Parses "host:port" ({@code [address]:port} for IPv6).
     *
     * @param hostPort The text to parse.
     * @return The host and port.
     * @throws IllegalArgumentException If the text is not valid.
     */
    public static HostPort valueOf(final String hostPort) {
        Reject.ifNull(hostPort, "hostPort cannot be null");
        final String s = hostPort.trim();
        final int colon = s.lastIndexOf(':');
        Reject.ifTrue(colon <= 0 || colon == s.length() - 1, "invalid host:port '" + hostPort + "'");
        String host = s.substring(0, colon);
        if (host.startsWith("[")) {
            Reject.unless(host.endsWith("]") && host.length() > 2, "invalid host:port '" + hostPort + "'");
            host = host.substring(1, host.length() - 1);
        } else {
            Reject.ifTrue(host.contains(":") || host.contains("]"),
                    "IPv6 addresses must be in brackets: '" + hostPort + "'");
        }
        final int port;
        try {
            port = Integer.parseInt(s.substring(colon + 1));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("invalid port in '" + hostPort + "'", e);
        }
        return new HostPort(host, port);
    }

    /**
     * Returns "host:port" for a socket address.
     *
     * @param address The socket address.
     * @return The text.
     */
    public static String toString(final InetSocketAddress address) {
        return toString(address.getHostString(), address.getPort());
    }

    private static String toString(final String host, final int port) {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }

    /**
     * Returns the host name or address.
     *
     * @return The host.
     */
    public String getHostName() {
        return host;
    }

    /**
     * Returns the port.
     *
     * @return The port.
     */
    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof HostPort && ((HostPort) o).port == port && ((HostPort) o).host.equalsIgnoreCase(host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host.toLowerCase(java.util.Locale.ROOT), port);
    }

    @Override
    public String toString() {
        return toString(host, port);
    }
}
