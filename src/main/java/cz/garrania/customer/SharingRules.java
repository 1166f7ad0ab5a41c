package cz.garrania.customer;

/**
 * Decisions for location sharing, written as plain functions of plain values.
 */
final class SharingRules {

    private SharingRules() {
    }

    enum Phase { NONE, RUNNING, HALTED, STOPPING }

    enum Decision { NOTHING, EXPIRE, HALT, WAIT }

    /** A running session without a heartbeat for this long is halted. */
    static final long SILENT_LIMIT_MS = 10L * 60 * 1000;

    /** The loop never sleeps longer than this while running. */
    static final long ALARM_STEP_MS = 2L * 60 * 1000;

    /**
     * What to do now: nothing without a session, expire once the deadline is reached, halt a running
     * session whose heartbeat is missing or too old, otherwise wait.
     */
    static Decision decide(Phase phase, long now, long expiresAt, long lastHeartbeat, boolean hasHeartbeat) {
        if (phase == Phase.NONE) return Decision.NOTHING;
        // Expiry is checked before the heartbeat, so a session past its deadline expires in every
        // phase but NONE, even if it would also be halted.
        if (now >= expiresAt) return Decision.EXPIRE;
        // The limit is inclusive: a heartbeat at 0 and now at 600000 already halts.
        if (phase == Phase.RUNNING && (!hasHeartbeat || now - lastHeartbeat >= SILENT_LIMIT_MS)) {
            return Decision.HALT;
        }
        return Decision.WAIT;
    }

    /**
     * When the loop should wake next. While running: the earliest of the expiry, the silence limit
     * after the last heartbeat, and {@link #ALARM_STEP_MS} from now. In any other phase only the
     * expiry is due.
     */
    static long nextAlarm(Phase phase, long now, long expiresAt, long lastHeartbeat) {
        if (phase != Phase.RUNNING) return expiresAt;
        long dueHeartbeat = lastHeartbeat + SILENT_LIMIT_MS;
        // Example: now 0, heartbeat 0, expiry later gives min(600000, 120000) = 120000. An overdue
        // heartbeat can yield a time before now.
        return Math.min(Math.min(expiresAt, dueHeartbeat), now + ALARM_STEP_MS);
    }

    /**
     * An https address is always allowed; an http address only when {@code pairingAllowed} is set.
     */
    static boolean addressAllowed(String address, boolean pairingAllowed) {
        // The prefix check is case-sensitive, and null is rejected.
        return address != null
            && (address.startsWith("https://") || (pairingAllowed && address.startsWith("http://")));
    }

    /**
     * Whether the server answered the stop: any status from 200 to 499, except 408 and 429.
     */
    static boolean stopAnswered(int status) {
        return status != 408 && status != 429 && status >= 200 && status < 500;
    }
}
