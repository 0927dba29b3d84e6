package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.CompletableEmitter;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.util.Pair;

/**
 * State machine which serializes access to the underlying socket write. The socket packet writer is called only once
 * the previous packet has been sent which allows data encryption, compression, etc. to be performed just before writing
 * to the socket. This ensures that {@link javax.net.ssl.SSLEngine#wrap(ByteBuffer, ByteBuffer)} is called at the right
 * time.
 */
final class SerializedWriteQueue {
    private final Runnable packetWriter;
    private final Queue<Pair<ByteBuffer, CompletableEmitter>> writeQueue = new ConcurrentLinkedQueue<>();
    static final int MAX_PREFETCH = 32;
    private final ByteBuffer[] drainedPackets = new ByteBuffer[MAX_PREFETCH];
    private final CompletableEmitter[] drainedSubscribers = new CompletableEmitter[MAX_PREFETCH];
    private int drainedCount;
    /** Used to ensure that only one thread at a time dispatches to the subscriber. */
    private final AtomicInteger wip = new AtomicInteger();
    @GuardedBy("wip")
    private boolean isWriteInProgress;
    private boolean finishedWriteWithOnComplete;
    private boolean finishedWriteWithOnError;

    SerializedWriteQueue(Runnable packetWriter) {
        this.packetWriter = packetWriter;
    }

    /** Called by an application thread to submit data to be written to the socket. */
    void submit(ByteBuffer packet, CompletableEmitter subscriber) {
        writeQueue.offer(Pair.of(packet, subscriber));
        drain();
    }

    /** Starts writing the next batch of queued packets unless a write is already in progress. */
    private void drain() {
        // Only the caller that raises wip from 0 drains. Any other caller just adds to the count,
        // and the active drainer sees it and loops again, so no submit or finishWrite is lost.
        if (wip.getAndIncrement() != 0) { // Work in progress, the current packets have not been written
            return;
        }
        // Counts the requests this pass has covered. Subtracting it leaves any that arrived
        // meanwhile, and the loop repeats until none are left.
        int missed = 1;
        do {
            // While a batch is in flight, new packets stay queued. finishWrite clears the flag and
            // drains again.
            if (!isWriteInProgress) { // Get a batch to write
                drainedCount = 0;
                // At most MAX_PREFETCH packets go in one batch, e.g. 40 queued gives 32 now and 8
                // on the next pass.
                for (; drainedCount < MAX_PREFETCH; drainedCount++) { // Get a batch to write
                    final var next = writeQueue.poll();
                    if (next == null) {
                        break;
                    }
                    drainedPackets[drainedCount] = next.getFirst();
                    drainedSubscribers[drainedCount] = next.getSecond();
                }
                if (drainedCount > 0) {
                    // Reset for each batch so that a second completion of the same batch is logged
                    // as spurious.
                    finishedWriteWithOnComplete = finishedWriteWithOnError = false;
                    isWriteInProgress = true;
                    // This runs while wip is held. If the write completes synchronously,
                    // finishWrite only bumps wip, and this loop picks up the next batch without
                    // recursing.
                    packetWriter.run();
                }
            }
            missed = wip.addAndGet(-missed);
        } while (missed != 0);
    }

    /** Returns the drained packets. Note: this array is a reference to an internal array and must not be modified. */
    ByteBuffer[] getDrainedPackets() {
        // Only the first getDrainedCount() entries belong to the current batch.
        return drainedPackets;
    }

    int getDrainedCount() {
        return drainedCount;
    }

    /** Called by the socket write completion observer. */
    void onComplete() {
        logSpuriousCompletions("onComplete()");
        finishedWriteWithOnComplete = true;
        for (int i = 0; i < drainedCount; i++) {
            onComplete(i);
        }
        finishWrite();
    }

    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    private void logSpuriousCompletions(String method) {
        // Spurious means there is no batch, the batch is already finished, or no write is in
        // flight.
        if (drainedCount == 0 || finishedWriteWithOnError || finishedWriteWithOnComplete || !isWriteInProgress) {
            logState(method);
        }
    }

    private void logState(String method) {
        // The exception is never thrown; it only records the caller's stack in the log.
        logger.error(LocalizableMessage.raw(
                "Unexpected invocation of %s: drainedCount=%s, finishedWriteWithOnError=%s, finishedWriteWithOnComplete=%s, isWriteInProgress=%s, stack=%s",
                method,
                drainedCount,
                finishedWriteWithOnError,
                finishedWriteWithOnComplete,
                isWriteInProgress,
                new RuntimeException()));
    }

    /** Exposed for optimization of the socket completion observer. */
    void onComplete(int i) {
        final var subscriber = drainedSubscribers[i];
        if(subscriber == null) {
            logState("onComplete(" + i + ")");
            return;
        }
        subscriber.onComplete();
        // Clearing the slot drops the references and makes a repeated completion of this index hit
        // the null check above.
        drainedSubscribers[i] = null;
        drainedPackets[i] = null;
    }

    /** Called by the socket write completion observer on error. */
    void tryOnError(Throwable t) {
        logSpuriousCompletions("tryOnError(Throwable)");
        finishedWriteWithOnError = true;
        for (int i = 0; i < drainedCount; i++) {
            tryOnError(i, t);
        }
        finishWrite();
    }

    /** Exposed for optimization of the socket completion observer. */
    void tryOnError(int i, Throwable t) {
        final var subscriber = drainedSubscribers[i];
        if (subscriber == null) {
            logState("tryOnError(" + i + ", Throwable)");
            return;
        }
        // The slot is cleared only if the emitter accepted the error; otherwise it is left as it
        // is.
        if (subscriber.tryOnError(t)) {
            drainedSubscribers[i] = null;
            drainedPackets[i] = null;
        }
    }

    /**
     * Called by the completion observer to resume the writing of packets. This is used by both the
     * {@link #onComplete()} and {@link #tryOnError(Throwable)} methods.
     */
    void finishWrite() {
        // Release the current batch.
        isWriteInProgress = false;
        drain();
    }
}
