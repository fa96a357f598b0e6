package com.alvidor.war.siege;

import com.alvidor.alife.CityScars;
import com.alvidor.alife.Drifters;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.CityInheritance;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.war.Campaign;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Последствия осадных кампаний: замер охраны и беженцы в начале, истощение, разруха,
 * сдвиг отношений и гашение павшего города в конце.
 */
public final class Aftermath {
    private Aftermath() {}

    /** Шаг сдвига отношений по итогу осады. */
    static final int RELATION_STEP = 10;
    /** Сколько отрядов беженцев уходит из деревень города. */
    static final int REFUGEE_GROUPS = 2;

    /**
     * Запоминает охрану города, если её ещё не замеряли, и выводит беженцев
     * из деревень, приписанных к городу.
     */
    public static void begin(ServerLevel level, Campaign campaign) {
        CitySites.City city = city(level, campaign);
        // A non-negative guardAtStart means the guard was already measured. A repeated begin then
        // changes nothing, not even the refugees.
        if (city == null || campaign.guardAtStart >= 0) return;
        WorldSim sim = WorldSim.get(level);
        campaign.guardAtStart = sim.settlement(city).guard;
        String key = Settlement.key(city);
        int groups = 0;
        for (Map.Entry<String, Settlement> entry : sim.settlements().entrySet()) {
            // Only refugee calls that return true count toward the limit. A village that yields no
            // group does not use up one of the REFUGEE_GROUPS slots.
            if (groups >= REFUGEE_GROUPS) break;
            if (!key.equals(entry.getValue().parentCityKey)) continue;
            CitySites.City village = WorldSim.cityByKey(level, entry.getKey());
            if (village != null && Drifters.refugees(level, sim, village, key)) groups++;
        }
    }

    /** Последствия по окончании кампании. */
    public static void end(ServerLevel level, Campaign campaign) {
        // This runs before the city lookup because fallen-city targets name a player, and for them
        // city() returns null.
        if (campaign.won) fallenBeaten(level, campaign);

        CitySites.City city = city(level, campaign);
        if (city == null) return;
        WorldSim sim = WorldSim.get(level);
        String key = Settlement.key(city);

        // Exhaustion applies only with a positive measured guard. Zero or unmeasured values skip
        // it.
        if (campaign.guardAtStart > 0) sim.applySiegeExhaustion(level, key, campaign.guardAtStart);
        // Разруха — только для городов и только если осада шла не вживую.
        if (!campaign.wasLive && city.town()) {
            // A won siege passes 0.6, a lost one 0.85.
            CityScars.afterSiege(level, city, campaign.won ? 0.6 : 0.85, campaign.won);
        }

        // A win lowers the attacker's standing by RELATION_STEP, and a loss raises it by the same
        // amount.
        relations(level, campaign, city, campaign.won ? -RELATION_STEP : RELATION_STEP);
    }

    /**
     * Сдвиг отношений нападавшей фракции по итогу: с игроком-держателем города — его
     * репутация, иначе — отношение к фракции, владеющей городом. Кампании с владельцем
     * ничего не сдвигают.
     */
    private static void relations(ServerLevel level, Campaign campaign, CitySites.City city,
                                  int delta) {
        if (campaign.owner != null) return;
        FactionId attacker = FactionId.fromString(campaign.faction);
        FactionManager factions = FactionManager.get(level);
        UUID holder = CityOwnership.playerHolderOf(level, city);
        if (holder != null) {
            factions.changePlayerReputation(holder, attacker, delta);
            return;
        }
        FactionId victim = CityOwnership.currentFaction(level, city).toFactionId();
        // Нападавший сам владеет городом — сдвигать нечего.
        if (victim != FactionId.NONE && victim != attacker) {
            factions.setRelation(attacker, victim, factions.getRelation(attacker, victim) + delta);
        }
    }

    /**
     * Если целью был павший город и рядом не осталось ни одного стоящего защитника,
     * город гасится.
     */
    private static void fallenBeaten(ServerLevel level, Campaign campaign) {
        UUID ghost = campaign.target.player();
        FallenCityData registry = FallenCityData.get(level);
        if (ghost == null || !registry.isGhost(ghost)) return;
        // Только для осады, прошедшей вживую.
        if (!campaign.wasLive) return;

        // The radius is at least 24 blocks, and the box extends 32 above and below the target. For
        // example, radius 10 becomes 24, giving a box 48 wide and 64 tall.
        int radius = Math.max(24, campaign.target.radius());
        AABB box = new AABB(
                campaign.target.x() - radius, campaign.target.y() - 32,
                campaign.target.z() - radius, campaign.target.x() + radius,
                campaign.target.y() + 32, campaign.target.z() + radius);
        // A defender counts if it is alive, not down, and owned by the ghost UUID. One such
        // defender keeps the city alive.
        boolean standing = !level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown() && m.getOwnerUUID().filter(ghost::equals).isPresent()).isEmpty();
        if (standing) return;
        // The loop runs over a copy, so it does not depend on the registry staying unchanged
        // during extinguish. Only the first matching entry is extinguished.
        for (FallenCityData.Fallen f : new ArrayList<>(registry.all())) {
            if (f.ghost().equals(ghost)) {
                CityInheritance.extinguish(level, f, "защитники выбиты походом " + campaign.faction);
                return;
            }
        }
    }

    private static CitySites.City city(ServerLevel level, Campaign campaign) {
        // Player targets and targets with an empty key have no city, so later steps that need one
        // are skipped.
        if (campaign.target.player() != null || campaign.target.key().isEmpty()) return null;
        return Targets.city(level, campaign.target.name());
    }
}
