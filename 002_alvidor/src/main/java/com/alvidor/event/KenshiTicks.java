/*
 * Forwards Forge server, level and player tick events to three fixed handler lists, calling each
 * list in order for every event received. Each handler is wrapped in a Hook that keeps its
 * failures from affecting the others and adds up its running time when the server flag is set.
 * KenshiServices pulls these names and times into its own listings and zeroes them through
 * resetSpent.
 */
package com.alvidor.event;

import com.alvidor.block.cage.CageSanity;
import com.alvidor.blood.events.BleedSync;
import com.alvidor.combat.ProjectileWatch;
import com.alvidor.combat.player.PlayerLimbHandler;
import com.alvidor.combat.player.PlayerStaminaHandler;
import com.alvidor.combat.swing.SwingEvents;
import com.alvidor.command.DebugCavalryCommands;
import com.alvidor.command.PlayerSitDebug;
import com.alvidor.cosmetic.EmoteServer;
import com.alvidor.diag.BattleTally;
import com.alvidor.diag.DuelRecorder;
import com.alvidor.diag.SoakMonitor;
import com.alvidor.inventory.BeltSync;
import com.alvidor.item.armor.Jetpack;
import com.alvidor.limbo.RaceLimboSafety;
import com.alvidor.lock.LockpickHandler;
import com.alvidor.mob.combat.PlayerMotion;
import com.alvidor.network.MapStream;
import com.alvidor.network.track.NetTracker;
import com.alvidor.network.track.TickMarkPacket;
import com.alvidor.production.BackpackEvents;
import com.alvidor.production.StationOperators;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.WaterRunHandler;
import com.alvidor.stealth.StealthHandler;
import com.alvidor.talk.TalkDirector;
import com.alvidor.territory.ForeignGround;
import com.alvidor.weight.Burden;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Реестр тик-обработчиков Forge (server/level/player) — тот же паттерн, что {@link KenshiServices}:
 * каждый хендлер зарегистрирован тут один раз, его падения логируются, а время на
 * серверной стороне копится.
 *
 * <p>Бюджета тут нет (в отличие от серверного конвейера): хендлеры всегда
 * выполняются все.</p>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KenshiTicks {

    /**
     * Private so the class is used only through its static members and event methods.
     */
    private KenshiTicks() {}

    /** Один зарегистрированный хендлер: имя + тело. */
    static final class Hook<E> {
        /**
         * Package-visible because names and forEachSpent read it directly.
         */
        final String name;
        private final Consumer<E> fn;
        /**
         * Grows across runs until resetSpent zeroes it, and only runs with the server flag set add
         * to it.
         */
        private long spentNanos;
        /**
         * Never reset, so the logging thresholds below count over the hook's whole lifetime.
         */
        private int failures;
        Hook(String name, Consumer<E> fn) { this.name = name; this.fn = fn; }
        void run(E e, boolean server) {
            // The clock is read only when timing is wanted; otherwise t0 stays 0 and the finally
            // block does not use it.
            long t0 = server ? System.nanoTime() : 0L;
            // Catching Throwable keeps one broken handler from stopping the handlers after it in
            // the same list.
            try { fn.accept(e); }
            // логируем первые 3 падения, дальше — каждое 1000-е
            catch (Throwable t) {
                failures++;
                // Logs failures 1, 2 and 3, then only 1000, 2000 and so on; for example, failures
                // 4 and 999 are counted but not logged.
                if (failures <= 3 || failures % 1000 == 0) {
                    com.alvidor.AlviDor.LOGGER.error(
                            "[ticks] обработчик '{}' упал (падений: {})", name, failures, t);
                }
            } finally { if (server) spentNanos += System.nanoTime() - t0; }
        }
    }

    /** Фабрика хендлера с выведенным типом события. */
    private static <E> Hook<E> h(String name, Consumer<E> fn) { return new Hook<>(name, fn); }

    /* ── РЕЕСТРЫ (порядок в списке = порядок вызова) ────── */

    static final List<Hook<TickEvent.ServerTickEvent>> SERVER = List.of(
            h("server:cavalry-debug", DebugCavalryCommands::onTick),
            h("server:battle-tally", BattleTally::onTick),
            h("server:duel-recorder", DuelRecorder::onTick),
            h("server:soak-monitor", SoakMonitor::onServerTick),
            h("server:ai-lod", AiLodHandler::onServerTick),
            h("server:limbo-safety", RaceLimboSafety::onServerTick),
            h("server:map-stream", MapStream::onServerTick),
            h("server:net-tracker", NetTracker::onServerTick),
            h("server:tick-mark", TickMarkPacket::onServerTick)
    );
    /**
     * Entries run in list order for each event. RaceLimboSafety appears in all three lists under
     * separate names, so each of its handlers is timed and failure-counted on its own.
     */
    static final List<Hook<TickEvent.LevelTickEvent>> LEVEL = List.of(
            h("level:projectiles", ProjectileWatch::onLevelTick),
            h("level:swings", SwingEvents::onLevelTick),
            h("level:limbo-safety", RaceLimboSafety::onLevelTick),
            h("level:player-motion", PlayerMotion::onLevelTick),
            h("level:talk", TalkDirector::onLevelTick)
    );
    static final List<Hook<TickEvent.PlayerTickEvent>> PLAYER = List.of(
            h("player:cage", CageSanity::onPlayerTick),
            h("player:bleed-sync", BleedSync::onTick),
            h("player:burden", Burden::onPlayerTick),
            h("player:limbs", PlayerLimbHandler::onPlayerTick),
            h("player:stamina", PlayerStaminaHandler::onPlayerTick),
            h("player:sit-debug", PlayerSitDebug::onPlayerTick),
            h("player:emotes", EmoteServer::onTick),
            h("player:race-abilities", PlayerRaceAbilityEvents::onPlayerTick),
            h("player:belt-sync", BeltSync::onTick),
            h("player:jetpack", Jetpack::onPlayerTick),
            h("player:limbo-safety", RaceLimboSafety::onPlayerTick),
            h("player:lockpick", LockpickHandler::onPlayerTick),
            h("player:backpacks", BackpackEvents::onPlayerTick),
            h("player:station-ops", StationOperators::onTick),
            h("player:skill-xp", SkillXpHandler::onPlayerTick),
            h("player:water-run", WaterRunHandler::onPlayerTick),
            h("player:stealth", StealthHandler::onPlayerTick),
            h("player:foreign-ground", ForeignGround::onPlayerTick)
    );

    /* ── Forge-обработчики ─────── */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // There is no phase check here, so every posted server tick event reaches each hook. Forge
        // posts one at the start and one at the end of a tick, so any phase filtering is left to
        // the hooks.
        for (Hook<TickEvent.ServerTickEvent> hook : SERVER) hook.run(e, true);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        // The flag is the negation of the level's m_5776_ result, so when that returns true the
        // hooks still run but are not timed.
        boolean server = !e.level.m_5776_();
        for (Hook<TickEvent.LevelTickEvent> hook : LEVEL) hook.run(e, server);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // The same rule applies to players, using the result for the level the player is in.
        boolean server = !e.player.m_9236_().m_5776_();
        for (Hook<TickEvent.PlayerTickEvent> hook : PLAYER) hook.run(e, server);
    }

    /* ── имена и учёт времени хендлеров (паттерн KenshiServices.forEachSpent) ──── */

    static List<String> names() {
        // Sized exactly for the three lists, in the order SERVER, LEVEL, PLAYER, which
        // forEachSpent and resetSpent follow too.
        List<String> r = new ArrayList<>(SERVER.size() + LEVEL.size() + PLAYER.size());
        for (Hook<?> hook : SERVER) r.add(hook.name);
        for (Hook<?> hook : LEVEL) r.add(hook.name);
        for (Hook<?> hook : PLAYER) r.add(hook.name);
        return r;
    }

    static void forEachSpent(java.util.function.ObjLongConsumer<String> f) {
        for (Hook<?> hook : SERVER) f.accept(hook.name, hook.spentNanos);
        for (Hook<?> hook : LEVEL) f.accept(hook.name, hook.spentNanos);
        for (Hook<?> hook : PLAYER) f.accept(hook.name, hook.spentNanos);
    }

    static void resetSpent() {
        // Only time is zeroed; failure counts carry on.
        for (Hook<?> hook : SERVER) hook.spentNanos = 0L;
        for (Hook<?> hook : LEVEL) hook.spentNanos = 0L;
        for (Hook<?> hook : PLAYER) hook.spentNanos = 0L;
    }
}
