package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

/** Helpers shared by the client implementations. */
final class Utils {

    /**
     * Uses the socket emitted by the provided single and closes it once the flow ends or is cancelled.
     *
     * @param <S> The type of the socket.
     * @param <R> The type of the elements.
     * @param socket The single emitting the socket.
     * @param function The function using the socket.
     * @return The flow returned by the function.
     */
    static <S extends LdapClientSocket, R> Flowable<R> tryWith(final Single<S> socket,
            final Function<S, Flowable<R>> function) {
        return socket.flatMapPublisher(s -> Flowable.using(() -> s, function, LdapClientSocket::close, false));
    }

    /**
     * Uses the socket emitted by the provided single and closes it once the result is known or cancelled.
     *
     * @param <S> The type of the socket.
     * @param <R> The type of the result.
     * @param socket The single emitting the socket.
     * @param function The function using the socket.
     * @return The single returned by the function.
     */
    static <S extends LdapClientSocket, R> Single<R> tryWithSingle(final Single<S> socket,
            final Function<S, Single<R>> function) {
        return socket.flatMap(s -> Single.using(() -> s, function, LdapClientSocket::close, false));
    }

    private Utils() {
    }
}
