package com.alvidor.client.diag;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Замер кадра по слотам: время верхнеуровневых слотов складывается в «наш вклад»,
 * внутренние разрезы ({@code inner}) в эту сумму НЕ входят (они уже внутри
 * верхнеуровневых — иначе двойной счёт). Показывает время в мс/кадр и число вызовов/кадр.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FrameProfiler {

    private FrameProfiler() {}

    // ═══════ СОСТОЯНИЕ ═══════

    private static volatile boolean on;

    public static boolean isOn() { return on; }

    /**
     * Starts at -1 while gcCount() is never negative, so the first measured frame always reports a
     * GC.
     */
    private static long lastGc = -1;
    private static int spikes;

    /** Число рывков кадра с прошлого вызова; счётчик сбрасывается. */
    public static int takeSpikes() { int s = spikes; spikes = 0; return s; }

    /** Суммарное число сборок мусора JVM; смена между кадрами — была сборка. */
    private static long gcCount() {
        long n = 0;
        for (java.lang.management.GarbageCollectorMXBean b
                : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector reports -1 when its count is undefined; clamping keeps that from
            // lowering the total.
            n += Math.max(0, b.getCollectionCount());
        }
        return n;
    }

    /** Имя вкладки → её накопитель (стабильный insertion-order, без пересортировок). */
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>();

    /** Один слот на имя вкладки (НЕ создаётся заранее — в списке только реально
     * сработавшие вкладки). {@code inner} — разрез внутри вкладки. */
    private static final class Slot {
        final String name;
        final boolean inner;
        long frameNs;     // за кадр
        int frameCalls;
        long winNs;       // за окно
        int winCalls;

        Slot(String name, boolean inner) { this.name = name; this.inner = inner; }
    }

    // Кадр: замер отрисовки + реальная дельта между кадрами.
    private static long frameStartNs;
    private static long windowStartMs;
    private static int windowFrames;
    private static double windowSumMs;
    private static double windowMaxMs;
    /** Антиспам лога медленных кадров (> 33 мс). */
    private static long lastSlowLogMs;
    /** Конец прошлого кадра в нс — для реальной дельты между кадрами. */
    private static long lastEndNs;
    /** Начало текущего клиент-тика в нс. */
    private static long tickStartNs;
    /** Время клиент-тиков, случившихся с прошлого кадра, мс — вычитаем из остатка. */
    private static double pendingTickMs;

    /** Аккумулируемая компонент-разбивка окна (усредняется по кадрам). */
    private static double windowRenderMs;
    private static double windowTickMs;
    private static double windowOtherMs;

    /** Готовая последняя метрика (читают ClientRecording и {@link #snapshot()}). */
    private static volatile Snapshot snapshot;
    /** Скользящее среднее мс/кадр — база для детектора рывков. */
    private static double avgFrameMs;
    private static long lastSpikeLogMs;

    /**
     * Switching off drops all slots, the snapshot and the window, so the next switch-on starts a
     * new window from an empty slot list.
     */
    public static void setOn(boolean value) {
        on = value;
        if (!value) {
            SLOTS.clear();
            snapshot = null;
            resetWindow();
            windowStartMs = 0;
            frameStartNs = 0;
            lastEndNs = 0;
            pendingTickMs = 0;
        }
    }

    // ═══════ СНЯТИЕ СРЕЗОВ (только пока профилятор включён) ═══════

    /** Старт замера; 0 если выключено (тогда {@link #end} ничего не делает). */
    public static long begin() { return on ? System.nanoTime() : 0L; }

    /** Верхнеуровневая вкладка: её время входит в «наш вклад». */
    public static void end(String name, long startNs) { add(name, startNs, false); }

    /** Внутренний разрез → только отдельная строка ×N (в сумму не идёт — без двойного счёта). */
    public static void endInner(String name, long startNs) { add(name, startNs, true); }

    /** Завершает внутренний замер под простым именем класса владельца. */
    public static void endOf(Object owner, long startNs) {
        // 0 comes from begin() while off; bail out before the class-name lookup.
        if (startNs == 0L) return;
        endInner(NAME_BY_CLASS.get(owner.getClass()), startNs);
    }

    /** Оборачивает HUD-оверлей, замеряя его под слотом «HUD:id». */
    public static net.minecraftforge.client.gui.overlay.IGuiOverlay gui(String id, net.minecraftforge.client.gui.overlay.IGuiOverlay inner) {
        final String slot = "HUD:" + id;
        return (gui, g, pt, w, h) -> {
            long t = begin();
            inner.render(gui, g, pt, w, h);
            end(slot, t);
        };
    }

    /** {@code getSimpleName()} считается ОДИН раз на класс, не на событие. */
    private static final ClassValue<String> NAME_BY_CLASS = new ClassValue<>() {
        @Override protected String computeValue(Class<?> type) {
            String n = type.getSimpleName();
            // Anonymous and lambda classes have an empty simple name; fall back to the binary name
            // so the slot is not named "".
            return n.isEmpty() ? type.getName() : n;
        }
    };

    private static void add(String name, long startNs, boolean inner) {
        // on is checked again: the profiler may have been switched off between begin() and end(),
        // and a slot must not reappear after SLOTS.clear().
        if (startNs == 0L || !on) return;
        Slot s = SLOTS.get(name);
        // A slot's inner flag is fixed by the first call under that name; later calls with the
        // other flag still add to it.
        if (s == null) SLOTS.put(name, s = new Slot(name, inner));
        s.frameNs += System.nanoTime() - startNs;
        s.frameCalls++;
    }

    // ═══════ КАДР И ПЕРИОДИЧЕСКИЙ ИТОГ В КЛИЕНТ-ЛОГ ═══════

    /** Периодичность итога в лог: 30 с. */
    private static final long SUMMARY_INTERVAL_MS = 30_000;
    private static long lastSummaryMs;

    /** Начало замера кадра. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderTickStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !on) return;
        frameStartNs = System.nanoTime();
    }

    /**
     * Конец замера кадра. Кадр — реальное время между концами соседних кадров;
     * разбивка — отрисовка, клиент-тики и прочее. В паузе или без фокуса окна
     * кадр отбрасывается.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTickEnd(TickEvent.RenderTickEvent event) {
        // frameStartNs == 0 skips an END that had no START while on, e.g. when switched on
        // mid-frame.
        if (event.phase != TickEvent.Phase.END || !on || frameStartNs == 0L) return;
        double renderMs = (System.nanoTime() - frameStartNs) / 1e6; // только отрисовка
        // Cleared so a second END without a new START is ignored.
        frameStartNs = 0;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // В паузе или без фокуса окна кадр не учитывается.
        if (mc.m_91104_() || !mc.m_91302_()) { dropFrame(); return; }
        long endNs = System.nanoTime();
        // The first frame has no previous end, so the render time alone stands in for the loop
        // delta.
        double loopMs = lastEndNs == 0 ? renderMs : (endNs - lastEndNs) / 1e6;
        lastEndNs = endNs;
        // Разбивка: время тиков с прошлого кадра и прочее — всё, что не попало
        // ни в замер отрисовки, ни в замер тиков.
        double tickMs = pendingTickMs; pendingTickMs = 0;
        // Clamped at 0: on the first frame loopMs equals renderMs, so any tick time would make the
        // remainder negative.
        double otherMs = Math.max(0, loopMs - renderMs - tickMs);
        windowRenderMs += renderMs;
        windowTickMs += tickMs;
        windowOtherMs += otherMs;
        double frameMs = loopMs;  // дальше кадр — реальная дельта между кадрами

        // Рывок: кадр дольше 25 мс и в 2.2 раза дольше среднего; в лог — разбор
        // и признак сборки мусора, не чаще раза в 500 мс.
        long nowMs = System.currentTimeMillis();
        long gc = gcCount();
        // Any change in the total since the previous frame counts, whichever collector ran.
        boolean gcHit = gc != lastGc;
        lastGc = gc;
        // Tested against the average before it is updated, so a spike does not raise its own
        // threshold. avg 10 ms → threshold max(25, 22) = 25 ms; avg 20 ms → 44 ms. avgFrameMs > 0
        // skips the first frame.
        if (avgFrameMs > 0 && frameMs > Math.max(25, avgFrameMs * 2.2) && nowMs - lastSpikeLogMs > 500) {
            lastSpikeLogMs = nowMs;
            spikes++;
            AlviDor.LOGGER.warn("[FrameProfiler] РЫВОК: {} мс при обычных {} (рендер {} + тик {} + прочее {}){} - {}",
                    String.format(Locale.ROOT, "%.1f", frameMs), String.format(Locale.ROOT, "%.1f", avgFrameMs),
                    String.format(Locale.ROOT, "%.1f", renderMs), String.format(Locale.ROOT, "%.1f", tickMs), String.format(Locale.ROOT, "%.1f", otherMs),
                    gcHit ? " · СБОРКА МУСОРА" : "", frameReport());
        }
        // Скользящее среднее мс/кадр; выброс обрезается до ×3 от среднего.
        avgFrameMs = avgFrameMs <= 0 ? frameMs : avgFrameMs + (Math.min(frameMs, avgFrameMs * 3) - avgFrameMs) * 0.05;
        // Медленный кадр (> 33 мс): разбор в лог, антиспам 5 с.
        if (frameMs > 33 && nowMs - lastSlowLogMs > 5000) {
            lastSlowLogMs = nowMs;
            AlviDor.LOGGER.warn("[FrameProfiler] SLOW FRAME: {} мс (рендер {} + тик {} + прочее {}) - {}",
                    String.format(Locale.ROOT, "%.1f", frameMs), String.format(Locale.ROOT, "%.1f", renderMs), String.format(Locale.ROOT, "%.1f", tickMs), String.format(Locale.ROOT, "%.1f", otherMs), frameReport());
        }

        windowFrames++;
        windowSumMs += frameMs;
        if (frameMs > windowMaxMs) windowMaxMs = frameMs;

        // Кадр кончился: накопитель → окно, старт кадра чист для следующего прохода.
        for (Slot s : SLOTS.values()) {
            s.winNs += s.frameNs;
            s.winCalls += s.frameCalls;
            s.frameNs = 0;
            s.frameCalls = 0;
        }

        // The first counted frame only opens the window; its frame and slot times are already in
        // the window sums.
        if (windowStartMs == 0L) {
            windowStartMs = nowMs;
            return;
        }
        if (nowMs - windowStartMs < 1000L) return;

        // Окно ~1 с: снимок для ClientRecording, сброс окна, периодический итог в лог.
        snapshot = buildSnapshot(nowMs - windowStartMs);
        ClientRecording.onSecond(snapshot);
        resetWindow();
        windowStartMs = nowMs;
        // lastSummaryMs starts at 0, so the first full window is logged at once, then every 30 s.
        maybeLogSummary(nowMs);
    }

    // ═══════ ВРЕМЯ КЛИЕНТ-ТИКОВ ═══════

    /** Начало клиент-тика. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !on) return;
        tickStartNs = System.nanoTime();
    }

    /** Конец клиент-тика; копит в накопитель, который вычитается из дельты между кадрами. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTickEnd(TickEvent.ClientTickEvent event) {
        // Without a matching START while on there is nothing to measure.
        if (event.phase != TickEvent.Phase.END || !on || tickStartNs == 0L) return;
        // Sums every tick since the last counted frame: zero, one or several per frame.
        pendingTickMs += (System.nanoTime() - tickStartNs) / 1e6;
        tickStartNs = 0;
    }

    /** Обнуляет кадровые накопители слотов (пауза или окно без фокуса). */
    private static void dropFrame() {
        for (Slot s : SLOTS.values()) {
            s.frameNs = 0;
            s.frameCalls = 0;
        }
        // The next counted frame has no previous end, and ticks of the dropped time are not carried.
        lastEndNs = 0;
        pendingTickMs = 0;
    }

    /** Периодическая сводка мс/кадр в лог. */
    private static void maybeLogSummary(long nowMs) {
        // The summary uses the snapshot just stored by the caller.
        if (nowMs - lastSummaryMs < SUMMARY_INTERVAL_MS) return;
        lastSummaryMs = nowMs;
        Snapshot s = snapshot;
        if (s == null) return;
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "%.0f FPS, кадр %.1f мс (рендер %.1f + тик %.1f + прочее %.1f, худший %.1f) - наш вклад %.1f мс | %s",
                s.fps(), s.frameAvgMs(), s.renderMs(), s.tickMs(), s.otherMs(), s.frameMaxMs(), s.ourMs(), s.world()));
        // Затем самые дорогие слоты окна.
        String sep = "; ";
        for (Entry e : s.entries()) {
            sb.append(sep).append(String.format(Locale.ROOT, "%s %.2f (×%.0f)", e.name(), e.msPerFrame(), e.callsPerFrame()));
            sep = ", ";
        }
        AlviDor.LOGGER.warn("[FrameProfiler] ТИПИЧНЫЙ КАДР: {}", sb);
    }

    /** Разбор текущего кадра: наш вклад и самые дорогие слоты. */
    private static String frameReport() {
        double ourMs = 0;
        java.util.List<Slot> worst = new java.util.ArrayList<>(SLOTS.values());
        // Only top-level slots are summed; inner cuts already lie inside them.
        for (Slot s : worst) if (!s.inner) ourMs += s.frameNs / 1e6;
        worst.sort(Comparator.comparingLong((Slot s) -> s.frameNs).reversed());
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "наш вклад %.1f мс", ourMs));
        String sep = "; худшие: ";
        int shown = 0;
        for (Slot s : worst) {
            // Sorted descending, so the first zero slot ends the list; shown++ caps it at TOP_N
            // lines.
            if (s.frameNs <= 0 || shown++ >= TOP_N) break;
            sb.append(sep).append(String.format(Locale.ROOT, "%s %.1f (×%d)",
                    s.name, s.frameNs / 1e6, s.frameCalls));
            sep = ", ";
        }
        return sb.toString();
    }

    private static Snapshot buildSnapshot(long windowMs) {
        // At least 1, so an empty window does not divide by zero.
        int frames = Math.max(1, windowFrames);
        double ourMs = 0; // наш вклад: только ВЕРХНЕУРОВНЕВЫЕ слоты (внутренние уже ВНУТРИ них)
        java.util.List<Slot> sorted = new java.util.ArrayList<>(SLOTS.values());
        for (Slot s : sorted) if (!s.inner) ourMs += s.winNs / 1e6 / frames;
        sorted.sort(Comparator.comparingLong((Slot s) -> s.winNs).reversed());
        java.util.List<Entry> entries = new java.util.ArrayList<>(TOP_N);
        for (Slot s : sorted) {
            // Descending order: the first empty slot means all the rest are empty too.
            if (s.winNs <= 0) break;
            if (entries.size() >= TOP_N) break;
            entries.add(new Entry(s.name, s.inner, s.winNs / 1e6 / frames,
                    (double) s.winCalls / frames));
        }
        return new Snapshot(
                frames * 1000.0 / Math.max(1, windowMs),
                windowSumMs / frames,
                windowMaxMs,
                windowRenderMs / frames,
                windowTickMs / frames,
                windowOtherMs / frames,
                ourMs,
                entries,
                worldCensus()
        );
    }

    /** Срез мира для лога: число сущностей, топ-4 типа, частицы и скрытые стенами. */
    private static String worldCensus() {
        Minecraft mc = Minecraft.m_91087_();
        // No client world before joining.
        if (mc.f_91073_ == null) return "мир не загружен";
        java.util.Map<String, int[]> byType = new java.util.HashMap<>();
        int total = 0;
        for (net.minecraft.world.entity.Entity e : mc.f_91073_.m_104735_()) {
            total++;
            byType.computeIfAbsent(NAME_BY_CLASS.get(e.getClass()), k -> new int[1])[0]++;
        }
        // Топ-4 типа по количеству.
        java.util.List<java.util.Map.Entry<String, int[]>> top = new java.util.ArrayList<>(byType.entrySet());
        // Descending by count; ties keep HashMap order.
        top.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder sb = new StringBuilder("сущностей ").append(total);
        String sep = " (";
        for (int i = 0; i < Math.min(4, top.size()); i++) {
            sb.append(sep).append(top.get(i).getKey()).append(' ').append(top.get(i).getValue()[0]);
            sep = ", ";
        }
        // The parenthesis opened at 338 is closed only if at least one type was appended.
        if (sep.equals(", ")) sb.append(')');
        sb.append(", частиц ").append(mc.f_91061_.m_107403_());
        int hidden = com.alvidor.client.lod.EntityOcclusion.hiddenLastFrame();
        if (hidden > 0) sb.append(", скрыто стенами ").append(hidden);
        return sb.toString();
    }

    /** Сброс агрегата секунды перед следующим окном. */
    private static void resetWindow() {
        windowFrames = 0;
        windowSumMs = 0;
        windowMaxMs = 0;
        windowOtherMs = windowTickMs = windowRenderMs = 0;
        for (Slot s : SLOTS.values()) {
            s.winNs = 0;
            s.winCalls = 0;
        }
    }

    // ═══════ РЕНДЕР СУЩНОСТЕЙ (Pre/Post) ═══════

    private static long entityStartNs;
    private static String entitySlot;

    /** Замер рендера наших мобов и игроков; прочие сущности не замеряются. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (!on) return;
        // Only one measurement is pending at a time; a null slot leaves start at 0, so Post does
        // nothing.
        entitySlot = slotForEntity(event.getEntity());
        entityStartNs = entitySlot == null ? 0L : System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // end() itself ignores the call if the profiler was switched off since Pre.
        if (entityStartNs == 0L || entitySlot == null) return;
        end(entitySlot, entityStartNs);
        entityStartNs = 0;
        entitySlot = null;
    }

    /** Слот для сущности: наши мобы, игроки или null (не замерять). */
    private static String slotForEntity(LivingEntity e) {
        if (e instanceof KenshiMobBase) return "наши мобы";
        if (e instanceof Player) return "игроки";
        return null;
    }

    // ═══════ ПУБЛИЧНЫЙ СНИМОК ═══════

    public static Snapshot snapshot() { return snapshot; }

    /** Снимок секунды: не больше TOP_N строк слотов. */
    public record Snapshot(double fps, double frameAvgMs, double frameMaxMs,
                           double renderMs, double tickMs, double otherMs,
                           double ourMs, java.util.List<Entry> entries, String world) {}

    public record Entry(String name, boolean inner, double msPerFrame, double callsPerFrame) {}

    /**
     * Caps both the snapshot entries and the per-frame report lines.
     */
    private static final int TOP_N = 8;
}
