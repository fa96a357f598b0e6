/*
 * Runs a diagnostic recording session tied to server lifecycle events and provides static hooks
 * that the server loop calls to measure time. start builds a Session, publishes it in S before
 * raising on, attaches packet taps, installs a JVM shutdown hook and emits a record_start phase.
 * stop emits record_stop, clears S and on, then closes the session. Each hook reads S once into a
 * local and returns at once when it is null. Emit failures go through fail, which logs each
 * distinct label only once.
 */
package com.alvidor.diag.prof;

import com.alvidor.AlviDor;
import com.alvidor.diag.PacketTap;
import com.alvidor.diag.prof.kcp.Ev;
import com.alvidor.diag.prof.kcp.Json;
import com.alvidor.event.KenshiServices;
import com.alvidor.network.KenshiPackets;
import com.alvidor.world.AutosaveSlice;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.versions.forge.ForgeVersion;

/**
 * Жизненный цикл диагностической записи (KCP) и точки учёта, вызываемые из цикла сервера.
 *
 * Каждый рисковый вызов заткнут catch'ем: журнал не имеет права свалить сервер,
 * сбой — однократным предупреждением в лог игры, и всё.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Prof {

    private Prof() {}

    /** Текущая сессия; null — запись выключена. */
    private static volatile Session S;

    /** Текущая сессия для слушателей пакета; null — запись выключена. */
    static Session session() { return S; }

    /** Быстрый флаг включённости записи для горячих мест. */
    public static volatile boolean on;

    /** Накопленное время ожидания задач главным потоком. */
    static volatile long idleNs;
    /**
     * idleT0 marks the start of the open wait, and 0 means no wait is open. autoSaveNs and
     * manualSaveNs accumulate until takeAutoSaveNs or takeManualSaveNs drains them. saveT0 stamps
     * the outermost saveBegin.
     */
    private static long idleT0, autoSaveNs, manualSaveNs, saveT0;
    /**
     * Counts nested saveBegin calls, so only the outermost begin/end pair is timed.
     */
    private static int saveDepth;
    /**
     * Fixed at the outermost saveBegin from s.loop.inSave(); nested calls never reclassify the
     * save.
     */
    private static boolean saveIsAuto;

    /* ─── жизненный цикл сессии ─────────────────────────────────────────── */

    /** Флаги причины остановки для stopReason(). */
    private static volatile String crash;
    /**
     * signal is set by the shutdown hook thread and stopCommand by noteStopCommand; stopReason
     * reads both.
     */
    private static volatile boolean signal, stopCommand;
    /**
     * Registered at most once per JVM and never removed, so later sessions reuse the same hook.
     */
    private static volatile Thread hook;

    /** Автозапуск записи: по свойству alvidor.prof или, на выделенном сервере, по конфигу. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAboutToStart(ServerAboutToStartEvent e) {
        // Static flags outlive a server instance, so they are reset here; otherwise a reason from
        // an earlier run in the same JVM would be reported for this one.
        crash = null; stopCommand = false; signal = false;
        var prop = System.getProperty("alvidor.prof");
        // An explicit property wins, so any value other than "true" (for example "yes") disables
        // recording. Without the property, both m_6982_() and ProfConfig.dedicated must be true.
        var want = prop != null ? Boolean.parseBoolean(prop)
                : e.getServer().m_6982_() && ProfConfig.dedicated;
        if (want) start(e.getServer(), "старт сервера");
    }

    /**
     * At LOWEST priority, the phase event is written after other listeners of this event have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStarting(ServerStartingEvent e) {
        phase("starting");
    }

    /** Фаза «started»: время старта и включён ли AutosaveSlice. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStarted(ServerStartedEvent e) {
        // Reading S once keeps a concurrent stop from nulling it between the check and the use.
        var s = S;
        if (s == null) return;
        try {
            s.rec.emit(s.ev("phase")
                    .d(s.key("phase"), s.key("started"))
                    .i(s.key("startup_ms"), s.uptimeMs())
                    .i(s.key("autosave_slice"), AutosaveSlice.enabled ? 1 : 0));
        } catch (Throwable t) { fail("событие фазы", t); }
    }

    /**
     * At HIGHEST priority, "stopping" is recorded before other listeners react to the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStopping(ServerStoppingEvent e) { phase("stopping"); }

    /** Закрывает запись своего сервера с причиной остановки. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStopped(ServerStoppedEvent e) {
        // The identity check stops a stopped event from some other server instance from closing
        // this recording.
        if (S != null && S.server == e.getServer()) stop(stopReason());
    }

    private static void phase(String p) {
        var s = S;
        // phase is also called from start and stop, where S must already be set, or still be set,
        // for the event to be written.
        if (s == null) return;
        try {
            s.rec.emit(s.ev("phase").d(s.key("phase"), s.key(p))
                    .i(s.key("uptime_ms"), s.uptimeMs()));
        } catch (Throwable t) { fail("событие фазы", t); }
    }

    /** Причина остановки: системное свойство alvidor.stopReason, иначе по флагам. */
    private static String stopReason() {
        var p = System.getProperty("alvidor.stopReason");
        // A non-blank property overrides the flags. Otherwise the order is crash, then signal,
        // then command.
        if (p != null && !p.isBlank()) return p;
        if (crash != null) return "crash";
        if (signal) return "signal";
        if (stopCommand) return "command";
        return "other";
    }

    /** Начать запись. Возвращает путь или текст причины отказа — для команды и для auto-start. */
    public static synchronized String start(MinecraftServer server, String why) {
        // synchronized together with stop, so a second start reports the running file instead of
        // replacing the session.
        if (S != null) return "уже пишется: " + S.rec.file.getFileName();
        try {
            var dir = server.m_6237_().toPath().resolve("profiles");
            Files.createDirectories(dir);

            // чистим старые записи, оставляя место под новую
            var keep = Math.max(0, ProfConfig.keep - 1);
            var maxBytes = Math.max(0, ProfConfig.maxMb - 25) * 1024L * 1024L;
            for (var d : Recorder.prune(dir, keep, maxBytes))
                AlviDor.LOGGER.warn("[prof] удалена старая запись {}", d.getFileName());

            // Computed after pruning, so it names the lexicographically last surviving .kcp file,
            // or "" if none is left.
            var prev = previous(dir);
            var stamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            var file = dir.resolve("kcp-" + stamp + ".kcp");
            // Tries suffixes -1, -2 and so on until a free name is found.
            for (int i = 1; Files.exists(file); i++) // два старта в одну секунду
                file = dir.resolve("kcp-" + stamp + "-" + i + ".kcp");

            // The calling thread becomes s.mainThread. Every hot hook compares against it and
            // skips when called from any other thread.
            var s = new Session(server, file, Thread.currentThread(),
                    j -> header(j, server, stamp, prev, why));
            EventCost.clear();
            EventCost.ensureRegistered();
            // S is written before the volatile on, so a thread that sees on as true also sees the
            // new session.
            S = s;        // видимо до on
            idleNs = 0; on = true;
            s.start();
            LogTapProf.start();

            // Taps each element of m_6846_().m_11314_() that exists at this moment.
            for (var p : server.m_6846_().m_11314_()) PacketTap.attach(p);
            installHook();
            // Emitted only after S is published, because phase returns early while S is null.
            phase("record_start");

            AlviDor.LOGGER.warn("[prof] запись сессии: {} ({})", file, why);
            return file.toString();
        } catch (Throwable t) {
            // Any failure clears both S and on, so the hooks stay silent and the caller gets a
            // text starting with "ошибка:".
            S = null; on = false;
            AlviDor.LOGGER.error("[prof] запись не начата", t);
            return "ошибка: " + t;
        }
    }

    /** Закрыть запись; {@code reason} — причина остановки. */
    public static synchronized void stop(String reason) {
        var s = S;
        if (s == null) return;
        // Written before S is cleared, because phase does nothing once S is null.
        phase("record_stop");
        S = null;
        on = false;
        LogTapProf.stop();
        // The second argument is false when stop runs on another thread, for example from the
        // shutdown hook.
        s.close(reason, Thread.currentThread() == s.mainThread);
        AlviDor.LOGGER.warn("[prof] запись закрыта ({}): {}, {} КБ",
                reason, s.rec.file.getFileName(), s.rec.fileBytes() >> 10);
    }

    private static String previous(Path dir) {
        // Timestamped names sort chronologically as strings. A listing failure yields "", like an
        // empty directory.
        try (Stream<Path> st = Files.list(dir)) {
            return st.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".kcp"))
                    .sorted().reduce((a, b) -> b).orElse("");
        } catch (Exception e) { return ""; }
    }

    /**
     * Хук завершения JVM: ждёт штатной остановки записи не дольше 15 с,
     * затем закрывает её сам.
     */
    private static void installHook() {
        // Guarding here means repeated starts in the same JVM register the hook only once.
        if (hook != null) return;
        hook = new Thread(() -> {
            // signal is set before waiting, so a normal stop that completes during the wait still
            // reports "signal".
            signal = true;
            long until = System.currentTimeMillis() + 15_000;
            // Polls every 100 ms for up to 15 s. If the server stops after 3 s, the loop ends
            // within about 100 ms of that, S is null and nothing more happens.
            while (S != null && System.currentTimeMillis() < until) {
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
            // stop re-reads S under its lock, so a normal stop racing with this call just returns
            // early.
            if (S != null) stop("signal");
        }, "AlviDor-Profiler-Shutdown");
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /** Заголовок записи: сессия, версии, JVM, моды, часть server.properties, контент мода. */
    private static void header(Json j, MinecraftServer server, String stamp, String prev, String why) {
        var rt = ManagementFactory.getRuntimeMXBean();
        j.kv("session", stamp).kv("previous", prev).kv("why", why)
                .kv("dedicated", server.m_6982_())
                .kv("zone", ZoneId.systemDefault().getId())
                .kv("mc", SharedConstants.m_183709_().m_132493_())
                .kv("forge", ForgeVersion.getVersion())
                .kv("mod", ModList.get().getModContainerById("alvidor")
                        .map(c -> c.getModInfo().getVersion().toString()).orElse("?"))
                .kv("java", System.getProperty("java.version"))
                .kv("vm", rt.getVmName())
                .kv("os", System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .kv("cpus", Runtime.getRuntime().availableProcessors())
                .kv("max_heap_mb", Runtime.getRuntime().maxMemory() >> 20)
                .kv("detail_every", 4L)
                .kv("deep_every", 16L);

        // Array of the JVM's input arguments as reported by the runtime MXBean.
        j.key("jvm_args").arr();
        for (var a : rt.getInputArguments()) j.val(a);
        j.end();

        j.key("mods").begin();
        ModList.get().forEachModFile(f -> f.getModInfos()
                .forEach(m -> j.kv(m.getModId(), m.getVersion().toString())));
        j.end();

        // server.properties — только выбранные ключи
        j.key("server_properties").begin();
        var props = server.m_6237_().toPath().resolve("server.properties");
        try {
            // The key is not trimmed, so "view-distance = 10" with spaces does not match. The
            // value is copied raw after the first '='.
            if (Files.exists(props)) for (var line : Files.readAllLines(props)) {
                int eq = line.indexOf('=');
                // eq <= 0 skips lines without '=' and lines that start with '='.
                if (eq <= 0 || line.startsWith("#")) continue;
                var k = line.substring(0, eq);
                if (Set.of("view-distance", "simulation-distance", "max-players",
                        "network-compression-threshold", "max-tick-time", "sync-chunk-writes",
                        "entity-broadcast-range-percentage", "online-mode", "max-world-size",
                        "rate-limit", "use-native-transport", "spawn-protection").contains(k))
                    j.kv(k, line.substring(eq + 1));
            }
        } catch (Exception ignored) {}
        // Closed even after a read exception, so the header object stays balanced.
        j.end();

        content(j, "items", ForgeRegistries.ITEMS);
        content(j, "blocks", ForgeRegistries.BLOCKS);
        content(j, "entities", ForgeRegistries.ENTITY_TYPES);
        content(j, "menus", ForgeRegistries.MENU_TYPES);

        j.key("mod_packets").arr();
        for (var n : KenshiPackets.names()) j.val(n);
        j.end();

        j.key("services").arr();
        for (var n : KenshiServices.names()) j.val(n);
        j.end();
    }

    /** Ключи мода в реестре. */
    private static <T> void content(Json j, String name, IForgeRegistry<T> reg) {
        j.key(name).arr();
        for (var k : reg.getKeys())
            if ("alvidor".equals(k.m_135827_())) j.val(k.toString());
        j.end();
    }

    /** Что уже сообщило о сбое: каждое место — в лог один раз, дальше молча. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false for a label already seen. Both phase sites share the label "событие
     * фазы", so together they log once, and FAILED is never cleared between sessions.
     */
    static void fail(String what, Throwable t) {
        if (FAILED.add(what))
            AlviDor.LOGGER.warn("[prof] {} дал сбой (дальше молча): {}", what, t.toString());
    }
    /* ─── профайлер тика ───────────────────────────────────────────────── */

    /**
     * Обёртка профайлера на главном потоке своего сервера.
     * null — записи нет, или сервер/поток не те.
     */
    public static ProfilerFiller wrap(MinecraftServer server, ProfilerFiller base) {
        var s = S;
        // null tells the caller that no wrapper applies: either nothing is recording, the server
        // is a different one, or the thread is not the session's main thread.
        if (s == null || s.server != server
                || Thread.currentThread() != s.mainThread) return null;
        try { return s.loop.begin(base); }
        catch (Throwable t) { fail("начало прохода", t); return null; }
    }

    /* ─── учёт задач ─────────────────────────────────────────────── */

    /** Число и суммарное время задач по ключу. */
    static final Object2LongOpenHashMap<String> TASK_N = new Object2LongOpenHashMap<>();
    /**
     * Plain fastutil maps with no locking. Only taskEnd adds to them, and only after taskBegin has
     * passed its main-thread check; addTo treats a missing key as 0.
     */
    static final Object2LongOpenHashMap<String> TASK_NS = new Object2LongOpenHashMap<>();

    /** Первое поле-пакет класса задачи; ищется один раз на класс. */
    private static final ClassValue<Field> PACKET_FIELD = new ClassValue<>() {
        @Override
        protected Field computeValue(Class<?> c) {
            // Searches only fields declared by the class itself, not its superclasses. A failed
            // setAccessible caches null, so that class is never probed again.
            for (var f : c.getDeclaredFields())
                if (Packet.class.isAssignableFrom(f.getType())) {
                    try { f.setAccessible(true); return f; } catch (RuntimeException e) { return null; }
                }
            return null;
        }
    };
    private static final ClassValue<String> TASK_NAME = new ClassValue<>() {
        @Override
        protected String computeValue(Class<?> c) {
            // For example, "a.b.Foo$$Lambda$12/0x1" becomes "a.b.Foo::lambda", while a nested
            // class keeps its full binary name, such as "a.b.Foo$Bar".
            var n = c.getName();
            int i = n.indexOf("$$Lambda"); // лямбда → класс-владелец; остальные — по имени класса
            return i > 0 ? n.substring(0, i) + "::lambda" : n;
        }
    };

    /** Задача с именем владельца для учёта. */
    public record Named(String kind, Runnable r) implements Runnable {
        /**
         * taskBegin recognises Named by type and keys it as "packet:" plus kind, with no
         * reflection.
         */
        @Override
        public void run() { r.run(); }
    }

    private static final ClassValue<String> OWNER_NAME = new ClassValue<>() {
        @Override
        protected String computeValue(Class<?> c) {
            // For example, "a.b.Outer$Inner" becomes "Outer$Inner", and a lambda class of a.b.Foo
            // becomes "Foo".
            var n = c.getName();
            int i = n.indexOf("$$Lambda");
            if (i > 0) n = n.substring(0, i);
            return n.substring(n.lastIndexOf('.') + 1);
        }
    };

    /** Помечает задачу простым именем класса-владельца, пока запись включена. */
    public static Runnable named(Object owner, Runnable r) {
        // owner must be non-null while recording is on. When recording is off, r is returned
        // unwrapped and nothing is allocated.
        return on ? new Named(OWNER_NAME.get(owner.getClass()), r) : r;
    }

    private static volatile long SINK; // чтобы JIT не выкинул работу инъекции
    /**
     * The alloc injection stores each throwaway buffer here, which makes the previous one
     * unreachable.
     */
    private static volatile byte[] GARBAGE;

    /**
     * There is a single slot, so begin/end calls must pair without nesting; a nested taskBegin
     * replaces the outer key and start time.
     */
    private static long taskT0; private static String taskKey;

    /** Начало учёта задачи на детальном тике главного потока. */
    public static void taskBegin(Runnable r) {
        var s = S;
        // taskKey is cleared on every early exit, so taskEnd cannot close a stale key left by an
        // earlier task.
        if (s == null || !s.loop.detailNow() || Thread.currentThread() != s.mainThread
                || r == null) { taskKey = null; return; }
        try {
            String key;
            if (r instanceof Named n) { key = "packet:" + n.kind(); taskT0 = System.nanoTime(); taskKey = key; return; }
            key = TASK_NAME.get(r.getClass());
            var f = PACKET_FIELD.get(r.getClass());
            // The key uses the runtime class of the packet. A null field value keeps the TASK_NAME
            // key instead.
            if (f != null) { var p = f.get(r); if (p != null) key = "packet:" + p.getClass().getSimpleName(); }
            taskKey = key; taskT0 = System.nanoTime();
        } catch (Throwable t) { taskKey = null; } // задача исполнится, не учтясь
    }

    /** Закрывает учёт, только если taskBegin поставил ключ. */
    public static void taskEnd() {
        // Clearing the key makes a second taskEnd without a matching begin a no-op. The recorded
        // time spans from taskBegin to this call.
        String k = taskKey; if (k == null) return; taskKey = null;
        TASK_N.addTo(k, 1);
        TASK_NS.addTo(k, System.nanoTime() - taskT0);
    }

    /** Начало ожидания задач главным потоком. */
    public static void idleStart() { idleT0 = System.nanoTime(); }
    /** Конец ожидания: прибавляет его к idleNs. */
    public static void idleEnd() {
        // idleStart does not check S. An unmatched idleEnd is ignored because idleT0 is 0, and
        // start resets idleNs.
        if (idleT0 != 0) { idleNs += System.nanoTime() - idleT0; idleT0 = 0; }
    }

    /* ─── сохранение: авто / ручное ─────────────────────────────── */

    public static void saveBegin(MinecraftServer server) {
        var s = S;
        // Off the main thread, or with no session, depth is not touched at all.
        if (s == null || Thread.currentThread() != s.mainThread) return;
        if (saveDepth++ > 0) return; // вложенный вызов
        saveT0 = System.nanoTime();
        saveIsAuto = s.loop.inSave();
    }

    public static void saveEnd(MinecraftServer server) {
        var s = S;
        // A depth of 0 ignores an end whose begin was skipped, for example when the begin ran
        // before the session started.
        if (s == null || Thread.currentThread() != s.mainThread || saveDepth == 0) return;
        if (--saveDepth > 0) return;
        // Converting to milliseconds truncates, so 1_999_999 ns is reported as 1 ms.
        long d = System.nanoTime() - saveT0;
        // Autosaves are only accumulated, while manual saves also emit a "save" event.
        if (saveIsAuto) autoSaveNs += d;
        else {
            try {
                manualSaveNs += d;
                s.rec.emit(s.ev("save").d(s.key("kind"), s.key("manual"))
                        .i(s.key("ms"), d / 1_000_000));
            } catch (Throwable t) { fail("событие сохранения", t); }
        }
    }

    /** Забрать и обнулить накопленное время автосохранений. */
    static long takeAutoSaveNs() { long v = autoSaveNs; autoSaveNs = 0; return v; }
    /** Забрать и обнулить накопленное время ручных сохранений. */
    static long takeManualSaveNs() { long v = manualSaveNs; manualSaveNs = 0; return v; }

    /** Сбой сервера: запоминает причину и пишет событие. */
    public static void crashed(Throwable t) {
        // Remembered even without a session, so a later stop reports "crash" unless onAboutToStart
        // has reset it.
        crash = String.valueOf(t);
        var s = S;
        if (s == null) return;
        try { s.rec.emit(s.ev("crash").text(s.key("text"), String.valueOf(t))); }
        catch (Throwable e) { fail("событие сбоя", e); }
    }

    static void noteStopCommand() { stopCommand = true; }

    /** Цена тика мода — в сессию; затем отложенная инъекция. */
    public static void modTick(Consumer<ObjLongConsumer<String>> services,
                               long bodiesNs, long aiNs, int mobs, int deferred) {
        var s = S;
        if (s == null) return;
        try { s.modTick(services, bodiesNs, aiNs, mobs, deferred); }
        catch (Throwable t) { fail("цена мода", t); }
        // Reached only when a session exists, so a scheduled injection stays pending until then.
        // It runs even if s.modTick threw.
        if (injectKind != null) runInject(); // инъекция выполняется здесь, на тике
    }

    /** Событие игрового журнала. */
    public static void journal(String category, String text) {
        var s = S;
        if (s == null) return;
        try {
            s.rec.emit(s.ev("journal").d(s.key("category"), s.key(category))
                    .text(s.key("text"), text));
        } catch (Throwable t) { fail("журнал событий", t); }
    }

    /** Замеры автосохранения. */
    public static void autosave(long totalMs, long mainMs, long chunkHolders, long entityChunks,
                                long dataFiles, long dataKb, long dataIoMs, long ticks) {
        var s = S;
        if (s == null) return;
        try {
            s.rec.emit(s.ev("autosave")
                    .i(s.key("total_ms"), totalMs).i(s.key("main_ms"), mainMs)
                    .i(s.key("chunk_holders"), chunkHolders).i(s.key("entity_chunks"), entityChunks)
                    .i(s.key("data_files"), dataFiles).i(s.key("data_kb"), dataKb)
                    .i(s.key("data_io_ms"), dataIoMs).i(s.key("ticks"), ticks));
        } catch (Throwable t) { fail("событие автосохранения", t); }
    }

    /** Доступ к событиям для других источников; null / 0 — записи нет. */
    public static Ev event(String kind) { var s = S; return s == null ? null : s.ev(kind); }
    /**
     * 0 is the value returned when there is no session.
     */
    public static int key(String k) { var s = S; return s == null ? 0 : s.key(k); }
    public static void emit(Ev e) {
        var s = S;
        if (s != null && e != null) s.rec.emit(e);
    }

    /* ─── status / dump ────────────────────────────────── */

    /** Состояние записи: файл, размер, время, проходы, потери, очередь. */
    public static String status() {
        var s = S;
        if (s == null) return "запись выключена";
        // Locale.ROOT keeps the number format independent of the system locale, and shifting by 10
        // converts bytes to KiB.
        return String.format(Locale.ROOT,
                "пишется %s: %d КБ, идёт %d с, проходов %d, строк словаря %d, потеряно %d, в очереди %d%s",
                s.rec.file, s.rec.fileBytes() >> 10, s.uptimeMs() / 1000, s.loop.seq(),
                s.rec.dict.size(), s.rec.lostCount(), s.rec.queued(),
                s.rec.failed() ? ", ЗАПИСЬ ОСТАНОВЛЕНА СБОЕМ" : "");
    }

    /** Сбросить накопленное в запись и вернуть путь, не дожидаясь завершения. */
    public static String dump() {
        var s = S;
        if (s == null) return "запись выключена";
        // Flushes s.visor at the current time first, then the seven lanes in the listed order.
        s.visor.flush(System.nanoTime());
        for (var l : new Lane[]{s.ticks, s.sections, s.world, s.players, s.activity, s.net, s.census}) l.flush();
        return s.rec.file.toString();
    }

    /* ─── инъекция искусственной нагрузки для проверки ──────── */

    private static volatile String injectKind;
    private static volatile int injectMs;

    /** Запланировать инъекцию на следующий вызов modTick. */
    public static void inject(String kind, int ms) {
        // Because ms is written before the volatile kind, runInject, which reads kind first, sees
        // the ms that belongs with it.
        injectMs = ms; injectKind = kind; // injectKind — флаг, ставится последним
    }

    private static void runInject() {
        String kind = injectKind; int ms = injectMs;
        // Cleared before running, so each scheduled injection runs once. The inject event is
        // emitted before the load itself.
        injectKind = null;
        // For example, ms=50 gives a deadline 50_000_000 ns ahead.
        long end = System.nanoTime() + ms * 1_000_000L;
        var s = S;
        if (s != null) s.rec.emit(s.ev("inject").d(s.key("kind"), s.key(kind))
                .i(s.key("ms"), ms).i(s.key("seq"), s.loop.seq()));
        // An unknown kind only produces the event and adds no load.
        switch (kind) {
            // An interrupt cuts the sleep short and restores the thread's interrupt flag.
            case "sleep" -> { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
            // Busy-waits until the deadline. Storing the result in SINK keeps the loop from being
            // optimised away.
            case "spin" -> { long x = 0; while (System.nanoTime() < end) x += Long.numberOfTrailingZeros(x * 31 + 7); SINK = x; }
            case "alloc" -> { // держим до четверти кучи, дальше мусорим — до первой сборки или конца срока
                long gcs = gcCount();
                long cap = Runtime.getRuntime().maxMemory() / 4;
                var keep = new ArrayList<byte[]>();
                long held = 0;
                // Stops at the deadline or the first change in the GC count. With a 4 GiB max
                // heap, cap is 1 GiB: 1024 buffers are retained, then each further buffer goes to
                // GARBAGE.
                while (System.nanoTime() < end && gcCount() == gcs) {
                    if (held < cap) { keep.add(new byte[1_048_576]); held += 1_048_576; }
                    else GARBAGE = new byte[1_048_576];
                }
                // Drops the retained buffers so a later collection can reclaim them.
                keep.clear();
            }
        }
    }

    private static long gcCount() {
        long n = 0;
        for (var gc : ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0, gc.getCollectionCount());
        return n;
    }
}
