/*
 * Hooks Forge server events to drive diagnostics. On start it opens the main diagnostic log, the
 * incident and event journals, and a watchdog on the server thread; on stop it tears them down.
 * Each tick end feeds ServerResourceDiag and beats the watchdog. Every 20th tick end writes one
 * line per online player with position, distance moved since the previous sample, ping, rx/tx,
 * wire rate from PacketTap and the top five packet classes. Login attaches PacketTap counters to
 * the player's connection, and logout drops them along with the stored position.
 */
package com.alvidor.diag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Серверная диагностика: раз в 20 тиков пишет активность игроков (позиция, сдвиг, пинг, трафик,
 * топ классов пакетов), следит за зависанием серверного потока и открывает журналы инцидентов и событий.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerDiag {

    private ServerDiag() {}

    /** Порог зависания серверного потока для сторожа, мс. */
    private static final long STALL_THRESHOLD_MS = 1000L;
    /**
     * Null when the server is not running.
     */
    private static StallWatchdog watchdog;

    private static final int SAMPLE_INTERVAL_TICKS = 20;

    public static final DiagLog LOG = new DiagLog();
    /**
     * Counts END phases only and is reset to 0 at each sample.
     */
    private static int tickCounter = 0;
    /**
     * Time of the previous sample; 0 means none yet, which makes the next window default to 1 s.
     */
    private static long lastSampleNs = 0L;
    /**
     * Null before start, after stop, or after a sampling failure has disabled it.
     */
    private static ServerResourceDiag resources;
    /** Для дифа позиции: сколько прошёл игрок за секунду → миг это был или плавный шаг. */
    private static final Map<UUID, double[]> lastPos = new HashMap<>();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        resources = new ServerResourceDiag();
        // All three logs are created under the directory returned by m_6237_().
        LOG.open(server.m_6237_().toPath().resolve("kenshi_diag.log"));
        LOG.line("[server] сервер стартовал, dedicated=%s", server.m_6982_());
        IncidentDump.open(server.m_6237_().toPath().resolve("kenshi_incident.log"));
        EventJournal.open(server.m_6237_().toPath().resolve("kenshi_events.log"));
        /* сторож зависания серверного потока */
        watchdog = StallWatchdog.start("server-thread", Thread.currentThread(), STALL_THRESHOLD_MS, LOG);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The watchdog is stopped and cleared before the logs close; resetting lastSampleNs makes
        // the first sample after a restart use the 1 s default window.
        if (watchdog != null) {
            watchdog.stop();
            watchdog = null;
        }
        LOG.line("[server] сервер останавливается");
        resources = null;
        lastSampleNs = 0L;
        LOG.close();
        IncidentDump.close();
        EventJournal.close();
    }

    /**
     * Начало тика — старт замера ресурсов; конец — замер, пульс сторожа и раз в 20 тиков строки по игрокам.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            if (resources != null) resources.startTick();
            return;
        }
        // Сбой считалки выключает её с одной строкой в лог, а не стектрейсом каждый тик.
        if (resources != null && LOG.isOpen()) {
            try {
                resources.endTick(event.getServer(), LOG);
            } catch (RuntimeException e) {
                LOG.line("[resources] sampling disabled after failure: %s", e.toString());
                resources = null;
            }
        }
        // The beat happens at every tick end, even when the log is closed or the resource sampler
        // has been disabled.
        if (watchdog != null) watchdog.beat();
        // With 20 ticks at 50 ms each, a sample fires about once per second.
        if (++tickCounter < SAMPLE_INTERVAL_TICKS) return;
        tickCounter = 0;

        long nowNs = System.nanoTime();
        // Real time between samples, floored at 0.05 s; if 20 ticks took 2.5 s under lag, wire
        // kilobytes are divided by 2.5 rather than 1.
        double windowSecs = lastSampleNs == 0 ? 1.0 : Math.max(0.05, (nowNs - lastSampleNs) / 1.0e9);
        // Updated before the log check so that a closed log does not stretch the next window.
        lastSampleNs = nowNs;
        if (!LOG.isOpen()) return;

        List<ServerPlayer> players = event.getServer().m_6846_().m_11314_();
        if (players.isEmpty()) return;

        for (ServerPlayer sp : players) {
            Connection conn = sp.f_8906_.f_9742_;
            double[] prev = lastPos.get(sp.m_20148_());
            // Straight-line distance since the previous sample, or -1 on a player's first sample.
            double moved = prev == null ? -1
                    : Math.sqrt((sp.m_20185_() - prev[0]) * (sp.m_20185_() - prev[0])
                    + (sp.m_20186_() - prev[1]) * (sp.m_20186_() - prev[1])
                    + (sp.m_20189_() - prev[2]) * (sp.m_20189_() - prev[2]));
            lastPos.put(sp.m_20148_(), new double[]{sp.m_20185_(), sp.m_20186_(), sp.m_20189_()});
            // Wire rate is the kilobytes since the last take divided by the window, so an
            // untracked player prints a negative rate; takeWireKb also zeroes the counter.
            LOG.line("[player] %-16s dim=%-28s pos=%.1f/%.1f/%.1f сдвиг=%.2f пинг=%dмс rx=%.1f/с tx=%.1f/с wire=%.1fКБ/с connected=%s",
                    sp.m_36316_().getName(),
                    sp.m_9236_().m_46472_().m_135782_().toString(),
                    sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    moved,
                    sp.f_8943_,
                    conn.m_129542_(),
                    conn.m_129543_(),
                    PacketTap.takeWireKb(sp.m_20148_()) / windowSecs,
                    conn.m_129536_());
            // Holds the top five classes since the previous sample; it is empty when the player is
            // untracked or sent nothing, and then no line is written.
            String top = PacketTap.takeTop(sp.m_20148_(), 5);
            if (!top.isEmpty()) {
                LOG.line("[поток]  %-16s %s", sp.m_36316_().getName(), top);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        PacketTap.attach(sp);
        LOG.line("[join] %s вошёл, dim=%s, pos=%.1f/%.1f/%.1f",
                sp.m_36316_().getName(),
                sp.m_9236_().m_46472_().m_135782_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Dropping the stored position makes the first sample after the next login report -1
        // moved.
        lastPos.remove(sp.m_20148_());
        PacketTap.detach(sp.m_20148_());
        LOG.line("[quit] %s вышел, dim=%s, pos=%.1f/%.1f/%.1f",
                sp.m_36316_().getName(),
                sp.m_9236_().m_46472_().m_135782_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
    }
}
