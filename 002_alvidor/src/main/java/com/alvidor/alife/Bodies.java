package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.alife.agent.Roster;
import com.alvidor.appearance.FactionLook;
import com.alvidor.city.GarrisonRoster;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.command.KenshiCommand;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.patrol.PatrolComposition.Rank;
import com.alvidor.factions.FactionId;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.war.Fold;

import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

/**
 * Where an abstract agent roster resolves into real Minecraft bodies, and
 * where a live body is folded back into a roster member.
 *
 * Everything here is stateless: randomness is derived from the agent's id and
 * the member's slot.
 */
public final class Bodies {

    /**
     * Static helpers only; never instantiated.
     */
    private Bodies() {}

    // ---- rolling (member list → ranks → stats) -----------------------------

    /**
     * A patrol roster: the first member gets a leader race, the rest get
     * patrol-role races; rank and stat are rolled per slot.
     */
    public static Roster rollPatrol(FactionId fid, int size, Random rng) {
        // Slot index doubles as position in the roster: rankFor(i, size) gives the rank for slot
        // i, so slot 0 is always the one given a leader race.
        Roster r = new Roster();
        for (int i = 0; i < size; i++) {
            Rank rank = PatrolComposition.rankFor(i, size);
            String race = (i == 0)
                ? MobTypes.leaderSpecFor(fid, rng)
                : MobTypes.roleSpecFor(fid, BehaviorRole.PATROL, rng);
            r.add(Member.of(race,
                PatrolComposition.rollStat(fid, rank, rng),
                toMember(rank)));
        }
        return r;
    }

    /**
     * A garrison roster for a settlement: the guard cap fills first from the
     * settlement's {@link GarrisonRoster}, any remaining slots with races of
     * the stat faction. Player-owned settlements roll Holy Nation stats.
     */
    public static Roster garrison(WorldSim sim, Settlement s, FactionId coatFid, Random rng) {
        Roster r = new Roster();
        // A player-owned settlement passes no race key; other coat factions pass one rolled race
        // key for their own race.
        GarrisonRoster sig = sim.garrisonRosterView(s,
            coatFid == FactionId.PLAYER ? null : MobTypes.raceKeyFor(coatFid, rng));
        // Player-owned settlements have no stat profile of their own, so Holy Nation stats stand
        // in.
        FactionId statFid = coatFid == FactionId.PLAYER ? FactionId.HOLY_NATION : coatFid;
        int slot = 0;
        for (Map.Entry<String, Integer> e : sig.snapshot().entrySet()) {
            // The slot counter is shared across all race entries and capped at the guard count, so
            // entries past the cap are dropped. With guard 5 and counts {A:3, B:4}, the result is
            // three A then two B.
            for (int i = 0; i < e.getValue() && slot < s.guard; i++, slot++) {
                Rank rank = PatrolComposition.rankFor(slot, s.guard);
                r.add(Member.of(e.getKey(),
                    PatrolComposition.rollStat(statFid, rank, rng),
                    toMember(rank)));
            }
        }
        // Whatever the snapshot left unfilled, including all slots when it is empty, gets races of
        // the stat faction. A guard of zero yields an empty roster.
        for (; slot < s.guard; slot++) {
            Rank rank = PatrolComposition.rankFor(slot, s.guard);
            r.add(Member.of(MobTypes.raceKeyFor(statFid, rng),
                PatrolComposition.rollStat(statFid, rank, rng),
                toMember(rank)));
        }
        return r;
    }

    // ---- bodies -------------------------------------------------------------

    /** Spawn a member's body into a loaded level for its slot. Recruits come
     *  back from their snapshot, everyone else is built fresh. Returns null
     *  if no body could be made. */
    public static KenshiMobBase body(ServerLevel level, Agent a, Member m, int slot) {
        // A recruit reappears from its remembered body; stored limb wounds
        // are laid back on top.
        if (m.isRecruit()) {
            // May be null when the remembered body is still in the level, and then no limbs are
            // applied.
            KenshiMobBase rb = recruitBody(level, m);
            if (rb != null && m.limbs() != null) {
                LimbHealthData ld = rb.getLimbs();
                Woundedness.applyLimbs(ld, m.limbs());
                rb.setLimbs(ld);
            }
            return rb;
        }
        KenshiMobBase mob = build(level, a, m, slot);
        // Stored limb data wins. The condition roll only runs when there is none, and only for a
        // member below full condition.
        if (mob != null && m.limbs() != null) {
            // exact limb wounds from the last checkpoint beat the condition roll
            LimbHealthData ld = mob.getLimbs();
            Woundedness.applyLimbs(ld, m.limbs());
            mob.setLimbs(ld);
        } else if (mob != null && m.condition() < 1.0f) {
            LimbHealthData ld = mob.getLimbs();
            // The wound seed comes from race, skill and rank, so the same member data lays out the
            // same wounds on every respawn.
            Woundedness.applyCondition(ld, m.condition(), Objects.hash(m.race(), m.skill(), m.rank()));
            mob.setLimbs(ld);
        }
        return mob;
    }

