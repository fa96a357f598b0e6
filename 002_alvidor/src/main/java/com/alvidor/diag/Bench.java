/*
 * Runs a timed benchmark window on the server: start opens a Window and installs an outbound tap
 * on each SoakBot connection, onTick fills per-tick timing arrays, and once the window is full
 * finish builds a report. The report goes to the log, to every non-bot player and as one row in a
 * CSV file. The tap's write runs on the network side and writes only the atomic maps of the Window
 * it captured, while timing arrays, walkers and the stripped-mob counters are touched from the
 * tick path. tickWalkers and clearAll drive and reset the test mobs.
 */
package com.alvidor.diag;

import com.alvidor.AlviDor;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.mob.BlockCollide;
import com.alvidor.mob.BodyRest;
import com.alvidor.network.NetChannels;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.ObjLongConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Стенд/замер производительности. Серверная половина. */
public final class Bench {

    /** Имя нашего обработчика в пайплайне — чтобы снять ровно его, а не чужой. */
    private static final String HANDLER = "kenshi_bench";

    /** Тег сущностей стенда. */
    public static final String TAG = "kenshi_bench";

    private Bench() {}

    // ── Окно замера (пишет тик, читает отправка) ───────────────────────────────

    /** Один прогон. */
    private static final class Window {
        /**
         * Name of the run, repeated at the start of every report line and stored as the first CSV
         * cell.
         */
        final String label;
        /**
         * Length of every per-tick array; onTick calls finish when ticks reaches this value.
         */
        final int ticksWanted;
        final boolean goals;
        final long startNs = System.nanoTime();
        /**
         * Next free slot in the per-tick arrays and, after finish, the number of ticks recorded.
         */
        int ticks;

        /**
         * Per-tick values in milliseconds, except frames, which holds the client FPS or -1 when no
         * supplier was set.
         */
        float[] tick, bodies, ai, push, ours, services, frames;
        long mobsSum;

        // служба → {сумма нс, макс нс}.
        final Map<String, long[]> svc = new TreeMap<>();

        // Пакеты на доставку. Пишется из сетевого потока, поэтому всё atomic.
        final Map<String, AtomicLong> pk = new ConcurrentHashMap<>();
        /**
         * Keyed by data-value id from SetEntityData packets; the count is per field, so one packet
         * carrying three fields adds three counts.
         */
        final Map<Integer, AtomicLong> data = new ConcurrentHashMap<>();
        final Map<String, AtomicLong> attrs = new ConcurrentHashMap<>();
        /**
         * Last flags byte seen per entity id, kept so the next packet can be compared bit by bit
         * against it.
         */
        final Map<Integer, Byte> flagsLast = new ConcurrentHashMap<>();
        /**
         * One toggle counter per bit of the flags byte, indexed 0..7 to match flagNames in finish.
         */
        final AtomicLong[] flagBits = new AtomicLong[8];
        /**
         * pkCount numbers every counted packet and also chooses which ones get size-sampled;
         * sizeBytes/sizeSampled give the mean packet size.
         */
        final AtomicLong pkCount = new AtomicLong(), sizeSampled = new AtomicLong(), sizeBytes = new AtomicLong();
        /**
         * Channels that received a handler in this window, so that stopTaps removes only those.
         */
        final List<Channel> tapped = new ArrayList<>();
        /**
         * Count of SoakBot players at start, including bots whose channel could not be tapped;
         * used as the per-player divisor.
         */
        int bots;

        /**
         * Allocates all seven arrays at full length up front, so onTick only stores values by
         * index.
         */
        Window(String label, int ticksWanted, boolean goals) {
            for (int i = 0; i < 8; i++) flagBits[i] = new AtomicLong();
            this.label = label;
            this.ticksWanted = ticksWanted;
            this.goals = goals;
            tick = new float[ticksWanted];
            bodies = new float[ticksWanted];
            ai = new float[ticksWanted];
            push = new float[ticksWanted];
            ours = new float[ticksWanted];
            services = new float[ticksWanted];
            frames = new float[ticksWanted];
        }
    }

    /**
     * The open window, or null. onTick, recording and tickWalkers check it; start, finish and
     * clearAll replace it.
     */
    private static Window win;

    /** True, пока идёт замер (тик уже копит). */
    public static boolean recording() { return win != null; }

    /** FPS клиента, если его кто-то поставляет; иначе null. */
    public static volatile IntSupplier fps;

