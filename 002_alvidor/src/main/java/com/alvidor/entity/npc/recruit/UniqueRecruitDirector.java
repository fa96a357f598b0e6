/*
 * Spawns each unhired unique recruit in its home city once a player comes close. tick derives the
 * named cities from the world seed and terrain settings, skips specs already hired or with a live
 * entity, picks each spec's home city, checks player proximity and then calls spawnOne. State is
 * shared through UniqueRecruitData: spawnOne records the new mob's UUID there, and later ticks
 * read it back to avoid spawning a second copy while that entity can still be found in the level.
 */
package com.alvidor.entity.npc.recruit;

import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.mob.BirthBudget;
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

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

public final class UniqueRecruitDirector {
    private UniqueRecruitDirector() {}

    public static final int TICK_INTERVAL = 600;

    /** Extra reach beyond a city's radius within which a player triggers a spawn. */
    private static final int NEAR = 180;

    public static void tick(ServerLevel level) {
        // Nothing happens outside the continents biome mode, without an active biome source, or
        // when the level has no players.
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        if (level.m_6907_().isEmpty()) return;

        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> named = CitySites.named(seed, tdf);

        UniqueRecruitData data = UniqueRecruitData.get(level);
        for (UniqueRecruitSpec spec : UniqueRecruits.ALL) {
            if (data.isHired(spec.id())) continue;
            UUID liveId = data.liveInstance(spec.id());
            // A stored instance only blocks a respawn while an entity with that UUID is found in
            // this level; otherwise a fresh copy is spawned.
            if (liveId != null && level.m_8791_(liveId) != null) continue;
            CitySites.City home = resolveHome(spec, named);
            if (home == null) continue;
            if (!anyPlayerNear(level, home)) continue;
            spawnOne(level, seed, tdf, spec, home, data);
        }
    }

    @Nullable
    private static CitySites.City resolveHome(UniqueRecruitSpec spec, List<CitySites.City> named) {
        // floorMod keeps the index non-negative for negative hash codes, e.g. hash -7 with 3
        // candidates picks index 2. If the picked name is not among the named cities the result is
        // null, and the other candidates are not tried.
        String[] candidates = spec.cityCandidates();
        // Stable pick among the candidates, keyed on the unique's id
        String pick = candidates[Math.floorMod(spec.id().hashCode(), candidates.length)];
        for (CitySites.City c : named) {
            if (c.name().equals(pick)) return c;
        }
        return null;
    }

    private static boolean anyPlayerNear(ServerLevel level, CitySites.City home) {
        // Reach and squared distances are longs so squaring cannot overflow int; a city of radius
        // 120 gives reach 300, and any player whose block X/Z lies within 300 blocks of the centre
        // counts.
        long reach = (long) home.radius() + NEAR;
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            long dx = home.cx() - p.m_146903_();
            long dz = home.cz() - p.m_146907_();
            if (dx * dx + dz * dz <= reach * reach) return true;
        }
        return false;
    }

    private static void spawnOne(ServerLevel level,
                                 long seed,
                                 KenshiTerrainDensityFunction tdf,
                                 UniqueRecruitSpec spec,
                                 CitySites.City home,
                                 UniqueRecruitData data) {
        CityPlan plan = CityPlan.of(home, seed);
        // With no street samples nothing is recorded, so the spawn is attempted again on a later
        // tick.
        if (plan.streetSamples.isEmpty()) return;
        // Hash-stable sample per spec.id so different uniques land at different points
        int[] sp = plan.streetSamples.get(
                Math.floorMod(spec.id().hashCode() >>> 8, plan.streetSamples.size()));
        if (!BirthBudget.take(level, BirthBudget.Priority.NORMAL)) return;

        KenshiMobBase mob = MobTypes.create(level, spec.raceKey());
        if (mob == null) return;
        // Height is the top motion-blocking block ignoring leaves at the sample column; the 0.5
        // offsets centre the mob on that block.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp[0], sp[1]);
        // Seeded from the world seed and the spec id, so each unique gets the same facing every
        // time it spawns in a given world.
        Random rng = new Random(seed ^ (long) spec.id().hashCode());
        mob.m_7678_(sp[0] + 0.5, y, sp[1] + 0.5,
                rng.nextFloat() * 360.0f, 0.0f);
        // Default spawn setup runs first, so the spec's appearance, name and skill overrides below
        // are applied after it.
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);

        // Appearance from the spec.
        if (mob instanceof com.alvidor.entity.HumanEntity human) {
            human.setScorch(spec.scorch());
            human.setFemale(spec.female());
        }

        // Factionless, guarding the home city, named, marked as a recruit,
        // with the spec's skill overrides.
        mob.setFactionId(FactionId.NONE);
        mob.brain().setGuardHome(com.alvidor.alife.Settlement.key(home));
        mob.m_6593_(Component.m_237113_(spec.name()));
        Recruits.markRecruitVisually(mob);
        mob.m_20340_(true);
        for (Map.Entry<KenshiSkill, Integer> e : spec.statOverrides().entrySet()) {
            mob.setSkillLevel(e.getKey(), e.getValue());
        }

        // ── Agnu visual gear ────────────────────────────────────────────────
        if (spec.id().equals("agnu")) {
            equipAgnuBlueGear(mob);
        }

        // Ephemeral for the simulation and tagged with its unique id.
        mob.setSimEphemeral(true);
        mob.setUniqueRecruitId(spec.id());

        level.m_7967_(mob);
        mob.setRole(BehaviorRole.RECRUIT);
        // Recording the UUID after the mob is added lets the next tick find it and skip this spec.
        data.setLiveInstance(spec.id(), mob.m_20148_());
    }

    /**
     * Unknown item ids are skipped; each piece goes to the slot its own armor item declares, and
     * equipIfAllowed decides whether it is worn.
     */
    private static void equipAgnuBlueGear(KenshiMobBase mob) {
        // Torso and legs only.
        String[] items = { "raider_leathers", "reinforced_cargopants" };
        for (String id : items) {
            KenshiArmorItem item = KenshiArmors.item(id);
            if (item == null) continue;
            EquipmentSlot slot = item.m_40402_();
            mob.equipIfAllowed(slot, new ItemStack(item));
        }
    }
}
