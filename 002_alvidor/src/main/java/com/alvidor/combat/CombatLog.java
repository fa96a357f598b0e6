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

/**
 * A dedicated, human-readable combat log, written to its own file so it can be read without the
 * rest of the game's log output. Only active while verbose logging is on.
 *
 * <p>Hits, falls, heals, knockouts and other events are written with their numbers — which limb,
 * what type, what it did to the wound.
 *
 * <p>Log location: {@code <game dir>/logs/kenshi_combat.log}
 */
public final class CombatLog {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Up to 19 entries can sit unwritten in the buffer between flushes.
     */
    private static final int FLUSH_EVERY = 20;   // entries between flushes
    private static PrintWriter out;
    /**
     * Set before the open attempt, so a failed open isn't retried on every entry. It is tried
     * again only after verbose is switched off and on.
     */
    private static boolean opened = false;
    private static int unflushed = 0;

    private static void maybeFlush() {
        if (++unflushed >= FLUSH_EVERY) {
            unflushed = 0;
            out.flush();
        }
    }

    private CombatLog() {}

    // ── public API ────────────────────────────────────────────────────────────

    /**
     * Structured combat hit.
     *
     * @param victim      entity name
     * @param attacker    attacker name
     * @param isCut       true if the damage was classified as cut
     * @param limb        the hit limb's name
     * @param rawDmg      raw damage
     * @param armorPts    armour points
     * @param cutOut      cut damage dealt
     * @param bluntOut    blunt damage dealt
     * @param naturalHp   natural HP
     * @param effectiveHp effective HP
     * @param redTot      total red damage
     * @param blood       current blood level
     * @param koSec       KO seconds remaining
     * @param state       state name
     * @param gear        equipped gear summary
     */
    public static synchronized void logHit(
            String victim, String attacker,
            boolean isCut, String limb,
            float rawDmg, float armorPts,
            float cutOut, float bluntOut,
            float naturalHp, float effectiveHp,
            float redTot, float blood,
            int koSec, String state,
            String gear) {
        // Every write calls open() first, so turning verbose off closes the file on the next
        // entry. The methods are synchronized because they share the writer and the flush counter.
        open();
        // The writer is null while verbose is off or after a failed open, and the entry is then
        // dropped.
        if (out == null) return;
        out.printf("[%s] HIT  %-12s  atk=%-20s  C=%s  limb=%-9s  raw=%6.2f arm=%4.1f →cut=%6.2f blk=%6.2f  | nat=%7.2f eff=%7.2f R=%6.2f |  blood=%6.1f  ko=%2ds  st=%-5s  gear=[%s]%n",
                ts(), victim, attacker,
                isCut ? "Y" : "N", limb,
                rawDmg, armorPts, cutOut, bluntOut,
                naturalHp, effectiveHp, redTot,
                blood, koSec, state, gear);
        maybeFlush();
    }

    /** Log a fall hit with the resulting leg values. */
    public static synchronized void logFall(String player, float rawDmg, float rLegGreen, float lLegGreen, float blood) {
        open();
        if (out == null) return;
        out.printf("[%s] FALL %-10s  raw=%5.2f  | R.leg G=%5.2f  L.leg G=%5.2f |  blood=%5.1f%n",
                ts(), player, rawDmg, rLegGreen, lLegGreen, blood);
        maybeFlush();
    }

    /** Log a First-Aid-Kit use. */
    public static synchronized void logFak(String player, String limb, float amount, float cutAfter) {
        open();
        if (out == null) return;
        out.printf("[%s] FAK  %-10s  limb=%-10s  healed=%5.2f  redLeft=%5.2f%n",
                ts(), player, limb, amount, cutAfter);
        maybeFlush();
    }

    /** Log a KO/wake event. */
    public static synchronized void logKo(String player, String event) {
        open();
        if (out == null) return;
        out.printf("[%s] KO   %-10s  %s%n", ts(), player, event);
        maybeFlush();
    }

    /** Generic event. */
    public static synchronized void log(String player, String msg) {
        open();
        if (out == null) return;
        out.printf("[%s] EVT  %-10s  %s%n", ts(), player, msg);
        maybeFlush();
    }

    // ── file management ───────────────────────────────────────────────────────

    private static String ts() { return LocalTime.now().format(FMT); }

    private static void open() {
        if (!KenshiLog.isVerbose()) {
            // Verbose off — make sure the file is closed, and don't write anything.
            if (opened) {
                if (out != null) { out.flush(); out.close(); out = null; }
                opened = false;
            }
            return;
        }
        if (opened) return;
        opened = true;
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            dir.toFile().mkdirs();
            File file = dir.resolve("kenshi_combat.log").toFile();
            // append=false → overwrite the file each time it is opened
            out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
            out.println("=== AlviDor Combat Log — session start ===");
            out.println("[time   ] type player      ...details...");
            out.println("─".repeat(110));
            // The header is flushed at once, so a session start shows even before the first 20
            // entries.
            out.flush();
        } catch (IOException ignored) {}
    }
}