    /** The mob body proper (no snapshot): create + equip + stat by kind. */
    private static KenshiMobBase build(ServerLevel level, Agent a, Member m, int slot) {
        KenshiMobBase mob = MobTypes.create(level, m.race());
        if (mob == null) mob = MobTypes.createForFaction(level, a.factionId, rngFor(a, slot));
        if (mob == null) return null;
        // A fresh Random with the same seed as the fallback's, so naming, looks, stats and gear
        // draw the same sequence each time this member is built.
        Random rng = rngFor(a, slot);
        // leaders get the base leader tier
        if (m.rank() == 2) mob.setLeaderTier(0);
        mob.setFactionId(a.factionId);
        MobTypes.name(mob, rng, null);
        FactionLook.apply(mob, a.factionId, null, rng);
        // a factionless drifter stays a bare body: no stats or gear applied
        if (a.kind == Agent.Kind.DRIFTER && a.factionId == FactionId.NONE) return mob;
        if (a.kind != Agent.Kind.ARMY) {
            PatrolComposition.applyStat(mob, a.factionId, toRank(m.rank()), m.skill(), rng);
            // caravan members other than the leader may carry a backpack
            if (a.kind == Agent.Kind.CARAVAN && m.rank() != 2) {
                Backpacks.giveRandom(mob, rng, 0.6f,
                    BackpackType.TRADER, BackpackType.WOODEN, BackpackType.LARGE);
            }
        } else {
            // the army: war gear (the leader role for commanders) + combat
            // stats by faction profile
            if (m.rank() == 2) {
                KenshiCommand.equipRole(mob, a.factionId,
                    PatrolComposition.Rank.LEADER, rng);
            } else {
                // deputies and soldiers get siege gear
                MobTypes.equipSiegeGear(mob, m.rank() == 1, rng);
            }
            NpcComposition.applyFighter(mob, a.factionId,
                PatrolComposition.profileFor(a.factionId, toRank(m.rank())),
                m.skill(), rng);
            // some army members are given wings
            if (FactionWings.armyFlyer(a.factionId,
                    a.id.getMostSignificantBits() ^ a.id.getLeastSignificantBits(),
                    slot, m.rank() == 2)) {
                FactionWings.wingArmyFlyer(mob);
            }
        }
        return mob;
    }

    /**
     * A live body rolled back into a member. Race, melee skill and condition
     * are read off the body; rank is kept. Recruits and owned mobs keep a
     * full NBT snapshot of the body so they can reappear as they were.
     */
    public static Member memberOf(KenshiMobBase mob, Member was) {
        String race = MobTypes.specOf(mob);
        float cond = Woundedness.condition(mob);
        // Any owned mob is stored as a recruit too, even if it started as an ordinary member.
        if (was.isRecruit() || mob.getOwnerUUID().isPresent()) {
            // If no race can be read off the body, the previous race is kept.
            return Member.recruit(race != null ? race : was.race(),
                mob.getSkillLevel(KenshiSkill.MELEE_ATTACK), was.rank(), cond, snapshot(mob));
        }
        return new Member(race != null ? race : was.race(),
            mob.getSkillLevel(KenshiSkill.MELEE_ATTACK), was.rank(), cond);
    }

    /** A mob's exact body as NBT, entity type id included. */
    public static CompoundTag snapshot(KenshiMobBase mob) {
        CompoundTag tag = new CompoundTag();
        // The entity type id is written under "id" next to the body data, so the tag carries what
        // kind of entity to recreate.
        tag.m_128359_("id", EntityType.m_20613_(mob.m_6095_()).toString());
        mob.m_20240_(tag);
        return tag;
    }

    /**
     * Bring a recruit's body back. If the recruit's remembered body is still
     * present in the level, nothing is created (null), so it is never doubled.
     */
    @Nullable
    static KenshiMobBase recruitBody(ServerLevel level, Member m) {
        UUID bid = m.bodyId();
        // The remembered body is still present, so making another would duplicate it.
        if (bid != null && level.m_8791_(bid) != null) return null;
        return Fold.phantom(level, m.body());
    }

    /** Stateless ride rule: caravans ride, patrols sometimes ride (1/3),
     *  everyone else walks. */
    public static boolean rides(Agent a, Member m, int slot) {
        switch (a.kind) {
            case CARAVAN: return true;
            // The slot is offset so the ride roll does not reuse the seed of this slot's gear rng.
            // nextInt(3) == 0 gives 1 in 3.
            case PATROL: return rngFor(a, slot + 7919).nextInt(3) == 0;
            default: return false;
        }
    }

    /** Stateless rng per (agent, member): gear and mounts come out the same
     *  every time the same member is materialised. */
    static Random rngFor(Agent a, int slot) {
        // Long arithmetic wraps on overflow, which is fine for a seed. Slot 0 seeds from the id
        // alone; each further slot adds another multiple of the constant.
        return new Random(a.id.getMostSignificantBits() * 31L + a.id.getLeastSignificantBits()
            + slot * -7046029254386353131L); // 0x9E3779B97F4A7C15 as a signed long
    }

    /**
     * Keyed by race. A concurrent map lets several threads share the cache.
     */
    private static final Map<String, Float> MAX_HEALTH = new ConcurrentHashMap<>();

    /** Nominal max health for a race key, measured once off a throwaway body
     *  and cached; 20 if no body can be made. */
    public static float maxHealth(ServerLevel level, String race) {
        // Measured once per race. A race whose probe can't be made caches 20 permanently.
        return MAX_HEALTH.computeIfAbsent(race, k -> {
            KenshiMobBase probe = MobTypes.create(level, k);
            float h = probe == null ? 20f : probe.m_21233_();
            if (probe != null) probe.m_146870_();
            return h;
        });
    }

    // ---- enum crossings ------------------------------------------------------

    static int toMember(Rank r) {
        // Member ranks are stored as ints: 2 leader, 1 deputy, 0 private.
        return switch (r) { case LEADER -> 2; case DEPUTY -> 1; case PRIVATE -> 0; };
    }

    static Rank toRank(int m) {
        // Any value other than 1 or 2, negatives included, reads as PRIVATE.
        return m == 2 ? Rank.LEADER : m == 1 ? Rank.DEPUTY : Rank.PRIVATE;
    }
}
