package cloud.torviria.HajarBoussak;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out fresh ids, e.g. PendingIntent request codes that must not collide.
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Starts at 1. Ids are unique only within one process run, and wrap to negative after
        // Integer.MAX_VALUE calls.
        return NEXT.incrementAndGet();
    }
}
