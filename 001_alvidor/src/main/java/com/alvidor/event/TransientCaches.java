package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.city.CityStandards;
import com.alvidor.combat.GrudgeTracker;
import com.alvidor.crime.CorpseLootWatcher;
import com.alvidor.crime.TheftWatcher;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.ai.NightSleepGoal;
import com.alvidor.entity.ai.RepairSectors;
import com.alvidor.entity.ai.SquadHealOwnerGoal;
import com.alvidor.entity.ai.StallSentry;
import com.alvidor.entity.ai.sapper.FreshPlacements;
import com.alvidor.entity.ai.sapper.SapperClaims;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.lock.LockpickHandler;
import com.alvidor.network.BeaconChestViewTracker;
import com.alvidor.network.TradeConfirmPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.work.StationClaims;
import com.alvidor.worldgen.city.BuildingGraph;
import com.alvidor.worldgen.city.CityNavGraph;

/**
 * Сброс всех transient-наборов мода. Каждый сброс выполняется отдельно,
 * ошибка одного не мешает остальным.
 *
 * <p>Если добавляется новая структура с transient-состоянием — допиши её сюда.
 */
final class TransientCaches {

    private TransientCaches() {}

    /** Сбросить все transient-наборы. */
    static void clearAll() {
        // — Squad / trade —
        run("squad-unfold-queue", () -> PlayerSquadData.UNFOLD_QUEUE.clear());
        // Any transient structure left off this list is never reset by clearAll.
        run("trade-cooldowns",    TradeConfirmPacket::clearCooldowns);
        // — City/build state, per-city —
        run("city-standards",    CityStandards::clearAll);
        run("weapon-warn",       WeaponWarn::clearAll);
        run("city-nav-graph",    CityNavGraph::clearAll);
        run("building-graph",    BuildingGraph::clearAll);
        // — Per-mob caches —
        run("async-nav",         AsyncNav::clearAll);
        run("grudges",           GrudgeTracker::clearAll);
        run("bed-reservations",  NightSleepGoal::clearAll);
        run("stall-sentry",      StallSentry::clearAll);
        // — Sapper chain —
        run("sapper-claims",     SapperClaims::clearAll);
        run("sapper-watch",      SapperGoal::clearAll);
        run("fresh-placements",  FreshPlacements::clearAll);
        // — Heal/repair claim caches —
        run("squad-heal-claims", SquadHealOwnerGoal::clearAll);
        run("repair-sectors",    RepairSectors::clearAll);
        // — Player sessions and UI views —
        run("lockpick-sessions", LockpickHandler::clearAll);
        run("beacon-chest-views",BeaconChestViewTracker::clearAll);
        // — Theft watchers —
        run("theft-snapshots",   TheftWatcher::clearAll);
        // — Corpse-loot watchers —
        run("corpse-loot-snapshots", CorpseLootWatcher::clearAll);
        // — Turret melee cooldown —
        run("turret-melee-cd", TurretMeleeHandler::clearAll);
        // — Raid marches —
        run("raid-marches",            RaidMarchEntity::clearAll);
        // — Chest owner cache —
        run("territory-chest-owner-cache", TerritoryChestRegistry::clearAll);
        // — City wall plan cache —
        run("city-wall-plan-cache", CityBlockBreakHandler::clearAll);
        // — Station claims —
        run("station-claims", StationClaims::clearAll);
    }

    /** Ошибка одного сброса логируется и не мешает остальным. */
    private static void run(String name, Runnable fn) {
        // This catches Throwable, not Exception, so an Error from one clear is also logged and
        // swallowed and the remaining clears still run. The name appears only in this log line, so
        // keep each name distinct.
        try {
            fn.run();
        } catch (Throwable t) {
            AlviDor.LOGGER.error(
                    "[caches] чистка '{}' упала", name, t);
        }
    }
}
