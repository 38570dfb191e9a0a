package com.lorvabex.parallax;

/** Decides whether a stats id may be sent, pure over its inputs so it is testable.
 *  Non-null return = the install id to send. */
final class StatsPing {

    static final String HEADER = "X-PX-A";
    static final String K_AID = "ui.aid";
    static final String K_STATS = "ui.stats";
    static final String K_OWN = "ui.own";

    private StatsPing() {}

    /**
     * Every check must pass; any failure returns null and nothing is sent.
     */
    static String id(boolean statsOn, String stats, String own, String aid) {
        if (!statsOn) return null;
        if ("off".equals(stats)) return null; // opted out
        // Any non-empty own value suppresses the id.
        if (own != null && !own.isEmpty()) return null;
        // Only 16-32 lowercase hex characters are accepted.
        if (aid == null || !aid.matches("[a-f0-9]{16,32}")) return null;
        return aid;
    }
}
