/*
 * Clears module-level transient caches in one call: clearAll walks a fixed list of clear methods,
 * each wrapped by run, so a Throwable from one is logged with its label and the next still
 * executes.
 */
package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.carry.CarryIndex;
import com.alvidor.city.CityStalls;
import com.alvidor.city.CityStandards;
import com.alvidor.city.ShopTrade;
import com.alvidor.combat.GrudgeTracker;
import com.alvidor.crime.CorpseLootWatcher;
import com.alvidor.crime.TheftWatcher;
import com.alvidor.diag.AiDiag;
import com.alvidor.diag.Bench;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.ai.ForceSitGoal;
import com.alvidor.entity.ai.NightSleepGoal;
import com.alvidor.entity.ai.RepairSectors;
import com.alvidor.entity.ai.SquadHealOwnerGoal;
import com.alvidor.entity.ai.StallSentry;
import com.alvidor.entity.ai.sapper.FreshPlacements;
import com.alvidor.entity.ai.sapper.SapperClaims;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.siege.FireMap;
import com.alvidor.law.LawCodes;
import com.alvidor.lock.LockpickHandler;
import com.alvidor.mob.terrain.TerrainService;
import com.alvidor.network.BeaconChestViewTracker;
import com.alvidor.network.TradeConfirmPacket;
import com.alvidor.polity.Polity;
import com.alvidor.production.MineSite;
import com.alvidor.ruin.Debris;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.war.siege.BreakIn;
import com.alvidor.work.StationClaims;
import com.alvidor.worldgen.city.CityIndex;

/**
 * Сброс транзиентных кэшей модулей одним вызовом. Каждый кэш чистится отдельно:
 * ошибка одного пишется в лог и не мешает остальным.
 * Если добавишь новый транзиентный кэш — допиши сюда строку.
 */
final class TransientCaches {

    private TransientCaches() {}

    /**
     * Entries run top to bottom in the listed order. A clear that throws leaves its own cache in
     * whatever state it reached, but later entries still run. The label strings appear only in the
     * error log, so they just need to identify the failing cache.
     */
    static void clearAll() {
        // This static field is cleared through a lambda, unlike the method references used for the
        // other entries.
        run("squad-unfold-queue",         () -> PlayerSquadData.UNFOLD_QUEUE.clear());
        run("trade-cooldowns",            TradeConfirmPacket::clearCooldowns);
        run("trade-quotes",               ShopTrade::clearQuotes);
        run("city-standards",             CityStandards::clearAll);
        run("city-stalls",                CityStalls::clearAll);
        run("siege-fire-map",             FireMap::clearAll);
        run("bench",                      Bench::clearAll);
        run("ai-diag",                    AiDiag::clearAll);
        run("city-populate-queue",        CityCitizenDirector::clearAll);
        run("mine-sites",                 MineSite::clearAll);
        run("carry-index",                CarryIndex::clearAll);
        run("npc-laws",                   LawCodes::clearNpcCache);
        run("polity-refs",                Polity::clearCache);
        run("city-index",                 CityIndex::clearAll);
        run("async-nav",                  AsyncNav::clearAll);
        run("grudges",                    GrudgeTracker::clearAll);
        run("bed-reservations",           NightSleepGoal::clearAll);
        run("terrain-snapshot",           TerrainService::clear);
        run("sit-logged",                 ForceSitGoal::clearLogged);
        run("flavor-sit-logged",          AmbientFlavorGoal::clearLogged);
        run("stall-sentry",               StallSentry::clearAll);
        run("sapper-claims",              SapperClaims::clearAll);
        run("sapper-watch",               SapperGoal::clearAll);
        run("fresh-placements",           FreshPlacements::clearAll);
        run("squad-heal-claims",          SquadHealOwnerGoal::clearAll);
        run("repair-sectors",             RepairSectors::clearAll);
        run("ruin-phantoms",              PhantomIndex::clearAll);
        run("ruin-debris",                Debris::clearAll);
        run("ruin-fx",                    Ruin::clearAll);
        run("siege-break-in",             BreakIn::clearAll);
        run("lockpick-sessions",          LockpickHandler::clearAll);
        run("beacon-chest-views",         BeaconChestViewTracker::clearAll);
        run("theft-snapshots",            TheftWatcher::clearAll);
        run("corpse-loot-snapshots",      CorpseLootWatcher::clearAll);
        // Empties TurretMeleeHandler's per-player LAST_HIT map, so afterwards every player's next
        // turret hit is counted at once instead of waiting out HIT_EVERY.
        run("turret-melee-cd",            TurretMeleeHandler::clearAll);
        // StationClaims is also released per position when a block breaks; this line empties it
        // wholesale.
        run("station-claims",             StationClaims::clearAll);
    }

    /**
     * Catches Throwable, not just Exception, so even an Error from one clear is logged with its
     * label and does not stop clearAll.
     */
    private static void run(String name, Runnable clear) {
        try {
            clear.run();
        } catch (Throwable t) {
            // The trailing Throwable after the placeholder argument is logged as the exception, so
            // its stack trace accompanies the label.
            AlviDor.LOGGER.error("[caches] чистка '{}' упала", name, t);
        }
    }
}
