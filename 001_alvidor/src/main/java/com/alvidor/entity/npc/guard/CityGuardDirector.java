/*
 * Runs the city guard and law simulation for each settlement that has a player within its radius
 * plus 200 blocks, and also hunts wanted players outside settlements. Each call of tick gathers
 * the named cities and villages and passes each nearby one once to consider. consider fills
 * garrison slots, keeps named leaders present or respawns them, maintains jail cages, runs police
 * work and sends free guards to heal caged prisoners. Guards coordinate through fields on the mob
 * (arrestTargetId, warnTargetId and the escort fields) and through persistent-data tags on players
 * and mobs for the arrest mark and the no-cage cooldown. escortStep moves a carried body toward a
 * cage one step per call, for city guards and for wild carriers alike.
 */
package com.alvidor.entity.npc.guard;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.command.KenshiCommand;
import com.alvidor.command.MobTypes;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.entity.npc.NpcFactory;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.UniqueLeaderIdentities;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.law.Deed;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The city's armed presence: guard garrisons, named leaders, city jails and
 * police duty (chasing wanted players, carrying downed offenders to cages,
 * watching armed visitors, waking players sleeping in foreign beds).
 */
public final class CityGuardDirector {

    /**
     * ensureOneLeader also uses this as the width of its sweep window. With DUP_SWEEP_TICKS at
     * 1200, the check `time % 1200 < 100` is true for 100 ticks in every 1200, so a pass every 100
     * ticks lands in that window once.
     */
    public static final int TICK_INTERVAL = 100;
    /**
     * Margin added to a settlement's radius to decide whether it is simulated. A city of radius
     * 150 runs while a player is within 350 blocks of its centre, measured horizontally.
     */
    private static final int NEAR = 200;
    /**
     * Used only for guards that are not carrying a body. With radius 100 the leash is 116 blocks,
     * compared squared as 13456.
     */
    public static final int LEASH_EXTRA = 16; // blocks beyond city radius a guard may stray before being called back
    /** Persistent-data key: game time when a downed wanted player was first marked for arrest. */
    private static final String ARREST_MARK_TAG = "alvidor_arrest_marked_at";
    /** Ticks after the mark when a downed player is caged directly. */
    private static final int ARREST_FAILSAFE_TICKS = 1200;
    /** Persistent-data key: game time until which nobody tries to cage this entity again. */
    private static final String NO_CAGE_COOLDOWN_TAG = "alvidor_no_cage_until";
    /**
     * The cooldown is set when a body is dropped or thrown because no cage is free. Until it
     * expires, policeDuty neither assigns a guard to that player nor picks that NPC up as an
     * offender.
     */
    private static final int NO_CAGE_COOLDOWN_TICKS = 200;

    private CityGuardDirector() {}