    /**
     * Начать замер: тапает исходящие пакеты всех ботов и сбрасывает счётчики.
     */
    public static String start(MinecraftServer server, String label, int seconds, boolean goals) {
        // A window that is still open is dropped without a report, so its handlers don't keep
        // counting into a stale Window.
        if (win != null) { stopTaps(win); if (win.goals) GoalProfiler.enabled = false; } // прежнее окно снимаем
        // At least 20 ticks; for example, seconds = 0 gives 20 and seconds = 3 gives 60.
        Window w = new Window(label, Math.max(20, seconds * 20), goals);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (!(sp instanceof SoakBot)) continue;
            w.bots++;
            // A bot with no resolvable channel is still counted in bots but gets no tap.
            Channel ch = NetChannels.channelOf(sp.f_8906_.f_9742_);
            // Skipping a pipeline that already holds HANDLER stops addLast from failing on a
            // duplicate name.
            if (ch == null || ch.pipeline().get(HANDLER) != null) continue;
            // The handler captures w rather than reading win, so packets still count into this
            // window even while win is being swapped.
            ch.pipeline().addLast(HANDLER, new ChannelOutboundHandlerAdapter() {
                @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise pr) {
                    // Counting errors are swallowed so that the packet is always passed on by
                    // ctx.write and delivery is never blocked.
                    try { if (msg instanceof Packet<?> p) count(w, p); } catch (Throwable ignored) {}
                    ctx.write(msg, pr);
                }
            });
            w.tapped.add(ch);
        }
        // GoalProfiler is reset before it is enabled, so its report covers only this window.
        if (goals) { GoalProfiler.reset(); GoalProfiler.enabled = true; }
        // Walker and stripped-mob statistics are static rather than per window, so they must be
        // zeroed here.
        walkDist = 0; walkSamples = 0; regrown = 0; regrownChecks = 0; regrownWhat = null;
        AiTimer.reset();
        // The telemetry readers below are also called only for their side effect and their return
        // values are dropped, before win is set.
        AsyncNav.workTelemetry(); // обнулить дельты
        AsyncNav.whoTelemetry(0);
        KenshiGroundNavigation.backoffTelemetry();
        MobLocomotion.standTelemetry();
        // Published last: until this point onTick returns early, so no tick is recorded before the
        // taps and resets are done.
        win = w;
        return String.format(Locale.ROOT, "окно «%s»: %d с, ботов %d%s", label, seconds, w.bots,
                goals ? ", с ценой целей ИИ (замер сам добавляет нагрузку)" : "");
    }

    // Учёт исходящего пакета: вид, поля данных, флаги, атрибуты и выборочно размер.
    private static void count(Window w, Packet<?> p) {
        // A bundle is unpacked recursively, so each inner packet is counted under its own class
        // name.
        if (p instanceof net.minecraft.network.protocol.BundlePacket<?> b) {
            for (Packet<?> sub : b.m_264216_()) count(w, sub);
            return; // обёртка не считается
        }
        // n is this packet's serial number in the window, used below for size sampling.
        long n = w.pkCount.incrementAndGet();
        w.pk.computeIfAbsent(p.getClass().getSimpleName(), k -> new AtomicLong()).incrementAndGet();
        // Example: if the previous flags byte for an entity was 0x01 and the new one is 0x09, the
        // XOR is 0x08 and only the bit-3 counter goes up.
        if (p instanceof net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket d) {
            for (SynchedEntityData.DataValue<?> v : d.f_133144_()) {
                w.data.computeIfAbsent(v.f_252469_(), k -> new AtomicLong()).incrementAndGet();
                // flags (id 0): какие биты реально переключаются от пакета к пакету.
                if (v.f_252469_() == 0 && v.f_252525_() instanceof Byte b) {
                    Byte was = w.flagsLast.put(d.f_133143_(), b);
                    // The first packet for an entity has no previous byte, so it gives x = 0 and
                    // counts no toggles.
                    int x = was == null ? 0 : (was ^ b) & 0xff;
                    for (int i = 0; i < 8; i++) if ((x & (1 << i)) != 0) w.flagBits[i].incrementAndGet();
                }
            }
        }
        // Attribute counts are keyed by the string that m_22087_() returns for each entry.
        if (p instanceof ClientboundUpdateAttributesPacket a) {
            for (var v : a.m_133591_())
                w.attrs.computeIfAbsent(v.m_133601_().m_22087_(),
                        k -> new AtomicLong()).incrementAndGet();
        }
        // Размер меряем у каждого 32-го пакета — сериализацией в буфер.
        if (n % SIZE_SAMPLE_EVERY != 0) return;
        // Size is measured by serializing the packet into a fresh unpooled buffer; failures leave
        // both size counters unchanged.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            p.m_5779_(buf);
            w.sizeBytes.addAndGet(buf.readableBytes() + 2); // + varint id
            w.sizeSampled.incrementAndGet();
        } catch (Throwable ignored) {
        } finally {
            // Released in finally so the buffer is freed even if serialization throws.
            buf.release();
        }
    }

    /** Запись одного тика в окно; по заполнении окна — отчёт. */
    public static void onTick(MinecraftServer server, long tickNanos,
                              Consumer<ObjLongConsumer<String>> services) {
        // Read once into a local, so a concurrent clearAll setting win to null can't change which
        // window this tick writes to.
        Window w = win;
        if (w == null) return;
        int i = w.ticks;
        // Nanoseconds are converted to milliseconds, matching the other AiTimer columns.
        w.tick[i] = tickNanos / 1e6f;
        w.bodies[i] = (float) AiTimer.tickMs();
        w.ai[i] = (float) AiTimer.aiMs();
        w.push[i] = (float) AiTimer.pushMs();
        w.ours[i] = (float) AiTimer.ourMs();
        w.mobsSum += AiTimer.mobs();
        IntSupplier f = fps;
        // The supplier is read once into f, so a concurrent reset to null can't cause a null call
        // between the check and the use.
        w.frames[i] = f == null ? -1 : f.getAsInt();
        // Суммарное время служб за тик.
        long[] svcTotal = {0};
        // The caller reports each service as a (name, ns) pair; zero or negative times are ignored
        // and are not part of the sum or the max.
        services.accept((name, ns) -> {
            if (ns <= 0) return;
            long[] a = w.svc.computeIfAbsent(name, k -> new long[2]);
            a[0] += ns;
            if (ns > a[1]) a[1] = ns;
            svcTotal[0] += ns;
        });
        // Total time of all services reported in this tick, stored in milliseconds.
        w.services[i] = svcTotal[0] / 1e6f;
        w.ticks++;
        // Because finish runs right after the last slot is filled, i never reaches ticksWanted.
        if (w.ticks >= w.ticksWanted) finish(server, w);
    }

    private static void finish(MinecraftServer server, Window w) {
        // Cleared first so that any later onTick call returns at once and never indexes past the
        // full arrays.
        win = null;
        stopTaps(w);
        if (w.goals) GoalProfiler.enabled = false;
        // Rates use wall time from Window creation, not ticks/20, so a slow server shows up as a
        // lower TPS.
        double wallSec = (System.nanoTime() - w.startNs) / 1e9;
        int n = w.ticks;
        // Average mob count per tick, rounded; for example, a mobsSum of 1005 over 10 ticks gives
        // 101 (100.5 rounded).
        int mobs = (int) Math.round((double) w.mobsSum / n);
        // Packets per second per bot; for example, 12000 packets in 10 s with 4 bots gives 300/s.
        double pkPerSec = w.pkCount.get() / wallSec / Math.max(1, w.bots);
        // Mean size of the sampled packets; it is 0 when fewer than SIZE_SAMPLE_EVERY packets were
        // counted, and then kbPerSec is 0 too.
        double avgSize = w.sizeSampled.get() == 0 ? 0 : (double) w.sizeBytes.get() / w.sizeSampled.get();
        double kbPerSec = pkPerSec * avgSize / 1024;
        // Counts entities in every level that carry TAG and for which m_6084_() is true.
        int alive = 0;
        for (ServerLevel lvl : server.m_129785_())
            for (var e : lvl.m_8583_())
                if (e.m_19880_().contains(TAG) && e.m_6084_()) alive++;
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, shifted right by 20 to give MiB.
        long heapMb = (rt.totalMemory() - rt.freeMemory()) >> 20;

        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT,
                "[bench] %s | тиков %d за %.1f с (TPS %.1f) | тик мс: медиана %.1f p95 %.1f макс %.1f среднее %.1f",
                w.label, n, wallSec, n / wallSec,
                pct(w.tick, n, 50), pct(w.tick, n, 95), max(w.tick, n), mean(w.tick, n)));
        out.add(String.format(Locale.ROOT,
                "[bench] %s | наши мобы %d (состав стенда жив: %d): тело мс медиана %.1f p95 %.1f (на моба %.3f) | из них ИИ %.1f, расталкивание %.1f, наш код %.1f | директора мс медиана %.1f p95 %.1f макс %.1f | куча %d МБ",
                w.label, mobs, alive, pct(w.bodies, n, 50), pct(w.bodies, n, 95),
                mobs == 0 ? 0 : mean(w.bodies, n) / mobs, mean(w.ai, n), mean(w.push, n), mean(w.ours, n),
                pct(w.services, n, 50), pct(w.services, n, 95), max(w.services, n), heapMb));
        // Services are sorted by total time, descending; the 12 shown are averaged per tick and
        // their max is in ms.
        List<Map.Entry<String, long[]>> svc = new ArrayList<>(w.svc.entrySet());
        svc.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(12, svc.size()); i++)
            sb.append(String.format(Locale.ROOT, "%s%s %.2f/тик (макс %.1f)", i == 0 ? "" : ", ",
                    svc.get(i).getKey(), svc.get(i).getValue()[0] / 1e6 / n, svc.get(i).getValue()[1] / 1e6));
        out.add("[bench] " + w.label + " | директора по именам, мс: " + (sb.length() == 0 ? "—" : sb));
        // Top six packet classes by count, as per-bot rates per second.
        List<Map.Entry<String, AtomicLong>> pk = new ArrayList<>(w.pk.entrySet());
        pk.sort((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()));
        StringBuilder pb = new StringBuilder();
        for (int i = 0; i < Math.min(6, pk.size()); i++)
            pb.append(String.format(Locale.ROOT, "%s%s %.0f/с", i == 0 ? "" : ", ",
                    pk.get(i).getKey(), pk.get(i).getValue().get() / wallSec / Math.max(1, w.bots)));
        out.add(String.format(Locale.ROOT,
                "[bench] %s | пакеты на игрока: %.0f/с, ~%.0f КБ/с несжатых (ботов %d) | %s",
                w.label, pkPerSec, kbPerSec, w.bots, pb));
        // Какие поля SetEntityData шлются чаще всего.
        if (!w.data.isEmpty()) {
            List<Map.Entry<Integer, AtomicLong>> dv = new ArrayList<>(w.data.entrySet());
            dv.sort((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()));
            // Falls back to "#id" for any id that dataNames could not resolve.
            java.util.Map<Integer, String> names = dataNames();
            StringBuilder db = new StringBuilder();
            for (int i = 0; i < Math.min(8, dv.size()); i++)
                db.append(String.format(Locale.ROOT, "%s%s %.0f/с", i == 0 ? "" : ", ",
                        names.getOrDefault(dv.get(i).getKey(), "#" + dv.get(i).getKey()),
                        dv.get(i).getValue().get() / wallSec / Math.max(1, w.bots)));
            out.add("[bench] " + w.label + " | поля SetEntityData на игрока: " + db);
        }
        // Самые частые атрибуты в UpdateAttributes.
        if (!w.attrs.isEmpty()) {
            StringBuilder ab = new StringBuilder();
            // Only the six most frequent attributes are listed, as per-bot rates.
            w.attrs.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue().get(), a.getValue().get()))
                    .limit(6).forEach(e -> ab.append(ab.length() == 0 ? "" : ", ").append(
                            String.format(Locale.ROOT, "%s %.0f/с", e.getKey(),
                                    e.getValue().get() / wallSec / Math.max(1, w.bots))));
            out.add("[bench] " + w.label + " | атрибуты UpdateAttributes на игрока: " + ab);
        }
        // Сколько раз переключался каждый бит общих флагов (id 0).
        String[] flagNames = {"огонь", "присед", "?2", "бег", "плавание", "невидим", "свечение", "полёт"};
        StringBuilder fb = new StringBuilder();
        // Bits that never toggled are left out; the line is added only if at least one bit
        // toggled.
        for (int i = 0; i < 8; i++)
            if (w.flagBits[i].get() > 0)
                fb.append(fb.length() == 0 ? "" : ", ").append(String.format(Locale.ROOT, "%s %.0f/с",
                        flagNames[i], w.flagBits[i].get() / wallSec / Math.max(1, w.bots)));
        if (fb.length() > 0)
            out.add("[bench] " + w.label + " | переключения общих флагов: " + fb);
        // FPS is reported only if a supplier existed at the first tick (frames[0] >= 0); the 5th
        // percentile stands for the worst frames.
        if (fps != null && n > 0 && w.frames[0] >= 0)
            out.add(String.format(Locale.ROOT,
                    "[bench] %s | FPS клиента: медиана %.0f, худшие 5%% %.0f, минимум %.0f",
                    w.label, pct(w.frames, n, 50), pct(w.frames, n, 5), min(w.frames, n)));
        // walkDist is in blocks per tick, so a mean of 0.2 gives 4.0 blocks per second.
        if (walkSamples > 0)
            out.add(String.format(Locale.ROOT,
                    "[bench] %s | идущие: средняя скорость %.2f бл/с (обычный шаг ~4.3)",
                    w.label, (walkDist / walkSamples) * 20.0));
        // Share of checked mob-ticks in which a stripped mob had any goal; regrownWhat gives the
        // first class found.
        if (regrownChecks > 0)
            out.add(String.format(Locale.ROOT,
                    "[bench] %s | «голые»: с целями к концу тика %.1f%% тел-тиков%s",
                    w.label, 100.0 * regrown / regrownChecks,
                    regrownWhat == null ? "" : " (например " + regrownWhat + ")"));
        // Index meaning follows the format below: nav[0] ns of work, [1] searches, [2] nodes, [3]
        // dropped, [4] queue; loco[0..3] are the four movement counters.
        long[] nav = AsyncNav.workTelemetry();
        long[] loco = MobLocomotion.standTelemetry();
        // The per-search time and node count fall back to 0 when there were no searches, which
        // avoids dividing by zero.
        out.add(String.format(Locale.ROOT,
                "[bench] %s | путь: поисков %.0f/с, в потоках %.1f мс/с (%.2f мс на поиск, узлов %.0f), очередь %d, отброшено %d"
                        + " | ход: прямых %.0f/с, заказов пути %.0f/с, перезаказов %.0f/с, застреваний %.1f/с",
                w.label,
                nav[1] / wallSec, nav[0] / 1e6 / wallSec,
                nav[1] == 0 ? 0 : (nav[0] / 1e6) / nav[1], nav[1] == 0 ? 0 : nav[2] / (double) nav[1],
                nav[4], nav[3],
                loco[0] / wallSec, loco[1] / wallSec, loco[2] / wallSec, loco[3] / wallSec));
        // whoTelemetry(8) supplies up to eight per-requester strings; backoffTelemetry is turned
        // into a per-second rate.
        out.add("[bench] " + w.label + " | путь по заказчикам: "
                + String.join(", ", AsyncNav.whoTelemetry(8))
                + String.format(Locale.ROOT, " | придержано паузой после неудачи %.0f/с",
                        KenshiGroundNavigation.backoffTelemetry() / wallSec));
        // These cross-check lines appear only when BlockCollide.CHECK is set.
        if (BlockCollide.CHECK) {
            long[] c = BlockCollide.checkStats();
            out.add(String.format(Locale.ROOT, "[bench] %s | сверка столкновений: проверено %d, расхождений %d",
                    w.label, c[0], c[1]));
            long[] v = BlockCollide.sightStats();
            out.add(String.format(Locale.ROOT, "[bench] %s | сверка видимости: лучей %d, из них за преградой %d (в общем счёте выше)",
                    w.label, v[0], v[1]));
            long[] r = BodyRest.checkStats();
            out.add(String.format(Locale.ROOT, "[bench] %s | сверка сна тел: проверочных шагов %d, сдвинули тело %d",
                    w.label, r[0], r[1]));
        }
        // Goal-cost lines are added only for windows started with goals.
        if (w.goals) for (String s : GoalProfiler.report(12)) out.add("[bench] " + w.label + " | " + s);

        // Every line is logged at warn level and then sent as chat to each player that is not a
        // SoakBot.
        for (String l : out) AlviDor.LOGGER.warn(l);
        for (ServerPlayer sp : server.m_6846_().m_11314_())
            if (!(sp instanceof SoakBot)) for (String l : out) sp.m_213846_(Component.m_237113_(l));

        // Строка в CSV для сравнения прогонов; заголовок пишется при создании файла.
        String csv = String.join(",", csvCell(w.label), Integer.toString(n), f(n / wallSec),
                f(pct(w.tick, n, 50)), f(pct(w.tick, n, 95)), f(max(w.tick, n)), f(mean(w.tick, n)),
                Integer.toString(mobs), f(pct(w.bodies, n, 50)), f(mean(w.ai, n)), f(mean(w.push, n)),
                f(mean(w.ours, n)), f(pct(w.services, n, 50)), f(pct(w.services, n, 95)), f(max(w.services, n)),
                f(pkPerSec), f(kbPerSec), Long.toString(heapMb),
                csvCell(svc.isEmpty() ? "" : svc.get(0).getKey()), Integer.toString(alive));
        // Each run appends one row to kenshi_bench.csv under the path given by m_6237_(); the
        // cells in csv above must stay in the header's column order.
        java.nio.file.Path file = server.m_6237_().toPath().resolve("kenshi_bench.csv");
        try {
            // The header is written only when the file is missing, so adding a column here does
            // not change an existing file.
            if (!java.nio.file.Files.exists(file))
                java.nio.file.Files.writeString(file, "label,ticks,tps,tick_med,tick_p95,tick_max,tick_mean,mobs,bodies_med,ai_mean,push_mean,ours_mean,dir_med,dir_p95,dir_max,packets_s,kb_s_raw,heap_mb,top_director,bench_alive\n");
            java.nio.file.Files.writeString(file, csv + "\n", java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            AlviDor.LOGGER.warn("[bench] не записал {}: {}", file, e.toString());
        }
    }

    /** Мобы, которых гоняют туда-сюда вдоль оси X вокруг центра. */
    private static List<Mob> walkers = List.of();
    /**
     * Point the walkers are sent back and forth around; it must be set by walk before walkers is
     * non-empty.
     */
    private static Vec3 walkCenter;
    /**
     * Distance in blocks on each side of walkCenter along X.
     */
    private static int walkSpan;

    /** Сумма отсчётов горизонтальной скорости идущих (блоков за тик). */
    private static double walkDist;
    /**
     * Сколько тел-тиков у «голых» мобов нашлась цель, из скольких проверенных,
     * и пример класса такой цели.
     */
    private static long regrown, regrownChecks;
    /**
     * Simple class name of the first goal found on a stripped mob since the last start; stays null
     * if none was found.
     */
    private static String regrownWhat;

    /** Мобы, у которых каждый тик снимаются все цели. */
    private static List<Mob> stripped = List.of();

    /** Число отсчётов скорости в walkDist. */
    private static long walkSamples;

    /** Задать список «голых» мобов. */
    public static void strip(List<Mob> mobs) { stripped = List.copyOf(mobs); }

    /**
     * The list is copied, so later changes to the caller's list don't affect the walkers.
     */
    public static void walk(List<Mob> mobs, Vec3 center, int span) {
        walkers = List.copyOf(mobs);
        walkCenter = center;
        walkSpan = span;
    }

    /**
     * Meant to be called once per tick; the regrow and speed statistics are gathered only while a
     * window is open.
     */
    public static void tickWalkers() {
        // «Голые»: во время замера проверяем, не отросли ли цели, затем снимаем все.
        for (Mob m : stripped) {
            // Mobs for which m_6084_() is false are skipped, both in the check and in the
            // clearing.
            if (!m.m_6084_()) continue;
            if (win != null) {
                regrownChecks++;
                // Only the first entry of f_21345_ is looked at, then f_21346_ if that is empty,
                // so each mob adds at most one to regrown per tick.
                java.util.Optional<net.minecraft.world.entity.ai.goal.WrappedGoal> any =
                        m.f_21345_.m_148105_().stream().findFirst();
                if (any.isEmpty()) any = m.f_21346_.m_148105_().stream().findFirst();
                if (any.isPresent()) {
                    regrown++;
                    if (regrownWhat == null)
                        regrownWhat = any.get().m_26015_().getClass().getSimpleName();
                }
            }
            // Both collections are cleared with an always-true predicate on every tick, whether or
            // not a window is open.
            m.f_21345_.m_262460_(g -> true);
            m.f_21346_.m_262460_(g -> true);
        }
        // Phase (f_19797_ + m_19879_) / 200 % 2 switches direction every 200 ticks: a sum of
        // 0..199 heads east, 200..399 heads west.
        if (walkers.isEmpty()) return;
        for (Mob m : walkers) {
            if (!m.m_6084_()) continue;
            // Неравные периоды: иначе вся толпа разворачивается одновременно.
            boolean east = (m.f_19797_ + m.m_19879_()) / 200 % 2 == 0;
            // Only the X target alternates; the Y and Z targets are taken from the mob's current
            // values, at speed 1.0.
            double x = walkCenter.f_82479_ + (east ? walkSpan : -walkSpan);
            m.m_21566_().m_6849_(x, m.m_20186_(), m.m_20189_(), 1.0);
            // Скорость сэмплируем раз в 20 тиков на моба.
            if (win != null && (m.f_19797_ + m.m_19879_()) % 20 == 0) {
                // Horizontal speed in blocks per tick; sampling when the same phase sum is a
                // multiple of 20 gives one sample per mob per 20 ticks.
                walkDist += Math.sqrt(m.m_20184_().m_165925_());
                walkSamples++;
            }
        }
    }

    /** Отключить и walkers, и strip. */
    public static void clearAll() {
        // Mobs are let go but keep their current state; the statistics fields are zeroed only by
        // the next start.
        walkers = List.of();
        stripped = List.of();
        // Закрыть окно без отчёта.
        Window w = win;
        // win is cleared before the taps are removed so onTick stops writing into the abandoned
        // window.
        win = null;
        if (w != null) stopTaps(w);
        if (w != null && w.goals) GoalProfiler.enabled = false;
    }

    /**
     * Removes the handler by name from each channel it was added to, ignoring errors, and empties
     * the list so a second call does nothing.
     */
    private static void stopTaps(Window w) {
        for (Channel ch : w.tapped)
            try { if (ch.pipeline().get(HANDLER) != null) ch.pipeline().remove(HANDLER); } catch (Throwable ignored) {}
        w.tapped.clear();
    }

    /**
     * Nearest-rank percentile over the first n values, computed on a sorted copy so the per-tick
     * order in the window is kept.
     */
    private static double pct(float[] a, int n, int p) {
        if (n == 0) return 0;
        float[] c = Arrays.copyOf(a, n);
        Arrays.sort(c);
        // For example, n = 7 and p = 50 give ceil(3.5) - 1 = 3, the middle value; the min caps the
        // index at n - 1.
        return c[Math.min(n - 1, (int) Math.ceil(p / 100.0 * n) - 1)];
    }

    private static double max(float[] a, int n) {
        // Starts at 0, so an empty range or all negative values (such as -1 frames) give 0.
        double m = 0;
        for (int i = 0; i < n; i++) m = Math.max(m, a[i]);
        return m;
    }

    /** Через сколько пакетов меряем размер реально; среднее экстраполируется. */
    private static final int SIZE_SAMPLE_EVERY = 32;

    /** Имена data-полей по id — рефлексией по статическим полям KenshiMobBase и её предков. */
    private static java.util.Map<Integer, String> dataNames() {
        // Walks from KenshiMobBase up to Object, collecting static EntityDataAccessor fields found
        // at each level.
        java.util.Map<Integer, String> out = new java.util.HashMap<>();
        for (Class<?> c = com.alvidor.entity.KenshiMobBase.class; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != net.minecraft.network.syncher.EntityDataAccessor.class) continue;
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    var a = (net.minecraft.network.syncher.EntityDataAccessor<?>) f.get(null);
                    // putIfAbsent keeps the first name found for an id, which is the one from the
                    // most derived class, since subclasses are visited first.
                    out.putIfAbsent(a.m_135015_(), c.getSimpleName() + "." + f.getName());
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        return out;
    }

    /**
     * Returns 0 for an empty range instead of Double.MAX_VALUE.
     */
    private static double min(float[] a, int n) {
        double m = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) m = Math.min(m, a[i]);
        return n == 0 ? 0 : m;
    }

    /**
     * Arithmetic mean of the first n values, or 0 when n is 0.
     */
    private static double mean(float[] a, int n) {
        double s = 0;
        for (int i = 0; i < n; i++) s += a[i];
        return n == 0 ? 0 : s / n;
    }

    /**
     * Locale.ROOT always gives a dot decimal separator, so numbers don't clash with the CSV
     * commas.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * The label is wrapped in double quotes and any inner double quotes become single ones, so a
     * comma in it stays in one cell.
     */
    private static String csvCell(String s) { return "\"" + s.replace("\"", "'") + "\""; }
}
