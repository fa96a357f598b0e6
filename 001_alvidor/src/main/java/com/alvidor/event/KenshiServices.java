/*
 * Holds the mod's fixed list of scheduled services and three entry points that drive it. tickAll
 * offers every service the current server tick in list order, spentReport summarises the time
 * spent since the last window and opens a new one, and stopAll resets each service when the world
 * unloads. Each entry sets its period in ticks (20 per second) and the levels it runs on. The
 * failure, mute and spent-time counters live inside each KenshiService, so this class keeps no
 * state beyond the list itself.
 */
package com.alvidor.event;

import com.alvidor.command.DebugCityCommands;
import com.alvidor.command.KenshiCommand;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.HolyNationRacialLaw;
import com.alvidor.crime.LawAuthority;
import com.alvidor.crime.LawBreaker;
import com.alvidor.diag.AiTimer;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.npc.GoroVoblya;
import com.alvidor.entity.npc.Kirigiri;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.guard.CityGuardDirector;
import com.alvidor.entity.npc.patrol.BanditCampDirector;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.PlayerRaidScheduler;
import com.alvidor.entity.npc.patrol.SpawnDirector;
import com.alvidor.entity.npc.recruit.UniqueRecruitDirector;
import com.alvidor.entity.projectile.BoltJanitor;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.entity.siege.SiegeCampFootprint;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegeTelemetry;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LawViolationsSyncPacket;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.SquadVault;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.BeaconApplicationDirector;
import com.alvidor.territory.SettlementGuardDirector;
import com.alvidor.territory.SettlementThreatDirector;
import com.alvidor.territory.SiegeDamageData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Все плановые сервисы мода.
 *
 *  Добавил функцию: впиши строку {@code KenshiService.perLevel(...)} / {@code server(...)}
 *  в {@link #ALL}. */
final class KenshiServices {
    private static final int TEAM_LOG_INTERVAL = 600;       // 30 с: лог команд
    private static final int DEADLANDS_WEATHER_INTERVAL = 80;       // 4 с
    private static final int VENGE_BEAM_INTERVAL = 100;             // 5 с
    private static final int DUST_STORM_INTERVAL = 100;             // 5 с
    private static final int GAS_CLOUD_INTERVAL = 100;              // 5 с
    private static final int SWARM_DEBUG_INTERVAL = 20;             // 1 с: отладка роя
    /**
     * At 20 ticks per second this is 5 minutes, and a failure mute lasts 600 ticks, so for this
     * period a crash never costs an extra run.
     */
    private static final int ABANDONED_ENGINE_INTERVAL = 6000;      // 5 мин

    /**
     * Shared by hud-info and beacon-markers, so both fire on the same ticks: 0, 40, 80 and so on.
     */
    private static final int HUD_INTERVAL = 40;                     // 2 с
    /**
     * A service runs when tickCount % interval == 0, so an interval of 20 means every tick count
     * divisible by 20, about once per second.
     */
    private static final int SECOND = 20;                           // интервал сервиса на 1 с
    /**
     * Also used by squad-vault and team-log, so those run on the same ticks as telemetry-log: 600,
     * 1200 and so on.
     */
    private static final int TELEMETRY_INTERVAL = 600;              // 30 с

    /**
     * Every fifth run of patrol-agents (interval 20) lands on a patrol-director tick, and on those
     * ticks the director runs first because it is listed earlier.
     */
    private static final int PATROL_DIRECTOR_INTERVAL = 100;        // 5 с
    /**
     * A failure at tick 1800 mutes faction-war until 2400, well before its next run at 3600, so a
     * crash here skips no extra run.
     */
    private static final int FACTION_WAR_INTERVAL = 1800;   // 90 с
    /**
     * Both cycles meet every 7200 ticks, the least common multiple of 1800 and 2400, and on those
     * ticks warTick runs before weeklyCooldown, following list order.
     */
    private static final int FACTION_PEACE_INTERVAL = 2400; // 2 мин

    private KenshiServices() {}

    /**
     * List order is the order in which services run within one tick, so moving an entry changes
     * what a later service sees from an earlier one in that tick. clearingOnStop and onlyIf return
     * a new KenshiService instead of changing the receiver, so they must be chained inside the
     * entry. List.of makes the list unmodifiable, so entries cannot be added at runtime.
     */
    static final List<KenshiService> ALL = List.of(
        /* ── Служебное ──────────────────────────────────────────────────── */
        KenshiService.server("command-pending", 1, srv -> KenshiCommand.tickPending())
            .clearingOnStop(KenshiCommand::clearPendingTasks),
        KenshiService.server("squad-unfold-queue", 1, WorldTickHandler::tickUnfoldQueue),

        KenshiService.perLevel("squad-vault", TELEMETRY_INTERVAL, KenshiService.Scope.OVERWORLD,
                SquadVault::tick),

        /* ── Погода Мёртвых Земель и мутации поверхности ────────────────── */
        KenshiService.server("deadlands-weather", DEADLANDS_WEATHER_INTERVAL,
                WorldTickHandler::tickDeadlandsWeather),
        KenshiService.server("venge-beams", VENGE_BEAM_INTERVAL,
                WorldTickHandler::tickVengeBeams),
        KenshiService.server("dust-storms", DUST_STORM_INTERVAL,
                WorldTickHandler::tickDustStorms),
        KenshiService.server("gas-clouds", GAS_CLOUD_INTERVAL,
                WorldTickHandler::tickGasClouds),
        KenshiService.server("acid-rain", 20,
                WorldTickHandler::tickAcidRain),
        KenshiService.server("acid-water", 20,
                WorldTickHandler::tickAcidWater),

        /* ── Население ──────────────────────────────────────────────────── */
        KenshiService.perLevel("spawn-director", 400, KenshiService.Scope.KENSHI_LEVELS,
                SpawnDirector::tick),
        KenshiService.perLevel("city-guards", 100, KenshiService.Scope.KENSHI_LEVELS,
                CityGuardDirector::tick),
        KenshiService.perLevel("bandit-camps", 200, KenshiService.Scope.KENSHI_LEVELS,
                BanditCampDirector::tick),

        /* ── «Оффлайн»-мир. */
        KenshiService.perLevel("patrol-director", PATROL_DIRECTOR_INTERVAL,
                KenshiService.Scope.OVERWORLD,
                level -> PatrolSim.get(level).directorTick(level)),

        KenshiService.perLevel("patrol-agents", SECOND, KenshiService.Scope.OVERWORLD,
                level -> PatrolSim.get(level).agentTick(level)),

        KenshiService.perLevel("faction-raid-march", SECOND, KenshiService.Scope.OVERWORLD,
                level -> PatrolSim.get(level).raidMarchTick(level)),
        KenshiService.perLevel("patrol-daily", SECOND, KenshiService.Scope.OVERWORLD,
                level -> PatrolSim.get(level).serverTick(level)),
        KenshiService.perLevel("faction-war", FACTION_WAR_INTERVAL,
                KenshiService.Scope.OVERWORLD,
                level -> PatrolSim.get(level).warTick(level)),

        KenshiService.perLevel("steel-ring", SECOND, KenshiService.Scope.OVERWORLD,
                SteelRing::tick),

        KenshiService.perLevel("player-raid", 1800, KenshiService.Scope.OVERWORLD,
                PlayerRaidScheduler::tick),

        KenshiService.perLevel("faction-peace", FACTION_PEACE_INTERVAL,
                KenshiService.Scope.OVERWORLD,
                level -> FactionManager.get(level).weeklyCooldown()),

        KenshiService.perLevel("patrol-markers", SECOND, KenshiService.Scope.OVERWORLD,
                WorldTickHandler::sendPatrolMarkers),
        KenshiService.perLevel("world-map-markers", SECOND, KenshiService.Scope.OVERWORLD,
                WorldTickHandler::sendWorldMapMarkers),

        /* ── Осада ──────────────────────────────────────────────────────── */
        KenshiService.perLevel("siege-director", 10, KenshiService.Scope.ALL_LEVELS,
                SiegeDirector::tick)
            .clearingOnStop(SiegeDirector::clearAll),
        KenshiService.perLevel("siege-abandoned-engines", ABANDONED_ENGINE_INTERVAL,
                KenshiService.Scope.ALL_LEVELS, SiegeDirector::tickAbandonedEngines),
        KenshiService.perLevel("bolt-janitor", 1200, KenshiService.Scope.ALL_LEVELS,
                BoltJanitor::sweep),
        KenshiService.perLevel("siege-telemetry", 200, KenshiService.Scope.ALL_LEVELS,
                SiegeTelemetry::snapshot)
            .clearingOnStop(SiegeTelemetry::clearAll),
        KenshiService.perLevel("city-defense", 20, KenshiService.Scope.KENSHI_LEVELS,
                DefenseDirector::tick)
            .clearingOnStop(DefenseDirector::clearAll),
        KenshiService.perLevel("siege-camp-teardown", 20, KenshiService.Scope.OVERWORLD,
                SiegeCampFootprint::tickTeardown),

        KenshiService.server("nav-new-tick", 1, srv -> KenshiGroundNavigation.newTick()),

        /* ── Доска фракций ──────────────────────────────────────────────── */
        KenshiService.server("faction-blackboard", 20,
                srv -> FactionBlackboard.tickAll(srv.m_129783_().m_46467_()))
            .clearingOnStop(FactionBlackboard::clearAll),

        KenshiService.server("telemetry-log", TELEMETRY_INTERVAL, WorldTickHandler::logTelemetry),

        KenshiService.perLevel("medevac", 20, KenshiService.Scope.KENSHI_LEVELS,
                MedevacDirector::tick)
            .clearingOnStop(MedevacDirector::clearAll),

        KenshiService.perLevel("siege-damage-decay", 20, KenshiService.Scope.OVERWORLD,
                level -> SiegeDamageData.get(level).decayTick(level)),

        KenshiService.perLevel("siege-debris", 1, KenshiService.Scope.OVERWORLD,
                level -> SiegeDamageData.get(level).tickDebris(level)),

        KenshiService.perLevel("raid-prisoners", SECOND, KenshiService.Scope.OVERWORLD,
                level -> {
                    // One PrisonerData instance serves all three steps, so the map update sees the
                    // state after returning prisoners and then sentences have been processed.
                    PrisonerData pd = PrisonerData.get(level);
                    pd.tickReturning(level);
                    pd.tickSentences(level, level.m_46467_());
                    WorldTickHandler.sendRaidMapUpdates(level, pd);
                }),

        /* ── Поселения ──────────────────────────────────────────────────── */
        KenshiService.perLevel("settlement-guards", SECOND, KenshiService.Scope.OVERWORLD,
                SettlementGuardDirector::tick)
            .clearingOnStop(SettlementGuardDirector::clearAll),

        KenshiService.perLevel("settlement-threat-player", 100, KenshiService.Scope.OVERWORLD,
                SettlementThreatDirector::tickPlayerSettlements)
            .clearingOnStop(SettlementThreatDirector::clearAll),
        KenshiService.perLevel("settlement-threat-npc", 100, KenshiService.Scope.KENSHI_LEVELS,
                SettlementThreatDirector::tickNpcCities),
        /* ── Закон ──────────────────────────────────────────────────────── */
        KenshiService.perLevel("law-witnesses", SECOND, KenshiService.Scope.KENSHI_LEVELS,
                level -> {
                    // Each player in this level is checked on its own once per second, and players
                    // in other levels are handled by their own level's call.
                    for (ServerPlayer p : level.m_6907_()) LawBreaker.witnessTick(level, p);
                }),

        KenshiService.perLevel("goro-voblya", 200, KenshiService.Scope.KENSHI_LEVELS,
                GoroVoblya::tick),
        KenshiService.perLevel("kirigiri-isle", 200, KenshiService.Scope.KENSHI_LEVELS,
                Kirigiri::tick),
        KenshiService.perLevel("holy-nation-racial-law", 40, KenshiService.Scope.KENSHI_LEVELS,
                HolyNationRacialLaw::tick),
        KenshiService.perLevel("crime-expiry", 1200, KenshiService.Scope.OVERWORLD, level -> {
            // CrimeData is fetched once and reused by three passes: settle served sentences,
            // expire records, then clear accomplices.
            CrimeData crimeData = CrimeData.get(level);
            // settleServed takes the current time and returns each finished person with the
            // authority they served under. Entries whose authority is a player are skipped, and
            // the rest settle the debt with that authority's faction in FactionManager.
            for (Map.Entry<UUID, LawAuthority> e : crimeData.settleServed(
                    level.m_46467_()).entrySet()) {
                if (!e.getValue().isPlayer())
                    FactionManager.get(level)
                            .settleDebt(e.getKey(), e.getValue().faction());
            }
            // expireTick returns only the UUIDs whose records changed, so wanted status is resent
            // just for those.
            Set<UUID> changed = crimeData.expireTick(level.m_46467_());
            for (UUID id : changed) {
                // The lookup goes through the server's player list, so a changed record for
                // someone not online gives null and is not synced.
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                if (p != null) CrimeHandler.syncWanted(level, p);
            }

            // Нет розыска нигде — нет и соучастников.
            for (ServerPlayer p : level.m_6907_()) {
                // This pass covers every player in the level on each 1200-tick run, not only the
                // set returned by expireTick.
                if (!crimeData.isWantedAnywhere(p.m_20148_()))
                    CrimeHandler.clearAccomplices(level, p);
            }
        }),
        KenshiService.perLevel("law-violations-sync", SECOND, KenshiService.Scope.OVERWORLD, level -> {
            // CrimeData and PlayerFactionData are fetched once per run and shared by all players
            // in the loop.
            CrimeData crime = CrimeData.get(level);
            PlayerFactionData fd = PlayerFactionData.get(
                    level);
            // One time value is taken per run, so every remaining sentence in this pass is
            // measured against the same moment.
            long now = level.m_46467_();
            for (ServerPlayer p : level.m_6907_()) {
                // Each player gets the jailed members of the group under their leader, so players
                // who share a leader receive the same list.
                UUID leader = fd.leaderOf(p.m_20148_());
                List<LawViolationsSyncPacket.JailedMember> out =
                        new ArrayList<>();
                for (UUID member : fd.membersOf(leader)) {
                    long until = crime.jailedUntil(member);
                    // Finished sentences are skipped: with now at 12000, until 12000 is dropped
                    // and until 12400 is sent as 400 remaining.
                    if (until <= now) continue;
                    ServerPlayer mp = level.m_7654_().m_6846_()
                            .m_11259_(member);
                    // Members who are not online are left out, because each entry needs the
                    // player's profile name.
                    if (mp == null) continue;
                    out.add(new LawViolationsSyncPacket.JailedMember(
                            mp.m_36316_().getName(),
                            crime.jailPlaceName(member),
                            until - now));
                }
                // A packet goes to each player on every run even when the list is empty, so a
                // client that showed jailed members receives an empty list once none remain.
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> p),
                        new LawViolationsSyncPacket(out));
            }
        }),
        KenshiService.perLevel("hud-info", HUD_INTERVAL, KenshiService.Scope.KENSHI_LEVELS,
                WorldTickHandler::sendHudInfo),

        KenshiService.server("beacon-markers", HUD_INTERVAL, WorldTickHandler::sendBeaconMarkers),

        KenshiService.perLevel("beacon-applications", 100, KenshiService.Scope.KENSHI_LEVELS,
                BeaconApplicationDirector::tick),

        /* ── Жизнь города ───────────────────────────────────────────────── */
        KenshiService.perLevel("city-citizens", 600, KenshiService.Scope.KENSHI_LEVELS,
                CityCitizenDirector::tick),
        KenshiService.perLevel("city-structure", 100, KenshiService.Scope.KENSHI_LEVELS,
                CityCitizenDirector::tickStructure),

        KenshiService.perLevel("unique-recruits", 600, KenshiService.Scope.KENSHI_LEVELS,
                UniqueRecruitDirector::tick),

        KenshiService.server("swarm-debug", SECOND, WorldTickHandler::tickSwarmDebug)
            .onlyIf(() -> KenshiMobBase.SWARM_DEBUG),

        KenshiService.perLevel("team-log", TELEMETRY_INTERVAL, KenshiService.Scope.ALL_LEVELS,
                level -> KenshiTeamRegistry.get(level).logState()),

        /* ── Debug HUD/render watchers ───────────────────────────────────── */
        KenshiService.server("city-debug-overlays", 10, DebugCityCommands::tickDebugOverlays)
            .clearingOnStop(DebugCityCommands::clearDebugWatchers));

    /** Проверить все сервисы этого тика. */
    static void tickAll(MinecraftServer srv, int tickCount) {
        // Each service checks its own interval, mute and enabled condition inside tick, so this
        // loop calls every entry on every tick. A failure is caught inside that service's tick and
        // does not stop the loop.
        for (KenshiService s : ALL) s.tick(srv, tickCount);
    }

    /** Отчёт о времени, потраченном за окно замера (сервисы и {@link AiTimer},
     *  три худших сервиса); окно после отчёта начинается заново. */
    static String spentReport() {
        // Sums the nanoseconds every service spent since the last reset; dividing by 1e6 gives
        // milliseconds, so 12,500,000 ns is 12.5 ms.
        long total = 0;
        for (KenshiService s : ALL) total += s.spentNanos();
        // ALL is unmodifiable, so sorting needs a copy, and the copy is ordered by spent time,
        // largest first.
        List<KenshiService> worst = new ArrayList<>(ALL);
        worst.sort(Comparator.comparingLong(KenshiService::spentNanos).reversed());

        StringBuilder sb = new StringBuilder();
        // AiTimer values are read into locals before AiTimer.reset(), so the report uses this
        // window's numbers.
        double tickMs = AiTimer.tickMs();
        double aiMs = AiTimer.aiMs();
        double pushMs = AiTimer.pushMs();
        double ourMs = AiTimer.ourMs();
        int aiMobs = AiTimer.mobs();
        AiTimer.reset();
        // The first figure adds service time to tickMs: services at 12.5 ms and tickMs 3.0 make
        // the line start with 15.5. Locale.ROOT keeps the decimal point the same whatever the
        // server locale.
        sb.append(String.format(Locale.ROOT, "наш вклад %.1f мс (директора %.1f + "
                + "тела %.1f на %d, из них шаг ИИ %.1f, "
                + "внутри него расталкивание %.1f и наш код %.1f)",
                total / 1e6 + tickMs, total / 1e6, tickMs, aiMobs,
                aiMs, pushMs, ourMs));
        String sep = "; худшие: ";
        // At most three names are listed. Because the copy is sorted in descending order, the
        // first service with no spent time ends the loop, since none after it has more.
        for (int i = 0; i < Math.min(3, worst.size()); i++) {
            KenshiService s = worst.get(i);
            if (s.spentNanos() <= 0) break;
            sb.append(sep).append(String.format(Locale.ROOT, "%s %.1f", s.name(), s.spentNanos() / 1e6));
            sep = ", ";
        }
        // The reset comes only after every value is read, and it starts the next window for the
        // services and AiTimer together.
        resetSpent();
        return sb.toString();
    }

    /** Начать окно замера заново. */
    static void resetSpent() {
        // AiTimer and the counter of each service are cleared together, so both measure the same
        // window.
        AiTimer.reset();
        for (KenshiService s : ALL) s.resetSpent();
    }

    /** Общая остановка всех сервисов на выгрузке мира. */
    static void stopAll() {
        // Each stop clears its failures and mute and runs its cleanup in its own try/catch, so one
        // failing cleanup does not prevent the rest.
        for (KenshiService s : ALL) s.stop();
    }
}
