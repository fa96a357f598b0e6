package com.alvidor.entity.npc.recruit;

import com.alvidor.command.MobTypes;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns named unique recruits (e.g. Agnu) in their home city.
 *
 * <p>Spawn conditions:
 * <ol>
 *   <li>Continents terrain active.
 *   <li>Not yet hired ({@link UniqueRecruitData#isHired}).
 *   <li>No live instance exists in the level.
 *   <li>At least one player is within {@link #NEAR} blocks of the home city's edge.
 * </ol>
 *
 * <p>On spawn, the mob is tagged with {@link KenshiMobBase#setUniqueRecruitId}
 * and marked sim-ephemeral.
 */
public final class UniqueRecruitDirector {

    public static final int TICK_INTERVAL = 600; // 30 s

    /**
     * Measured from the city's edge, not its centre: the reach is the radius plus this.
     */
    private static final int NEAR = 180;

    private UniqueRecruitDirector() {}

    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) return;

        KenshiBiomeSource biome = KenshiBiomeSource.getActiveInstance();
        if (biome == null) return;

        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;

        long seed      = level.m_7328_();
        // Cities are rebuilt from the seed and density on every tick, so the same seed yields the
        // same list each time.
        var  density   = new KenshiTerrainDensityFunction(biome.getSeedOffset(), biome.getIslandScale());
        var  cities    = CitySites.named(seed, density);
        var  data      = UniqueRecruitData.get(level);

        for (UniqueRecruitSpec spec : UniqueRecruits.ALL) {
            // 1. Already hired? Skip entirely.
            if (data.isHired(spec.id())) continue;

            // 2. A live instance is still in the level? Let it be.
            UUID liveId = data.liveInstance(spec.id());
            // If the stored UUID no longer resolves in this level, a new mob is spawned and its
            // UUID replaces the old entry.
            if (liveId != null && level.m_8791_(liveId) != null) continue;

            CitySites.City home = resolveHome(spec, cities);
            // A candidate name missing from the named cities skips this spec on this tick.
            if (home == null) continue;

            // 3. Only spawn while a player is near the home city.
            if (!anyPlayerNear(players, home)) continue;

            spawnOne(level, seed, density, spec, home, data);
        }
    }

    /** Picks one of the spec's candidate cities deterministically by ID hash. */
    private static CitySites.City resolveHome(UniqueRecruitSpec spec, List<CitySites.City> namedCities) {
        String[] cands = spec.cityCandidates();
        // floorMod keeps the index non-negative for negative hashes, so an id always maps to the
        // same candidate. An empty candidate array throws ArithmeticException.
        String pick = cands[Math.floorMod(spec.id().hashCode(), cands.length)];
        for (CitySites.City c : namedCities) {
            if (c.name().equals(pick)) return c;
        }
        return null;
    }

    private static boolean anyPlayerNear(List<ServerPlayer> players, CitySites.City city) {
        // Long arithmetic keeps the squares from overflowing. Squared distances avoid a square
        // root: radius 120 gives a reach of 300, compared against 90000.
        long reach = (long) city.radius() + NEAR;
        for (ServerPlayer p : players) {
            long dx = city.cx() - p.m_146903_();
            long dz = city.cz() - p.m_146907_();
            if (dx * dx + dz * dz <= reach * reach) return true;
        }
        return false;
    }

    private static void spawnOne(ServerLevel level, long seed,
                                 KenshiTerrainDensityFunction density,
                                 UniqueRecruitSpec spec, CitySites.City home,
                                 UniqueRecruitData data) {
        CityPlan plan = CityPlan.of(home, seed);
        // With no street samples nothing spawns, and the next tick tries again.
        if (plan.streetSamples.isEmpty()) return;
        // Deterministic spawn location within the town using the ID hash.
        int[] sample = plan.streetSamples.get(
                Math.floorMod(spec.id().hashCode() >>> 8, plan.streetSamples.size()));

        KenshiMobBase mob = MobTypes.create(level, spec.raceKey());
        // An unknown race key yields null and the spawn is skipped without recording a live
        // instance.
        if (mob == null) return;

        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample[0], sample[1]);
        // Seeded from the world seed and id, so every respawn faces the same yaw.
        Random rng = new Random(seed ^ spec.id().hashCode());
        // Adding 0.5 centres the mob on the sampled block.
        mob.m_7678_(sample[0] + 0.5, y, sample[1] + 0.5, rng.nextFloat() * 360f, 0f);
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                          MobSpawnType.COMMAND, null, null);

        if (mob instanceof HumanEntity he) {
            he.setScorch(spec.scorch());
            he.setFemale(spec.female());
        }
        mob.setFactionId(FactionId.NONE);
        mob.brain().setGuardHome(PatrolSim.key(home));
        // The badge is built here directly rather than through markRecruitVisually.
        mob.m_6593_(Component.m_237113_(Recruits.RECRUIT_GLYPH + spec.name()));
        mob.m_20340_(true);

        // Only skills listed in statOverrides are set; all others keep their existing values.
        for (Map.Entry<KenshiSkill, Integer> e : spec.statOverrides().entrySet()) {
            mob.setSkillLevel(e.getKey(), e.getValue());
        }

        // Agnu wears a blue jacket and trousers.
        if (spec.id().equals("agnu")) equipAgnuBlueGear(mob);

        // Ephemeral flag and unique id are set before the mob enters the level.
        mob.setSimEphemeral(true);
        mob.setUniqueRecruitId(spec.id());
        level.m_7967_(mob);

        mob.setRole(BehaviorRole.RECRUIT);
        // Recorded only after a full spawn; every early return above leaves no entry, so the next
        // tick retries.
        data.setLiveInstance(spec.id(), mob.m_20148_());
    }

    /** Blue-dyed leather jacket + trousers — Agnu's signature gear. */
    private static void equipAgnuBlueGear(KenshiMobBase mob) {
        int blue = 2777000;
        // Both items are cast to DyeableLeatherItem below, so they must stay items of that type or
        // the cast throws ClassCastException.
        ItemStack jacket = new ItemStack(Items.f_42408_);
        ItemStack pants  = new ItemStack(Items.f_42462_);
        ((DyeableLeatherItem) jacket.m_41720_()).m_41115_(jacket, blue);
        ((DyeableLeatherItem) pants .m_41720_()).m_41115_(pants,  blue);
        mob.equipIfAllowed(EquipmentSlot.CHEST, jacket);
        mob.equipIfAllowed(EquipmentSlot.LEGS,  pants);
    }
}
