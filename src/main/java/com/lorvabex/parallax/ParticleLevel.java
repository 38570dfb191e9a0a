package com.lorvabex.parallax;

import java.util.Locale;

/** Particle density setting: a percentage that scales the emitters'
    particle counts, from 0 (OFF) to 150 (FULL), capped per emitter. */
final class ParticleLevel {
    static final int OFF = 0, FEW = 40, MEDIUM = 100, FULL = 150;
    static final int MAX_PER_EMITTER = 300;
    static final String PREF = "particles";
    static final String KEY = "ui.particles";

    private ParticleLevel() {}

    /** "off"/"few"/"full"; anything else, including null, is MEDIUM */
    static int percentOf(String v) {
        if (v == null) return MEDIUM;
        switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "off": return OFF;
            case "few": return FEW;
            case "full": return FULL;
            default: return MEDIUM;
        }
    }

    /** base count × percentage, rounded and clamped to [1..MAX] (0 if either is not positive) */
    static int scale(int base, int pct) {
        if (base <= 0 || pct <= 0) return 0;
        // The long product avoids int overflow, and +50 rounds to nearest. For example, 7×40 gives
        // (280+50)/100 = 3, 500×150 gives 750 which is clamped to 300, and 1×40 rounds to 0 which
        // is raised to 1.
        long n = ((long) base * pct + 50) / 100;
        return (int) Math.min(MAX_PER_EMITTER, Math.max(1L, n));
    }

    /**
     * Volatile because it is read from drawing and loader threads while written under the class
     * lock.
     */
    private static volatile int percent = MEDIUM;
    // whether a level has been set since process start
    private static volatile boolean known;

    /** current applied level (set/setIfUnknown maintain it) */
    static int percent() { return percent; }

    static boolean known() { return known; }

    static synchronized void set(String v) {
        percent = percentOf(v); known = true;
    }

    /** applies only if no level has been set yet */
    static synchronized void setIfUnknown(String v) {
        // Once set() has run, later setIfUnknown calls never override it.
        if (known) return;
        percent = percentOf(v); known = true;
    }
}
