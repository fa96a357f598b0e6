/*
 * Creates NPCs from an Order and adds them to a server level. For orders that carry a home and
 * slot, spawn consults PatrolSim to veto guarded respawns and to bring back a remembered resident
 * with its name, skills and limbs. Otherwise the new NPC gets a fresh name and rolled skills. The
 * mob type comes from the order, the resident, the city race, the garrison race or a SteelRing
 * robot spec. After the mob is added, the slot is claimed for its UUID so that SlotBodyGuard can
 * recognize it as the slot's body on later reloads.
 */
package com.alvidor.entity.npc;

import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRaces;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.steelring.SteelRing;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

public final class NpcFactory {

    private NpcFactory() {}

    /**
     * A mutable, chainable request whose defaults are level 10, persistent, no spec, no role and
     * no home, with slot -1; clothed() sets minimalClothes.
     */
    public static final class Order {
        public final FactionId faction;
        public final NpcComposition.Profile profile;
        public int level = 10;
        public boolean ephemeral = false;
        public boolean minimalClothes = false;
        public String spec = null;
        public BehaviorRole role = null;
        public String home = null;
        public int slot = -1;

        public Order(FactionId faction, NpcComposition.Profile profile) {
            this.faction = faction; this.profile = profile;
        }
        public Order level(int v)        { this.level = v; return this; }
        public Order persistent()        { this.ephemeral = false; return this; }
        public Order ephemeral()         { this.ephemeral = true; return this; }
        public Order clothed()           { this.minimalClothes = true; return this; }
        public Order spec(String v)      { this.spec = v; return this; }
        public Order role(BehaviorRole v){ this.role = v; return this; }
        /**
         * home and slot together identify the slot in PatrolSim; a null home makes spawn skip
         * every PatrolSim step.
         */
        public Order slot(String home, int slot) { this.home = home; this.slot = slot; return this; }
    }

    /**
     * Needs both the chunk containing at (block x and z shifted right by 4) to be loaded according
     * to LoadedChunks and the level's own check on the packed chunk position to pass; spawn
     * returns null otherwise.
     */
    public static boolean spawnReady(ServerLevel level, BlockPos at) {
        long cp = ChunkPos.m_151388_(at);
        return LoadedChunks.chunk(level, at.m_123341_() >> 4, at.m_123343_() >> 4)
                && level.m_143319_(cp);
    }

    @Nullable
    public static KenshiMobBase spawn(ServerLevel level, Order order, BlockPos at, Random rng) {
        if (!spawnReady(level, at)) return null;
        // sim is non-null exactly when the order has a home, which the later known and bookkeeping
        // branches rely on.
        PatrolSim sim = order.home == null ? null : PatrolSim.get(level);
        if (sim != null && sim.spawnGuarded(order.home, order.slot, level.m_46467_())) return null;
        PatrolSim.Resident known = order.home == null ? null
                : PatrolSim.get(level).resident(order.home, order.slot);
        // A remembered resident that SteelRing refuses to let return is erased from the sim, and
        // the spawn continues as a fresh NPC; sim cannot be null here because known is non-null
        // only when a home exists.
        if (known != null && !SteelRing.mayReturn(level, order.home, known)) {
            sim.forgetResident(order.home, order.slot);
            known = null;
        }
        // Order of precedence: the order's spec, then the resident's non-empty spec, then
        // cityRaceSpec, which may still give null.
        String spec = order.spec != null ? order.spec
                : (known != null && !known.spec.isEmpty() ? known.spec
                : cityRaceSpec(level, order, rng));
        String robot = SteelRing.robotSpec(level, order.home, spec, rng);
        if (robot != null) spec = robot;
        // With no spec at all, MobTypes picks the type from faction and role, using CITIZEN when
        // the order names no role.
        KenshiMobBase mob = spec != null ? MobTypes.create(level, spec)
                : MobTypes.createForFactionCityRole(level,
                        order.faction, order.role != null ? order.role : BehaviorRole.CITIZEN, rng);
        if (mob == null) return null;
        // Centers the mob on the block and gives it a random yaw with zero pitch.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                rng.nextFloat() * 360f, 0f);
        mob.setFactionId(order.faction);
        mob.setSimEphemeral(order.ephemeral);
        if (!order.ephemeral) mob.m_21530_();
        if (order.home != null) {
            mob.brain().setGuardHome(order.home);
            mob.brain().setGuardSlot(order.slot);
        }
        // A returning resident gets its stored name shown above it, every skill restored from its
        // array by ordinal, and its limbs when saved; it skips NpcComposition, so its stats are
        // not rerolled.
        if (known != null) {
            mob.m_6593_(Component.m_237113_(known.name));
            mob.m_20340_(true);
            for (KenshiSkill sk : KenshiSkill.values()) {
                mob.setSkillLevel(sk, known.skills[sk.ordinal()]);
            }
            if (known.limbs != null) {
                mob.setLimbs(LimbHealthData.fromNbt(known.limbs));
            }
        } else {
            MobTypes.name(mob, rng, null);
            NpcComposition.apply(mob, order.faction, order.profile, order.level, rng);
        }
        if (order.minimalClothes) minimalClothes(mob);
        // Runs after naming, skills and clothing but before the mob enters the level, and is told
        // whether this is a returning resident.
        SteelRing.onFactorySpawn(level, mob, order.home, order.role, known != null, rng);
        level.m_7967_(mob);
        // Records the spawn time, claims the slot for this UUID and notes the body's chunk; the
        // claim is what SlotBodyGuard later compares reloaded bodies against.
        if (sim != null) {
            sim.noteSpawned(order.home, order.slot, level.m_46467_());
            sim.claimSlot(order.home, order.slot, mob.m_20148_());
            sim.noteBodySeen(order.home, order.slot,
                    ChunkPos.m_151388_(at), level.m_46467_());
        }
        // The role is applied last, after the mob is already in the level.
        if (order.role != null) mob.setRole(order.role);
        return mob;
    }

    /**
     * Each of the four pieces is put on only if the race allows that slot and the slot is empty,
     * so existing gear is kept.
     */
    public static void minimalClothes(KenshiMobBase mob) {
        put(mob, EquipmentSlot.CHEST, Items.f_42408_);
        put(mob, EquipmentSlot.LEGS,  Items.f_42462_);
        put(mob, EquipmentSlot.FEET,  Items.f_42463_);
        put(mob, EquipmentSlot.HEAD,  Items.f_42407_);
    }

    @Nullable
    private static String cityRaceSpec(ServerLevel level, Order order, Random rng) {
        if (order.home != null) {
            CitySites.City city = CityHoldings.cityByKey(level, order.home);
            if (city != null && CityOwnership
                    .playerHolderOf(level, city) != null) {
                return CityRaces.forFaction(city.faction().toFactionId());
            }
        }
        return garrisonSpec(level, order, rng);
    }

    /**
     * Only GUARD orders with a home get a garrison race, and a home starting with "city:" counts
     * as a town.
     */
    private static String garrisonSpec(ServerLevel level, Order order, Random rng) {
        if (order.home == null || order.role != BehaviorRole.GUARD) return null;
        boolean town = order.home.startsWith("city:");
        return PatrolSim.get(level).garrisonRace(order.home, town, order.faction, rng);
    }

    private static void put(KenshiMobBase mob, EquipmentSlot slot, Item item) {
        if (!mob.raceProfile().allowsSlot(slot)) return;
        if (!mob.m_6844_(slot).m_41619_()) return;
        mob.m_8061_(slot, new ItemStack(item));
    }
}
