/*
 * Hands settlements back to factions and wipes out a faction's presence. settlements lists the
 * named towns and the villages from the active biome source. faction and all pass each settlement
 * to city, sum the Reports and then revive factions in CityOwnership. city updates the ownership
 * records, refills guard and patrol to their caps and marks the simulation dirty. purge works on
 * its own: it removes one faction's free NPCs, simulation agents and unowned campaigns.
 */
package com.alvidor.admin;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityCapture;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Возврат поселений и гарнизонов фракциям, зачистка фракции.
 */
public final class WorldRestore {
    private WorldRestore() {}

    /** Итог: переданные города, пропущенные города игроков, восполненные гарнизоны. */
    public record Report(int cities, int playerSkipped, int garrisons) {
        /**
         * Adds the fields one by one: (1,0,1) plus (0,1,0) gives (1,1,1).
         */
        Report plus(Report o) {
            return new Report(cities + o.cities, playerSkipped + o.playerSkipped, garrisons + o.garrisons);
        }
    }

    /**
     * Все именные города и деревни мира; пусто, если источник биомов ещё не активен.
     */
    public static List<CitySites.City> settlements(ServerLevel level) {
        // With no active source, every caller loops over nothing and returns zero counts.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return List.of();
        // The density function is rebuilt on each call. Named towns come first in the list, then
        // villages.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
        all.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        return all;
    }

    /** Возвращает фракции её исходные поселения. */
    public static Report faction(ServerLevel level, WorldFaction f, boolean keepPlayers) {
        Report r = new Report(0, 0, 0);
        for (CitySites.City c : settlements(level)) {
            if (c.faction() != f) continue;
            r = r.plus(city(level, c, f, keepPlayers));
        }
        // revive runs even when no settlement changed hands.
        CityOwnership.get(level).revive(f);
        return r;
    }

    /** Возвращает все поселения их исходным фракциям. */
    public static Report all(ServerLevel level, boolean keepPlayers) {
        Report r = new Report(0, 0, 0);
        for (CitySites.City c : settlements(level)) {
            r = r.plus(city(level, c, c.faction(), keepPlayers));
        }
        // Every faction is revived, including ones that owned no settlement.
        for (WorldFaction f : WorldFaction.values()) {
            CityOwnership.get(level).revive(f);
        }
        return r;
    }

    /**
     * Передаёт поселение фракции {@code to} и восполняет его гарнизон.
     */
    public static Report city(ServerLevel level, CitySites.City c, WorldFaction to,
                              boolean keepPlayers) {
        CityOwnership own = CityOwnership.get(level);
        String key = Settlement.key(c);
        CityOwnership.Holder h = CityOwnership.holderOfKey(level, key);

        // With keepPlayers set, a player-held settlement is left alone entirely, garrison
        // included.
        if (h != null && h.player() != null && keepPlayers) return new Report(0, 1, 0);

        int moved = 0;
        // It counts as moved only when a holder record exists and names another faction or a
        // player. Only towns go through CityCapture.transfer; villages change hands through the
        // records below.
        if (h != null && (h.faction() != to || h.player() != null)) {
            if (c.town()) CityCapture.transfer(level, c, CityOwnership.Holder.of(to), false);
            moved = 1;
        }
        // Going back to the original faction clears the capture record. A village given to another
        // faction is recorded as captured, while a town relies on the transfer above.
        if (to == c.faction()) own.release(key);
        else if (!c.town()) own.capture(key, to); // деревня переходит через запись захвата.
        own.closeVulnerability(key);

        WorldSim sim = WorldSim.get(level);
        Settlement s = sim.settlement(c);

        // A positive base cap restores guardMax; zero leaves the current cap in place.
        if (s.baseGuardMax > 0) s.guardMax = s.baseGuardMax;
        // The result is 1 if guard or patrol was below its cap: guard 30 of 40 with a full patrol
        // gives 1.
        int raised = s.guard >= s.guardMax && s.patrol >= s.patrolMax ? 0 : 1;
        s.guard = s.guardMax;
        s.patrol = s.patrolMax;
        // Clears the exhaustion state: the day becomes -1 and the peak 0.
        s.exhaustionAppliedDay = -1;
        s.exhaustionPeakFrac = 0;
        sim.m_77762_();
        return new Report(moved, 0, raised);
    }

    /**
     * Итог зачистки: убранные тела, агенты и распущенные походы.
     */
    public record Purge(int bodies, int agents, int campaigns) {}

    /**
     * Убирает всех свободных НПС фракции во всех измерениях, её агентов симуляции и её походы.
     */
    public static Purge purge(ServerLevel level, FactionId fid) {
        int bodies = 0;
        // Every server level is scanned. Entities are copied out first so that removing them does
        // not alter the collection being iterated.
        for (ServerLevel lvl : level.m_7654_().m_129785_()) {
            List<Entity> found = new ArrayList<>();
            lvl.m_8583_().forEach(found::add);
            for (Entity e : found) {
                if (!(e instanceof KenshiMobBase m)) continue;
                if (m.getFactionId() != fid) continue;
                // Чужих подопечных, пленников и вселённых не трогаем.
                if (!m.getOwnerUUID().isEmpty()) continue;
                if (m.isImprisoned()) continue;
                if (Possession.active(m)) continue;
                // Each removed body adds one to the count.
                m.m_146870_();
                bodies++;
            }
        }

        WorldSim sim = WorldSim.get(level);
        // Agents are counted by the size difference around removeIf, and the simulation is marked
        // dirty only if any were removed.
        int before = sim.agents().size();
        sim.agents().removeIf(a -> a.factionId == fid);
        int agents = before - sim.agents().size();
        if (agents > 0) sim.m_77762_();

        // Распускаем походы фракции, у которых нет владельца-игрока.
        int campaigns = 0;
        // The list is copied before dismissing. Campaigns match by the faction's name string, and
        // ones with an owner are skipped.
        for (Campaign c : new ArrayList<>(CampaignData.get(level).all())) {
            if (c.owner == null && fid.name().equals(c.faction)) {
                Campaigns.dismiss(level, c);
                campaigns++;
            }
        }

        return new Purge(bodies, agents, campaigns);
    }
}
