/*
 * Converts one existing town into the Valkyrie Nest, at most once per world. The conversion stops
 * early unless the continents mode is on, the city catalogue for the seed exists and no city is
 * already Valkyrie-owned or named Nest. Towns are grouped by their current owner, and one town of
 * the biggest eligible group is picked with a seed-derived random. That town is replaced in the
 * catalogue by a renamed copy, which is then persisted and adopted. Ownership moves from the old
 * city key to the Valkyries, and unowned guards tied to the old key nearby are removed.
 */
package com.alvidor.factions;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySitesData;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Seeds the Valkyrie Nest into an existing world by taking a town from the largest eligible faction. */
public final class ValkyrieArrival {
    public static final String NEST = "Nest";

    private ValkyrieArrival() {}

    /**
     * Players, non-factions, wildlife and monster groups can't lose a town here, so only ordinary
     * factions are counted.
     */
    private static boolean eligibleOwner(WorldFaction f) {
        return switch (f) {
            case PLAYER_HELD,
                 WILDERNESS,
                 NO_FACTION,
                 VALKYRIES,
                 ANCIENT_RUINS,
                 WILDLIFE,
                 SPIDERS,
                 SWAMP_RAPTORS,
                 SWAMP_CREATURES,
                 OLD_MACHINES,
                 BROKEN_ONES -> false;
            default -> true;
        };
    }

    /** Turns one town of the faction holding the most towns into the Valkyrie Nest. */
    public static void arriveInOldWorld(ServerLevel overworld) {
        if (!KenshiBiomeComputer.isContinents()) return;
        long seed = overworld.m_7328_();
        CitySitesData data = CitySitesData.get(overworld);
        if (!data.has(seed)) return;
        // A mutable copy is needed because the victim is later swapped in place with set.
        List<CitySites.City> cities = new java.util.ArrayList<>(data.cities());
        for (CitySites.City c : cities) {
            if (c.faction() == WorldFaction.VALKYRIES || c.name().equals(NEST)) return; // already seeded
        }

        Map<WorldFaction, List<CitySites.City>> held = new EnumMap<>(WorldFaction.class);
        for (CitySites.City c : cities) {
            if (!c.town()) continue;
            WorldFaction owner = CityOwnership.currentFaction(overworld, c);
            if (!eligibleOwner(owner)) continue;
            held.computeIfAbsent(owner, k -> new java.util.ArrayList<>()).add(c);
        }

        WorldFaction top = null;
        for (Map.Entry<WorldFaction, List<CitySites.City>> e : held.entrySet()) {
            // The comparison is strict and EnumMap iterates in declaration order, so on a tie the
            // earlier-declared faction stays on top: with 3 towns each, the first one wins.
            if (top == null || e.getValue().size() > held.get(top).size()) top = e.getKey();
        }
        if (top == null) return;

        List<CitySites.City> pool = held.get(top);
        // A Random seeded from the world seed gives the same victim for the same world whenever
        // this runs.
        CitySites.City victim = pool.get(new Random(seed ^ 0x5A1C7121EL).nextInt(pool.size()));
        // The key is taken before the swap, since the ownership release and the garrison filter
        // below must use the former town's key.
        String oldKey = PatrolSim.key(victim);
        // Only the name changes, while position, height, radius, rank, town flag and faction field
        // are copied from the victim.
        CitySites.City nest = new CitySites.City(NEST, victim.cx(), victim.cz(), victim.flatY(),
                victim.radius(), victim.rank(), victim.town(), victim.faction());
        cities.set(cities.indexOf(victim), nest);

        data.store(seed, cities);
        CitySites.adoptPersisted(seed, cities);
        CityOwnership ownership = CityOwnership.get(overworld);
        ownership.release(oldKey);
        ownership.capture(PatrolSim.key(nest), WorldFaction.VALKYRIES);

        // Remove the unowned members of the old garrison around the former town right away.
        int gone = 0;
        // The box reaches 120 blocks past the town radius on each horizontal side, so a town at cx
        // 1000 with radius 40 spans x 840 to 1160.
        AABB box = new AABB(victim.cx() - victim.radius() - 120, overworld.m_141937_(),
                victim.cz() - victim.radius() - 120, victim.cx() + victim.radius() + 120,
                overworld.m_151558_(), victim.cz() + victim.radius() + 120);
        for (KenshiMobBase m : overworld.m_6443_(KenshiMobBase.class, box,
                mob -> oldKey.equals(mob.brain().guardHome()) && mob.getOwnerUUID().isEmpty())) {
            m.m_146870_();
            gone++;
        }
        WorldEventLog.get(overworld).add(overworld, overworld.m_46467_(), "alvidor.event.valkyries_arrived", victim.name());
        AlviDor.LOGGER.info("[Valkyries] прилёт: {} ({}) отобран у {} (городов у неё было {}), теперь {}; сразу убрано тел старого гарнизона: {}",
                victim.name(), oldKey, top, pool.size(), NEST, gone);
    }
}
