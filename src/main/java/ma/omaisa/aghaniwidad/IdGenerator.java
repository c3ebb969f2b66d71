package ma.omaisa.aghaniwidad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents made for different
 * tracks do not replace each other.
 */
public final class IdGenerator {
    /**
     * Starts at 1 and resets with the process, so ids are distinct only within one run.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        // Atomic, so callers on different threads never get the same id.
        return next.getAndIncrement();
    }
}
