/*
 * Measures client frame cost while switched on. Callers bracket work with begin and one of the end
 * methods, which add elapsed nanoseconds to named slots for the current frame. Render tick
 * handlers time the render pass, and client tick handlers collect tick time between frames. The
 * render end handler splits each frame into render, tick and other time, folds slot totals into a
 * one-second window, and publishes a Snapshot through snapshot(). Slow frames and, every 30
 * seconds, a typical-frame summary are logged. Apart from the flag and the snapshot, all of these
 * methods share plain static fields without locking.
 */
package com.alvidor.client.diag;

import com.alvidor.AlviDor;
import com.alvidor.client.lod.EntityOcclusion;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FrameProfiler {

    private FrameProfiler() { }

    /**
     * Volatile so every thread calling begin or add sees changes made by setOn; while false, begin
     * hands out 0 and add ignores everything.
     */
    private static volatile boolean on;

    public static boolean isOn() { return on; }

    /**
     * Turning off clears the slots, the published snapshot and all frame and window accumulators,
     * so turning on again starts a fresh window; lastSlowLogMs and lastSummaryMs keep their
     * values.
     */
    public static void setOn(boolean value) {
        on = value;
        if (!value) {
            SLOTS.clear();
            snapshot = null;
            resetWindow();
            windowStartMs = 0L;
            frameStartNs = 0L;
            lastEndNs = 0L;
            pendingTickMs = 0.0;
        }
    }

    /**
     * A counted frame longer than 33 ms is logged as slow, at most once per five-second cooldown;
     * TOP_N caps how many slots each report names.
     */
    private static final double SLOW_FRAME_MS = 33.0;
    private static final long SLOW_LOG_COOLDOWN_MS = 5_000L;
    private static final int TOP_N = 8;


    /**
     * Per-name accumulator: frameNs and frameCalls cover the current frame and move into winNs and
     * winCalls when a counted frame ends. Inner slots are listed but left out of the ourMs total.
     */
    private static final class Slot {
        final String name;
        final boolean inner;
        long frameNs;
        int frameCalls;
        long winNs;
        int winCalls;

        Slot(String name, boolean inner) {
            this.name = name;
            this.inner = inner;
        }
    }

    /**
     * Insertion-ordered; a slot is created on the first add for its name and stays until
     * setOn(false), so its window fields keep being reset even after it stops being timed.
     */
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>();

    private static long frameStartNs;

    private static long windowStartMs;
    private static int windowFrames;
    private static double windowSumMs;
    private static double windowMaxMs;
    private static long lastSlowLogMs;

    /**
     * lastEndNs marks the end of the previous counted frame, with 0 meaning none; pendingTickMs
     * gathers client tick time since then and is consumed by the next counted frame.
     */
    private static long lastEndNs;
    private static long tickStartNs;
    private static double pendingTickMs;
    private static double windowRenderMs;
    private static double windowTickMs;
    private static double windowOtherMs;

    /**
     * Last completed window, replaced whole about once a second; volatile so readers of snapshot()
     * get a fully built record.
     */
    private static volatile Snapshot snapshot;


    /**
     * Returns 0 when off, and every end path treats 0 as "not started", so a begin taken while off
     * is never recorded.
     */
    public static long begin() {
        return on ? System.nanoTime() : 0L;
    }

    public static void end(String name, long startNs) {
        add(name, startNs, false);
    }

    public static void endInner(String name, long startNs) {
        add(name, startNs, true);
    }

    /**
     * Names the slot after the owner's class through NAME_BY_CLASS and always records it as inner.
     */
    public static void endOf(Object owner, long startNs) {
        if (startNs == 0L) return;
        endInner(NAME_BY_CLASS.get(owner.getClass()), startNs);
    }

    /**
     * Each render of the wrapped overlay is timed under "HUD:" plus id as an outer slot, so it
     * counts toward ourMs; the slot string is built once, not per frame.
     */
    public static IGuiOverlay gui(String id, IGuiOverlay inner) {
        final String slot = "HUD:" + id;
        return (gui, graphics, partialTick, w, h) -> {
            long t = begin();
            inner.render(gui, graphics, partialTick, w, h);
            end(slot, t);
        };
    }

    /**
     * Cached per class; anonymous classes have an empty simple name, so they fall back to the full
     * class name.
     */
    private static final ClassValue<String> NAME_BY_CLASS = new ClassValue<>() {
        @Override protected String computeValue(Class<?> type) {
            String n = type.getSimpleName();
            return n.isEmpty() ? type.getName() : n;
        }
    };

    /**
     * Holds a single pending entity measurement: Pre sets it and Post consumes it, so only one
     * living-entity render can be timed at a time.
     */
    private static long entityStartNs;
    private static String entitySlot;

    /**
     * Checks on again because profiling may have been switched off between begin and end; elapsed
     * time is taken at this call, so the end method must follow the timed work directly.
     */
    private static void add(String name, long startNs, boolean inner) {
        if (startNs == 0L || !on) return;
        Slot s = SLOTS.get(name);
        if (s == null) SLOTS.put(name, s = new Slot(name, inner));
        s.frameNs += System.nanoTime() - startNs;
        s.frameCalls++;
    }


    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderTickStart(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START && on) {
            frameStartNs = System.nanoTime();
        }
    }

    /**
     * Lowest priority so the render span includes the other handlers of this event; a frameStartNs
     * of 0 means no start was seen while on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTickEnd(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !on || frameStartNs == 0L) return;
        double renderMs = (System.nanoTime() - frameStartNs) / 1e6;
        frameStartNs = 0L;
        Minecraft mc = Minecraft.m_91087_();
        // Paused or unfocused frames are not counted
        boolean countedFrame = !mc.m_91104_() && mc.m_91302_();
        // An uncounted frame discards its slot time and pending tick time and clears lastEndNs, so
        // the next counted frame does not measure its loop time across the gap.
        if (!countedFrame) {
            dropFrame();
            lastEndNs = 0L;
            pendingTickMs = 0.0;
            return;
        }
        long endNs = System.nanoTime();
        // Loop time runs from the previous counted frame's end to this one, or uses render time
        // when there is no previous end. Example: loop 20, render 12 and tick 5 ms give other 3
        // ms; with tick 10 ms the -2 is clamped to 0.
        double loopMs = lastEndNs == 0L ? renderMs : (endNs - lastEndNs) / 1e6;
        lastEndNs = endNs;
        double tickMs = pendingTickMs;
        pendingTickMs = 0.0;
        double otherMs = Math.max(0.0, loopMs - renderMs - tickMs);
        windowRenderMs += renderMs;
        windowTickMs += tickMs;
        windowOtherMs += otherMs;
        double frameMs = loopMs;

        long now = System.currentTimeMillis();
        // frameReport reads the per-frame slot fields, so it must run before the loop below moves
        // them into the window and zeroes them.
        if (frameMs > SLOW_FRAME_MS && now - lastSlowLogMs > SLOW_LOG_COOLDOWN_MS) {
            lastSlowLogMs = now;
            AlviDor.LOGGER.warn(
                    "[FrameProfiler] SLOW FRAME: {} мс (рендер {} + тик {} + прочее {}) — {}",
                    String.format(Locale.ROOT, "%.1f", frameMs),
                    String.format(Locale.ROOT, "%.1f", renderMs),
                    String.format(Locale.ROOT, "%.1f", tickMs),
                    String.format(Locale.ROOT, "%.1f", otherMs),
                    frameReport());
        }
        windowFrames++;
        windowSumMs += frameMs;
        if (frameMs > windowMaxMs) windowMaxMs = frameMs;
        for (Slot s : SLOTS.values()) {
            s.winNs += s.frameNs;
            s.winCalls += s.frameCalls;
            s.frameNs = 0;
            s.frameCalls = 0;
        }
        // The first counted frame only starts the clock. Once a second has passed, the window
        // becomes a Snapshot, is cleared and restarted at now, and the summary log is considered.
        if (windowStartMs == 0L) {
            windowStartMs = now;
        } else if (now - windowStartMs >= 1000L) {
            snapshot = buildSnapshot(now - windowStartMs);
            resetWindow();
            windowStartMs = now;
            maybeLogSummary(now);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START && on) {
            tickStartNs = System.nanoTime();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTickEnd(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && on && tickStartNs != 0L) {
            // Adds rather than overwrites because several client ticks can end between two render
            // ends; the tickStartNs check skips a tick whose start was not seen while on.
            pendingTickMs += (System.nanoTime() - tickStartNs) / 1e6;
            tickStartNs = 0L;
        }
    }

    /**
     * Throws away the current frame's slot time without touching the window totals.
     */
    private static void dropFrame() {
        for (Slot s : SLOTS.values()) {
            s.frameNs = 0;
            s.frameCalls = 0;
        }
    }

    private static final long SUMMARY_INTERVAL_MS = 30_000L;
    private static long lastSummaryMs;

    /**
     * Logs at most once per 30 seconds from the latest snapshot; lastSummaryMs starts at 0, so the
     * first completed window is logged.
     */
    private static void maybeLogSummary(long now) {
        if (now - lastSummaryMs < SUMMARY_INTERVAL_MS) return;
        lastSummaryMs = now;
        Snapshot s = snapshot;
        if (s == null) return;
        StringBuilder sb = new StringBuilder(
                String.format(Locale.ROOT,
                        "%.0f FPS, кадр %.1f мс (рендер %.1f + тик %.1f + прочее %.1f, худший %.1f) — наш вклад %.1f мс | %s",
                        s.fps(), s.frameAvgMs(), s.renderMs(), s.tickMs(), s.otherMs(),
                        s.frameMaxMs(), s.ourMs(), s.world()));
        String sep = "; ";
        for (Entry e : s.entries()) {
            sb.append(sep).append(String.format(Locale.ROOT, "%s %.2f (×%.0f)",
                    e.name(), e.msPerFrame(), e.callsPerFrame()));
            sep = ", ";
        }
        AlviDor.LOGGER.warn("[FrameProfiler] ТИПИЧНЫЙ КАДР: {}", sb);
    }

    /**
     * Describes only the frame in progress: ourMs sums outer slots, and the list shows slots by
     * descending frame time, stopping at the first empty slot or after TOP_N entries.
     */
    private static String frameReport() {
        double ourMs = 0;
        List<Slot> worst = new ArrayList<>(SLOTS.values());
        for (Slot s : worst) if (!s.inner) ourMs += s.frameNs / 1e6;
        worst.sort(Comparator.<Slot, Long>comparing(s -> s.frameNs).reversed());
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "наш вклад %.1f мс", ourMs));
        String sep = "; худшие: ";
        int shown = 0;
        for (Slot s : worst) {
            if (s.frameNs <= 0 || shown++ >= TOP_N) break;
            sb.append(sep).append(String.format(Locale.ROOT, "%s %.1f (×%d)",
                    s.name, s.frameNs / 1e6, s.frameCalls));
            sep = ", ";
        }
        return sb.toString();
    }

    private static Snapshot buildSnapshot(long windowMs) {
        // At least 1 so an empty window cannot divide by zero. Per-frame values are window totals
        // over frames: 120 ms in one slot over 60 frames gives 2.00 ms, and 60 frames in a 1000 ms
        // window give 60 FPS.
        int frames = Math.max(1, windowFrames);
        double ourMs = 0;
        List<Slot> sorted = new ArrayList<>(SLOTS.values());
        for (Slot s : sorted) if (!s.inner) ourMs += s.winNs / 1e6 / frames;
        sorted.sort(Comparator.<Slot, Long>comparing(s -> s.winNs).reversed());

        List<Entry> entries = new ArrayList<>(TOP_N);
        for (Slot s : sorted) {
            if (s.winNs <= 0 || entries.size() >= TOP_N) break;
            entries.add(new Entry(s.name, s.inner, s.winNs / 1e6 / frames,
                    (double) s.winCalls / frames));
        }
        return new Snapshot(
                frames * 1000.0 / Math.max(1L, windowMs),
                windowSumMs / frames, windowMaxMs,
                windowRenderMs / frames, windowTickMs / frames, windowOtherMs / frames, ourMs,
                entries, worldCensus());
    }

    /**
     * Counts the entities from mc.f_91073_.m_104735_() by class name and lists the four most
     * numerous. The closing parenthesis is added only when at least one name was written, because
     * sep changes only then. It then appends the count from f_91061_ and, when positive,
     * EntityOcclusion.hiddenLastFrame().
     */
    private static String worldCensus() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return "мир не загружен";
        Map<String, int[]> byType = new HashMap<>();
        int total = 0;
        for (Entity e : mc.f_91073_.m_104735_()) {
            total++;
            byType.computeIfAbsent(NAME_BY_CLASS.get(e.getClass()), k -> new int[1])[0]++;
        }
        List<Map.Entry<String, int[]>> top = new ArrayList<>(byType.entrySet());
        top.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder sb = new StringBuilder("сущностей ").append(total);
        String sep = " (";
        for (int i = 0; i < Math.min(4, top.size()); i++) {
            sb.append(sep).append(top.get(i).getKey()).append(' ').append(top.get(i).getValue()[0]);
            sep = ", ";
        }
        if (sep.equals(", ")) sb.append(')');
        sb.append(", частиц ").append(mc.f_91061_.m_107403_());
        int hidden = EntityOcclusion.hiddenLastFrame();
        if (hidden > 0) sb.append(", скрыто стенами ").append(hidden);
        return sb.toString();
    }

    /**
     * Clears window totals only; the caller sets windowStartMs.
     */
    private static void resetWindow() {
        windowFrames = 0;
        windowSumMs = 0.0;
        windowMaxMs = 0.0;
        windowOtherMs = 0.0;
        windowTickMs = 0.0;
        windowRenderMs = 0.0;
        for (Slot s : SLOTS.values()) { s.winNs = 0; s.winCalls = 0; }
    }

    /**
     * Pre runs at highest priority and Post at lowest, so the span covers the other listeners too;
     * an untimed entity leaves entityStartNs at 0, so Post records nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!on) return;
        entitySlot = slotForEntity(event.getEntity());
        entityStartNs = entitySlot == null ? 0L : System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // Does not check on itself; add drops the measurement if profiling was switched off in
        // between.
        if (entityStartNs != 0L && entitySlot != null) {
            end(entitySlot, entityStartNs);
            entityStartNs = 0L;
            entitySlot = null;
        }
    }

    // Only our mobs and players get their own slot; other entities are not timed
    private static String slotForEntity(LivingEntity e) {
        if (e instanceof KenshiMobBase) return "наши мобы";
        if (e instanceof Player) return "игроки";
        return null;
    }

    public record Snapshot(double fps, double frameAvgMs, double frameMaxMs,
                           double renderMs, double tickMs, double otherMs, double ourMs,
                           List<Entry> entries, String world) { }

    /**
     * callsPerFrame is the window's calls divided by frames, so 0.5 means the slot ran on every
     * other frame on average.
     */
    public record Entry(String name, boolean inner, double msPerFrame, double callsPerFrame) { }

    /**
     * Null until the first full window after switching on, and again after switching off.
     */
    public static Snapshot snapshot() { return snapshot; }
}
