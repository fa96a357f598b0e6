package com.alvidor.client.diag;

import com.alvidor.client.gfx.GfxPresets;
import com.alvidor.client.horizon.LodConfig;
import com.alvidor.diag.DiagLog;
import com.alvidor.diag.StallWatchdog;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентская диагностика. Пишет %gameDir%/kenshi_diag_client.log.
 *
 * Раз в секунду пишем свою позицию, сетевой трафик и позиции всех видимых нам игроков со сдвигом
 * за сэмпл; раз в минуту - память; отдельно - обвальные просадки FPS.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDiag {

    private ClientDiag() {
    }

    /** Порог молчания игрового потока для watchdog. */
    private static final long STALL_THRESHOLD_MS = 2_000;
    /** Позиции пишем раз в секунду: не спамим, но видно движение. */
    private static final int SAMPLE_INTERVAL_TICKS = 20;
    /** gameDir/kenshi_diag_client.log. */
    public static final DiagLog LOG = new DiagLog();
    private static StallWatchdog watchdog;
    private static int tickCounter;

    /** Снимок памяти раз в минуту. */
    private static final int MEMORY_INTERVAL_TICKS = 1_200;
    private static int memoryCounter;

    /** UUID -> {x,y,z} в прошлый сэмпл. Чистится при входе на сервер и выходе. */
    private static final Map<UUID, double[]> lastSeen = new HashMap<>();

    /** Кадр длиннее 150 мс считается медленным. */
    private static final long FRAME_INCIDENT_NS = 150_000_000;
    /** Столько медленных кадров подряд - просадка. */
    private static final int FRAME_INCIDENT_RUN = 5;
    /** После смены измерения столько мс не следим за кадрами. */
    private static final long GRACE_AFTER_DIM_CHANGE_MS = 15_000;

    /** nanoTime прошлого рендер-кадра; 0 = ещё не было. */
    private static long lastFrameNs;
    /** Сколько медленных кадров подряд - при {@link #FRAME_INCIDENT_RUN} строка пишется ОДИН раз. */
    private static int slowFrameRun;
    /** Мы в просадке - чтобы строка "FPS восстановился" тоже писалась один раз, а не каждый кадр. */
    private static boolean inFrameIncident;
    /** Измерение в прошлом кадре - чтобы заметить переход. */
    private static ResourceKey<Level> lastDim;
    /** currentTimeMillis, до которого молчим после смены измерения. */
    private static long armAtMs;

    /**
     * Watches render frames. Five consecutive frames of at least 150 ms write one incident line,
     * and the first shorter frame after that writes one recovery line.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Resetting lastFrameNs keeps the time spent paused or unfocused from counting as one huge
        // frame on return.
        if (mc.m_91104_() || !mc.m_91302_()) {
            // Пауза и неактивное окно не меряем.
            lastFrameNs = 0;
            slowFrameRun = 0;
            return;
        }
        if (mc.f_91073_ != null) {
            ResourceKey<Level> dim = mc.f_91073_.m_46472_();
            // lastDim starts null, so the first world joined also gets the 15 s grace period.
            if (!dim.equals(lastDim)) {
                lastDim = dim;
                armAtMs = System.currentTimeMillis() + GRACE_AFTER_DIM_CHANGE_MS;
            }
        }
        long now = System.nanoTime();
        // The first frame after a reset only takes a timestamp, because there is no interval to
        // measure yet.
        if (lastFrameNs == 0) {
            lastFrameNs = now;
            return;
        }
        long dt = now - lastFrameNs;
        // The timestamp advances even during the grace period, so the first measured frame after
        // it is a single frame, not the whole wait.
        lastFrameNs = now;
        if (System.currentTimeMillis() < armAtMs) {
            slowFrameRun = 0;
            return;
        }
        if (dt >= FRAME_INCIDENT_NS) {
            slowFrameRun++;
            // Equality rather than >=, together with the flag, makes the line fire once per
            // incident. Five frames of 150 ms mean at least 0.75 s of stutter.
            if (slowFrameRun == FRAME_INCIDENT_RUN && !inFrameIncident) {
                inFrameIncident = true;
                LOG.line("[incident] FPS обвально упал (кадр ~%.0fмс, %d кадров подряд) - если это серверная сторона, в kenshi_incident.log должен быть тик у той же метки времени",
                        dt / 1e6, slowFrameRun);
            }
        } else {
            if (inFrameIncident) {
                inFrameIncident = false;
                LOG.line("[incident] FPS восстановился");
            }
            slowFrameRun = 0;
        }
    }

    /**
     * Runs once per client tick: lazy setup, a watchdog heartbeat, a memory line every 1200 ticks
     * and a position line every 20.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The null watchdog doubles as the first-tick flag, so the log file is opened and the
        // watchdog attached to the thread running this tick only once.
        if (watchdog == null) {
            LOG.open(mc.f_91069_.toPath().resolve("kenshi_diag_client.log"));
            LOG.line("[client] клиент запущен");
            watchdog = StallWatchdog.start("render-thread", Thread.currentThread(), STALL_THRESHOLD_MS, LOG);
        }
        // Отмечаемся для watchdog: поток жив.
        watchdog.beat();

        // This is counted before the world check, so memory lines keep coming in menus too. 1200
        // ticks at 20 per second is one minute.
        if (++memoryCounter >= MEMORY_INTERVAL_TICKS) {
            memoryCounter = 0;
            logMemory(mc);
        }

        if (++tickCounter < SAMPLE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        // The sample counter has already been reset, so without a world, player or connection this
        // second is simply skipped.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            return;
        }
        Connection conn = mc.m_91403_().m_104910_();
        StringBuilder others = new StringBuilder();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_) {
                continue;
            }
            // сдвиг за сэмпл; -1 = игрок в прошлый сэмпл не был виден
            double[] prev = lastSeen.get(p.m_20148_());
            // A player not seen in the last sample prints shift -1.00.
            double moved = prev == null ? -1
                    : Math.sqrt((p.m_20185_() - prev[0]) * (p.m_20185_() - prev[0])
                    + (p.m_20186_() - prev[1]) * (p.m_20186_() - prev[1])
                    + (p.m_20189_() - prev[2]) * (p.m_20189_() - prev[2]));
            // Entries are never removed here. A player who leaves view keeps the old position
            // until login or logout clears the map, so the shift on return spans the whole
            // absence.
            lastSeen.put(p.m_20148_(), new double[]{p.m_20185_(), p.m_20186_(), p.m_20189_()});
            others.append(String.format(Locale.ROOT, " | %s pos=%.1f/%.1f/%.1f сдвиг=%.2f",
                    p.m_36316_().getName(), p.m_20185_(), p.m_20186_(), p.m_20189_(), moved));
        }
        if (others.length() == 0) {
            others.append(" | (других игроков не видно)");
        }
        LOG.line("[client] сам=%.1f/%.1f/%.1f rx=%.1f/с tx=%.1f/с connected=%s%s",
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                conn.m_129542_(), conn.m_129543_(), conn.m_129536_(),
                others);
    }

    /**
     * Снимок памяти: процесс, куча (занято/выделено/потолок), прямые буферы, дальность прорисовки,
     * графический пресет и состояние LOD.
     */
    private static void logMemory(Minecraft mc) {
        try {
            Runtime rt = Runtime.getRuntime();
            long buffers = 0;
            for (BufferPoolMXBean b : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                // Only the direct pool is counted; other pools are ignored.
                if ("direct".equals(b.getName())) {
                    buffers = b.getMemoryUsed();
                }
            }
            // >> 20 turns bytes into megabytes, e.g. 536870912 >> 20 = 512.
            LOG.line("[память] процесс %d МБ | куча %d/%d МБ (потолок %d) | прямые %d МБ | дальность %s, ступень %s | %s",
                    processMb(), (rt.totalMemory() - rt.freeMemory()) >> 20, rt.totalMemory() >> 20, rt.maxMemory() >> 20,
                    buffers >> 20,
                    mc.f_91066_ == null ? "?" : mc.f_91066_.m_231984_().m_231551_(),
                    presetName(),
                    LodConfig.memoryStatus());
        } catch (Throwable t) {
            // Диагностика не должна валить игру, даже если MBean вдруг недоступен.
            LOG.line("[память] не снята: %s", t.toString());
        }
    }

    /** Имя текущего графического пресета; вне списка - "своя". */
    private static String presetName() {
        int preset = GfxPresets.current();
        return preset < GfxPresets.NAMES.length ? GfxPresets.NAMES[preset] : "своя";
    }

    /** RSS процесса в мегабайтах из /proc; без него - committed virtual memory; -1, если не удалось. */
    private static long processMb() {
        try {
            Path status = Path.of("/proc/self/status");
            if (Files.isReadable(status)) {
                for (String line : Files.readAllLines(status)) {
                    // VmRSS is in kB, so >> 10 gives megabytes: 923456 kB becomes 901.
                    if (line.startsWith("VmRSS:")) {
                        // "VmRSS:     923456 kB" - отрежем всё, кроме числа, и переведём в мегабайты.
                        return Long.parseLong(line.replaceAll("\\D+", "")) >> 10;
                    }
                }
            }
            // Without a readable /proc this falls back to committed virtual memory, which measures
            // something other than resident memory, so the two values are not comparable.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
                return os.getCommittedVirtualMemorySize() >> 20;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /** Новый сервер - старые позиции не нужны. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn e) {
        lastSeen.clear();
        lastDim = null;
        LOG.line("[client] вошёл на сервер");
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        lastSeen.clear();
        LOG.line("[client] ОТКЛЮЧЁН от сервера");
    }
}