    /**
     * Returns early unless the continents generator is active, a biome source instance exists and
     * the level has players. The density function and the village list are rebuilt on every call
     * from the seed. The handled set is shared across all players, so a settlement near two
     * players is processed once per call.
     */
    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || level.m_6907_().isEmpty()) return;
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> allVillages = CitySites.allVillages(seed, tdf);

        Set<String> handled = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            int px = p.m_146903_();
            int pz = p.m_146907_();

            // Named cities are offered before villages. Because consider deduplicates by
            // PatrolSim.key, a settlement with the same key in both lists runs only once.
            for (CitySites.City c : CitySites.named(seed, tdf)) consider(level, seed, tdf, c, px, pz, handled);
            for (CitySites.City v : allVillages) consider(level, seed, tdf, v, px, pz, handled);
        }
        // Runs once per call after all settlement passes, whether or not any player is near a
        // settlement.
        wildArrestDuty(level, seed, tdf); // hunters outside settlements
    }

    /**
     * Law outside settlements. A carrier without a guard home takes the player
     * it carries to the nearest city of its faction. Hunters of a faction that
     * wants the player chase him, at most {@code WILD_BATCH} at a time; once he
     * is down, the nearest free hunter is assigned to arrest him.
     */
    /** Hunters sent at a standing player per cycle. */
    private static final int WILD_BATCH = 2;
    /** Hunter scan radius for a wanted player. */
    private static final int WILD_ARREST_RANGE = 64;

    /** Cadence of the duplicate-leader sweep. */
    private static final long DUP_SWEEP_TICKS = 1200;

    private static final boolean MATERIALIZE_LIMIT = false;

    private static void wildArrestDuty(ServerLevel level, long seed,
                                      KenshiTerrainDensityFunction tdf) {
        CrimeData crime = CrimeData.get(level);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_7500_() || p.m_5833_()) continue;
            // carried by a mob without a guard home: take the player to the nearest city of its faction
            if (p.m_20202_() instanceof KenshiMobBase carrier
                    && (carrier.brain().guardHome() == null || carrier.brain().guardHome().isEmpty())) {
                // The carrier's own faction picks the destination. If that faction owns no named
                // city, dest is null and the player is skipped for this pass without the wanted
                // checks below.
                FactionId cf = carrier.getFactionId();
                CitySites.City dest = nearestCityOfFaction(level, seed, tdf, cf,
                        carrier.m_20185_(), carrier.m_20189_());
                if (dest != null) escortStep(level, carrier, dest, CityPlan.of(dest, seed));
                continue;
            }
            if (AlviDor.insideSettlement(seed, p.m_146903_(), p.m_146907_())) continue; // city guards handle it
            // Only non-player authorities count. FactionId.NONE is dropped afterwards, so a player
            // wanted only by player authorities or by NONE is skipped.
            Set<FactionId> wantedBy = new HashSet<>();
            for (CrimeData.Entry e : crime.wantedOf(p.m_20148_())) {
                if (!e.authority().isPlayer()) wantedBy.add(e.authority().faction());
            }
            wantedBy.remove(FactionId.NONE);
            if (wantedBy.isEmpty()) continue;
            // The search box is the player's bounding box grown by 64 blocks on every side, which
            // makes it a cube rather than a sphere. Hunters must be alive, not down, ownerless,
            // without a guard home and of a faction that wants the player.
            List<KenshiMobBase> hostiles = level.m_6443_(KenshiMobBase.class,
                    p.m_20191_().m_82400_(WILD_ARREST_RANGE), m ->
                    m.m_6084_() && !m.isDown() && m.getOwnerUUID().isEmpty()
                    && (m.brain().guardHome() == null || m.brain().guardHome().isEmpty())
                    && wantedBy.contains(m.getFactionId()));
            if (hostiles.isEmpty()) continue;
            // Whether the player counts as down depends on his toughness skill value.
            boolean down = PlayerLimbState.get(p).isDown(Skills.get(p, KenshiSkill.TOUGHNESS));
            if (!down) {
                // Hunters that already have a living target are skipped without using up the
                // batch. For example, with three hunters where the first is busy, the second and
                // third are sent.
                int sent = 0;
                for (KenshiMobBase m : hostiles) {
                    if (sent >= WILD_BATCH) break;
                    if (m.m_5448_() != null && m.m_5448_().m_6084_()) continue; // already on the hunt
                    m.m_6710_(p);
                    sent++;
                }
                continue;
            }
            // down: assign one hunter to arrest him, unless he is already carried
            if (p.m_20202_() != null) continue;
            // Only one hunter holds a given player's entity id as arrestTargetId, so a second
            // arrest is never assigned while one is pending.
            boolean alreadyTargeted = false;
            for (KenshiMobBase m : hostiles) {
                if (m.arrestTargetId == p.m_19879_()) { alreadyTargeted = true; break; }
            }
            if (alreadyTargeted) continue;
            KenshiMobBase near = null; double nd = Double.MAX_VALUE;
            for (KenshiMobBase m : hostiles) {
                if (m.arrestTargetId >= 0) continue; // busy with another arrest
                double d = m.m_20280_(p);
                if (d < nd) { nd = d; near = m; }
            }
            if (near == null) continue;
            near.arrestTargetId = p.m_19879_();
            near.m_6710_(null); // arrest instead of fighting
        }
    }

    /**
     * Considers only named cities; villages are never a destination. Ownership is read from the
     * current owner, distance is horizontal and squared, ties keep the earlier city, and the
     * result is null when the faction owns none.
     */
    @Nullable
    private static CitySites.City nearestCityOfFaction(ServerLevel level, long seed,
            KenshiTerrainDensityFunction tdf, FactionId faction, double x, double z) {
        CitySites.City best = null; double bd = Double.MAX_VALUE;
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            if (CityOwnership.currentFaction(level, c).toFactionId() != faction) continue;
            double dx = c.cx() - x; double dz = c.cz() - z;
            double d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    /**
     * The distance check runs in long arithmetic. For radius 100 and a player 250 blocks east,
     * reach is 300 and 62500 <= 90000, so the settlement is processed. Steps run in a fixed order:
     * guards, then leaders, then cage cleanup, then the fallback cages, then police work, then
     * prisoner care.
     */
    private static void consider(ServerLevel level, long seed, KenshiTerrainDensityFunction tdf,
                                 CitySites.City c, int px, int pz, Set<String> handled) {
        // only settlements with a player nearby are simulated
        long dx = c.cx() - px;
        long dz = c.cz() - pz;
        long reach = c.radius() + NEAR;
        if (dx * dx + dz * dz > reach * reach) return;
        if (!handled.add(PatrolSim.key(c))) return; // one pass per settlement per tick

        ensureGuards(level, seed, c);
        ensureLeaders(level, seed, tdf, c);
        CityPlan plan = CityPlan.of(c, seed);
        ensureJail(level, c, plan); // clear empty cages at the plaza jail spots
        ensureJailFallback(level, c, plan); // no prison lot and no cages -> two yard cages
        policeDuty(level, c, plan);
        tendJailedPrisoners(level, c, plan);
    }

    // =================== in-city routine ===================

    /** Free guards patch up wounded prisoners in the city's cages: the nearest
     *  one walks over and heals the prisoner fully on arrival. */
    private static void tendJailedPrisoners(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Both loops below work on one cage list read at the start of the pass.
        String key = PatrolSim.key(c);
        List<CageBlockEntity> cages = jailCages(level, c, plan);
        boolean anyWounded = false;
        for (CageBlockEntity be : cages) {
            LivingEntity pris = be.prisoner();
            if (pris != null && FirstAid.hasWounds(pris)) { anyWounded = true; break; }
        }
        if (!anyWounded) return; // most passes end here without an entity scan
        AABB inside = new AABB(c.cx() - c.radius(), level.m_141937_(), c.cz() - c.radius(),
                c.cx() + c.radius(), level.m_151558_(), c.cz() + c.radius());
        List<KenshiMobBase> freeGuards = new ArrayList<>();
        // The search area is the city square grown by 140 blocks. A medic must be alive,
        // conscious, homed here, in a slot below 300, with no target, no arrest assignment and not
        // carrying anything.
        for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, inside.m_82400_(140),
                m -> m.m_6084_() && !m.isKnockedOut() && key.equals(m.brain().guardHome())
                        && m.brain().guardSlot() < 300 && m.m_5448_() == null
                        && m.arrestTargetId < 0 && !CarrySystem.isBusy(m))) {
            freeGuards.add(g);
        }
        for (CageBlockEntity be : cages) {
            LivingEntity pris = be.prisoner();
            if (pris == null || !FirstAid.hasWounds(pris)) continue;
            KenshiMobBase medic = null; double md = Double.MAX_VALUE;
            for (KenshiMobBase g : freeGuards) {
                double d = g.m_20280_(pris);
                if (d < md) { md = d; medic = g; }
            }
            if (medic == null) continue;
            // md is squared, so 16 means 4 blocks. A farther medic is only sent walking toward the
            // patient and heals on a later pass once he is within 4 blocks.
            if (md > 16) {
                medic.locomotion.request(new MoveIntent(pris.m_20182_(), Urgency.PATROL, 1.0).withSteering(false));
            } else {
                medic.locomotion.hold();
                medic.m_21563_().m_24960_(pris, 30, 30);
                // Each heal call applies 1.0. The loop stops when heal returns false, and the
                // 400-iteration cap bounds it even if it never does.
                for (int i = 0; i < 400 && FirstAid.heal(pris, 1.0f); i++) { /* heal until no wounds remain */ }
                FirstAid.fx(level, medic, pris, true);
                freeGuards.remove(medic); // one patient per medic per pass
            }
        }
    }

    // =================== city leaders ===================

    /** Every settlement keeps a named leader (tier 1 in towns, tier 0 in
     *  villages); the faction capital also keeps the faction leader (tier 2). */
    private static void ensureLeaders(ServerLevel level, long seed,
                                      KenshiTerrainDensityFunction tdf, CitySites.City c) {
        // The settlement leader's tier comes from the town flag: 1 for towns and 0 for villages.
        // The capital is looked up among named cities only.
        WorldFaction owner = CityOwnership.currentFaction(level, c);
        ensureOneLeader(level, seed, c, owner, PatrolSim.key(c), c.town() ? 1 : 0);
        // faction leader only in the capital
        String capKey = CityOwnership.get(level).capitalOf(level, owner,
                CitySites.named(seed, tdf));
        // The faction leader is ensured here only when this settlement's key equals the capital
        // key that was returned.
        if (PatrolSim.key(c).equals(capKey)) {
            ensureOneLeader(level, seed, c, owner, PatrolSim.factionLeaderKey(owner), 2);
        }
    }

    /** Adopts a leader body already standing in the settlement for this key and
     *  tier. With several candidates the one nearest the centre is kept and the
     *  rest are discarded. */
    @Nullable
    private static KenshiMobBase adoptExistingLeader(ServerLevel level, CitySites.City c,
                                                     String key, int tier) {
        // Returns null when no living body with this key and tier stands within radius plus 24
        // blocks.
        List<KenshiMobBase> found = leadersInSettlement(level, c, key, tier);
        if (found.isEmpty()) return null;
        // Candidates are sorted by squared distance to the centre of the settlement's centre
        // block. Each mob's own Y is used, so height does not affect the order.
        found.sort(Comparator.comparingDouble(m ->
                m.m_20275_(c.cx() + 0.5, m.m_20186_(), c.cz() + 0.5)));
        discardAllBut(found, found.get(0), key, tier);
        return found.get(0);
    }

    /** Removes every other body for the same leader slot, keeping {@code keep}. */
    private static void sweepDuplicateLeaders(ServerLevel level, CitySites.City c,
                                              String key, int tier, KenshiMobBase keep) {
        // Unlike adoption, this keeps the body that the record already points to, even if another
        // one stands nearer the centre.
        discardAllBut(leadersInSettlement(level, c, key, tier), keep, key, tier);
    }

    /**
     * Searches a square of radius plus 24 blocks over the full build height. A body must be alive,
     * have the given leader tier and have the key as its guard home.
     */
    private static List<KenshiMobBase> leadersInSettlement(ServerLevel level, CitySites.City c,
                                                           String key, int tier) {
        double r = c.radius() + 24.0;
        AABB box = new AABB(c.cx() - r, level.m_141937_(), c.cz() - r,
                c.cx() + r, level.m_151558_(), c.cz() + r);
        return level.m_6443_(KenshiMobBase.class, box, m -> m.m_6084_()
                && m.clientLeaderTier() == tier && key.equals(m.brain().guardHome()));
    }

    /**
     * Bodies are compared by reference. A log line is written only when at least one body was
     * removed.
     */
    private static void discardAllBut(List<KenshiMobBase> found, KenshiMobBase keep,
                                      String key, int tier) {
        int removed = 0;
        for (KenshiMobBase m : found) {
            if (m != keep) { m.m_146870_(); removed++; }
        }
        if (removed > 0) AlviDor.LOGGER.info(
                "[LEADER] {}: убрано {} дублей именного лидера (tier {})", key, removed, tier);
    }

    /**
     * Steps in order: resolve the recorded body; if it is absent, count misses toward declaring
     * death; if the record is still alive, adopt a standing body; otherwise spawn a new leader at
     * the plaza. Unowned settlements get no leader.
     */
    private static void ensureOneLeader(ServerLevel level, long seed, CitySites.City c,
                                        WorldFaction owner, String key, int tier) {
        FactionId fid = owner.toFactionId();
        if (fid == FactionId.NONE) return;
        PatrolSim sim = PatrolSim.get(level);
        // The record holds the persistent name, stat, body UUID, last position and alive flag used
        // below.
        PatrolSim.LeaderRecord rec = sim.ensureLeaderIdentity(level, key, owner, tier);

        if (rec.mobId != null) {
            // A living recorded body resets the miss streak and stores its packed block position,
            // which is later used to decide where absence is judged.
            if (level.m_8791_(rec.mobId) instanceof KenshiMobBase m && m.m_6084_()) {
                rec.missingStreak = 0;
                rec.lastSeenPos = m.m_20183_().m_121878_();
                sim.m_77762_();
                if (level.m_46467_() % DUP_SWEEP_TICKS < TICK_INTERVAL) {
                    sweepDuplicateLeaders(level, c, key, tier, m);
                }
                return;
            }
            // judge absence only where the chunk is loaded
            BlockPos judgeAt = rec.lastSeenPos != Long.MIN_VALUE ? BlockPos.m_122022_(rec.lastSeenPos)
                    : new BlockPos(c.cx(), 0, c.cz());
            if (!LoadedChunks.chunk(level, judgeAt.m_123341_() >> 4, judgeAt.m_123343_() >> 4)) return;
            // two misses in a row on a loaded chunk count as death
            if (++rec.missingStreak < 2) return;
            rec.missingStreak = 0;
            rec.alive = false;
            rec.mobId = null;
            // 168000 ticks is seven in-game days of 24000 ticks.
            rec.unavailableUntil = level.m_46467_() + 168_000L;
            sim.m_77762_();
        }
        // A dead record stops here, so no body is adopted or spawned for it.
        if (!rec.alive) return;
        // a body already standing in the settlement takes over the record
        KenshiMobBase adopted = adoptExistingLeader(level, c, key, tier);
        if (adopted != null) {
            rec.mobId = adopted.m_20148_();
            rec.lastSeenPos = adopted.m_20183_().m_121878_();
            rec.missingStreak = 0;
            sim.m_77762_();
            return;
        }
        CityPlan plan = CityPlan.of(c, seed);
        int sx = plan.plazaX;
        int sz = plan.plazaZ;
        // The faction leader is offset 3 blocks in x and 2 in z so that he does not share the
        // plaza spot with the tier 1 leader of the capital.
        if (tier == 2) { sx += 3; sz += 2; }
        if (!LoadedChunks.chunk(level, sx >> 4, sz >> 4)) return; // do not spawn into unloaded chunks
        int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
        // A surface height at or just above the build floor is treated as no ground, and nothing
        // is spawned.
        if (sy <= level.m_141937_() + 1) return; // no ground here

        // Game time is mixed into the seed so that respawns for the same key differ from one
        // another.
        Random rng = new Random(seed ^ ((long) key.hashCode() * 0x9E3779B97F4A7C15L)
                ^ level.m_46467_());
        UniqueLeaderIdentities.Identity unique = UniqueLeaderIdentities.of(level, key);
        // A unique identity that has a race spec overrides the faction's usual leader creation.
        KenshiMobBase mob = (unique != null && unique.raceSpec() != null)
                ? MobTypes.create(level, unique.raceSpec())
                : MobTypes.createLeaderForFaction(level, fid, rng);
        if (mob == null) return;
        mob.m_7678_(sx + 0.5, sy, sz + 0.5, rng.nextFloat() * 360f, 0f);

        // Stats come from the record, so a respawned leader keeps the rolled stat of its identity.
        PatrolComposition.applyStat(mob, fid, PatrolComposition.Rank.LEADER, rec.stat, rng);
        mob.setFactionId(fid);
        mob.setRole(BehaviorRole.GUARD);
        mob.brain().setGuardHome(key);
        String glyph = tier == 2 ? "\u265B" : "\u2605"; // black chess queen / black star
        mob.m_6593_(Component.m_237113_(glyph + " " + rec.name));
        mob.setLeaderTier(tier);
        mob.seedLootIfNeeded();
        mob.getPersonalInventory().m_19173_(new ItemStack(KenshiItems.ADVANCED_FIRST_AID_KIT.get()));
        mob.m_21530_();
        level.m_7967_(mob);
        // Storing the body id lets the next pass resolve it and skip spawning.
        rec.mobId = mob.m_20148_();
        sim.m_77762_();
    }

    // =================== jail ===================

    /** Removes empty cages (no block entity or no prisoner) around the plaza
     *  jail spots. Only touches spots whose chunk neighbourhood is loaded. */
    private static void ensureJail(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Each spot's column is checked from 2 below to 6 above, which covers both halves of a
        // cage. A cage block with no cage block entity, or with no prisoner, is cleared.
        for (BlockPos spot : jailSpots(c, plan)) {
            if (!chunkNeighborhoodLoaded(level, spot)) continue;
            for (int dy = -2; dy <= 6; dy++) {
                BlockPos p = spot.m_7918_(0, dy, 0);
                if (level.m_8055_(p).m_60734_() instanceof CageBlock
                        && (!(level.m_7702_(p) instanceof CageBlockEntity be)
                                || be.prisoner() == null)) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /** A city without a prison lot and without any cage gets two cages on the
     *  first free yard spot found (two blocks apart along z). */
    private static void ensureJailFallback(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Runs only when the plan has no prison lot and the registry reports no cage in the city
        // radius.
        if (plan.lotFor("prison") != null) return;
        if (!jailCages(level, c, plan).isEmpty()) return;
        int r = c.radius();
        // The scan goes x-major over the city square and stops at the first fit. While no fit
        // exists it repeats every pass; for radius 60 that is 121 by 121 columns.
        for (int x = c.cx() - r; x <= c.cx() + r; x++) {
            for (int z = c.cz() - r; z <= c.cz() + r; z++) {
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                if (plan.zoneAt(x, z) != CityPlan.Zone.YARD || plan.lotAt(x, z) != null) continue;
                // The second cage needs the column two blocks further along z to be an unowned
                // yard column as well.
                if (plan.zoneAt(x, z + 2) != CityPlan.Zone.YARD || plan.lotAt(x, z + 2) != null) continue;
                BlockPos c1 = new BlockPos(x, 0, z);
                BlockPos c2 = new BlockPos(x, 0, z + 2);
                if (!chunkNeighborhoodLoaded(level, c1) || !chunkNeighborhoodLoaded(level, c2)) continue;
                LevelChunk ch1 = level.m_7726_().m_7131_(x >> 4, z >> 4);
                LevelChunk ch2 = level.m_7726_().m_7131_(x >> 4, (z + 2) >> 4);
                // Either chunk lookup may return null, and that spot is then skipped.
                if (ch1 == null || ch2 == null) continue;
                // The chunk heightmap gives the surface block itself, so each cage goes one above
                // it and stands on the ground, and the two cages may end up at different heights.
                int y1 = ch1.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                int y2 = ch2.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z + 2) + 1;
                BlockPos p1 = new BlockPos(x, y1, z);
                BlockPos p2 = new BlockPos(x, y2, z + 2);
                placeCage(level, p1);
                placeCage(level, p2);
                return;
            }
        }
    }

    /** Whether the 3x3 chunk neighbourhood of a block is loaded. */
    private static boolean chunkNeighborhoodLoaded(ServerLevel level, BlockPos pos) {
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!LoadedChunks.chunk(level, cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    /**
     * The lower half is placed at the given position and the upper half directly above it. Both
     * are set with the same update flags.
     */
    private static void placeCage(ServerLevel level, BlockPos lower) {
        EnumProperty<DoubleBlockHalf> HALF =
                BlockStateProperties.f_61401_;
        level.m_7731_(lower, KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(lower.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    /** Two spots east of the plaza, two blocks apart. */
    private static List<BlockPos> jailSpots(CitySites.City c, CityPlan plan) {
        // For a plaza at (100, 200) with flatY 64, the spots are (107, 65, 199) and (107, 65,
        // 201).
        List<BlockPos> out = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            out.add(new BlockPos(plan.plazaX + 7, c.flatY() + 1, plan.plazaZ - 1 + i * 2));
        }
        return out;
    }

    /**
     * Prisoners are compared by reference against the cages in the city radius.
     */
    private static boolean isImprisonedHere(ServerLevel level, CitySites.City c,
                                            CityPlan plan, ServerPlayer p) {
        for (CageBlockEntity be : jailCages(level, c, plan)) {
            if (be.prisoner() == p) return true;
        }
        return false;
    }

    /**
     * A guard spots the player when he is within 30 blocks (900 squared) and the guard's sensing
     * check on him passes. Watching guards are not consulted.
     */
    private static boolean spottedByGuard(List<KenshiMobBase> freeGuards,
                                          List<KenshiMobBase> carrying, ServerPlayer p) {
        for (KenshiMobBase g : freeGuards) {
            if (g.m_20280_(p) < 30 * 30 && g.m_21574_().m_148306_(p)) return true;
        }
        for (KenshiMobBase g : carrying) {
            if (g.m_20280_(p) < 30 * 30 && g.m_21574_().m_148306_(p)) return true;
        }
        return false;
    }

    /** All registered cages within the city radius. */
    public static List<CageBlockEntity> jailCages(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Includes occupied and locked cages; callers filter for free ones themselves.
        return CageRegistry.cagesInRadius(level, c.cx(), c.cz(), c.radius(), false);
    }

    // =================== police: pursuit, capture, carry ===================

    private static void policeDuty(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Police work needs an owning faction and a law authority, and pauses while a siege is
        // detected within 160 blocks of the centre.
        FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
        if (fid == FactionId.NONE) return;
        LawAuthority law = LawAuthority.atCity(level, c);
        if (law.isNone()) return;
        // no police work during a siege
        if (SiegeDirector.isUnderSiege(level, new BlockPos(c.cx(), c.flatY(), c.cz()), 160)) return;
        String key = PatrolSim.key(c);
        FactionManager fm = FactionManager.get(level);
        AABB inside = new AABB(c.cx() - c.radius(), level.m_141937_(), c.cz() - c.radius(),
                c.cx() + c.radius(), level.m_151558_(), c.cz() + c.radius());

        // Each guard lands in at most one group, in this priority: carrying, watching, assigned to
        // an arrest, free. Guards assigned to an arrest contribute only their target id to
        // targeted, so no second guard is sent for the same body.
        List<KenshiMobBase> freeGuards = new ArrayList<>();
        List<KenshiMobBase> carrying = new ArrayList<>();
        // guards watching an armed player
        List<KenshiMobBase> watching = new ArrayList<>();
        Set<Integer> targeted = new HashSet<>();
        // guards that are not carrying anyone are called back when past the leash
        long leashSqr = (long) (c.radius() + LEASH_EXTRA) * (c.radius() + LEASH_EXTRA);
        for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, inside.m_82400_(140),
                m -> m.m_6084_() && !m.isKnockedOut() && key.equals(m.brain().guardHome())
                        && m.brain().guardSlot() < 300)) {
            boolean bearing = CarrySystem.isBusy(g);
            if (!bearing) {
                long dx = g.m_146903_() - c.cx();
                long dz = g.m_146907_() - c.cz();
                // A leashed guard loses his target and watch, and sits in no group for this pass.
                // He heads to the nearest gate until he is within 3 blocks of it (9 squared), then
                // to the centre. His arrest assignment is left as it is.
                if (dx * dx + dz * dz > leashSqr) {
                    g.m_6710_(null);
                    g.warnTargetId = -1;
                    BlockPos via = nearestGate(plan, g.m_146903_(), g.m_146907_());
                    // walk to the nearest gate first, then to the city centre
                    BlockPos goal = (via != null && g.m_20275_(via.m_123341_() + 0.5,
                            g.m_20186_(), via.m_123343_() + 0.5) > 9.0)
                            ? via
                            : new BlockPos(c.cx(), g.m_146904_(), c.cz());
                    g.locomotion.request(new MoveIntent(new Vec3(goal.m_123341_() + 0.5,
                            g.m_20186_(), goal.m_123343_() + 0.5),
                            Urgency.PATROL, 1.1).withSteering(false));
                    continue;
                }
            }
            if (bearing) carrying.add(g);
            else if (g.warnTargetId >= 0) watching.add(g);
            else if (g.arrestTargetId >= 0) targeted.add(g.arrestTargetId);
            else freeGuards.add(g);
        }
        // Carrying guards move their bodies before the player loop, and watchers follow their
        // targets.
        for (KenshiMobBase g : carrying) escortStep(level, g, c, plan);
        for (KenshiMobBase g : watching) driveWatch(level, g);

        CrimeData crime = CrimeData.get(level);
        long now = level.m_46467_();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_7500_() || p.m_5833_()) continue;
            // Ticks owed to this city's law. A positive value means the player is wanted here.
            int jail = crime.totalJailTicks(p.m_20148_(), law);
            long pdx = p.m_146903_() - c.cx(); long pdz = p.m_146907_() - c.cz();
            boolean inCity = pdx * pdx + pdz * pdz <= (long) c.radius() * c.radius();
            boolean imprisonedHere = isImprisonedHere(level, c, plan, p);
            // Clearing the mark while he is caged means a later downing starts a fresh failsafe
            // timer.
            if (imprisonedHere) {
                p.getPersistentData().m_128473_(ARREST_MARK_TAG);
                continue;
            }
            // Only a player with nothing owed, inside the city, whose active sentence belongs to
            // this law and who is seen by a guard counts. Owed ticks are then recomputed, so
            // pursuit can begin in the same pass.
            if (jail <= 0 && inCity && law.equals(crime.activeSentence(p.m_20148_(), now))
                    && spottedByGuard(freeGuards, carrying, p)) {
                // serving a sentence here but out of the cage and seen by a guard: jailbreak
                if (CrimeHandler.registerCrime(level, p, key, c.name(),
                        law, Deed.JAILBREAK)) {
                    p.m_5661_(Component.m_237110_("alvidor.msg.guard.jailbreak_spotted", c.name())
                            .m_130940_(ChatFormatting.RED), false);
                    CrimeHandler.syncWanted(level, p);
                }
                jail = crime.totalJailTicks(p.m_20148_(), law);
            }
            // armed in the city: the nearest guard who sees him starts watching
            if (jail <= 0 && inCity && WeaponWarn.isArmed(p)) {
                boolean alreadyWatched = false;
                for (KenshiMobBase g : freeGuards) {
                    if (g.warnTargetId == p.m_19879_()) { alreadyWatched = true; break; }
                }
                for (KenshiMobBase g : watching) {
                    if (g.warnTargetId == p.m_19879_()) { alreadyWatched = true; break; }
                }
                if (!alreadyWatched) {
                    KenshiMobBase witness = null; double wd = 16.0 * 16.0;
                    for (KenshiMobBase g : freeGuards) {
                        double d = g.m_20280_(p);
                        if (d < wd && g.m_21574_().m_148306_(p)) { wd = d; witness = g; }
                    }
                    if (witness != null) {
                        witness.warnTargetId = p.m_19879_();
                        freeGuards.remove(witness);
                        watching.add(witness);
                        witness.say(Component.m_237115_("alvidor.speech.guard.suspicious_city"));
                    }
                }
            }
            // Pursuit and arrest below apply only to wanted players inside the city.
            if (jail <= 0 || !inCity) continue;
            boolean down = PlayerLimbState.get(p).isDown(Skills.get(p, KenshiSkill.TOUGHNESS));
            // The mark is cleared while he stands, so each downing restarts the failsafe. Guards
            // that already have a living target do not count against the two sent.
            if (!down) {
                // standing: up to two free guards attack him
                p.getPersistentData().m_128473_(ARREST_MARK_TAG);
                int sent = 0;
                for (KenshiMobBase g : freeGuards) {
                    if (sent >= 2) break;
                    if (g.m_5448_() != null && g.m_5448_().m_6084_()) continue; // already fighting
                    g.m_6710_(p);
                    sent++;
                }
                continue;
            }
            // The first pass that sees him down stores the current time. Marked at 5000 and
            // checked at 6300, the difference is 1300, above 1200, so he is caged directly.
            long markedAt = p.getPersistentData().m_128441_(ARREST_MARK_TAG)
                    ? p.getPersistentData().m_128454_(ARREST_MARK_TAG) : -1L;
            if (markedAt < 0) {
                markedAt = now;
                p.getPersistentData().m_128356_(ARREST_MARK_TAG, now);
            }
            if (now - markedAt > ARREST_FAILSAFE_TICKS) {
                // down for too long without being carried in: put him into the nearest free cage directly
                CageBlockEntity cage = null; double cd = Double.MAX_VALUE;
                for (CageBlockEntity be : jailCages(level, c, plan)) {
                    if (be.prisoner() == null && !be.isLocked()) {
                        BlockPos bp = be.m_58899_();
                        double d = p.m_20275_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5);
                        if (d < cd) { cd = d; cage = be; }
                    }
                }
                if (cage == null) continue;
                // He is first dropped from whatever he is riding, such as a carrier, and every
                // arrest assignment on his entity id near the city is cleared.
                if (p.m_20202_() != null) p.m_8127_();
                for (KenshiMobBase g : level.m_6443_(KenshiMobBase.class, inside.m_82400_(140),
                        m -> m.arrestTargetId == p.m_19879_())) g.arrestTargetId = -1;
                int debt = crime.escapeDebtOf(p.m_20148_());
                // Sentence is escape debt plus owed ticks, with a floor of 1200. Debt 600 plus
                // owed 3000 gives 3600 ticks, shown as 3600/20/60 = 3 and (180)%60 = 0, which
                // reads "3:00".
                int jailT = Math.max(1200, debt + crime.totalJailTicks(p.m_20148_(), law));
                crime.clearEscape(p.m_20148_());
                cage.imprison(p);
                cage.npcLock(); cage.setJailUntil(now + jailT);
                crime.jail(p.m_20148_(), law, key, c.name(), now + jailT);
                p.m_5661_(Component.m_237110_("alvidor.msg.guard.arrested", c.name(),
                        (jailT / 20 / 60) + ":" + String.format("%02d", (jailT / 20) % 60)), false);
                CrimeHandler.syncWanted(level, p);
                p.getPersistentData().m_128473_(ARREST_MARK_TAG);
                continue;
            }
            // assign the nearest free guard to carry him in, unless on the no-cage cooldown
            if (p.m_20202_() == null && !targeted.contains(p.m_19879_())
                    && !(p.getPersistentData().m_128441_(NO_CAGE_COOLDOWN_TAG)
                            && now < p.getPersistentData().m_128454_(NO_CAGE_COOLDOWN_TAG))) {
                KenshiMobBase near = null; double nd = Double.MAX_VALUE;
                for (KenshiMobBase g : freeGuards) {
                    double d = g.m_20280_(p);
                    if (d < nd) { nd = d; near = g; }
                }
                if (near == null) continue;
                near.arrestTargetId = p.m_19879_();
                near.m_6710_(null);
                freeGuards.remove(near);
                targeted.add(p.m_19879_());
            }
        }
        // players sleeping in a bed inside the city that is not theirs are woken by a guard
        for (ServerPlayer p : level.m_6907_()) {
            // Only sleeping players whose bed lies within the city radius are checked. Beds the
            // player may modify under territory rules, and med beds, are left alone.
            if (!p.m_5803_()) continue;
            Optional<BlockPos> bpOpt = p.m_21257_();
            if (bpOpt.isEmpty()) continue;
            BlockPos bp = bpOpt.get();
            long bdx = bp.m_123341_() - c.cx(); long bdz = bp.m_123343_() - c.cz();
            if (bdx * bdx + bdz * bdz > (long) c.radius() * c.radius()) continue;
            if (Territories.canModify(level, p, bp)) continue; // own home
            if (level.m_8055_(bp).m_60734_() instanceof MedBedBlock) continue;
            KenshiMobBase waker = null; double wd = Double.MAX_VALUE;
            for (KenshiMobBase g : freeGuards) {
                double d = g.m_20280_(p);
                if (d < wd) { wd = d; waker = g; }
            }
            if (waker == null) continue;
            // 6.25 is 2.5 blocks squared; a waker farther away only walks closer this pass. A
            // waker stays in freeGuards and can still be assigned an offender below.
            if (wd > 6.25) {
                waker.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.PATROL, 1.05).withSteering(false));
            } else {
                p.m_5796_();
                waker.m_21563_().m_24960_(p, 30, 30);
                waker.say(Component.m_237115_("alvidor.speech.guard.wrong_bed"));
                p.m_5661_(Component.m_237115_("alvidor.msg.guard.woken"), true);
            }
        }
        // Offender pickup needs at least one free guard.
        if (freeGuards.isEmpty()) return;

        // downed NPCs in the city that are wanted by this law, or belong to a hostile
        // or raider faction, get picked up by the nearest free guard
        List<KenshiMobBase> offenders = level.m_6443_(KenshiMobBase.class, inside, m ->
                m.m_6084_() && m.isDown() && m.getCarrierId() < 0
                        && !(m.getPersistentData().m_128441_(NO_CAGE_COOLDOWN_TAG)
                                && now < m.getPersistentData().m_128454_(NO_CAGE_COOLDOWN_TAG))
                        && !key.equals(m.brain().guardHome())
                        && (law.equals(m.crimeAuthority())
                                || (m.getFactionId() != fid && m.getFactionId() != FactionId.NONE
                                        && (fm.areHostile(fid, m.getFactionId()) || m.getFactionId().isRaider()))));
        // Offenders are served in the order the search returned them. The loop ends once every
        // free guard has been assigned.
        for (KenshiMobBase off : offenders) {
            if (targeted.contains(off.m_19879_())) continue;
            KenshiMobBase best = null; double bd = Double.MAX_VALUE;
            for (KenshiMobBase g : freeGuards) {
                double d = g.m_20280_(off);
                if (d < bd) { bd = d; best = g; }
            }
            if (best == null) break;
            freeGuards.remove(best);
            best.arrestTargetId = off.m_19879_();
            best.m_6710_(null);
            targeted.add(off.m_19879_());
        }
    }

    /** Follows an armed player within 30 blocks, staying about 4 blocks away
     *  and looking at him. Stops once he is gone, dead, unarmed or too far. */
    private static void driveWatch(ServerLevel level, KenshiMobBase g) {
        // The watch ends when the target is no longer an alive armed player or is more than 30
        // blocks away. Clearing warnTargetId makes the guard eligible for free duties on the next
        // pass.
        Entity tgt = level.m_6815_(g.warnTargetId);
        if (!(tgt instanceof ServerPlayer p) || !p.m_6084_() || !WeaponWarn.isArmed(p)
                || g.m_20280_(p) > 30.0 * 30.0) {
            g.warnTargetId = -1;
            return;
        }
        // Beyond 4 blocks the guard walks toward the player; within 4 he stops and looks at him.
        if (g.m_20280_(p) > 4.0 * 4.0) {
            g.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.PATROL, 1.05).withSteering(false));
        } else {
            g.locomotion.hold();
            g.m_21563_().m_24960_(p, 30, 30);
        }
    }

    // =================== garrisons ===================

    @Nullable
    private static BlockPos nearestGate(CityPlan plan, int x, int z) {
        // The returned position has y 0, and callers use only its x and z. Ties keep the earlier
        // gate, and null means the plan has no gates.
        BlockPos best = null; long bd = Long.MAX_VALUE;
        for (CityPlan.Gate g : plan.gates) {
            long dx = g.x() - x; long dz = g.z() - z;
            long d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = new BlockPos(g.x(), 0, g.z()); }
        }
        return best;
    }

    /** One step of carrying a body to jail: walk to the nearest free cage and,
     *  once next to it (or after 600 ticks), lock the body inside. Without a
     *  free cage a player is released with a no-cage cooldown, and an NPC is
     *  carried out past the first gate and thrown there. */
    private static void escortStep(ServerLevel level, KenshiMobBase guard,
                                   CitySites.City c, CityPlan plan) {
        // A guard that carries nothing has its escort state reset. escortSince uses 0 to mean not
        // started.
        KenshiMobBase body = CarrySystem.carried(guard);
        ServerPlayer pbody = CarrySystem.carriedPlayer(guard);
        if (body == null && pbody == null) {
            guard.escortSince = 0L;
            guard.escortCagePos = null;
            guard.escortDoorPos = null;
            return;
        }
        long now = level.m_46467_();
        if (guard.escortSince == 0L) guard.escortSince = now;
        // After 600 ticks of escorting, the body is caged at whatever distance the guard has
        // reached, as long as a free cage exists.
        boolean escortTimeout = now - guard.escortSince > 600L;
        CageBlockEntity target = null; double bestD = Double.MAX_VALUE;
        for (CageBlockEntity be : jailCages(level, c, plan)) {
            if (be.prisoner() != null || be.isLocked()) continue;
            BlockPos bp = be.m_58899_();
            double d = guard.m_20275_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; target = be; }
        }
        if (target != null) {
            CageBlockEntity be = target;
            BlockPos pos = be.m_58899_();
            double hdx = pos.m_123341_() + 0.5 - guard.m_20185_();
            double hdz = pos.m_123343_() + 0.5 - guard.m_20189_();
            // Adjacent means horizontally within 4 blocks (16 squared) of the cage centre and
            // within 4 blocks vertically.
            boolean adjacent = hdx * hdx + hdz * hdz < 16 && Math.abs(guard.m_20186_() - pos.m_123342_()) <= 4;
            if (!adjacent && !escortTimeout) {
                // The waypoint is recomputed each pass, so a guard that enters the prison lot
                // stops being sent to the door.
                assignEscortTarget(level, guard, c, plan, pos);
                return; // still on the way
            }
            guard.escortSince = 0L;
            guard.escortCagePos = null;
            guard.escortDoorPos = null;
            // The player's sentence uses the same formula as the failsafe path. The carrier lets
            // go before the player is imprisoned.
            if (pbody != null) {
                String key = PatrolSim.key(c);
                CrimeData crime = CrimeData.get(level);
                LawAuthority law = LawAuthority.atCity(level, c);
                int debt = crime.escapeDebtOf(pbody.m_20148_());
                int jail = Math.max(1200, debt + crime.totalJailTicks(pbody.m_20148_(), law));
                crime.clearEscape(pbody.m_20148_());
                CarrySystem.releasePlayer(guard);
                be.imprison(pbody);
                be.npcLock(); be.setJailUntil(level.m_46467_() + jail);
                crime.jail(pbody.m_20148_(), law, key, c.name(), level.m_46467_() + jail);
                pbody.m_5661_(Component.m_237110_("alvidor.msg.guard.arrested", c.name(),
                        (jail / 20 / 60) + ":" + String.format("%02d", (jail / 20) % 60)), false);
                CrimeHandler.syncWanted(level, pbody);
            } else {
                CarrySystem.clear(body);
                be.imprison(body);
                be.npcLock();
                FactionId mf = body.getFactionId();
                FactionId ownerFid = CityOwnership
                        .currentFaction(level, c).toFactionId();
                int rel = FactionManager.get(level).getRelation(ownerFid, mf);
                // relation of -80 or worse: no release time
                be.setJailUntil(rel <= -80 ? 0L
                        : level.m_46467_() + 6000L);
            }
            return;
        }
        // no free cage
        if (pbody != null) {
            // The player is dropped where he is. The cooldown keeps policeDuty from reassigning
            // him for 200 ticks.
            pbody.getPersistentData().m_128356_(NO_CAGE_COOLDOWN_TAG, now + NO_CAGE_COOLDOWN_TICKS);
            CarrySystem.releasePlayer(guard);
            return;
        }
        if (plan.gates.isEmpty()) {
            body.getPersistentData().m_128356_(NO_CAGE_COOLDOWN_TAG, now + NO_CAGE_COOLDOWN_TICKS);
            CarrySystem.release(guard);
            return;
        }
        // The first gate in the list is used, not the nearest. For a gate at (50, 0) whose
        // direction steps +1 in x, the drop point is (64.5, 0.5).
        CityPlan.Gate g = plan.gates.get(0);
        double gx = g.x() + g.dir().m_122429_() * 14 + 0.5;
        double gz = g.z() + g.dir().m_122431_() * 14 + 0.5;
        // Squared 12 is about 3.5 blocks; within that the body is thrown, otherwise the guard
        // keeps walking toward the drop point.
        if (guard.m_20275_(gx, guard.m_20186_(), gz) < 12) {
            guard.m_146922_(g.dir().m_122435_()); // face outwards before throwing
            body.getPersistentData().m_128356_(NO_CAGE_COOLDOWN_TAG, now + NO_CAGE_COOLDOWN_TICKS);
            CarrySystem.throwCarried(guard);
        } else {
            double gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(gx), (int) Math.floor(gz));
            guard.locomotion.request(new MoveIntent(new Vec3(gx, gy, gz), Urgency.PATROL, 1.1).withSteering(false));
        }
    }

    /** Sets the cage as the escort goal; if the cage is inside the prison lot
     *  and the guard is outside it, the prison door is set as the waypoint. */
    private static void assignEscortTarget(ServerLevel level, KenshiMobBase guard, CitySites.City c,
                                           CityPlan plan, BlockPos cage) {
        // The cage counts as in the lot using inclusive bounds. The guard counts as inside with a
        // margin of one block around the lot. Outside that case no door is set, so the guard heads
        // straight to the cage.
        guard.escortCagePos = cage.m_7949_();
        CityPlan.Lot pl = plan.lotFor("prison");
        boolean cageInLot = pl != null
                && cage.m_123341_() >= pl.x0() && cage.m_123341_() <= pl.x1()
                && cage.m_123343_() >= pl.z0() && cage.m_123343_() <= pl.z1();
        BlockPos door = null;
        if (cageInLot) {
            int gx = guard.m_146903_(); int gz = guard.m_146907_();
            boolean guardInLot = gx >= pl.x0() - 1 && gx <= pl.x1() + 1
                    && gz >= pl.z0() - 1 && gz <= pl.z1() + 1;
            if (!guardInLot) door = prisonDoor(level, c, pl);
        }
        guard.escortDoorPos = door;
    }

    /** First lower door half found in the loaded part of the prison lot. */
    @Nullable
    private static BlockPos prisonDoor(ServerLevel level, CitySites.City c, CityPlan.Lot pl) {
        // Scans x, then z, then y from flatY to flatY plus 6, skipping unloaded columns. The
        // returned position is taken from mp at the moment of the match. Null when no lower door
        // half is found.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = pl.x0(); x <= pl.x1(); x++) {
            for (int z = pl.z0(); z <= pl.z1(); z++) {
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                for (int y = c.flatY(); y <= c.flatY() + 6; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(mp);
                    if (st.m_60734_() instanceof KenshiDoorBlock
                            && st.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) {
                        return mp.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Skipped for unowned cities and while the city's defense record has a positive poolTotal.
     * Slot cooldowns are ignored under siege, and the siege check uses a 160-block radius.
     */
    private static void ensureGuards(ServerLevel level, long seed, CitySites.City c) {
        FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
        if (fid == FactionId.NONE) return;
        // under siege slot cooldowns are ignored
        boolean siege = SiegeDirector.isUnderSiege(level, new BlockPos(c.cx(), c.flatY(), c.cz()), 160);
        String key = PatrolSim.key(c);
        if (CityDefenseData.get(level).rec(key).poolTotal > 0) return;
        Settlement res = PatrolSim.get(level).reserve(c);
        // cap is at least the reserve and want is at most the reserve. With a reserve of 12 in a
        // town, cap is 20 and want is 12, so 20 slots are planned and the first 12 are kept.
        int base = c.town() ? 20 : 6;
        int cap = Math.max(base, res.guard);
        int want = Math.min(cap, res.guard);
        if (want <= 0) return;
        CityPlan plan = CityPlan.of(c, seed);
        int baseY = c.flatY() + 1;

        // slot plan: gate guards (ids 0..), plaza guards (100..), extras (200..)
        List<long[]> slots = new ArrayList<>(); // {slot, post(packed), x, z}
        // gi counts across all gates, so a town gets at most four gate slots in total. With three
        // gates, gate 0 takes slots 0 and 1, gate 1 takes 2 and 3, and gate 2 takes none.
        int gateGuards = c.town() ? 4 : 2;
        int gi = 0;
        for (CityPlan.Gate g : plan.gates) {
            for (int s = -1; s <= 1 && gi < gateGuards; s += 2, gi++) {
                int perpOff = 4;
                int alongOff = 4;
                // Each gate guard stands 4 blocks back against the gate direction and 4 blocks to
                // one side. For a gate at (0, 0) facing +x, the posts are (-4, -4) and (-4, 4).
                int ppx = g.x() - g.dir().m_122429_() * alongOff - g.dir().m_122431_() * perpOff * s;
                int ppz = g.z() - g.dir().m_122431_() * alongOff + g.dir().m_122429_() * perpOff * s;
                long anchor = new BlockPos(ppx, baseY, ppz).m_121878_();
                slots.add(new long[]{gi, anchor, ppx, ppz});
            }
        }
        // Plaza and extra slots share one post, plaza spot 0, but each has its own standing spot.
        // Extras are added only while the slot count is below cap.
        int[] anchorSpot = plan.plazaSpot(0);
        long center = new BlockPos(anchorSpot[0], baseY, anchorSpot[1]).m_121878_();
        int periCount = c.town() ? 4 : 2;
        for (int i = 0; i < periCount; i++) {
            int[] sp = plan.plazaSpot(i);
            slots.add(new long[]{100 + i, center, sp[0], sp[1]});
        }
        int i = 0;
        while (slots.size() < cap) {
            int[] sp = plan.plazaSpot(periCount + i);
            slots.add(new long[]{200 + i, center, sp[0], sp[1]});
            i++;
        }
        // Truncation keeps the lowest entries, so gate slots are filled first, then plaza slots,
        // then extras.
        if (slots.size() > want) slots = slots.subList(0, want);

        // Bodies are searched up to 150 blocks beyond the radius, because guards may stand outside
        // the city.
        AABB box = new AABB(c.cx() - c.radius() - 150, level.m_141937_(), c.cz() - c.radius() - 150,
                c.cx() + c.radius() + 150, level.m_151558_(), c.cz() + c.radius() + 150);
        Set<Integer> have = new HashSet<>();
        // slots whose body is alive and accepted by PatrolSim
        PatrolSim simSeen = PatrolSim.get(level);
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                other -> other.m_6084_()
                        && key.equals(other.brain().guardHome()))) {
            // Only bodies that PatrolSim accepts for their slot mark that slot as occupied and
            // update its last-seen chunk.
            if (!simSeen.reconcileSlotBody(level, m)) continue;
            have.add(m.brain().guardSlot());
            simSeen.noteBodySeen(key, m.brain().guardSlot(),
                    ChunkPos.m_151388_(m.m_20183_()), level.m_46467_());
        }
        Random rng = new Random(seed ^ ((long) key.hashCode() * 0x9E3779B97F4A7C15L)
                ^ level.m_46467_());
        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();
        int n = slots.size();
        sim.setGuardReserve(key, res.guard, res.guardMax);
        // A slot is spawned only if it has no accepted body, is not cooling (unless under siege)
        // and has no body that may be sitting in an unloaded chunk. Rank depends on the slot's
        // position among the n slots.
        for (int slotIndex = 0; slotIndex < n; slotIndex++) {
            long[] slot = slots.get(slotIndex);
            if (have.contains((int) slot[0])) continue;
            if (!siege && sim.slotCooling(key, (int) slot[0], now)) continue;
            if (sim.bodyMaybeUnloaded(level, key, (int) slot[0])) continue;
            int sx = (int) slot[2];
            int sz = (int) slot[3];
            int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            PatrolComposition.Rank rank = PatrolComposition.rankFor(slotIndex, n);
            KenshiMobBase mob = NpcFactory.spawn(level,
                    new NpcFactory.Order(fid, NpcComposition.Profile.GUARD)
                            .level(PatrolComposition.rollStat(fid, rank, rng))
                            .role(BehaviorRole.GUARD).slot(key, (int) slot[0]),
                    new BlockPos(sx, sy, sz), rng);
            if (mob == null) continue;
            KenshiCommand.equipRole(mob, fid, rank, rng);
            mob.brain().setGuardHome(key);
            mob.brain().setGuardSlot((int) slot[0]);
            mob.brain().setGuardPost(slot[1]);
            mob.brain().setGarrison(true);
            // Ranked guards get loot and a kit: the leader rank an advanced kit, other ranks a
            // standard one.
            if (rank != PatrolComposition.Rank.PRIVATE) {
                // ranked guards get loot and a first aid kit (advanced for the leader)
                mob.seedLootIfNeeded();
                MedicalKitItem kitItem = rank == PatrolComposition.Rank.LEADER
                        ? KenshiItems.ADVANCED_FIRST_AID_KIT.get()
                        : KenshiItems.STANDARD_FIRST_AID_KIT.get();
                mob.getPersonalInventory().m_19173_(new ItemStack(kitItem));
            }
        }
    }

}
