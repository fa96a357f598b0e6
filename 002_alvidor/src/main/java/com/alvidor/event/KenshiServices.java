/*
 * Holds the fixed, ordered table of the mod's periodic server services and runs them one frame at
 * a time under a shared time budget. tickAll walks the list in declaration order and tells each
 * service whether the frame has already overrun. It counts the services that report a deferral,
 * and those counts roll up into a per-second figure read by deferredLastSecond. The same list,
 * followed by the KenshiTicks handlers, feeds the name listing and the per-service time and
 * allocation reports. On shutdown, stopAll calls stop on each service.
 */
package com.alvidor.event;

import static com.alvidor.event.KenshiService.perLevel;
import static com.alvidor.event.KenshiService.server;

import com.alvidor.alife.CityScars;
import com.alvidor.alife.WorldSim;
import com.alvidor.animal.wild.WildlifeDirector;
import com.alvidor.captivity.Captivity;
import com.alvidor.captivity.SlaveStock;
import com.alvidor.city.CityDecay;
import com.alvidor.city.EnclaveQuotaDirector;
import com.alvidor.command.DebugCityCommands;
import com.alvidor.command.DebugNavCommands;
import com.alvidor.command.KenshiCommand;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.npc.GoroVoblya;
import com.alvidor.entity.npc.Kirigiri;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.guard.CityGuardDirector;
import com.alvidor.entity.npc.patrol.BanditCampDirector;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PlayerRaidScheduler;
import com.alvidor.entity.npc.patrol.SpawnDirector;
import com.alvidor.entity.npc.recruit.UniqueRecruitDirector;
import com.alvidor.entity.projectile.BoltJanitor;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.entity.siege.SiegeCampFootprint;
import com.alvidor.event.KenshiService.Scope;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.horizon.FarChunkService;
import com.alvidor.knowledge.Discovery;
import com.alvidor.knowledge.MapViewService;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawWitnesses;
import com.alvidor.mob.MobScheduler;
import com.alvidor.nav.NavMap;
import com.alvidor.pet.PetManager;
import com.alvidor.polity.PolityStances;
import com.alvidor.production.PowerNet;
import com.alvidor.pvp.PvpSync;
import com.alvidor.reserve.Reserve;
import com.alvidor.ruin.Debris;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.SquadRecall;
import com.alvidor.squad.SquadVault;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.BeaconApplicationDirector;
import com.alvidor.territory.SettlementGuardDirector;
import com.alvidor.territory.SettlementThreatDirector;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.trade.Shipments;
import com.alvidor.war.Campaigns;
import com.alvidor.war.HubOpening;
import com.alvidor.war.view.ProcessionView;
import com.alvidor.worldgen.DarkWatersDamage;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.relict.RelictRebuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class KenshiServices {

    /**
     * Private so the class is used only through its static members.
     */
    private KenshiServices() {}

    /**
     * Order here is the run order in tickAll, and so the deferral order: once the frame passes the
     * budget, every later entry gets the overrun flag, so entries near the end are the first to be
     * pushed back. server entries take the server, while perLevel entries take a level filtered by
     * Scope. clearingOnStop attaches a cleanup, and onlyIf attaches a gate such as SWARM_DEBUG.
     * Numbers are sometimes written as products, e.g. 20 * 60 * 5 = 6000 for city-decay.
     * slave-stock does nothing while WorldSim.tdf() is null, and otherwise ticks SlaveStock once
     * per named city.
     */
    static final List<KenshiService> ALL = List.of(
            /* ── команды ────────────────────────────────────────────── */
            server("command-pending", 1, srv -> KenshiCommand.tickPending())
                .clearingOnStop(KenshiCommand::clearPendingTasks),

            /* ── мир ────────────────────────────────────────────────── */
            server("squad-unfold-queue", 1, WorldTickHandler::tickUnfoldQueue),
            server("relict-rebuild", 1, RelictRebuild::tick),
            server("far-chunks", 2, FarChunkService::tick).clearingOnStop(FarChunkService::stop),

            /* ── мобы и навигация ───────────────────────────────────── */
            server("mob-systems", 1, MobScheduler::tick).clearingOnStop(MobScheduler::clearAll),
            perLevel("nav-map", 1, Scope.OVERWORLD, NavMap::tick).clearingOnStop(NavMap::stop),
            server("nav-debug", 10, DebugNavCommands::tick).clearingOnStop(DebugNavCommands::clear),

            /* ── отряды ─────────────────────────────────────────────── */
            perLevel("squad-vault", 600, Scope.OVERWORLD, SquadVault::tick),
            perLevel("squad-recall", 20, Scope.OVERWORLD, SquadRecall::tick).clearingOnStop(SquadRecall::clear),

            /* ── погода и стихии ────────────────────────────────────── */
            server("deadlands-weather", 80, WorldTickHandler::tickDeadlandsWeather),
            server("venge-beams", 100, WorldTickHandler::tickVengeBeams),
            server("dust-storms", 100, WorldTickHandler::tickDustStorms),
            server("gas-clouds", 100, WorldTickHandler::tickGasClouds),
            server("acid-rain", 20, WorldTickHandler::tickAcidRain),
            server("acid-water", 20, WorldTickHandler::tickAcidWater),
            server("dark-waters", 20, DarkWatersDamage::tick),

            /* ── питомцы и города ───────────────────────────────────── */
            server("pets", 20, PetManager::tick),
            server("city-decay", 20 * 60 * 5, CityDecay::tick),
            server("pvp-roster", 20 * 20, PvpSync::tick),

            /* ── NPC: спавн, дикая фауна, охрана, бандиты ──────────── */
            perLevel("spawn-director", 20 * 20, Scope.KENSHI_LEVELS, SpawnDirector::tick),
            perLevel("wildlife", 100, Scope.KENSHI_LEVELS, WildlifeDirector::tick)
                .clearingOnStop(WildlifeDirector::clearCache),
            perLevel("city-guards", 100, Scope.KENSHI_LEVELS, CityGuardDirector::tick),
            perLevel("bandit-camps", 200, Scope.KENSHI_LEVELS, BanditCampDirector::tick),

            /* ── мир-симуляции ──────────────────────────────────────── */
            perLevel("world-sim", 20, Scope.OVERWORLD, lvl -> WorldSim.get(lvl).tick(lvl)),
            perLevel("war", 20, Scope.OVERWORLD, Campaigns::tick),
            perLevel("war-hub-opening", 20, Scope.OVERWORLD, HubOpening::tick),
            perLevel("war-view", 100, Scope.OVERWORLD, ProcessionView::tick),
            perLevel("city-scars", 20, Scope.OVERWORLD, lvl -> CityScars.get(lvl).applyLoaded(lvl)),
            perLevel("faction-war", 90 * 20, Scope.OVERWORLD, FactionWarEngine::dailyWarTick),
            perLevel("steel-ring", 20, Scope.OVERWORLD, SteelRing::tick),
            perLevel("player-raid", 90 * 20, Scope.OVERWORLD, PlayerRaidScheduler::tick),
            perLevel("faction-peace", 2 * 60 * 20, Scope.OVERWORLD, PolityStances::tick),
            perLevel("reserve", 2 * 60 * 20, Scope.OVERWORLD, Reserve::tick),
            perLevel("knowledge-discovery", 20, Scope.OVERWORLD, Discovery::tick),
            perLevel("map-view", 40, Scope.OVERWORLD, MapViewService::send),

            /* ── снаряды и оборона ──────────────────────────────────── */
            perLevel("bolt-janitor", 60 * 20, Scope.ALL_LEVELS, BoltJanitor::sweep),
            perLevel("city-defense", 20, Scope.KENSHI_LEVELS, DefenseDirector::tick)
                .clearingOnStop(DefenseDirector::clearAll),
            perLevel("siege-camp-teardown", 20, Scope.OVERWORLD, SiegeCampFootprint::tickTeardown),

            /* ── очистка и фоновые штуки ────────────────────────────── */
            server("nav-new-tick", 1, srv -> KenshiGroundNavigation.newTick()),
            server("faction-blackboard", 20, srv -> FactionBlackboard.tickAll(srv.m_129783_().m_46467_()))
                .clearingOnStop(FactionBlackboard::clearAll),
            server("telemetry-log", 30 * 20, WorldTickHandler::logTelemetry),
            perLevel("medevac", 20, Scope.KENSHI_LEVELS, MedevacDirector::tick)
                .clearingOnStop(MedevacDirector::clearAll),

            /* ── осада и руины ──────────────────────────────────────── */
            perLevel("siege-damage-decay", 20, Scope.OVERWORLD, lvl -> SiegeDamageData.get(lvl).decayTick(lvl)),
            perLevel("ruin-debris", 1, Scope.ALL_LEVELS, Debris::tick),
            perLevel("ruin-phantom-sweep", 100, Scope.OVERWORLD, PhantomIndex::sweep),

            /* ── законы, плен, фракции ──────────────────────────────── */
            perLevel("raid-prisoners", 20, Scope.OVERWORLD, lvl -> {
                // One PrisonerData instance serves both steps, and returning prisoners are handled
                // before sentences are checked against the level's current m_46467_ value.
                PrisonerData pd = PrisonerData.get(lvl);
                pd.tickReturning(lvl);
                pd.tickSentences(lvl, lvl.m_46467_());
            }),
            perLevel("power-grid", 20, Scope.OVERWORLD, PowerNet::tick).clearingOnStop(PowerNet::clearAll),
            perLevel("settlement-guards", 20, Scope.OVERWORLD, SettlementGuardDirector::tick)
                .clearingOnStop(SettlementGuardDirector::clearAll),
            perLevel("settlement-threat-player", 100, Scope.OVERWORLD, SettlementThreatDirector::tickPlayerSettlements)
                .clearingOnStop(SettlementThreatDirector::clearAll),
            perLevel("settlement-threat-npc", 100, Scope.KENSHI_LEVELS, SettlementThreatDirector::tickNpcCities),
            perLevel("captivity", 20, Scope.OVERWORLD, Captivity::tick),
            perLevel("slave-stock", 100, Scope.OVERWORLD, lvl -> { var tdf = WorldSim.tdf(); if (tdf != null) for (CitySites.City c : CitySites.named(lvl.m_7328_(), tdf)) SlaveStock.tick(lvl, c); }),
            perLevel("shipments", 20, Scope.OVERWORLD, Shipments::tick),
            perLevel("law-witnesses", 20, Scope.KENSHI_LEVELS, lvl -> { LawWitnesses.tick(lvl); LawCourt.tickDue(lvl); }),
            server("enclave-quota", 20, EnclaveQuotaDirector::tick).clearingOnStop(EnclaveQuotaDirector::clear),
            perLevel("goro-voblya", 200, Scope.KENSHI_LEVELS, GoroVoblya::tick),
            perLevel("kirigiri-isle", 200, Scope.KENSHI_LEVELS, Kirigiri::tick),
            perLevel("crime-expiry", 60 * 20, Scope.OVERWORLD, lvl -> {
                // The crime table is fetched once and used for three passes in a fixed order:
                // settle served sentences, expire wanted states, then drop accomplices of anyone
                // no longer wanted.
                CrimeData crimeData = CrimeData.get(lvl);
                // отсидевшие срок: долг перед фракцией гасится
                java.util.Map<java.util.UUID, LawAuthority> served = crimeData.settleServed(lvl.m_46467_());
                for (var e : served.entrySet()) {
                    // долг гасится только перед фракцией, не перед игроком
                    if (!e.getValue().isPlayer()) {
                        // The faction manager is looked up inside the check, so it is fetched only
                        // when a served entry has a non-player authority.
                        var fm = com.alvidor.factions.FactionManager.get(lvl);
                        fm.settleDebt(e.getKey(), e.getValue().faction());
                    }
                }
                // The returned set drives the sync loop below, so ids not in it get no wanted sync
                // on this pass.
                Set<java.util.UUID> changed = crimeData.expireTick(lvl.m_46467_());
                for (var id : changed) {
                    // A null result from this lookup is skipped, so only players it finds are
                    // synced.
                    var p = lvl.m_7654_().m_6846_().m_11259_(id);
                    if (p != null) CrimeHandler.syncWanted(lvl, p); // розыск изменился — синхронизируем
                }
                // кого нигде не разыскивают — теряет сообщников
                for (var p : lvl.m_6907_()) {
                    // This walks every player in the level, not just the ids in changed, so
                    // accomplices are cleared on every pass for anyone wanted nowhere.
                    if (!crimeData.isWantedAnywhere(p.m_20148_())) CrimeHandler.clearAccomplices(lvl, p);
                }
            }),
            perLevel("hud-info", 40, Scope.KENSHI_LEVELS, WorldTickHandler::sendHudInfo),
            perLevel("beacon-applications", 100, Scope.KENSHI_LEVELS, BeaconApplicationDirector::tick),

            /* ── горожане, уникальные рекруты, отладка, наблюдатель ── */
            perLevel("city-citizens", 600, Scope.KENSHI_LEVELS, CityCitizenDirector::tick),
            perLevel("city-structure", 100, Scope.KENSHI_LEVELS, CityCitizenDirector::tickStructure),
            perLevel("unique-recruits", 600, Scope.KENSHI_LEVELS, UniqueRecruitDirector::tick),
            server("swarm-debug", 20, WorldTickHandler::tickSwarmDebug).onlyIf(() -> KenshiMobBase.SWARM_DEBUG),
            perLevel("team-log", 30 * 20, Scope.ALL_LEVELS, lvl -> KenshiTeamRegistry.get(lvl).logState()),
            /* ── дебаг-оверлеи городов ── */
            server("city-debug-overlays", 10, DebugCityCommands::tickDebugOverlays)
                .clearingOnStop(DebugCityCommands::clearDebugWatchers)
    );

    /* ────────────────────────────────────────────────────────────────────
     * БЮДЖЕТ ТИКА. Все серверные сервисы идут в одном потоке. Перед каждым
     * сервисом проверяется время: если сервисы кадра уже превысили бюджет,
     * оставшиеся получают флаг отсрочки.
     */
    private static final long SERVICES_BUDGET_NS = 15_000_000L; // 15 мс

    /** Прогон всех серверных сервисов кадра; возвращает число отложенных сервисов. */
    static int tickAll(net.minecraft.server.MinecraftServer srv, int tickCount) {
        // t0 marks the start of the frame, and the check before each service measures elapsed time
        // from here against the 15 ms budget.
        long t0 = System.nanoTime();
        int deferredNow = 0;
        for (KenshiService s : ALL) {
            // The flag is computed before the service runs, so a service that itself pushes the
            // frame over budget still finishes, and only the ones after it see true. For example,
            // if the first services use 16 ms, every remaining entry is ticked with true, and each
            // that reports a deferral adds one to deferredNow.
            if (s.tick(srv, tickCount, System.nanoTime() - t0 > SERVICES_BUDGET_NS)) deferredNow++;
        }
        // копим отложенные за секунду (20 тиков)
        deferredSec += deferredNow;
        // The window rolls over once 20 or more ticks have passed since the last rollover.
        // deferredSecTick starts at 0, so with counts starting at tick 1 the first window closes
        // at tick 20 and includes that tick's count. Later windows then cover ticks 21 to 40, and
        // so on.
        if (tickCount - deferredSecTick >= 20) {
            deferredLast = deferredSec; deferredSec = 0; deferredSecTick = tickCount;
        }
        // Returns only this frame's count; the per-second total is read through
        // deferredLastSecond.
        return deferredNow;
    }

    /* Счётчики отложенных сервисов по секундам. */
    private static int deferredSec, deferredLast, deferredSecTick;

    /** Имена всех сервисов и тик-хендлеров. */
    public static List<String> names() {
        // Services come first in ALL order, then the KenshiTicks names, matching the order in
        // which forEachSpent reports.
        List<String> r = new ArrayList<>(ALL.size());
        for (KenshiService s : ALL) r.add(s.name());
        r.addAll(KenshiTicks.names());
        return r;
    }

    /** Отложено сервисов за последнюю секунду. */
    public static int deferredLastSecond() { return deferredLast; }

    /** Сводка аллокаций сервисов → потребитель, потом сброс. */
    public static void drainAlloc(java.util.function.ObjLongConsumer<String> out) {
        for (KenshiService s : ALL) {
            // Zero counts are not reported, but every service is reset, so each call covers only
            // what was allocated since the previous drain.
            if (s.allocBytes() > 0) out.accept(s.name(), s.allocBytes());
            s.resetAlloc();
        }
    }

    /** Накопленное время каждого сервиса и тик-хендлера. */
    static void forEachSpent(java.util.function.ObjLongConsumer<String> f) {
        // Every service is reported, including those with zero time, before the KenshiTicks
        // handlers.
        for (KenshiService s : ALL) f.accept(s.name(), s.spentNanos());
        KenshiTicks.forEachSpent(f);
    }

    static void resetSpent() {
        // AiTimer is cleared together with the service and handler timers, so all timing figures
        // restart from the same point.
        com.alvidor.diag.AiTimer.reset();
        for (KenshiService s : ALL) s.resetSpent();
        KenshiTicks.resetSpent();
    }

    /** Стоп сервера: каждый сервис чистит своё состояние. */
    static void stopAll() { for (KenshiService s : ALL) s.stop(); }
}
