package com.alvidor.client.diag;

import com.alvidor.diag.DiagLog;
import com.alvidor.diag.StallWatchdog;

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
 * Клиентская диагностика многопользовательского лага: надзорщик зависаний
 * рендер-треда + периодический снимок состояния (где ты сам, как принимаются/
 * отправляются пакеты, где видишь других игроков и как быстро они двигаются).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDiag {

    private ClientDiag() {}

    /**
     * The watchdog reports the render thread as stalled when no beat arrives within 2 s.
     */
    private static final long STALL_THRESHOLD_MS = 2000L;
    private static final int SAMPLE_INTERVAL_TICKS = 20;

    public static final DiagLog LOG = new DiagLog();
    private static StallWatchdog watchdog;

    private static int tickCounter;
    /**
     * Entries pile up per UUID for the whole session. Login and logout empty the map.
     */
    private static final Map<UUID, double[]> lastSeen = new HashMap<>(); // uuid → {x,y,z}

    // --- Диагностика лагов FPS ----------------------------------------------
    // Таймер кадров: System.nanoTime — монотонный. Ловим ОБВАЛ (пачка кадров
    // > FRAME_INCIDENT_NS подряд), а не одиночный хитч, и пишем сводку в лог.
    private static final long FRAME_INCIDENT_NS = 150_000_000L;
    /**
     * Five frames of at least 150 ms each means at least 0.75 s of collapse before an incident is
     * logged.
     */
    private static final int FRAME_INCIDENT_RUN = 5;
    // После входа в мир/смены измерения кадры проседают закономерно;
    // инциденты в это время не пишем.
    private static final long GRACE_AFTER_DIM_CHANGE_MS = 15_000L;
    private static long lastFrameNs = 0L;
    private static int slowFrameRun = 0;
    private static boolean inFrameIncident = false;
    private static ResourceKey<Level> lastDim = null;
    private static long armAtMs = 0L;

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Zeroing lastFrameNs here keeps a paused or unfocused gap from counting as one huge
        // frame.
        if (mc.m_91104_() || !mc.m_91302_()) { lastFrameNs = 0L; slowFrameRun = 0; return; }

        // Смена измерения (вход в мир, переход между локациями) — взводим паузу.
        if (mc.f_91073_ != null) {
            ResourceKey<Level> dim = mc.f_91073_.m_46472_();
            // lastDim starts null, so the first world loaded always arms the grace period.
            if (!dim.equals(lastDim)) {
                lastDim = dim;
                armAtMs = System.currentTimeMillis() + GRACE_AFTER_DIM_CHANGE_MS;
            }
        }

        long now = System.nanoTime();
        // Zero means there is no baseline. The first frame after a reset only records the time.
        if (lastFrameNs == 0L) { lastFrameNs = now; return; }
        long frameNs = now - lastFrameNs;
        lastFrameNs = now;
        // The frame delta is still consumed during grace, so lastFrameNs stays current when grace
        // ends.
        if (System.currentTimeMillis() < armAtMs) { slowFrameRun = 0; return; }

        if (frameNs >= FRAME_INCIDENT_NS) {
            // The == test together with inFrameIncident logs once per collapse. Later slow frames
            // keep counting without another line.
            if (++slowFrameRun == FRAME_INCIDENT_RUN && !inFrameIncident) {
                inFrameIncident = true;
                LOG.line("[incident] FPS обвально упал (кадр ~%.0fмс, %d кадров подряд) — "
                                + "если это серверная сторона, в kenshi_incident.log должен быть тик "
                                + "у той же метки времени",
                        frameNs / 1e6, slowFrameRun);
            }
        } else if (inFrameIncident) {
            inFrameIncident = false;
            LOG.line("[incident] FPS восстановился");
            slowFrameRun = 0;
        } else {
            slowFrameRun = 0; // одиночный хитч не считается обвалом
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // Setup runs lazily on the first client tick. The log is opened before the watchdog, which
        // writes into it.
        if (watchdog == null) {
            LOG.open(mc.f_91069_.toPath().resolve("kenshi_diag_client.log"));
            LOG.line("[client] клиент запущен");
            watchdog = StallWatchdog.start("render-thread", Thread.currentThread(),
                    STALL_THRESHOLD_MS, LOG);
        }
        // The beat comes before the sampling early returns, so skipped samples never look like a
        // stall.
        watchdog.beat();

        // One snapshot every 20 ticks, about once per second at 20 Hz.
        if (++tickCounter < SAMPLE_INTERVAL_TICKS) return;
        tickCounter = 0;

        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) return;

        // rx/tx — средние числа принятых/отправленных пакетов соединения,
        // connected — живо ли соединение.
        Connection conn = mc.m_91403_().m_104910_();

        StringBuilder others = new StringBuilder();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p == mc.f_91074_) continue;
            double[] prev = lastSeen.get(p.m_20148_());
            // -1 marks a player's first sighting. Otherwise the value is the distance moved since
            // the last snapshot, about blocks per second.
            double moved = prev == null ? -1
                    : Math.sqrt((p.m_20185_() - prev[0]) * (p.m_20185_() - prev[0])
                    + (p.m_20186_() - prev[1]) * (p.m_20186_() - prev[1])
                    + (p.m_20189_() - prev[2]) * (p.m_20189_() - prev[2]));
            lastSeen.put(p.m_20148_(), new double[] {p.m_20185_(), p.m_20186_(), p.m_20189_()});
            others.append(String.format(Locale.ROOT, " | %s pos=%.1f/%.1f/%.1f сдвиг=%.2f",
                    p.m_36316_().getName(), p.m_20185_(), p.m_20186_(), p.m_20189_(), moved));
        }
        if (others.length() == 0) others.append(" | (других игроков не видно)");

        LOG.line("[client] сам=%.1f/%.1f/%.1f rx=%.1f/с tx=%.1f/с connected=%s%s",
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                conn.m_129542_(), conn.m_129543_(),
                conn.m_129536_(), others);
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        lastSeen.clear();
        lastDim = null;
        LOG.line("[client] вошёл на сервер");
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lastSeen.clear();
        LOG.line("[client] ОТКЛЮЧЁН от сервера");
    }

}
