/*
 * Writes combat events to a log file in the game directory's logs folder, one formatted line per
 * hit, fall, first-aid heal, knockout transition or generic event. Every public method is
 * synchronized, calls open() first and returns at once when there is no writer, so nothing is
 * written while the verbose switch is off. open() creates the file on the first call after verbose
 * turns on, overwriting any earlier file, and closes it when verbose turns off. Lines are flushed
 * in batches through maybeFlush.
 */
package com.alvidor.combat;

import com.alvidor.KenshiLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraftforge.fml.loading.FMLPaths;

public final class CombatLog {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Lines written between flushes, so up to 19 recent lines can sit in the buffer until the next
     * flush or close.
     */
    private static final int FLUSH_EVERY = 20;
    private static PrintWriter out;
    /**
     * Marks that opening was attempted, not that it worked: after an IOException out stays null
     * and no retry happens until verbose is switched off and on again.
     */
    private static boolean opened = false;
    private static int unflushed = 0;
    private static void maybeFlush() {
        // Dereferences out, so callers must check out == null before calling it, as every logger
        // here does.
        if (++unflushed >= FLUSH_EVERY) { unflushed = 0; out.flush(); }
    }
    private CombatLog() {}

    // ── Hit log — one line per hit ──────────────────────────────────────────
    public static synchronized void logHit(String victim, String attacker,
            boolean isCut, String limb,
            float rawDmg, float armorPts, float cutOut, float bluntOut,
            float naturalHp, float effectiveHp, float redTot,
            float blood, int koSec, String state, String gear) {
        open(); if (out == null) return;
        // Fixed-width fields keep columns aligned from line to line; the cut flag prints as Y or
        // N.
        out.printf("[%s] HIT  %-12s  atk=%-20s  C=%s  limb=%-9s  raw=%6.2f arm=%4.1f →cut=%6.2f blk=%6.2f  | nat=%7.2f eff=%7.2f R=%6.2f |  blood=%6.1f  ko=%2ds  st=%-5s  gear=[%s]%n",
            ts(), victim, attacker, isCut ? "Y" : "N", limb,
            rawDmg, armorPts, cutOut, bluntOut,
            naturalHp, effectiveHp, redTot,
            blood, koSec, state, gear);
        maybeFlush();
    }

    // ── Fall damage ─────────────────────────────────────────────────────────
    public static synchronized void logFall(String player, float rawDmg,
            float rLegGreen, float lLegGreen, float blood) {
        open(); if (out == null) return;
        out.printf("[%s] FALL %-10s  raw=%5.2f  | R.leg G=%5.2f  L.leg G=%5.2f |  blood=%5.1f%n",
            ts(), player, rawDmg, rLegGreen, lLegGreen, blood);
        maybeFlush();
    }

    // ── First-aid kit log — one line per heal ───────────────────────────────
    public static synchronized void logFak(String player, String limb,
            float amount, float cutAfter) {
        open(); if (out == null) return;
        out.printf("[%s] FAK  %-10s  limb=%-10s  healed=%5.2f  redLeft=%5.2f%n",
            ts(), player, limb, amount, cutAfter);
        maybeFlush();
    }

    // ── KO / medical transitions — one line per state change ───────────────
    public static synchronized void logKo(String player, String event) {
        open(); if (out == null) return;
        out.printf("[%s] KO   %-10s  %s%n", ts(), player, event);
        maybeFlush();
    }

    // Generic event
    public static synchronized void log(String player, String msg) {
        open(); if (out == null) return;
        out.printf("[%s] EVT  %-10s  %s%n", ts(), player, msg);
        maybeFlush();
    }

    /**
     * Wall-clock time to the second, not game ticks.
     */
    private static String ts() {
        return LocalTime.now().format(FMT);
    }

    private static void open() {
        // Combat log is gated behind the AlviDor verbose switch. When
        // off, ensure the file is flushed + closed (frees the handle on toggle
        // off) and every log method no-ops via `out == null`.
        if (!KenshiLog.isVerbose()) {
            if (opened) {
                if (out != null) { out.flush(); out.close(); out = null; }
                // Clearing the flag lets the next call with verbose on reopen the file, which
                // overwrites it and starts a new session header.
                opened = false;
            }
            return;
        }
        if (opened) return;
        opened = true;
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            // The mkdirs result is ignored; if the folder cannot be made, the FileWriter throws
            // and the exception is swallowed below.
            dir.toFile().mkdirs();
            File file = dir.resolve("kenshi_combat.log").toFile();
            out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
            out.println("=== AlviDor Combat Log — session start ===");
            out.println("[time   ] type player      ...details...");
            out.println("─".repeat(110));
            out.flush();
        } catch (IOException ignored) {}
    }
}
