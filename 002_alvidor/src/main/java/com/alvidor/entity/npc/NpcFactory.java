package com.alvidor.entity.npc;

import com.alvidor.alife.WorldSim;
import com.alvidor.appearance.FactionLook;
import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRaces;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.steelring.SteelRing;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Creates NPC bodies from an {@link Order}: the caller says WHAT, WHERE and at
 * WHAT LEVEL, and the factory composes the rest — race, name, skills, looks,
 * backpack and patrol slot linkage.
 */
public final class NpcFactory {
    /** Cap how many NEW bodies may be created per in-game tick, so a burst
     *  of demand spreads over the following ticks instead of spiking one. */
    static final int SPAWNS_PER_TICK = 8;

    private NpcFactory() {}

    /**
     * One spawn request. level and profile shape only fresh bodies, because a returning resident
     * keeps its saved skills. A home with slot -1 is a roster filler.
     */
    public static final class Order {
        public final FactionId faction;
        public final NpcComposition.Profile profile;
        public int level = 10;
        public boolean ephemeral = false;
        /** Dress the body in minimal civilian clothes. */
        public boolean minimalClothes = false;
        /** Explicit race/spec override: null = remembered resident, city or faction choice. */
        public String spec = null;
        /** Patrol role if any. */
        public BehaviorRole role = null;
        /** Patrol home key if any. */
        public String home = null;
        /** Patrol slot (-1 = roster filler). */
        public int slot = -1;

        public Order(FactionId faction, NpcComposition.Profile profile) {
            this.faction = faction;
            this.profile = profile;
        }

        public Order level(int v) { this.level = v; return this; }
        /** Keep this entity through despawn and save it. */
        public Order persistent() { this.ephemeral = false; return this; }
        public Order ephemeral() { this.ephemeral = true; return this; }
        public Order clothed() { this.minimalClothes = true; return this; }
        /** Explicit spec for this body. */
        public Order spec(String v) { this.spec = v; return this; }

        public Order role(BehaviorRole v) { this.role = v; return this; }
        public Order slot(String home, int slot) { this.home = home; this.slot = slot; return this; }
    }

    public static boolean spawnReady(ServerLevel level, BlockPos at) {
        long chunk = ChunkPos.m_151388_(at);
        // The chunk must be loaded and its entities ticking, or the new body
        // could be discarded right away.
        return LoadedChunks.chunk(level, at.m_123341_() >> 4, at.m_123343_() >> 4) && level.m_143319_(chunk);
    }

    private static long spawnTick = Long.MIN_VALUE;
    private static int spawnsLeft;

    /**
     * The budget is static, so every caller shares it. It refills to SPAWNS_PER_TICK whenever a
     * call sees a game time other than the last one. The count can drop below zero, and the next
     * refill overwrites it.
     */
    private static boolean spawnBudget(ServerLevel level) {
        long now = level.m_46467_();
        if (now != spawnTick) {
            spawnTick = now;
            spawnsLeft = SPAWNS_PER_TICK;
        }
        return spawnsLeft-- > 0;
    }

    /**
     * Creates ONE body at {@code at} and returns it.
     *
     * <p>Returns null when the target chunk is not ready, the per-tick creation
     * budget is spent, the patrol slot is guarded against spawning, or the
     * mob type could not be created.
     */
    public static KenshiMobBase spawn(ServerLevel level, Order o, BlockPos at, java.util.Random rng) {
        if (!spawnReady(level, at)) return null;
        // The budget is spent before the guard and create checks, so a spawn refused below still
        // uses one of this tick's slots.
        if (!spawnBudget(level)) return null;
        PatrolSim spawnSim = o.home == null ? null : PatrolSim.get(level);
        if (spawnSim != null && spawnSim.spawnGuarded(o.home, o.slot, level.m_46467_())) return null;
        // A slot with a remembered resident brings that body back: its name,
        // race, skills and wounds.
        PatrolSim.Resident returning = o.home == null ? null
                : PatrolSim.get(level).resident(o.home, o.slot);
        // A remembered resident that may no longer return, or whose spec the
        // faction no longer tolerates, is forgotten and replaced by a fresh body.
        if (returning != null && !SteelRing.mayReturn(level, o.home, returning)) {
            // spawnSim is non-null here, because a returning resident exists only when home is
            // set.
            spawnSim.forgetResident(o.home, o.slot);
            returning = null;
        }
        if (returning != null && !returning.spec.isEmpty()
                && !FactionDoctrine.tolerates(o.faction, returning.spec)) {
            spawnSim.forgetResident(o.home, o.slot);
            returning = null;
        }
        // A returning body keeps its saved race; otherwise the city decides.
        String returningSpec = returning == null ? null
                : (returning.spec.isEmpty() ? cityRaceSpec(level, o, rng) : returning.spec);
        // Spec priority: the Order's explicit spec first, then the resident's saved spec (an empty
        // one falls back to the city), then the city rule. Null leads to the faction and role
        // default below.
        String spec = o.spec != null ? o.spec
                : (returning != null ? returningSpec : cityRaceSpec(level, o, rng));
        // SteelRing may swap the spec for a robot.
        String robot = SteelRing.robotSpec(level, o.home, spec, rng);
        // The robot swap applies even to an explicit Order spec.
        if (robot != null) spec = robot;
        KenshiMobBase mob = spec != null
                ? MobTypes.create(level, spec)
                : MobTypes.createForFactionCityRole(level, o.faction, o.role != null ? o.role : BehaviorRole.CITIZEN, rng);
        if (mob == null) return null;

        // Adding 0.5 centres the body on the block. The yaw is random.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, rng.nextFloat() * 360f, 0f);
        mob.setFactionId(o.faction);
        mob.setSimEphemeral(o.ephemeral);
        if (!o.ephemeral) mob.m_21530_();
        if (o.home != null) {
            mob.brain().setGuardHome(o.home);
            mob.brain().setGuardSlot(o.slot);
        }
        // A returning body gets its saved name and skills. Composition is skipped, so the Order's
        // level and profile do not touch it.
        if (returning != null) {
            mob.m_6593_(Component.m_237113_(returning.name));
            mob.m_20340_(true);
            for (KenshiSkill sk : KenshiSkill.values())
                mob.setSkillLevel(sk, returning.skills[sk.ordinal()]);
            // Returning residents walk out carrying their OLD wounds.
            if (returning.limbs != null)
                mob.setLimbs(LimbHealthData.fromNbt(returning.limbs));
        } else {
            MobTypes.name(mob, rng, null);
            NpcComposition.apply(mob, o.faction, o.profile, o.level, rng);
        }
        if (o.minimalClothes) minimalClothes(mob);

        // Faction looks by role; bodies without a role dress as citizens.
        FactionLook.apply(mob, o.faction,
            o.role != null ? o.role : BehaviorRole.CITIZEN, rng);
        if (o.role == BehaviorRole.TRADER) {
            // The child Random takes exactly one draw from rng, however many draws the backpack
            // roll makes.
            Backpacks.giveRandom(mob, new java.util.Random(rng.nextLong()), 0.5f,
                BackpackType.TRADER, BackpackType.WOODEN);
        }
        SteelRing.onFactorySpawn(
            level, mob, o.home, o.role, returning != null, rng);
        if (o.home != null) mob.markOutfitPending();
        level.m_7967_(mob);
        // Link the new body to its patrol slot.
        if (spawnSim != null) {
            spawnSim.noteSpawned(o.home, o.slot, level.m_46467_());
            spawnSim.claimSlot(o.home, o.slot, mob.m_20148_());
            spawnSim.noteBodySeen(o.home, o.slot,
                ChunkPos.m_151388_(at), level.m_46467_());
        }
        if (o.role != null) mob.setRole(o.role);
        return mob;
    }

    /** Dresses the mob in its faction's civilian outfit, seeded from the mob's own random source. */
    public static void minimalClothes(KenshiMobBase mob) {
        FactionOutfit.civilian(
            mob, mob.getFactionId(), new java.util.Random(mob.m_217043_().m_188505_()));
    }

    /**
     * The body's race spec for a fresh slot. A city held by a player takes the
     * races of its faction; otherwise the garrison rule applies. Null = no
     * assignment.
     */
    @Nullable
    private static String cityRaceSpec(ServerLevel level, Order o, java.util.Random rng) {
        // A player-held city overrides the garrison rule for every role, not only guards.
        if (o.home != null) {
            CitySites.City city = CityHoldings.cityByKey(level, o.home);
            if (city != null && CityOwnership.playerHolderOf(level, city) != null)
                return CityRaces.forFaction(city.faction().toFactionId());
        }
        return garrisonSpec(level, o, rng);
    }

    /**
     * The garrison rule: a guard with a home asks the world simulation for its
     * race. Null = no assignment.
     */
    private static String garrisonSpec(ServerLevel level, Order o, java.util.Random rng) {
        // Non-guards and bodies without a home get null, which sends spawn to the faction and role
        // default.
        if (o.home != null && o.role == BehaviorRole.GUARD) {
            return WorldSim.get(level).garrisonRace(o.home, o.faction, rng);
        }
        return null;
    }
}
