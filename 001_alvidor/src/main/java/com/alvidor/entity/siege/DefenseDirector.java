/*
 * Runs the defense behavior of city garrisons and townsfolk each time tick is called. Each city
 * near a player, or holding a siege operation in this level, follows one of two paths. In
 * peacetime it clears abandoned engines and enemy turrets, keeps scorpion engines and wall
 * sentries posted, repairs damage and frees stuck mobs. Under siege or slaughter it mobilizes
 * once, then assigns roles, hunts intruders and criminals, crews city catapults, and routs the
 * garrison when morale breaks. Per-city state lives in static maps keyed by the city key, which
 * clearAll empties, and in the persistent CityDefenseData record. Ending a siege calls standDown,
 * which returns hidden reserves and resets roles.
 */
package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.MarkerType;
import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityHandover;
import com.alvidor.city.Slaughter;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.SiegeCrewGoal;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor below stops instances from being made.
 */
public final class DefenseDirector {
    private DefenseDirector() {
    }

    public static final int TICK_INTERVAL = 20;
    private static final double WALL_SHARE = 0.5;
    private static final int SORTIE_MIN_GARRISON = 8;
    private static final double SORTIE_SHARE = 0.25;
    private static final double SORTIE_EDGE = 1.4;
    private static final double WOUNDED_HP = 0.45;
    private static final double LAST_STAND_MORALE = 0.55;
    private static final double ROUT_MORALE = 0.15;
    private static final long SALLY_COOLDOWN = 2_400L;

    /**
     * Per-city diagnostic counters keyed by city key; defend replaces the entry with a fresh
     * five-slot array on each full pass.
     */
    private static final java.util.Map<String, int[]> WHY = new java.util.HashMap<>();

    /**
     * Unknown keys get a new all-zero array. A known key returns the stored array itself, which
     * the next full defend pass replaces rather than updates.
     */
    public static int[] defendWhy(String key) {
        return WHY.getOrDefault(key, new int[5]);
    }

    /**
     * Empties only the in-memory caches and criminal timers; the persistent CityDefenseData
     * records, including reserve pools, are untouched.
     */
    public static void clearAll() {
        CREST.clear();
        CREST_AT.clear();
        SCORPIONS_AT.clear();
        TURRET_SCAN_AT.clear();
        TURRET_FOUND.clear();
        GROUND_GRID.clear();
        GROUND_GRID_AT.clear();
        WHY.clear();
        REPAIR_UNREACHABLE.clear();
        CRIMINALS.clear();
    }

    /**
     * Game time of the last full turret scan per city, and the last turret found, so the costly
     * grid scan runs at most once per TURRET_SCAN_EVERY ticks.
     */
    private static final Map<String, Long> TURRET_SCAN_AT = new HashMap<>();
    private static final Map<String, net.minecraft.core.BlockPos> TURRET_FOUND = new HashMap<>();
    private static final long TURRET_SCAN_EVERY = 600L;

    /**
     * Peacetime crew work: the city's guards attack abandoned non-city catapults near the city, or
     * failing that an enemy ballista turret, then stand down once neither remains. due(level, 1)
     * divides by 1, so the guard always passes.
     */
    private static void cleanupCrew(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        if (!due(level, 1)) {
            return;
        }
        // Search box reaches radius plus 70 horizontally and 40 vertically; a city of radius 50 is
        // searched 120 blocks out each way.
        int r = c.radius() + 70;
        FactionId ownerFid = CityOwnership.currentFaction(level, c).toFactionId();
        List<CatapultEntity> junk = level.m_6443_(CatapultEntity.class,
                new AABB(center).m_82377_((double) r, 40.0D, (double) r),
                (e) -> {
                    // The town's own scorpion engines are excluded so the garrison never smashes
                    // them.
                    if (!e.m_6084_() || isCityEngine(e)) {
                        return false;
                    }
                    // Only engines with no passengers count as abandoned; any crewed engine is
                    // left alone.
                    return e.m_20197_().isEmpty();
                });
        BlockPos turret = null;
        // A turret is looked for only when no abandoned engine is present, so engines are always
        // cleared first.
        if (junk.isEmpty()) {
            long now = level.m_46467_();
            BlockPos cached = TURRET_FOUND.get(key);
            // A cached hit is reused while it is still in a loaded chunk, is still a ballista
            // turret, and is not owned by the city's faction.
            if (cached != null && isEnemyTurretAt(level, cached, ownerFid)) {
                turret = cached;
            } else if (now - TURRET_SCAN_AT.getOrDefault(key, -TURRET_SCAN_EVERY) >= TURRET_SCAN_EVERY) {
                TURRET_SCAN_AT.put(key, now);
                // The siege camp footprint is asked first with three times the radius; the
                // block-by-block scan within r is the fallback.
                turret = SiegeCampFootprint.get(level).enemyTurretNear(level, center, r * 3, ownerFid);
                if (turret == null) {
                    turret = enemyTurretNear(level, ownerFid, center, r);
                }
                if (turret == null) {
                    TURRET_FOUND.remove(key);
                } else {
                    TURRET_FOUND.put(key, turret);
                }
            }
        }
        // Nothing to attack: during every fifth window, crew flags set by siege work are cleared.
        // Wall sentries and repairers keep their role and post, and medevac carriers are skipped.
        if (junk.isEmpty() && turret == null) {
            if (due(level, 5)) {
                for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                        new AABB(center).m_82377_((double) r, 40.0D, (double) r),
                        m -> key.equals(m.brain().guardHome())
                                && (m.siege().holdPos() != null || m.siege().noFight() || m.siege().guardCenter() != null
                                || m.siege().medic() || m.siege().role() != SiegeRole.NONE)
                                && !MedevacDirector.isCarrier(m.m_20148_()))) {
                    if (m.siege().role() != SiegeRole.WALL_SENTRY && m.siege().role() != SiegeRole.REPAIR) {
                        m.siege().holdPos(null);
                        m.siege().role(SiegeRole.NONE);
                        m.siege().sector(-1);
                    }
                    m.siege().noFight(false);
                    m.siege().guardCenter(null);
                    m.siege().medic(false);
                }
            }
            return;
        }
        // Crew is drawn from guards only (slot below 300) that are up and have no current target,
        // so fighting guards are not pulled off.
        List<KenshiMobBase> crew = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) r, 40.0D, (double) r),
                m -> m.m_6084_() && !m.isDown()
                        && key.equals(m.brain().guardHome())
                        && m.brain().guardSlot() < 300
                        && m.m_5448_() == null);
        int i = 0;
        for (KenshiMobBase m : crew) {
            // At most six crew members are directed per pass.
            if (i >= 6) {
                break;
            }
            if (!junk.isEmpty()) {
                // Crew are spread round-robin over the engines: with two engines, members 0, 2 and
                // 4 take the first and 1, 3 and 5 the second.
                CatapultEntity cat = junk.get(i % junk.size());
                m.siege().holdPos(cat.m_20183_());
                // Within 4 blocks (16 squared) and on every 20th tick of the mob's own counter,
                // the engine takes 12 damage from this mob.
                if (m.m_20280_(cat) < 16.0D && m.f_19797_ % 20 == 0) {
                    m.swingAtStructure();
                    cat.m_6469_(level.m_269111_().m_269333_(m), 12.0F);
                }
            } else {
                m.siege().holdPos(turret);
                // Within 12 blocks (144 squared), the turret block is hit with damage large enough
                // to break it. The cache entry is dropped so the next pass scans afresh instead of
                // reusing a destroyed position.
                if (m.m_20183_().m_123331_(turret) < 144.0D && m.f_19797_ % 20 == 0) {
                    m.swingAtStructure();
                    SiegeDamageData.get(level).hit(level, turret, 1.0E9F);
                    TURRET_FOUND.remove(key);
                }
            }

            ++i;
        }

    }

    /**
     * True when the block at p is a ballista turret in a loaded chunk, and either its block entity
     * is not the turret type or its owner differs from mine. A null mine therefore treats any
     * turret with a set owner as hostile.
     */
    private static boolean isEnemyTurretAt(ServerLevel level, net.minecraft.core.BlockPos p, @Nullable FactionId mine) {
        if (!LoadedChunks.block(level, p)) {
            return false;
        } else if (!(level.m_8055_(p).m_60734_() instanceof BallistaTurretBlock)) {
            return false;
        } else {
            return !(level.m_7702_(p) instanceof BallistaTurretBlockEntity be) || be.ownerFaction() != mine;
        }
    }

    /**
     * Samples a 3-block lattice across the square of half-width r, only in loaded chunks, checking
     * five heights around the surface. The first match in scan order, starting at the minus-x
     * minus-z corner, is returned, not the nearest. With r = 120 that is 81 by 81 columns, up to
     * 32,805 block reads.
     */
    @Nullable
    private static net.minecraft.core.BlockPos enemyTurretNear(ServerLevel level, @Nullable FactionId mine,
            BlockPos center, int r) {
        for (int dx = -r; dx <= r; dx += 3) {
            for (int dz = -r; dz <= r; dz += 3) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                if (LoadedChunks.chunk(level, x >> 4, z >> 4)) {
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

                    for (int dy = -2; dy <= 2; ++dy) {
                        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y + dy, z);
                        if (level.m_8055_(p).m_60734_() instanceof BallistaTurretBlock
                                && (!(level.m_7702_(p) instanceof BallistaTurretBlockEntity be)
                                        || be.ownerFaction() != mine)) {
                            return p;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps an entity UUID to the game time at which it stops counting as a criminal for the
     * defenders.
     */
    private static final Map<UUID, Long> CRIMINALS = new HashMap<>();
    private static final long CRIMINAL_MEMORY = 1_200L;
    private static final int SCORPIONS = 8;
    private static final long SCORPION_REBUILD = 1_200L;
    private static final double SCORPION_CREW_RANGE = 160.0D;
    private static final double SCORPION_RANGE = 110.0D;

    /**
     * Each call sets a fresh expiry CRIMINAL_MEMORY ticks ahead, so repeated offenses keep
     * extending the memory.
     */
    public static void markCriminal(LivingEntity who, ServerLevel level) {
        CRIMINALS.put(who.m_20148_(), level.m_46467_() + CRIMINAL_MEMORY);
    }

    /**
     * Returns live marked criminals within radius plus 10 of the center horizontally. Expired
     * entries are purged from the shared map first. UUIDs not found in this level are skipped but
     * kept until they expire.
     */
    private static List<LivingEntity> criminalsIn(ServerLevel level, BlockPos center, int radius) {
        List<LivingEntity> out = new ArrayList<>();
        long now = level.m_46467_();
        CRIMINALS.entrySet().removeIf((e) -> e.getValue() < now);

        for (UUID id : CRIMINALS.keySet()) {
            if (level.m_8791_(id) instanceof LivingEntity le && le.m_6084_()) {
                long dx = (long) le.m_146903_() - (long) center.m_123341_();
                long dz = (long) le.m_146907_() - (long) center.m_123343_();
                // Long arithmetic keeps the squares from overflowing. With radius 60 the limit is
                // 70 squared, 4,900, so an offset of (50, 50), squaring to 5,000, is excluded.
                if (dx * dx + dz * dz <= (long) (radius + 10) * (long) (radius + 10)) {
                    out.add(le);
                }
            }
        }

        return out;
    }

    /**
     * Linear scan over every city's engine list; cleanupCrew and defend use it to keep city-owned
     * engines out of the enemy-engine lists.
     */
    public static boolean isCityEngine(CatapultEntity cat) {
        for (List<UUID> ids : SCORPIONS_AT.values()) {
            if (ids.contains(cat.m_20148_())) {
                return true;
            }
        }

        return false;
    }

    /**
     * City key to the UUIDs of medium engines adopted or spawned as that city's scorpion defenses;
     * workScorpions prunes it and removes empty entries.
     */
    private static final Map<String, List<UUID>> SCORPIONS_AT = new HashMap<>();
    private static final int CAMP_HARASS_ONE_IN = 12;

    /**
     * Keeps up to eight medium engines on a town's towers: it adopts ones already in place, then
     * spawns new ones on free tower tops. Non-towns are skipped. It also returns without change
     * unless the center, plaza and every scorpion tower chunk are loaded.
     */
    private static void deployScorpions(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            String key) {
        if (!c.town()) {
            return;
        }
        if (!LoadedChunks.chunk(level, c.cx() >> 4, c.cz() >> 4)) {
            return;
        }
        for (int[] tw : plan.scorpionTowers) {
            if (!LoadedChunks.chunk(level, tw[0] >> 4, tw[1] >> 4)) {
                return;
            }
        }
        if (!LoadedChunks.chunk(level, plan.plazaX >> 4, plan.plazaZ >> 4)) {
            return;
        }

        List<UUID> made = SCORPIONS_AT.computeIfAbsent(key, (k) -> new ArrayList<>());
        // Entries that no longer resolve to a live engine in this level are dropped; an engine
        // that merely unloaded can be adopted again by position later.
        made.removeIf((engineId) -> {
            Entity occupant = level.m_8791_(engineId);
            return !(occupant instanceof CatapultEntity catapult) || !catapult.m_6084_();
        });
        // Candidates are live medium engines within radius plus 8 that are not already listed.
        List<CatapultEntity> atPort = level.m_6443_(CatapultEntity.class,
                new AABB(center).m_82377_((double) (c.radius() + 8), 40.0D, (double) (c.radius() + 8)),
                (e) -> e.m_6084_() && e.tier() == CatapultTier.MEDIUM && !made.contains(e.m_20148_()));

        // Adopt medium engines already standing on a scorpion tower or the plaza
        for (CatapultEntity cat : atPort) {
            boolean ours = false;
            for (int[] tw : plan.scorpionTowers) {
                long dx = (long) cat.m_146903_() - (long) tw[0];
                long dz = (long) cat.m_146907_() - (long) tw[1];
                // An engine within 4 blocks (16 squared) of a scorpion tower column counts as the
                // city's.
                if (dx * dx + dz * dz <= 16L) {
                    ours = true;
                    break;
                }
            }

            if (!ours) {
                long dx = (long) cat.m_146903_() - (long) plan.plazaX;
                long dz = (long) cat.m_146907_() - (long) plan.plazaZ;
                // Otherwise an engine inside the plaza disk counts; with plazaHalf 10 the limit is
                // 16 blocks, 256 squared.
                ours = dx * dx + dz * dz <= (long) (plan.plazaHalf + 6) * (long) (plan.plazaHalf + 6);
            }

            if (ours) {
                made.add(cat.m_20148_());
            }
        }

        // Target count is eight; with five already listed, need is 3.
        int need = 8 - made.size();
        if (need <= 0) {
            return;
        }

        List<net.minecraft.core.BlockPos> spots = new ArrayList<>();
        // Scorpion towers are listed before wall towers, so they fill first.
        List<int[]> towerSpots = new ArrayList<>(plan.scorpionTowers);
        towerSpots.addAll(plan.wallTowers);
        for (int[] tw : towerSpots) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tw[0], tw[1]);
            // Only columns whose top is at least 9 above flatY, a raised tower top, are used.
            if (y < c.flatY() + 9) {
                continue;
            }
            boolean taken = false;
            for (UUID id : made) {
                if (level.m_8791_(id) instanceof CatapultEntity cat
                        && cat.m_20183_().m_123331_(new net.minecraft.core.BlockPos(tw[0], y, tw[1])) < 16.0D) {
                    taken = true;
                    break;
                }
            }

            if (!taken) {
                spots.add(new net.minecraft.core.BlockPos(tw[0], y, tw[1]));
            }
            if (spots.size() >= need) {
                break;
            }
        }

        for (net.minecraft.core.BlockPos p : spots) {
            CatapultEntity cat = new CatapultEntity((EntityType) KenshiEntities.CATAPULT_MEDIUM.get(), level,
                    CatapultTier.MEDIUM);
            // The engine is placed at the block's horizontal center, on top of the column.
            cat.m_6034_((double) p.m_123341_() + 0.5D, (double) p.m_123342_(), (double) p.m_123343_() + 0.5D);
            level.m_7967_(cat);
            made.add(cat.m_20148_());
        }

        if (!spots.isEmpty()) {
            AlviDor.LOGGER.info(
                    "[Siege] {}: скорпионов на башнях {} (+{})",
                    new Object[] { c.name(), made.size(), spots.size() });
        }
    }

    /**
     * For each city engine, finds or recruits a gunner from the garrison, picks a target, solves a
     * high arc and fires one stone. Dead or missing engines are removed from the list as it goes.
     */
    private static void workScorpions(ServerLevel level, BlockPos center, String key, List<KenshiMobBase> garrison,
            List<CatapultEntity> enemyEngines) {
        List<UUID> ids = SCORPIONS_AT.get(key);
        if (ids == null || ids.isEmpty()) {
            return;
        }

        for (UUID id : new ArrayList<>(ids)) {
            if (!(level.m_8791_(id) instanceof CatapultEntity cat) || !cat.m_6084_()) {
                ids.remove(id);
                continue;
            }

            KenshiMobBase gunner = null;
            // If several mobs ride the engine, the last one in passenger order becomes the gunner.
            for (Entity pass : cat.m_20197_()) {
                if (pass instanceof KenshiMobBase kmb) {
                    gunner = kmb;
                }
            }

            if (gunner == null) {
                KenshiMobBase best = null;
                // Start at 25,600, 160 squared, so only members within 160 blocks qualify unless
                // they get the walking bonus below.
                double bestScore = 25600.0D;
                double bestDist = Double.MAX_VALUE;

                for (KenshiMobBase m : garrison) {
                    // Eligible members are not riding, not down, not carrying, not heading to
                    // another engine and not on a sortie. A member whose last try at this engine
                    // failed is skipped until its tick counter reaches failUntil.
                    if (!m.m_20159_() && !m.isDown() && !CarrySystem.isBusy(m)
                            && (m.siege().moveToId() < 0 || m.siege().moveToId() == cat.m_19879_())
                            && m.siege().role() != SiegeRole.SORTIE
                            && (m.siege().failId() != cat.m_19879_()
                                    || m.f_19797_ >= m.siege().failUntil())) {
                        double d = m.m_20280_(cat);
                        // Prefer whoever is already walking to this engine
                        double score = m.siege().moveToId() == cat.m_19879_() ? d - 1000000.0D : d;
                        if (score < bestScore) {
                            bestScore = score;
                            bestDist = d;
                            best = m;
                        }
                    }
                }

                if (best == null) {
                    continue;
                }

                // Too far to mount: the member is cleared of role, post and target and sent
                // walking with moveToId. A later pass mounts it once within the 6.0 threshold.
                if (bestDist > 6.0D) {
                    best.siege().role(SiegeRole.NONE);
                    best.siege().holdPos(null);
                    best.m_6710_(null);
                    best.siege().moveToId(cat.m_19879_());
                    continue;
                }

                best.siege().role(SiegeRole.NONE);
                best.siege().holdPos(null);
                best.siege().moveToId(-1);
                // Mounting forcibly, suspending its normal AI and flagging it as gunner keeps the
                // crew on the engine while it fires.
                best.m_7998_(cat, true);
                best.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
                best.siege().gunner(true);
                gunner = best;
            }

            CatapultEntity mark = null;
            // Enemy engines count only within 110 blocks (12,100 squared); the nearest of them is
            // the mark.
            double bd = 12100.0D;
            for (CatapultEntity e : enemyEngines) {
                double d = e.m_20280_(cat);
                if (d < bd) {
                    bd = d;
                    mark = e;
                }
            }

            Vec3 aimAt = null;
            if (mark != null) {
                aimAt = mark.m_20182_();
            } else if (level.f_46441_.m_188503_(12) == 0) {
                SiegeDirector.Operation op = SiegeDirector.operationAt(level, center);
                if (op != null && op.camp != null && op.camp.m_123331_(cat.m_20183_()) <= 12100.0D) {
                    aimAt = Vec3.m_82512_(op.camp);
                }
            }

            if (aimAt == null) {
                continue;
            }

            Vec3 muzzle = cat.m_20182_().m_82520_(0.0D, 1.6D, 0.0D);
            // Random offsets from minus 20 to just under 20 blocks on x and z, plus 0.8 up,
            // scatter the shots around the aim point.
            double jx = (level.f_46441_.m_188500_() - 0.5D) * 40.0D;
            double jz = (level.f_46441_.m_188500_() - 0.5D) * 40.0D;
            Vec3 aimPos = aimAt.m_82520_(jx, 0.8D, jz);
            // A null result means no high arc reaches the point, so this engine holds fire this
            // pass.
            SiegeBallistics.Aim aim = SiegeBallistics.solveHigh(level, cat.tier(), muzzle, aimPos);
            if (aim == null) {
                continue;
            }

            // Gunner body, head and engine are all turned to the solved yaw, and the gunner to the
            // pitch, before firing.
            gunner.m_146922_(aim.yaw());
            gunner.m_5616_(aim.yaw());
            gunner.f_20885_ = aim.yaw();
            gunner.f_20883_ = aim.yaw();
            gunner.m_146926_(aim.pitch());
            cat.m_146922_(aim.yaw());
            cat.fire(gunner, CatapultAmmo.STONE);
        }

        // Removing an emptied entry makes tick's containsKey check call deployScorpions again next
        // time.
        if (ids.isEmpty()) {
            SCORPIONS_AT.remove(key);
        }
    }

    /**
     * Block placed to barricade gates and checked for by hasGateBarricade and removeBarricades;
     * assigned once in the static initializer.
     */
    public static final Block BARRICADE;
    private static final int SECTORS = 12;
    private static final int FUNNEL_SLOTS = 6;

    /**
     * Scans the 13 by 13 square around the gate, only at cells the plan zones as GATE, from flatY
     * plus 1 to plus 3. Returns true on the first barricade block, after at most 507 reads.
     */
    public static boolean hasGateBarricade(ServerLevel level, CityPlan plan, CityPlan.Gate g, int flatY) {
        for (int ox = -6; ox <= 6; ++ox) {
            for (int oz = -6; oz <= 6; ++oz) {
                int x = g.x() + ox;
                int z = g.z() + oz;
                if (plan.zoneAt(x, z) == CityPlan.Zone.GATE) {
                    for (int y = flatY + 1; y <= flatY + 3; ++y) {
                        if (level.m_8055_(new net.minecraft.core.BlockPos(x, y, z)).m_60713_(BARRICADE)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * With two or more gates, fills the gate cells of every gate but one with the barricade block,
     * only where the cell is air. Existing blocks are never replaced.
     */
    private static void barricadeGates(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center) {
        if (plan.gates.size() >= 2) {
            SiegeDirector.Operation op = SiegeDirector.operationAt(level, center);
            // Without an operation camp, a point 200 blocks toward positive x stands in for the
            // threat, so the postern is the gate farthest from that side.
            BlockPos camp = op != null && op.camp != null ? op.camp : center.m_7918_(200, 0, 0);
            // The gate farthest from the camp stays open as a postern
            CityPlan.Gate postern = null;
            double bd = -1.0D;

            for (CityPlan.Gate g : plan.gates) {
                // The gate is put at the camp's own height, so the distance compares horizontal
                // offsets only.
                double d = camp.m_123331_(new net.minecraft.core.BlockPos(g.x(), camp.m_123342_(), g.z()));
                if (d > bd) {
                    bd = d;
                    postern = g;
                }
            }

            for (CityPlan.Gate g : plan.gates) {
                if (g != postern) {
                    for (int ox = -6; ox <= 6; ++ox) {
                        for (int oz = -6; oz <= 6; ++oz) {
                            int x = g.x() + ox;
                            int z = g.z() + oz;
                            if (plan.zoneAt(x, z) == CityPlan.Zone.GATE) {
                                for (int y = c.flatY() + 1; y <= c.flatY() + 3; ++y) {
                                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                                    if (level.m_8055_(p).m_60795_()) {
                                        level.m_7731_(p, BARRICADE.m_49966_(), 3);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Clears barricades at every gate, the postern included, over the same 13 by 13 GATE-zone
     * window and three heights.
     */
    private static void removeBarricades(ServerLevel level, CityPlan plan, CitySites.City c) {
        SiegeDamageData siege = SiegeDamageData.get(level);

        for (CityPlan.Gate g : plan.gates) {
            for (int ox = -6; ox <= 6; ++ox) {
                for (int oz = -6; oz <= 6; ++oz) {
                    int x = g.x() + ox;
                    int z = g.z() + oz;
                    if (plan.zoneAt(x, z) == CityPlan.Zone.GATE) {
                        for (int y = c.flatY() + 1; y <= c.flatY() + 3; ++y) {
                            net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                            if (level.m_8055_(p).m_60713_(BARRICADE)) {
                                level.m_7471_(p, false);
                            }

                            // Every scanned cell is also removed from the breach records, whether
                            // or not a barricade stood there, so gate openings are not queued as
                            // breaches for the repair crews.
                            siege.forgetBreach(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Nearest gate with no barricade, measured horizontally at the mob's own height. When every
     * gate is barricaded it falls back to the first gate. plan.gates must not be empty;
     * retreatInto checks this.
     */
    private static CityPlan.Gate nearestOpenGate(ServerLevel level, CityPlan plan, CitySites.City c,
            KenshiMobBase m) {
        CityPlan.Gate best = null;
        double bd = Double.MAX_VALUE;

        for (CityPlan.Gate g : plan.gates) {
            if (!hasGateBarricade(level, plan, g, c.flatY())) {
                double d = m.m_20275_((double) g.x() + 0.5D, m.m_20186_(), (double) g.z() + 0.5D);
                if (d < bd) {
                    bd = d;
                    best = g;
                }
            }
        }

        return best != null ? best : plan.gates.get(0);
    }

    /**
     * Asks CityCapture to open a capture window for the slaughtering side. Only when that succeeds
     * are the world event, the server-wide gold message and the log entry produced.
     */
    private static void openAfterSlaughter(ServerLevel level, CitySites.City c, String key, CityDefenseData.Rec rec) {
        if (CityCapture.openWindow(level, c, WorldFaction.PLAYER_HELD, rec.slaughterBy)) {
            WorldEventLog.get(level).add(level, level.m_46467_(), "alvidor.event.city.slaughtered", c.name(),
                    String.valueOf(rec.slaughterKills));
            level.m_7654_().m_6846_().m_240416_(Component
                    .m_237110_("alvidor.msg.city.slaughtered", new Object[] { c.name(), rec.slaughterKills })
                    .m_130940_(ChatFormatting.GOLD), false);
            AlviDor.LOGGER.info(
                    "[Slaughter] {}: город сломлен резнёй ({} убитых) — окно захвата открыто",
                    c.name(), rec.slaughterKills);
        }
    }

    /**
     * Siege end: barricades come down, the record's siege flags reset, and hidden reserves and
     * neutrals respawn. Every homed mob within radius plus 90 that still has a post, guard center,
     * medic flag or role is cleared and re-armed for melee.
     */
    private static void standDown(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        removeBarricades(level, CityPlan.of(c, level.m_7328_()), c);
        CityDefenseData dd = CityDefenseData.get(level);
        CityDefenseData.Rec rec = dd.rec(key);
        rec.garrisonPeak = 0;
        rec.lastStand = false;
        rec.routed = false;
        rec.assaultMeleeDone = false;
        // Reserves respawn before the scan below, so they are found and reset together with the
        // rest.
        restoreReservePool(level, center, rec);
        dd.dirty();
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (c.radius() + 90), 40.0D, (double) (c.radius() + 90)),
                m -> key.equals(m.brain().guardHome())
                        && (m.siege().holdPos() != null || m.siege().guardCenter() != null || m.siege().medic()
                                || m.siege().role() != SiegeRole.NONE))) {
            m.siege().holdPos(null);
            m.siege().noFight(false);
            m.siege().allIn(false);
            m.siege().guardCenter(null);
            m.siege().medic(false);
            m.siege().role(SiegeRole.NONE);
            m.siege().sector(-1);
            armMelee(m);
        }

        // Dropping the crest cache makes the next sentry placement rebuild it, picking up any wall
        // changes made during the siege.
        CREST.remove(key);
        List<UUID> sc = SCORPIONS_AT.get(key);
        if (sc != null) {
            for (UUID id : sc) {
                if (level.m_8791_(id) instanceof CatapultEntity cat) {
                    // Crews are dismounted from city engines, but the engines themselves and their
                    // list entry remain for peacetime.
                    for (Entity pass : new ArrayList<>(cat.m_20197_())) {
                        pass.m_8127_();
                    }
                }
            }
        }

    }

    /**
     * True during every everyCalls-th 20-tick window of game time. With 5: game time 2,000 gives
     * 100, true; 2,019 is still window 100; 2,020 gives 101, false. With 1 it is always true.
     */
    private static boolean due(ServerLevel level, int everyCalls) {
        return level.m_46467_() / 20L % (long) everyCalls == 0L;
    }

    /**
     * Entry point; does nothing unless the continents generator is active, and walks each city
     * from nearbyCities in turn.
     */
    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) {
            return;
        }

        for (CitySites.City c : nearbyCities(level)) {
            BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
            String key = PatrolSim.key(c);
            CityDefenseData dd = CityDefenseData.get(level);
            CityDefenseData.Rec rec = dd.rec(key);
            boolean slaughterNow = Slaughter.ongoing(rec.lastSlaughter, level.m_46467_());
            // Peacetime branch: no siege within 160 blocks and no slaughter in progress.
            if (!SiegeDirector.isUnderSiege(level, center, 160) && !slaughterNow) {
                // besieged is still set from the siege just ended, so standDown runs exactly once.
                if (rec.besieged) {
                    rec.besieged = false;
                    dd.dirty();
                    standDown(level, c, center, key);
                }

                // Siege counters reset, except while routed: a routed garrison stays broken until
                // Slaughter allows repopulation.
                if (!rec.routed && (rec.garrisonPeak != 0 || rec.lastStand || rec.assaultMeleeDone)) {
                    rec.garrisonPeak = 0;
                    rec.lastStand = false;
                    rec.assaultMeleeDone = false;
                    dd.dirty();
                }

                if (rec.routed && Slaughter.mayRepopulate(rec.lastSlaughter, level.m_46467_())) {
                    rec.routed = false;
                    rec.lastStand = false;
                    rec.garrisonPeak = 0;
                    rec.assaultMeleeDone = false;
                    dd.dirty();
                }

                cleanupCrew(level, c, center, key);
                // Scorpion upkeep every 60th window, or at once when the city has no engine list
                // yet.
                if (due(level, 60) || !SCORPIONS_AT.containsKey(key)) {
                    deployScorpions(level, CityPlan.of(c, level.m_7328_()), c, center, key);
                }

                peacetimeSentries(level, c, center, key);
                // Ownership handover is reconsidered every tenth window.
                if (due(level, 10)) {
                    CityHandover.reown(level, c, key);
                }

                repairCity(level, c, center, key, CityPlan.of(c, level.m_7328_()));
                rescueStuck(level, CityPlan.of(c, level.m_7328_()), c, center, key);
            } else {
                // Siege or slaughter branch.
                CityPlan plan = CityPlan.of(c, level.m_7328_());
                boolean underSiege = SiegeDirector.isUnderSiege(level, center, 160);
                // firstAlarm holds only on the pass where a siege is seen with besieged still
                // false, so mobilization runs once per siege.
                boolean firstAlarm = underSiege && !rec.besieged;
                if (firstAlarm) {
                    rec.besieged = true;
                    dd.dirty();
                    mobilizeForSiege(level, c, center, key, rec);
                }

                // A slaughter without a siege breaks the town once defender strength falls far
                // enough below the slaughter peak, as judged by Slaughter.broken. The capture
                // window then opens and everyone flees.
                if (!underSiege && slaughterNow && !rec.routed && rec.slaughterBy != null) {
                    int reserveNow = CityCapture.defenderStrength(level, c);
                    if (Slaughter.broken(reserveNow, rec.slaughterPeak)) {
                        rec.routed = true;
                        dd.dirty();
                        announce(level, "alvidor.msg.siege.rout", c.name());
                        AlviDor.LOGGER.info(
                                "[Slaughter] {}: гарнизон сломлен резнёй ({}/{} защитников)",
                                new Object[] { c.name(), reserveNow, rec.slaughterPeak });
                        openAfterSlaughter(level, c, key, rec);
                        rout(level, plan, c, center, key);
                    }
                }

                if (due(level, 60) || !SCORPIONS_AT.containsKey(key)) {
                    deployScorpions(level, plan, c, center, key);
                }

                // defend runs before civilians so guard roles are settled before militia and
                // shelter choices are made.
                defend(level, c, center, plan);
                civilians(level, plan, c, center, c.radius(), key);
                if (firstAlarm) {
                    SiegeDirector.Operation op0 = SiegeDirector.operationAt(level, center);
                    // An operation that started long ago was restored from save: put sentries straight on their posts
                    boolean restored = op0 != null && level.m_46467_() - op0.startedAt > 200L;
                    if (restored) {
                        // Sentries get maintainWallSentry with an empty garrison list, so no post
                        // counts as taken. They are then forced onto their post at once instead of
                        // walking.
                        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                                new AABB(center).m_82377_((double) (c.radius() + 90), 40.0D,
                                        (double) (c.radius() + 90)),
                                m -> m.m_6084_() && !m.isDown()
                                        && key.equals(m.brain().guardHome())
                                        && m.siege().role() == SiegeRole.WALL_SENTRY)) {
                            maintainWallSentry(level, plan, c, center, c.radius(), key, m,
                                    Collections.emptyList());
                            if (m.siege().holdPos() != null) {
                                SiegeTeleport.placeForce(m, m.siege().holdPos());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Full wartime pass for one city. It gathers garrison, enemy engines, besiegers and intruders,
     * balances medics, and updates morale, which may trigger last stand or rout. It then plans
     * sorties and gives every other member a role, post and target. It ends by storing diagnostics
     * and working the scorpions.
     */
    private static void defend(ServerLevel level, CitySites.City c, BlockPos center, CityPlan plan) {
        int radius = c.radius();
        String key = PatrolSim.key(c);
        CityDefenseData dd = CityDefenseData.get(level);
        CityDefenseData.Rec rec = dd.rec(key);
        List<LivingEntity> criminals = criminalsIn(level, center, radius);
        // A slaughter only drives the defense while at least one marked criminal is inside.
        boolean slaughter = Slaughter.ongoing(rec.lastSlaughter, level.m_46467_()) && !criminals.isEmpty();
        boolean siegeAssault = SiegeDirector.isAssault(level, center, 160);
        boolean assaultNow = siegeAssault || slaughter;
        // Guards (slot below 300) always count. During an assault, any homed mob holding an item
        // in its main hand and not in a medical bed joins, which lets armed citizens fight.
        List<KenshiMobBase> garrison = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (radius + 90), 40.0D, (double) (radius + 90)),
                m -> m.m_6084_() && !m.isDown()
                        && key.equals(m.brain().guardHome())
                        && (m.brain().guardSlot() < 300
                                || (assaultNow && !m.m_21205_().m_41619_() && m.medRestBed == null)));
        // Reserve waves are considered before the empty check, so an empty garrison can still call
        // up reserves.
        if (!rec.reservePool.isEmpty()) {
            releaseReserveWave(level, center, rec, garrison.size());
        }

        if (garrison.isEmpty()) {
            return;
        }

        int medics = 0;
        // One medic per ten defenders, at least one: 25 defenders allow 2.
        int medicCap = Math.max(1, garrison.size() / 10);
        for (KenshiMobBase m : garrison) {
            if (m.siege().medic()) {
                ++medics;
            }
        }

        // Excess medics are demoted in list order; missing ones are promoted from members who are
        // not on a sortie, not riding and carry a usable medical kit.
        if (medics > medicCap) {
            for (KenshiMobBase m : garrison) {
                if (m.siege().medic() && medics > medicCap) {
                    m.siege().medic(false);
                    --medics;
                }
            }
        } else if (medics < medicCap) {
            for (KenshiMobBase m : garrison) {
                if (medics >= medicCap) {
                    break;
                }

                if (!m.siege().medic() && m.siege().role() != SiegeRole.SORTIE && !m.m_20159_()
                        && hasMedkit(m)) {
                    m.siege().medic(true);
                    ++medics;
                }
            }
        }

        for (KenshiMobBase m : garrison) {
            if (m.siege().moveToId() >= 0 && !m.m_20159_() && !MedevacDirector.isCarrier(m.m_20148_())) {
                Entity e = level.m_6815_(m.siege().moveToId());
                // A walk order stays only while its target is a live city engine, or any live
                // engine for a sortie member; anything else is cleared so the member is free
                // again.
                boolean valid = e instanceof CatapultEntity ce
                        && (ce.m_6084_() && (isCityEngine(ce) || m.siege().role() == SiegeRole.SORTIE));
                if (!valid) {
                    m.siege().moveToId(-1);
                }
            }
        }

        // Enemy engines: every live catapult within radius plus 120 that is not a city engine.
        List<CatapultEntity> engines = level.m_6443_(CatapultEntity.class,
                new AABB(center).m_82377_((double) (radius + 120), 40.0D, (double) (radius + 120)),
                (engine) -> engine.m_6084_() && !isCityEngine(engine));
        FactionId enemy = SiegeDirector.besiegerFaction(level, center);
        // Without a besieging faction and without an active slaughter the pass stops here: no
        // roles, diagnostics or scorpion fire this time.
        if (enemy == null && !slaughter) {
            return;
        }

        List<KenshiMobBase> besiegers = enemy == null ? new ArrayList<>()
                : level.m_6443_(KenshiMobBase.class,
                        new AABB(center).m_82377_((double) (radius + 120), 40.0D, (double) (radius + 120)),
                        (m) -> m.m_6084_() && !m.isDown() && m.getFactionId() == enemy);
        // Intruders are besiegers inside the city's radius measured horizontally.
        List<KenshiMobBase> intruders = new ArrayList<>();
        for (KenshiMobBase m : besiegers) {
            if (inside(m, center, radius)) {
                intruders.add(m);
            }
        }

        // Peak strength is raised only during an assault, and morale is measured against it.
        if (siegeAssault && garrison.size() > rec.garrisonPeak) {
            rec.garrisonPeak = garrison.size();
            dd.dirty();
        }

        int peak = rec.garrisonPeak;
        // Morale is current strength over peak, with the divisor at least 1. Peak 20 with 10 left
        // gives 0.5, below 0.55, so a last stand; 2 left gives 0.1, below 0.15, so a rout.
        double defMorale = (double) garrison.size() / (double) Math.max(1, peak);
        SiegeDirector.Operation op = SiegeDirector.operationAt(level, center);
        boolean scripted = op != null && op.scripted;
        // On the first assault pass each siege, wall sentries come down as melee ground guards;
        // assaultMeleeDone keeps this from repeating.
        if (assaultNow && !rec.assaultMeleeDone) {
            rec.assaultMeleeDone = true;
            dd.dirty();
            for (KenshiMobBase m : garrison) {
                if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                    m.siege().role(SiegeRole.GROUND_GUARD);
                    m.siege().holdPos(null);
                    armMelee(m);
                }
            }
        }

        // Morale breaks apply only to unscripted siege assaults with a peak of at least 3. Rout is
        // tested first, so a drop straight below 0.15 skips the last stand.
        if (siegeAssault && !scripted && peak >= 3) {
            if (defMorale < 0.15D && !rec.routed) {
                rec.routed = true;
                dd.dirty();
                announce(level, "alvidor.msg.siege.rout", c.name());
                AlviDor.LOGGER.info("[Siege] {}: гарнизон дрогнул и бежит ({}/{})",
                        new Object[] { c.name(), garrison.size(), peak });
                // With no operation, a rout during a slaughter also opens the capture window.
                if (op == null && rec.slaughterBy != null) {
                    openAfterSlaughter(level, c, key, rec);
                }
            } else if (defMorale < 0.55D && !rec.lastStand) {
                rec.lastStand = true;
                dd.dirty();
                announce(level, "alvidor.msg.siege.laststand", c.name());
                AlviDor.LOGGER.info("[Siege] {}: последний рубеж на площади ({}/{})",
                        new Object[] { c.name(), garrison.size(), peak });
                for (KenshiMobBase m : garrison) {
                    m.siege().holdPos(null);
                    if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                        m.siege().role(SiegeRole.GROUND_GUARD);
                    }
                }
            }
        }

        // Once routed, the garrison is sent fleeing every pass and none of the role work below
        // runs.
        if (rec.routed) {
            rout(level, plan, c, center, key);
            return;
        }

        boolean lastStand = rec.lastStand;
        // Outside an assault at most max(4, n/8) defenders chase intruders: 40 defenders allow 5.
        int posseCap = assaultNow ? Integer.MAX_VALUE : Math.max(4, garrison.size() / 8);
        int posseNow = 0;
        if (!intruders.isEmpty()) {
            for (KenshiMobBase m : garrison) {
                if (m.m_5448_() instanceof KenshiMobBase gt && intruders.contains(gt)) {
                    ++posseNow;
                }
            }
        }

        int n = garrison.size();
        // Half the garrison goes to the walls, rounded, at least one; 7 defenders give round(3.5)
        // = 4. A last stand sends none.
        int wallTarget = lastStand ? 0 : Math.max(1, (int) Math.round((double) n * 0.5D));
        boolean bombardPhase = !lastStand && op != null && op.phase == SiegePhase.BOMBARD;
        // Crossbow holders sort first so they claim the wall sentry slots before melee fighters.
        garrison.sort(Comparator.comparingInt((candidate) -> isArcher(candidate) ? 0 : 1));
        boolean hadSortie = false;
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.SORTIE) {
                hadSortie = true;
                break;
            }
        }

        // For the first 2,400 ticks of a bombard phase no sortie is planned and any sortie roles
        // are dropped.
        boolean earlyBombard = op != null && op.phase == SiegePhase.BOMBARD
                && level.m_46467_() - op.phaseAt < 2400L;
        List<KenshiMobBase> sortieSquad;
        if (level.m_46467_() >= rec.sallyNext && !earlyBombard) {
            sortieSquad = planSortie(level, garrison, engines, besiegers, n, center);
        } else {
            sortieSquad = new ArrayList<>();
            for (KenshiMobBase m : garrison) {
                if (m.siege().role() == SiegeRole.SORTIE) {
                    m.siege().role(SiegeRole.NONE);
                }
            }
        }

        // A sortie that existed and is now over sets a 2,400-tick wait before the next one.
        if (hadSortie && sortieSquad.isEmpty()) {
            rec.sallyNext = level.m_46467_() + 2400L;
            dd.dirty();
        }

        // With intruders inside, the sortie keeps only its first three members; the rest return to
        // the walls.
        if (!intruders.isEmpty() && sortieSquad.size() > 3) {
            for (KenshiMobBase extra : sortieSquad.subList(3, sortieSquad.size())) {
                extra.siege().role(SiegeRole.NONE);
            }

            sortieSquad = new ArrayList<>(sortieSquad.subList(0, 3));
        }

        for (KenshiMobBase m : sortieSquad) {
            armMelee(m);
        }

        // Guard geometry: sortie members get no leash, hunters of intruders or criminals inside
        // the plan may range radius plus 10 around the center, and everyone else is leashed to a
        // post.
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.SORTIE) {
                m.siege().guardCenter(null);
                m.siege().guardRadius(0);
                m.siege().attackRange(-1);
                continue;
            }

            LivingEntity tt = m.m_5448_();
            boolean hunting = tt != null && tt.m_6084_()
                    && plan.zoneAt(tt.m_146903_(), tt.m_146907_()) != CityPlan.Zone.OUT
                    && (tt instanceof KenshiMobBase kt && intruders.contains(kt) || criminals.contains(tt));
            if (hunting) {
                m.siege().guardCenter(center);
                m.siege().guardRadius(radius + 10);
                m.siege().attackRange(radius + 10);
                continue;
            }

            // Posted crossbow sentries stay within 2 blocks of the post but shoot up to 60; others
            // roam 10 and engage at 20. A target is dropped whenever the mob stands outside its
            // leash.
            BlockPos anchor = m.siege().holdPos() != null ? m.siege().holdPos() : center;
            boolean archerPosted = isArcher(m) && m.siege().role() == SiegeRole.WALL_SENTRY;
            m.siege().guardCenter(anchor);
            m.siege().guardRadius(archerPosted ? 2 : 10);
            m.siege().attackRange(archerPosted ? 60 : 20);
            long dx = (long) m.m_146903_() - (long) anchor.m_123341_();
            long dz = (long) m.m_146907_() - (long) anchor.m_123343_();
            if (dx * dx + dz * dz > (long) m.siege().guardRadius() * (long) m.siege().guardRadius()) {
                m.m_6710_(null);
            }
        }

        int sentries = 0;
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                ++sentries;
            }
        }

        int reserveIdx = 0;
        // Diagnostic counters: 0 retreating inside, 1 wounded, 2 busy, 3 fighting, 4 posted
        int[] why = new int[5];
        // Main role loop; each member not on a sortie lands in one diagnostic counter and is then
        // skipped for the rest of the pass.
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.SORTIE) {
                continue;
            }

            // Riding, walking to an engine, in a medical bed or carrying a casualty count as busy
            // and keep their current job.
            if (m.m_20159_() || m.siege().moveToId() >= 0 || m.medRestBed != null
                    || MedevacDirector.isCarrier(m.m_20148_())) {
                ++why[2];
                continue;
            }

            // During bombardment everyone left takes shelter in a lot and drops targets.
            if (bombardPhase) {
                m.siege().role(SiegeRole.SHELTER);
                m.siege().holdPos(shelter(level, plan, c, center, radius, m));
                m.m_6710_(null);
                ++why[4];
                continue;
            }

            LimbHealthData lb = m.getLimbs();
            // Below 45 percent blood, or crawling, a defender gives up role and post and falls
            // back inside; a lost sentry lowers the count so another can fill the wall.
            if (lb.getBlood() < lb.getMaxBlood() * 0.45D || m.isCrawling()) {
                if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                    --sentries;
                }

                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
                m.m_6710_(null);
                retreatInto(level, c, m, plan, center);
                ++why[1];
                continue;
            }

            if (!isArcher(m)) {
                int hurtTs = m.m_21213_();
                // A change in the hurt stamp since the last pass counts as a fresh hit. A stored 0
                // means the first reading, which is only recorded.
                if (m.siege().hurtSeenTs() != hurtTs) {
                    int prev = m.siege().hurtSeenTs();
                    m.siege().hurtSeenTs(hurtTs);
                    BlockPos held0 = m.siege().holdPos();
                    // Freshly hurt on a low post: shift to another ground cell
                    if (prev != 0 && held0 != null && held0.m_123342_() < c.flatY() + 3
                            && lb.getBlood() < lb.getMaxBlood() * 0.85D) {
                        // The new ground cell must be at least 3 blocks away, so the defender
                        // actually moves off the spot where it was hit.
                        BlockPos near = nearestFreeGround(level, plan, c, center, radius, key, m, garrison, 3.0D);
                        m.siege().holdPos(near != null ? near : held0);
                    }
                }
            }

            // Outside the walls a defender keeps fighting only a live foe within 8 blocks (64
            // squared); otherwise it drops everything and heads back in.
            if (plan.zoneAt(m.m_146903_(), m.m_146907_()) == CityPlan.Zone.OUT) {
                LivingEntity foe = m.m_5448_();
                if (foe != null && foe.m_6084_() && m.m_20280_(foe) < 64.0D) {
                    ++why[3];
                    continue;
                }

                m.m_6710_(null);
                m.siege().holdPos(null);
                retreatInto(level, c, m, plan, center);
                ++why[0];
                continue;
            }

            // Anyone but a posted crossbow sentry drops targets standing outside the walls, which
            // keeps them from chasing out through the gates.
            if (!isArcher(m) || m.siege().role() != SiegeRole.WALL_SENTRY) {
                LivingEntity tgt = m.m_5448_();
                if (tgt != null && plan.zoneAt(tgt.m_146903_(), tgt.m_146907_()) == CityPlan.Zone.OUT) {
                    m.m_6710_(null);
                }
            }

            boolean crestNow = isArcher(m) && m.siege().role() == SiegeRole.WALL_SENTRY
                    && m.siege().holdPos() != null && m.siege().holdPos().m_123342_() >= c.flatY() + 9;
            boolean alreadyPostedOrEligible = m.siege().role() == SiegeRole.WALL_SENTRY
                    || isArcher(m) && sentries < wallTarget;
            m.siege().allIn(assaultNow);
            // In an assault, defenders not on the crest and not sentries or sentry candidates lose
            // post and guard center to fight freely, and swap a crossbow for melee.
            if (assaultNow && !crestNow && !alreadyPostedOrEligible) {
                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
                m.siege().guardCenter(null);
                if (m.m_21205_().m_41720_() instanceof CrossbowItem) {
                    armMelee(m);
                }

                ++why[3];
                continue;
            }

            if (!criminals.isEmpty()) {
                LivingEntity crook = nearestLiving(criminals, m);
                // Criminals within 60 blocks (3,600 squared) take priority; the post is abandoned
                // only if the target sticks.
                if (crook != null && m.m_20280_(crook) < 3600.0D) {
                    m.siege().holdPos(null);
                    armMelee(m);
                    m.m_6710_(crook);
                    if (m.m_5448_() != null) {
                        ++why[3];
                        continue;
                    }
                }
            }

            boolean postedArcher = isArcher(m) && m.siege().role() == SiegeRole.WALL_SENTRY;
            // A posse forms only below its cap and only during an assault or while engaged power
            // is short of 1.5 times the intruders' power.
            if (!intruders.isEmpty() && !postedArcher && posseNow < posseCap
                    && (assaultNow || needMoreDefenders(level, intruders, garrison))) {
                KenshiMobBase tgt = nearest(intruders, m);
                // The nearest intruder is taken if within 24 blocks (576 squared), or from any
                // range while more defenders are still needed.
                boolean shouldGo = tgt != null
                        && (m.m_20280_(tgt) < 576.0D || needMoreDefenders(level, intruders, garrison));
                if (shouldGo) {
                    m.siege().holdPos(null);
                    armMelee(m);
                    m.m_6710_(tgt);
                    if (m.m_5448_() != null) {
                        ++posseNow;
                        ++why[3];
                        continue;
                    }
                }
            }

            // Rechecked here because the criminal and posse branches above can clear holdPos
            // without taking the defender out of the loop.
            boolean onCrest = isArcher(m) && m.siege().role() == SiegeRole.WALL_SENTRY
                    && m.siege().holdPos() != null && m.siege().holdPos().m_123342_() >= c.flatY() + 9;
            if (onCrest) {
                LivingEntity cur = m.m_5448_();
                // A crest archer with no live target within 60 blocks picks the nearest besieger
                // within 60; none in range leaves it idle.
                if (cur == null || !cur.m_6084_() || m.m_20280_(cur) > 3600.0D) {
                    KenshiMobBase mark = null;
                    double bd = 3600.0D;
                    for (KenshiMobBase e : besiegers) {
                        double d = m.m_20280_(e);
                        if (d < bd) {
                            bd = d;
                            mark = e;
                        }
                    }

                    if (mark != null) {
                        m.m_6710_(mark);
                    }
                }
            }

            // An idle crossbow holder on a post shoots at structures within 60 blocks.
            if (m.siege().holdPos() != null && m.m_5448_() == null
                    && m.m_21205_().m_41720_() instanceof CrossbowItem) {
                SiegeShooting.shootStructures(level, m, 60.0D, true);
            }

            // Shelter, repair and flee roles from earlier phases are reset so the role logic below
            // can reassign.
            if (m.siege().role() == SiegeRole.SHELTER || m.siege().role() == SiegeRole.REPAIR
                    || m.siege().role() == SiegeRole.FLEE) {
                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
            }

            if (m.siege().role() == SiegeRole.NONE) {
                if (sentries < wallTarget && !m.siege().medic()) {
                    m.siege().role(SiegeRole.WALL_SENTRY);
                    m.siege().sector(pickSector(garrison, m, center));
                    ++sentries;
                } else {
                    m.siege().role(SiegeRole.GROUND_GUARD);
                }
            } else if (m.siege().role() == SiegeRole.WALL_SENTRY && (lastStand || sentries > wallTarget + 2)) {
                m.siege().role(SiegeRole.GROUND_GUARD);
                m.siege().holdPos(null);
                --sentries;
            }

            if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                maintainWallSentry(level, plan, c, center, radius, key, m, garrison);
            } else {
                BlockPos held = m.siege().holdPos();
                // A still-valid ground post is kept; it only advances the reserve index so later
                // picks do not land on the same reserve slot.
                if (held != null && SiegeCrewGoal.postValid(level, held)) {
                    ++reserveIdx;
                } else {
                    // Post choice order: plaza post in a last stand, then one of the first six
                    // reserve posts, then the nearest free ground cell, then any reserve post by
                    // index.
                    BlockPos post = lastStand ? plazaPost(level, plan, c, reserveIdx++) : null;
                    if (post == null && reserveIdx < 6) {
                        post = reservePost(level, plan, c, center, radius, reserveIdx, key);
                    }

                    if (post == null) {
                        post = nearestFreeGround(level, plan, c, center, radius, key, m, garrison, 0.0D);
                    }

                    if (post == null) {
                        post = reservePost(level, plan, c, center, radius, reserveIdx, key);
                    }

                    ++reserveIdx;
                    m.siege().holdPos(post);
                }
            }

            ++why[4];
        }

        // Diagnostics are stored before the scorpions work, using the roles just assigned.
        WHY.put(key, why);
        workScorpions(level, center, key, garrison, engines);
    }

    /**
     * Splits the circle around the center into twelve 30-degree sectors. A point due +x has angle
     * 0 and maps to sector 6; due +z maps to 9. Due -x has angle pi, giving 12, which floorMod
     * wraps to 0.
     */
    static int sectorOf(BlockPos center, int x, int z) {
        double a = Math.atan2((double) (z - center.m_123343_()), (double) (x - center.m_123341_()));
        return Math.floorMod((int) Math.floor((a + 3.141592653589793D) / 6.283185307179586D * 12.0D), 12);
    }

    /**
     * Counts current sentries per sector and returns the least-staffed one, with the first such
     * index winning ties. The sentry's own sector wins when it is already among the least staffed.
     */
    private static int pickSector(List<KenshiMobBase> garrison, KenshiMobBase m, BlockPos center) {
        int[] cnt = new int[12];

        for (KenshiMobBase o : garrison) {
            if (o.siege().role() == SiegeRole.WALL_SENTRY && o.siege().sector() >= 0) {
                cnt[o.siege().sector() % 12]++;
            }
        }

        int mySec = sectorOf(center, m.m_146903_(), m.m_146907_());
        int best = mySec;

        for (int i = 0; i < 12; ++i) {
            if (cnt[i] < cnt[best]) {
                best = i;
            }
        }

        // Keep the own sector when it is as empty as the emptiest one
        if (cnt[mySec] == cnt[best]) {
            best = mySec;
        }

        return best;
    }

    /**
     * Crest slots at wall-top height, within one block, that fall in this sentry's sector and are
     * valid posts, handed to pickLeastLoaded; null when the sector has none.
     */
    @Nullable
    private static BlockPos sectorCrestCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, String key, KenshiMobBase m, List<KenshiMobBase> garrison) {
        List<BlockPos> slots = crestSlots(level, plan, c, center, radius, key);
        int wallY = c.flatY() + 9 + 1;
        List<BlockPos> mine = new ArrayList<>();

        for (BlockPos p : slots) {
            if (Math.abs(p.m_123342_() - wallY) <= 1
                    && sectorOf(center, p.m_123341_(), p.m_123343_()) == m.siege().sector()
                    && SiegeCrewGoal.postValid(level, p)) {
                mine.add(p);
            }
        }

        return pickLeastLoaded(mine, m, garrison);
    }

    /**
     * Returns the candidate held by the fewest other garrison members, stopping early at an unheld
     * one. The scan starts at an index derived from the mob's UUID, so sentries spread out: five
     * candidates and a hash of 7 scan 2, 3, 4, 0, 1.
     */
    @Nullable
    private static BlockPos pickLeastLoaded(List<BlockPos> candidates, KenshiMobBase m, List<KenshiMobBase> garrison) {
        if (candidates.isEmpty()) {
            return null;
        } else {
            BlockPos best = null;
            int bestLoad = Integer.MAX_VALUE;
            int h = Math.floorMod(m.m_20148_().hashCode(), candidates.size());

            for (int i = 0; i < candidates.size(); ++i) {
                BlockPos p = candidates.get((h + i) % candidates.size());
                int loadN = 0;

                for (KenshiMobBase o : garrison) {
                    if (o != m && p.equals(o.siege().holdPos())) {
                        ++loadN;
                    }
                }

                if (loadN < bestLoad) {
                    bestLoad = loadN;
                    best = p;
                    if (loadN == 0) {
                        return best;
                    }
                }
            }

            return best;
        }
    }

    /**
     * For a grounded sentry, looks for a raised non-wall cell in its sector, 3 to 11 above flatY,
     * with a clear view toward the threat. Returns null without an operation or when all 24 tries
     * fail.
     */
    @Nullable
    private static BlockPos sectorHighCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, int sector, KenshiMobBase m, List<KenshiMobBase> garrison) {
        SiegeDirector.Operation op = SiegeDirector.operationAt(level, center);
        if (op == null) {
            return null;
        } else {
            // Sector midline angle; for sector s, -pi + (s + 0.5) * pi/6, which sectorOf maps back
            // to s.
            double a = -3.141592653589793D + ((double) sector + 0.5D) / 12.0D * 3.141592653589793D * 2.0D;
            // The threat is the camp or, lacking one, a point on the sector midline radius plus 30
            // from the center.
            BlockPos threat = op.camp != null ? op.camp
                    : new BlockPos(center.m_123341_() + (int) Math.round(Math.cos(a) * (double) (radius + 30)),
                            c.flatY(),
                            center.m_123343_() + (int) Math.round(Math.sin(a) * (double) (radius + 30)));
            int salt = m.m_19879_();

            for (int k = 0; k < 24; ++k) {
                // Tries swing up to 0.24 radians either side of the midline. Radius starts 4
                // inside the wall and steps 6 inward every 8 tries, minus 0 to 6 more by salt:
                // radius 60, salt 0, try 9 gives 60 - 4 - 6 - 2 = 48.
                double aa = a + (double) ((salt + k) % 9 - 4) * 0.06D;
                int d = radius - 4 - k / 8 * 6 - (salt + k) % 4 * 2;
                int x = center.m_123341_() + (int) Math.round(Math.cos(aa) * (double) d);
                int z = center.m_123343_() + (int) Math.round(Math.sin(aa) * (double) d);
                CityPlan.Zone zn = plan.zoneAt(x, z);
                if (zn != CityPlan.Zone.WALL && zn != CityPlan.Zone.TOWER && zn != CityPlan.Zone.GATE
                        && zn != CityPlan.Zone.OUT) {
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    if (y >= c.flatY() + 3 && y <= c.flatY() + 9 + 2) {
                        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                        if (SiegeCrewGoal.postValid(level, p)) {
                            boolean taken = false;

                            for (KenshiMobBase o : garrison) {
                                if (o != m && p.equals(o.siege().holdPos())) {
                                    taken = true;
                                    break;
                                }
                            }

                            if (!taken) {
                                // Skip roofs whose view toward the threat is blocked
                                Vec3 eye = new Vec3((double) x + 0.5D, (double) y + 2.2D, (double) z + 0.5D);
                                Vec3 tgt = new Vec3((double) threat.m_123341_() + 0.5D, (double) (c.flatY() + 9 + 4),
                                        (double) threat.m_123343_() + 0.5D);
                                // The probe runs 12 blocks from a point 2.2 above the cell toward
                                // the threat at crest height plus 4, then 4 higher still. Any
                                // block hit discards the cell.
                                Vec3 probe = eye.m_82549_(tgt.m_82546_(eye).m_82541_().m_82490_(12.0D))
                                        .m_82520_(0.0D, 4.0D, 0.0D);
                                BlockHitResult hitR = level.m_45547_(new ClipContext(eye, probe,
                                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                                if (hitR.m_6662_() != HitResult.Type.MISS) {
                                    continue;
                                }

                                return p;
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Finds a ground post in the sector, near flatY, and never returns null. It tries 18 jittered
     * points inside the wall, then the ground grid cell nearest the sector midline 8 blocks inside
     * the wall, then that midline point itself at surface height.
     */
    private static BlockPos sectorGroundCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, int sector, int salt) {
        double a = -3.141592653589793D + ((double) sector + 0.5D) / 12.0D * 3.141592653589793D * 2.0D;

        for (int k = 0; k < 18; ++k) {
            // Jitter of up to 0.21 radians either way; radius starts 5 inside the wall and moves 5
            // inward every 6 tries, minus 0 to 4 more by salt.
            double aa = a + (double) ((salt + k) % 7 - 3) * 0.07D;
            int d = radius - 5 - k / 6 * 5 - (salt + k) % 3 * 2;
            int x = center.m_123341_() + (int) Math.round(Math.cos(aa) * (double) d);
            int z = center.m_123343_() + (int) Math.round(Math.sin(aa) * (double) d);
            CityPlan.Zone zn = plan.zoneAt(x, z);
            if (zn != CityPlan.Zone.WALL && zn != CityPlan.Zone.TOWER && zn != CityPlan.Zone.GATE
                    && zn != CityPlan.Zone.OUT) {
                net.minecraft.core.BlockPos p = levelPost(level, c, x, z);
                if (p != null && SiegeCrewGoal.postValid(level, p)) {
                    return p;
                }
            }
        }

        List<BlockPos> grid = groundGrid(level, plan, c, center, radius, key(c));
        if (!grid.isEmpty()) {
            int sx = center.m_123341_() + (int) Math.round(Math.cos(a) * (double) (radius - 8));
            int sz = center.m_123343_() + (int) Math.round(Math.sin(a) * (double) (radius - 8));
            BlockPos best = null;
            double bd = Double.MAX_VALUE;

            for (BlockPos p : grid) {
                double d = Math.hypot((double) (p.m_123341_() - sx), (double) (p.m_123343_() - sz));
                if (d < bd) {
                    bd = d;
                    best = p;
                }
            }

            if (best != null) {
                return best;
            }
        }

        int fx = center.m_123341_() + (int) Math.round(Math.cos(a) * (double) (radius - 8));
        int fz = center.m_123343_() + (int) Math.round(Math.sin(a) * (double) (radius - 8));
        return new BlockPos(fx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz), fz);
    }

    private static String key(CitySites.City c) {
        return PatrolSim.key(c);
    }

    /**
     * Keeps a wall sentry posted and holding a crossbow. A missing sector is set from where the
     * sentry stands. While grounded it is moved off the crest to a raised or ground cell in its
     * sector; otherwise it is kept on a crest cell in its sector.
     */
    private static void maintainWallSentry(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, String key, KenshiMobBase m, List<KenshiMobBase> garrison) {
        if (m.siege().sector() < 0) {
            m.siege().sector(sectorOf(center, m.m_146903_(), m.m_146907_()));
        }

        int crestY = c.flatY() + 9;
        // Grounded status is compared against the mob's own tick counter, so groundedUntil must be
        // set in those units.
        boolean grounded = m.f_19797_ < m.siege().groundedUntil();
        BlockPos cur = m.siege().holdPos();
        if (grounded) {
            // A grounded sentry is moved only if its post is missing, on the crest or invalid; a
            // valid low post is left as is.
            if (cur == null || cur.m_123342_() >= crestY || !SiegeCrewGoal.postValid(level, cur)) {
                BlockPos high = sectorHighCell(level, plan, c, center, radius, m.siege().sector(), m, garrison);
                m.siege().holdPos(high != null ? high
                        : sectorGroundCell(level, plan, c, center, radius, m.siege().sector(), m.m_19879_()));
            }

            armCrossbow(m);
        } else if (cur == null || cur.m_123342_() < crestY
                || sectorOf(center, cur.m_123341_(), cur.m_123343_()) != m.siege().sector()
                || !SiegeCrewGoal.postValid(level, cur)) {
            boolean retune;
            if (cur == null || cur.m_123342_() >= crestY || !SiegeCrewGoal.postValid(level, cur)) {
                retune = true;
            } else {
                // A valid low post is rechecked for a crest cell only now and then
                retune = (level.m_46467_() + (long) (m.m_19879_() & 255)) % 300L == 0L;
            }

            if (retune) {
                BlockPos cell = sectorCrestCell(level, plan, c, center, radius, key, m, garrison);
                if (cell == null) {
                    // A sector with no free crest cell gets a ground cell instead, so the post is
                    // never left null here.
                    cell = sectorGroundCell(level, plan, c, center, radius, m.siege().sector(), m.m_19879_());
                }

                m.siege().holdPos(cell);
            }

            armCrossbow(m);
        } else {
            armCrossbow(m);
        }
    }

    /**
     * A guest is a mob of some other real faction that the city's faction is not hostile to; the
     * city's own faction and NONE never qualify.
     */
    private static boolean isNeutralGuest(KenshiMobBase m, FactionId cityFid, FactionManager fm) {
        FactionId mf = m.getFactionId();
        if (mf != FactionId.NONE && mf != cityFid) {
            return !fm.areHostile(cityFid, mf);
        } else {
            return false;
        }
    }

    /**
     * Townsfolk during a siege or slaughter. In an assault, unarmed citizens and neutral guests
     * are armed as militia and sent at criminals or intruders. Otherwise those outside the walls
     * shelter, unarmed ones inside patch wall breaches, and the rest shelter.
     */
    private static void civilians(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, int radius,
            String key) {
        List<BlockPos> breaches = wallBreaches(level, plan, center, radius);
        SiegeDamageData siege = SiegeDamageData.get(level);
        FactionId cityFid = CityOwnership.currentFaction(level, c).toFactionId();
        FactionManager fm = FactionManager.get(level);
        // Homed mobs count only if they are not guards (slot 300 and up); mobs homed elsewhere
        // count only as neutral guests.
        List<KenshiMobBase> civs = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (radius + 40), 40.0D, (double) (radius + 40)),
                m -> m.m_6084_() && !m.isDown()
                        && (key.equals(m.brain().guardHome())
                                ? m.brain().guardSlot() >= 300
                                : isNeutralGuest(m, cityFid, fm)));
        if (SiegeDirector.isAssault(level, center, 160)) {
            FactionId enemyFid = SiegeDirector.besiegerFaction(level, center);
            List<KenshiMobBase> intruders = enemyFid == null ? List.of()
                    : level.m_6443_(KenshiMobBase.class, new AABB(center).m_82377_((double) radius, 40.0D, (double) radius),
                            m -> m.m_6084_() && !m.isDown() && m.getFactionId() == enemyFid && inside(m, center, radius));
            List<LivingEntity> criminals = criminalsIn(level, center, radius);
            int militiaIdx = 0;

            for (KenshiMobBase w : civs) {
                if (w.medRestBed == null && !MedevacDirector.isCarrier(w.m_20148_())) {
                    // Only empty-handed mobs are handled in an assault; already armed civilians
                    // keep what they are doing.
                    if (w.m_21205_().m_41619_()) {
                        w.siege().noFight(false);
                        w.siege().role(SiegeRole.NONE);
                        armMilitia(w);
                        if ((!intruders.isEmpty() || !criminals.isEmpty())
                                && (w.m_5448_() == null || !w.m_5448_().m_6084_())) {
                            // Criminals come before intruders when both exist.
                            LivingEntity tgt = criminals.isEmpty() ? nearest(intruders, w) : nearestLiving(criminals, w);
                            if (tgt != null) {
                                w.m_6710_(tgt);
                            }
                        }

                        if (w.m_5448_() == null || !w.m_5448_().m_6084_()) {
                            // Militia without a live target cycle through the first six reserve
                            // posts, near a breach or gate.
                            BlockPos front = reservePost(level, plan, c, center, radius, militiaIdx++ % 6, key);
                            if (front != null) {
                                w.siege().holdPos(front);
                            }
                        }
                    }
                }
            }
        } else {
            int i = 0;

            for (KenshiMobBase w : civs) {
                if (w.medRestBed == null && !MedevacDirector.isCarrier(w.m_20148_())) {
                    w.siege().guardCenter(w.siege().holdPos() != null ? w.siege().holdPos() : center);
                    w.siege().guardRadius(8);
                    w.siege().attackRange(12);
                    if (plan.isOutsideWalls(w.m_146903_(), w.m_146907_())) {
                        w.m_6710_(null);
                        w.siege().role(SiegeRole.SHELTER);
                        w.siege().holdPos(shelter(level, plan, c, center, radius, w));
                    } else {
                        boolean unarmed = w.m_21205_().m_41619_();
                        w.siege().noFight(unarmed);
                        if (unarmed) {
                            w.m_6710_(null);
                        }

                        // At most two unarmed civilians per breach, dealt round-robin: with three
                        // breaches, six civilians cover breaches 0, 1, 2, 0, 1, 2.
                        if (unarmed && !breaches.isEmpty() && i < breaches.size() * 2) {
                            BlockPos b = breaches.get(i % breaches.size());
                            ++i;
                            w.siege().role(SiegeRole.REPAIR);
                            w.siege().holdPos(b);
                            // Within 3 blocks (9 squared), on every 20th tick of its counter, the
                            // civilian swings and fills the breach block.
                            if (w.m_20275_((double) b.m_123341_() + 0.5D, (double) b.m_123342_(),
                                    (double) b.m_123343_() + 0.5D) < 9.0D && w.f_19797_ % 20 == 0) {
                                w.m_6674_(InteractionHand.MAIN_HAND);
                                siege.fillBreach(level, b, plan);
                            }
                        } else {
                            w.siege().role(SiegeRole.SHELTER);
                            w.siege().holdPos(shelter(level, plan, c, center, radius, w));
                        }
                    }
                }
            }

        }
    }

    /**
     * Shelter point: the center of a city lot chosen from entity id times 31, at surface height.
     * Without lots it is one of 16 points on a small ring around the center, min(8, radius/4) out,
     * so radius 20 gives 5.
     */
    private static BlockPos shelter(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, int radius,
            KenshiMobBase w) {
        List<CityPlan.Lot> lots = plan.lots;
        if (!lots.isEmpty()) {
            int n = lots.size();
            CityPlan.Lot l = lots.get(Math.floorMod(w.m_19879_() * 31, n));
            int lx = (l.x0() + l.x1()) / 2;
            int lz = (l.z0() + l.z1()) / 2;
            return new BlockPos(lx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz), lz);
        } else {
            double a = (double) (w.m_19879_() % 16) * 0.39269908169872414D;
            int hx = center.m_123341_() + (int) Math.round(Math.cos(a) * (double) Math.min(8, radius / 4));
            int hz = center.m_123343_() + (int) Math.round(Math.sin(a) * (double) Math.min(8, radius / 4));
            return new BlockPos(hx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hx, hz), hz);
        }
    }

    /**
     * Accepts a column only when its surface is between one below and four above flatY, ruling out
     * roofs and deep pits; null otherwise.
     */
    @Nullable
    private static net.minecraft.core.BlockPos levelPost(ServerLevel level, CitySites.City c, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return y >= c.flatY() - 1 && y <= c.flatY() + 4 ? new net.minecraft.core.BlockPos(x, y, z) : null;
    }

    /**
     * Post for reserve slot idx. The first six slots cluster near a wall breach, or just behind
     * the gates when there is none. Later slots and gate-less cities use the ground grid, then a
     * small ring around the center, then a gate, then the center itself.
     */
    private static BlockPos reservePost(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, int idx, String key) {
        if (idx < 6) {
            BlockPos breach = wallBreach(level, plan, center, radius);
            if (breach != null) {
                for (int k = 0; k < 6; ++k) {
                    // Up to six tries around the first breach, 2 to 5 blocks out, stepping 1.05
                    // radians, accepted only inside the city circle and at street level; failing
                    // that, the breach column itself.
                    double a = (double) (idx + k) * 1.05D;
                    int x = breach.m_123341_() + (int) Math.round(Math.cos(a) * (double) (2 + (idx + k) % 4));
                    int z = breach.m_123343_() + (int) Math.round(Math.sin(a) * (double) (2 + (idx + k) % 4));
                    if (inCircle(x, z, center, radius)) {
                        net.minecraft.core.BlockPos p = levelPost(level, c, x, z);
                        if (p != null) {
                            return p;
                        }
                    }
                }

                return new BlockPos(breach.m_123341_(),
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, breach.m_123341_(), breach.m_123343_()),
                        breach.m_123343_());
            }

            if (!plan.gates.isEmpty()) {
                CityPlan.Gate g = plan.gates.get(idx % plan.gates.size());
                // Three blocks from the gate against its direction, shifted sideways by -2, 0 or
                // +2. With two gates, slots 0 to 5 give gate 0 left, gate 1 left, gate 0 center,
                // gate 1 center, gate 0 right, gate 1 right.
                int gx = g.x() - g.dir().m_122429_() * 3;
                int gz = g.z() - g.dir().m_122431_() * 3;
                int off = idx / Math.max(1, plan.gates.size()) % 3 - 1;
                gx += g.dir().m_122431_() * off * 2;
                gz -= g.dir().m_122429_() * off * 2;
                return new BlockPos(gx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz), gz);
            }
        }

        List<BlockPos> grid = groundGrid(level, plan, c, center, radius, key);
        if (!grid.isEmpty()) {
            return grid.get(idx % grid.size());
        } else {
            for (int k = 0; k < 8; ++k) {
                double a = 6.283185307179586D * ((double) idx + (double) k) / 8.0D;
                int x = center.m_123341_() + (int) Math.round(Math.cos(a) * (double) Math.min(10, radius / 3));
                int z = center.m_123343_() + (int) Math.round(Math.sin(a) * (double) Math.min(10, radius / 3));
                net.minecraft.core.BlockPos p = levelPost(level, c, x, z);
                if (p != null) {
                    return p;
                }
            }

            if (!plan.gates.isEmpty()) {
                CityPlan.Gate g = plan.gates.get(idx % plan.gates.size());
                int gx = g.x() - g.dir().m_122429_() * 4;
                int gz = g.z() - g.dir().m_122431_() * 4;
                return new BlockPos(gx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz), gz);
            } else {
                return new BlockPos(center.m_123341_(), c.flatY() + 1, center.m_123343_());
            }
        }
    }

    /**
     * Nearest grid cell no other garrison member holds, at least minDist away; null when the grid
     * is empty or every cell is held.
     */
    @Nullable
    private static BlockPos nearestFreeGround(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, String key, KenshiMobBase m, List<KenshiMobBase> garrison, double minDist) {
        List<BlockPos> grid = groundGrid(level, plan, c, center, radius, key);
        if (grid.isEmpty()) {
            return null;
        }

        BlockPos best = null;
        double bd = Double.MAX_VALUE;

        for (BlockPos p : grid) {
            double d = m.m_20275_((double) p.m_123341_() + 0.5D, (double) p.m_123342_(), (double) p.m_123343_() + 0.5D);
            // Distances are squared, so minDist is squared to match. Cells no nearer than the
            // current best are skipped before the costlier holder check.
            if (d < minDist * minDist || d >= bd) {
                continue;
            }

            boolean taken = false;
            for (KenshiMobBase o : garrison) {
                if (o != m && p.equals(o.siege().holdPos())) {
                    taken = true;
                    break;
                }
            }

            if (!taken) {
                bd = d;
                best = p;
            }
        }

        return best;
    }

    /**
     * Cached street-level post grid per city and the game time it was built; rebuilt once older
     * than 600 ticks.
     */
    private static final Map<String, List<BlockPos>> GROUND_GRID = new HashMap<>();
    private static final Map<String, Long> GROUND_GRID_AT = new HashMap<>();
    private static final long GROUND_GRID_TTL = 600L;
    private static final int GROUND_CELL = 10;
    private static final int SORTIE_UNDER_ASSAULT = 3;
    private static final double ARCHER_RANGE = 60.0D;
    private static final int MELEE_GUARD_R = 10;
    private static final int MELEE_ATTACK_R = 20;
    private static final int ARCHER_GUARD_R = 2;
    private static final int ARCHER_SLACK = 6;
    private static final long ARCHER_GRACE = 60L;
    private static final int POST_SPACING = 3;

    /**
     * Samples a 10-block lattice over the city's square and keeps yard, street and plaza cells
     * outside any lot, at street level and valid as posts. Radius 60 gives 13 by 13, 169 samples.
     * Who holds a cell is never cached; callers check that each time.
     */
    private static List<BlockPos> groundGrid(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, String key) {
        long now = level.m_46467_();
        List<BlockPos> cached = GROUND_GRID.get(key);
        if (cached != null && now - GROUND_GRID_AT.getOrDefault(key, 0L) < 600L) {
            return cached;
        } else {
            List<BlockPos> out = new ArrayList<>();

            for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x += 10) {
                for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z += 10) {
                    CityPlan.Zone zn = plan.zoneAt(x, z);
                    if ((zn == CityPlan.Zone.YARD || zn == CityPlan.Zone.STREET || zn == CityPlan.Zone.PLAZA)
                            && plan.lotAt(x, z) == null) {
                        net.minecraft.core.BlockPos p = levelPost(level, c, x, z);
                        if (p != null && SiegeCrewGoal.postValid(level, p)) {
                            out.add(p);
                        }
                    }
                }
            }

            GROUND_GRID.put(key, out);
            GROUND_GRID_AT.put(key, now);
            return out;
        }
    }

    /**
     * First recorded breach, in breachesNear order, within radius plus 6 that lies on a wall,
     * tower or gate zone; null when there is none.
     */
    @Nullable
    private static BlockPos wallBreach(ServerLevel level, CityPlan plan, BlockPos center, int radius) {
        SiegeDamageData siege = SiegeDamageData.get(level);

        for (net.minecraft.core.BlockPos p : siege.breachesNear(center, radius + 6)) {
            if (p.m_123331_(center) > (double) (radius + 6) * (double) (radius + 6)) {
                continue;
            }

            CityPlan.Zone z = plan.zoneAt(p.m_123341_(), p.m_123343_());
            if (z != CityPlan.Zone.WALL && z != CityPlan.Zone.TOWER && z != CityPlan.Zone.GATE) {
                continue;
            }

            return p;
        }

        return null;
    }

    /**
     * Same filter as wallBreach, but returns every matching breach.
     */
    public static List<BlockPos> wallBreaches(ServerLevel level, CityPlan plan, BlockPos center, int radius) {
        SiegeDamageData siege = SiegeDamageData.get(level);
        List<BlockPos> out = new ArrayList<>();

        for (net.minecraft.core.BlockPos p : siege.breachesNear(center, radius + 6)) {
            if (!(p.m_123331_(center) > (double) (radius + 6) * (double) (radius + 6))) {
                CityPlan.Zone z = plan.zoneAt(p.m_123341_(), p.m_123343_());
                if (z == CityPlan.Zone.WALL || z == CityPlan.Zone.TOWER || z == CityPlan.Zone.GATE) {
                    out.add(p);
                }
            }
        }

        return out;
    }

    private static boolean inCircle(int x, int z, BlockPos center, int radius) {
        long dx = (long) x - (long) center.m_123341_();
        long dz = (long) z - (long) center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * (long) radius;
    }

    /**
     * True while the power of defenders targeting intruders is below 1.5 times the intruders'
     * total. Intruders worth 10 need 15 engaged; with no intruders the threat is 0 and it is
     * false.
     */
    private static boolean needMoreDefenders(ServerLevel level, List<KenshiMobBase> intruders,
            List<KenshiMobBase> garrison) {
        double threat = 0.0D;
        for (KenshiMobBase m : intruders) {
            threat += m.combatPower();
        }

        double engaged = 0.0D;
        for (KenshiMobBase m : garrison) {
            if (m.m_5448_() instanceof KenshiMobBase t && intruders.contains(t)) {
                engaged += m.combatPower();
            }
        }

        return engaged < threat * 1.5D;
    }

    /**
     * Plans a sally against one enemy engine. It needs at least 8 defenders and 1 to 4 engines,
     * and the squad must out-power the engine's nearby guards by 1.4 times. Members in reach
     * attack the engine and nearby turrets. In every other case it clears sortie roles and returns
     * an empty list.
     */
    private static List<KenshiMobBase> planSortie(ServerLevel level, List<KenshiMobBase> garrison,
            List<CatapultEntity> engines, List<KenshiMobBase> besiegers, int n, BlockPos center) {
        List<KenshiMobBase> squad = new ArrayList<>();
        if (!engines.isEmpty() && n >= 8) {
            if (engines.size() > 4) {
                dropSortie(garrison);
                return squad;
            } else {
                // Target the engine closest to the city center
                CatapultEntity mark = engines.get(0);
                double md = Double.MAX_VALUE;

                for (CatapultEntity e : engines) {
                    // Distance to the center is measured at the engine's own height, so only
                    // horizontal offset decides the mark.
                    double d = e.m_20275_((double) center.m_123341_() + 0.5D, e.m_20186_(),
                            (double) center.m_123343_() + 0.5D);
                    if (d < md) {
                        md = d;
                        mark = e;
                    }
                }

                double guardPower = 0.0D;
                for (KenshiMobBase m : besiegers) {
                    // Guard power sums besiegers within 15 blocks (225 squared) of the marked
                    // engine.
                    if (m.m_20280_(mark) < 225.0D) {
                        guardPower += m.combatPower();
                    }
                }

                List<KenshiMobBase> pool = new ArrayList<>(garrison);
                // Members already on a sortie sort first, so an active squad stays together from
                // pass to pass.
                pool.sort(Comparator.comparingInt((candidate) -> candidate.siege().role() == SiegeRole.SORTIE ? 0 : 1));
                // Squad size is a quarter of the garrison, from 2 to 8: 10 defenders give
                // round(2.5) = 3, 40 give 8.
                int cap = Math.min(8, Math.max(2, (int) Math.round((double) n * 0.25D)));
                double mine = 0.0D;

                for (KenshiMobBase m : pool) {
                    if (squad.size() >= cap) {
                        break;
                    }

                    // Crossbow holders, riders, members walking to another engine and those
                    // wounded past 0.45 are left out.
                    if (!isArcher(m) && !m.m_20159_() && (m.siege().moveToId() < 0 || m.siege().role() == SiegeRole.SORTIE)
                            && !Woundedness.isWounded(m, 0.45F)) {
                        squad.add(m);
                        mine += m.combatPower();
                    }
                }

                if (mine < guardPower * 1.4D) {
                    squad.clear();
                    dropSortie(garrison);
                    return squad;
                } else {
                    for (KenshiMobBase m : garrison) {
                        if (m.siege().role() == SiegeRole.SORTIE && !squad.contains(m)) {
                            m.siege().role(SiegeRole.NONE);
                        }
                    }

                    for (KenshiMobBase m : squad) {
                        m.siege().role(SiegeRole.SORTIE);
                        m.siege().holdPos(null);
                        m.siege().moveToId(mark.m_19879_());
                        // Within 5 blocks (25 squared) the member stops walking, faces the engine
                        // and, every 20 ticks, deals 4 plus a twelfth... deals 4 plus melee skill
                        // over 8: skill 40 gives 9.
                        if (m.m_20280_(mark) < 25.0D) {
                            m.siege().moveToId(-1);
                            m.m_21563_().m_24960_(mark, 30.0F, 30.0F);
                            if (m.f_19797_ % 20 == 0) {
                                m.m_6674_(InteractionHand.MAIN_HAND);
                                float dmg = 4.0F + m.getSkillLevel(KenshiSkill.MELEE_ATTACK) / 8.0F;
                                mark.m_6469_(m.m_269291_().m_269333_(m), dmg);
                            }

                            smashTurretNear(level, m);
                        }
                    }

                    return squad;
                }
            }
        } else {
            dropSortie(garrison);
            return squad;
        }
    }

    /**
     * Returns every sortie member to NONE so the role loop can reassign them.
     */
    private static void dropSortie(List<KenshiMobBase> garrison) {
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.SORTIE) {
                m.siege().role(SiegeRole.NONE);
            }
        }

    }

    /**
     * Once per 20 ticks of the mob's counter, a sword or axe wielder hits the first ballista
     * turret found in an 11 by 7 by 11 box around it; one hit per call.
     */
    private static void smashTurretNear(ServerLevel level, KenshiMobBase m) {
        if (m.f_19797_ % 20 == 0) {
            ItemStack weapon = m.m_21205_();
            if (!(weapon.m_41720_() instanceof SwordItem) && !(weapon.m_41720_() instanceof AxeItem)) {
                return;
            }

            net.minecraft.core.BlockPos at = m.m_20183_();

            for (int dx = -5; dx <= 5; ++dx) {
                for (int dy = -3; dy <= 3; ++dy) {
                    for (int dz = -5; dz <= 5; ++dz) {
                        net.minecraft.core.BlockPos p = at.m_7918_(dx, dy, dz);
                        if (level.m_8055_(p).m_60734_() instanceof BallistaTurretBlock) {
                            SiegeDamageData.get(level).hit(level, p, SiegeDamageData.turretMeleeDamage(weapon));
                            m.swingAtStructure();
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Puts a crossbow in the main hand if one is not there: first from the inventory, else
     * conjured when the mob may conjure items, else nothing changes. The replaced weapon is kept
     * only in preSiegeWeapon, and only when that slot is empty, so the first pre-siege weapon
     * survives.
     */
    private static void armCrossbow(KenshiMobBase m) {
        if (!(m.m_21205_().m_41720_() instanceof CrossbowItem)) {
            SimpleContainer inv = m.getPersonalInventory();
            ItemStack bow = ItemStack.f_41583_;

            for (int i = 0; i < inv.m_6643_(); ++i) {
                ItemStack st = inv.m_8020_(i);
                if (st.m_41720_() instanceof CrossbowItem) {
                    bow = st.m_41777_();
                    inv.m_7407_(i, 1);
                    break;
                }
            }

            if (bow.m_41619_()) {
                if (!m.mayConjureItems()) {
                    return;
                }

                bow = new ItemStack(Items.f_42717_);
            }

            ItemStack held = m.m_21205_().m_41777_();
            if (!held.m_41619_() && m.siege().preSiegeWeapon().m_41619_()) {
                m.siege().preSiegeWeapon(held);
            }

            m.m_8061_(EquipmentSlot.MAINHAND, bow);
        }
    }

    /**
     * Only for an empty hand: takes the first sword or axe from the inventory, or conjures the
     * faction's melee weapon when allowed.
     */
    private static void armMilitia(KenshiMobBase m) {
        if (m.m_21205_().m_41619_()) {
            SimpleContainer inv = m.getPersonalInventory();

            for (int i = 0; i < inv.m_6643_(); ++i) {
                ItemStack st = inv.m_8020_(i);
                if (st.m_41720_() instanceof SwordItem || st.m_41720_() instanceof AxeItem) {
                    m.m_8061_(EquipmentSlot.MAINHAND, st.m_41777_());
                    inv.m_7407_(i, 1);
                    return;
                }
            }

            if (!m.mayConjureItems()) {
                return;
            }

            m.m_8061_(EquipmentSlot.MAINHAND,
                    KenshiCommand.factionMeleeWeapon(m.getFactionId(), m.m_217043_()));
        }
    }

    /**
     * Switches to melee. A non-crossbow holder reclaims its stowed weapon. A crossbow holder takes
     * its stored pre-siege weapon or the first inventory sword or axe, and the crossbow goes into
     * the inventory. If neither is found it keeps the crossbow, and the stored slot has already
     * been emptied.
     */
    private static void armMelee(KenshiMobBase m) {
        if (!(m.m_21205_().m_41720_() instanceof CrossbowItem)) {
            m.reclaimStowedWeapon();
        } else {
            ItemStack crossbow = m.m_21205_().m_41777_();
            ItemStack melee = m.siege().preSiegeWeapon();
            m.siege().preSiegeWeapon(ItemStack.f_41583_);
            if (melee == null || melee.m_41619_()) {
                SimpleContainer inv = m.getPersonalInventory();

                for (int i = 0; i < inv.m_6643_(); ++i) {
                    ItemStack st = inv.m_8020_(i);
                    if (st.m_41720_() instanceof SwordItem || st.m_41720_() instanceof AxeItem) {
                        melee = st.m_41777_();
                        inv.m_7407_(i, 1);
                        break;
                    }
                }
            }

            if (melee != null && !melee.m_41619_()) {
                m.getPersonalInventory().m_19173_(crossbow);
                m.m_8061_(EquipmentSlot.MAINHAND, melee);
            }
        }

    }

    /**
     * Cached wall-top sentry cells per city and their build time; rebuilt after 600 ticks or when
     * standDown drops the entry.
     */
    private static final Map<String, List<BlockPos>> CREST = new HashMap<>();
    private static final Map<String, Long> CREST_AT = new HashMap<>();
    private static final long CREST_TTL = 600L;
    private static final int KEEP_RING_SLOTS = 8;
    private static final int REPAIR_MIN = 6;
    private static final int REPAIR_TARGET_CAP = 64;

    /**
     * Casts rays every 0.02 radians, about 315 in all. Along each ray, starting 20 inside the
     * wall, it keeps the last standing cell in the wall band one above the crest, either air or a
     * guard-post marker over a solid block. Picks within 3 blocks (9 squared) of the previous kept
     * one are dropped.
     */
    private static List<BlockPos> crestSlots(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
            int radius, String key) {
        long now = level.m_46467_();
        List<BlockPos> cached = CREST.get(key);
        if (cached != null && now - CREST_AT.getOrDefault(key, 0L) < 600L) {
            return cached;
        } else {
            List<BlockPos> out = new ArrayList<>();
            net.minecraft.core.BlockPos last = null;

            // Walk around the city and take the outermost free standing cell on the wall top per ray
            for (double a = 0.0D; a < 6.283185307179586D; a += 0.02D) {
                net.minecraft.core.BlockPos pick = null;
                boolean seenWall = false;

                for (int d = Math.max(4, radius - 20); d <= radius + 8; ++d) {
                    int x = center.m_123341_() + (int) Math.round(Math.cos(a) * (double) d);
                    int z = center.m_123343_() + (int) Math.round(Math.sin(a) * (double) d);
                    CityPlan.Zone zone = plan.zoneAt(x, z);
                    if (zone != CityPlan.Zone.WALL && zone != CityPlan.Zone.TOWER) {
                        // The first non-wall cell after the wall band ends the ray, so inner
                        // structures beyond it are ignored.
                        if (seenWall) {
                            break;
                        }
                    } else {
                        seenWall = true;
                        int top = c.flatY() + 9 + 1;
                        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, top, z);
                        BlockState st = level.m_8055_(p);
                        boolean marker = st.m_60734_() instanceof CityMarkerBlock cm
                                && cm.markerType == MarkerType.GUARD_POST;
                        if ((st.m_60795_() || marker) && !level.m_8055_(p.m_7495_()).m_60795_()) {
                            pick = p;
                        }
                    }
                }

                if (pick != null && (last == null || last.m_123331_(pick) >= 9.0D)) {
                    out.add(pick);
                    last = pick;
                }
            }

            CREST.put(key, out);
            CREST_AT.put(key, now);
            return out;
        }
    }

    /**
     * Sends every homed mob within radius plus 60 running. Each is stripped of duties, set to
     * noFight and given a point radius plus 75 out on the side away from the camp. Without a camp
     * the threat is taken as 120 blocks toward positive x, so they run toward negative x.
     */
    private static void rout(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, String key) {
        SiegeDirector.Operation op = SiegeDirector.operationAt(level, center);
        BlockPos camp = op != null && op.camp != null ? op.camp : center.m_7918_(120, 0, 0);
        double away = Math.atan2((double) (center.m_123343_() - camp.m_123343_()),
                (double) (center.m_123341_() - camp.m_123341_()));

        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (c.radius() + 60), 40.0D, (double) (c.radius() + 60)),
                m -> m.m_6084_() && !m.isDown() && key.equals(m.brain().guardHome()))) {
            m.siege().guardCenter(null);
            m.siege().noFight(true);
            m.siege().medic(false);
            m.siege().role(SiegeRole.FLEE);
            m.siege().sector(-1);
            m.m_6710_(null);
            // Entity id spreads the fleeing mobs over seven headings, 0.07 radians apart; radius
            // 50 sends them 125 blocks from the center.
            double spread = (double) (m.m_19879_() % 7 - 3) * 0.07D;
            int fx = center.m_123341_() + (int) Math.round(Math.cos(away + spread) * (double) (c.radius() + 75));
            int fz = center.m_123343_() + (int) Math.round(Math.sin(away + spread) * (double) (c.radius() + 75));
            m.siege().holdPos(new BlockPos(fx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz), fz));
        }

    }

    /**
     * Last-stand post idx. Rings of eight around the tower lot, 45 degrees apart, each ring 2
     * blocks wider. Then a spiral in the plaza with angle idx times 0.55, 2 to 4 inside its edge
     * and at least 3 out. Last, the plaza center at flatY plus 1.
     */
    private static BlockPos plazaPost(ServerLevel level, CityPlan plan, CitySites.City c, int idx) {
        CityPlan.Lot keep = plan.lotFor("tower");
        net.minecraft.core.BlockPos p;
        if (keep != null) {
            int ring = idx / 8;
            double a = (double) (idx % 8) * 0.7853981633974483D;
            int rx = keep.w() / 2 + 1 + ring * 2;
            int rz = keep.d() / 2 + 1 + ring * 2;
            int x = keep.cx() + (int) Math.round(Math.cos(a) * (double) rx);
            int z = keep.cz() + (int) Math.round(Math.sin(a) * (double) rz);
            p = levelPost(level, c, x, z);
            if (p != null) {
                return p;
            }
        }

        double a = (double) idx * 0.55D;
        double r = Math.max(3, plan.plazaHalf - 2 - idx % 3);
        int x = plan.plazaX + (int) Math.round(Math.cos(a) * r);
        int z = plan.plazaZ + (int) Math.round(Math.sin(a) * r);
        p = levelPost(level, c, x, z);
        return p != null ? p : new BlockPos(plan.plazaX, c.flatY() + 1, plan.plazaZ);
    }

    /**
     * Sends a gold, bold translated message with the city name to every player in this level.
     */
    private static void announce(ServerLevel level, String key, String cityName) {
        MutableComponent msg = Component.m_237110_(key, new Object[] { cityName })
                .m_130944_(new ChatFormatting[] { ChatFormatting.GOLD, ChatFormatting.BOLD });

        for (ServerPlayer p : level.m_6907_()) {
            p.m_5661_(msg, false);
        }

    }

    /**
     * Peacetime wall watch for towns during every fifth window: about a third of the guards, at
     * least one, are kept as sentries. Ten guards want 3. Existing sentries are maintained, and
     * idle, free guards are promoted until the quota is met.
     */
    private static void peacetimeSentries(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        if (c.town()) {
            if (due(level, 5)) {
                CityPlan plan = CityPlan.of(c, level.m_7328_());
                List<KenshiMobBase> guards = level.m_6443_(KenshiMobBase.class,
                        new AABB(center).m_82377_((double) (c.radius() + 40), 40.0D, (double) (c.radius() + 40)),
                        m -> m.m_6084_() && !m.isDown()
                                && key.equals(m.brain().guardHome())
                                && m.brain().guardSlot() < 300);
                if (!guards.isEmpty()) {
                    int want = Math.max(1, guards.size() / 3);
                    int have = 0;

                    for (KenshiMobBase m : guards) {
                        if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                            ++have;
                        }
                    }

                    for (KenshiMobBase m : guards) {
                        if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                            maintainWallSentry(level, plan, c, center, c.radius(), key, m, guards);
                        } else if (have < want && m.siege().role() == SiegeRole.NONE && m.siege().moveToId() < 0
                                && !m.m_20159_() && m.medRestBed == null && !MedevacDirector.isCarrier(m.m_20148_())) {
                            m.siege().role(SiegeRole.WALL_SENTRY);
                            m.siege().sector(pickSector(guards, m, center));
                            maintainWallSentry(level, plan, c, center, c.radius(), key, m, guards);
                            ++have;
                        }
                    }

                }
            }
        }
    }

    /**
     * Packed positions the repair crew failed to reach. Entries are skipped when picking repair
     * targets and are removed only by clearAll; the set takes concurrent additions.
     */
    private static final Set<Long> REPAIR_UNREACHABLE = ConcurrentHashMap.newKeySet();
    private static final int REPAIR_UNREACHABLE_SEC = 30;
    private static final double POOL_FIRST_SHARE = 1.0D;
    private static final int POOL_WAVES_MAX = 2;
    private static final double POOL_LOSS_TRIGGER = 0.5D;
    private static final int NEUTRAL_CAP = 10;
    private static final int RELEASE_PER_TICK = 2;

    public static void markRepairUnreachable(BlockPos p) {
        REPAIR_UNREACHABLE.add(p.m_121878_());
    }

    /**
     * Peacetime repair every second window. It gathers up to 64 breaches within radius plus 16,
     * topped up with rubble, or else the single nearest crack. Homed non-sentries are assigned to
     * the least-crowded target, and those near their target fix it.
     */
    private static void repairCity(ServerLevel level, CitySites.City c, BlockPos center, String key, CityPlan plan) {
        if (!due(level, 2)) {
            return;
        }

        SiegeDamageData siege = SiegeDamageData.get(level);
        int repairR = c.radius() + 16;
        long r2 = (long) repairR * (long) repairR;
        List<BlockPos> targets = new ArrayList<>();

        for (BlockPos p : siege.breachesNear(center, repairR)) {
            if (REPAIR_UNREACHABLE.contains(p.m_121878_())) {
                continue;
            }

            // Breaches beyond the squared repair radius are dropped even though breachesNear
            // returned them.
            if (p.m_123331_(center) <= r2) {
                targets.add(p);
            }

            if (targets.size() >= 64) {
                break;
            }
        }

        if (targets.size() < 64) {
            for (BlockPos p : siege.rubbleNear(center, repairR)) {
                if (REPAIR_UNREACHABLE.contains(p.m_121878_())) {
                    continue;
                }

                targets.add(p);
                if (targets.size() >= 64) {
                    break;
                }
            }
        }

        if (targets.isEmpty()) {
            BlockPos crack = siege.nearestCrack(center, repairR);
            if (crack != null && !REPAIR_UNREACHABLE.contains(crack.m_121878_())) {
                targets.add(crack);
            }
        }

        // Repair crew includes guards and citizens alike; sentries, medevac carriers and mobs in
        // medical beds are left out.
        List<KenshiMobBase> civs = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (c.radius() + 30), 40.0D, (double) (c.radius() + 30)),
                m -> m.m_6084_() && !m.isDown()
                        && key.equals(m.brain().guardHome())
                        && m.medRestBed == null
                        && m.siege().role() != SiegeRole.WALL_SENTRY
                        && !MedevacDirector.isCarrier(m.m_20148_()));
        if (targets.isEmpty()) {
            for (KenshiMobBase m : civs) {
                if (m.siege().role() == SiegeRole.REPAIR) {
                    m.siege().role(SiegeRole.NONE);
                    m.siege().holdPos(null);
                }
            }

            return;
        }

        // The cap is at least the number of candidates, so every eligible mob may join.
        int crewCap = Math.max(6, civs.size());
        int totalGuards = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (c.radius() + 40), 40.0D, (double) (c.radius() + 40)),
                (m) -> m.m_6084_() && !m.isDown()
                        && key.equals(m.brain().guardHome()) && m.brain().guardSlot() < 300).size();
        // At most half of the guards may be pulled into repair work
        int guardRepairCap = totalGuards / 2;
        int crew = 0;
        int guardsInCrew = 0;
        Map<BlockPos, Integer> load = new HashMap<>();

        for (KenshiMobBase m : civs) {
            if (m.siege().role() == SiegeRole.REPAIR && m.siege().holdPos() != null) {
                ++crew;
                if (m.brain().guardSlot() < 300) {
                    ++guardsInCrew;
                }

                load.merge(m.siege().holdPos(), 1, Integer::sum);
            }
        }

        for (KenshiMobBase m : civs) {
            BlockPos cur = m.siege().role() == SiegeRole.REPAIR ? m.siege().holdPos() : null;
            if (cur == null) {
                if (m.siege().role() != SiegeRole.NONE && m.siege().role() != SiegeRole.REPAIR || crew >= crewCap) {
                    continue;
                }

                boolean isGuard = m.brain().guardSlot() < 300;
                if (isGuard && guardsInCrew >= guardRepairCap) {
                    continue;
                }

                // First target with the lowest current crew count wins.
                BlockPos pick = targets.get(0);
                int bestLoad = Integer.MAX_VALUE;

                for (BlockPos t : targets) {
                    int l = load.getOrDefault(t, 0);
                    if (l < bestLoad) {
                        bestLoad = l;
                        pick = t;
                    }
                }

                cur = pick;
                load.merge(cur, 1, Integer::sum);
                m.siege().role(SiegeRole.REPAIR);
                m.siege().holdPos(cur);
                ++crew;
                if (isGuard) {
                    ++guardsInCrew;
                }
            }

            // After 30 stalled seconds on its target, the position is marked unreachable and the
            // worker is freed and reset.
            if (m.stallSec >= 30) {
                REPAIR_UNREACHABLE.add(cur.m_121878_());
                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
                m.stallSec = 0;
                continue;
            }

            boolean occupied = !level.m_6443_(LivingEntity.class, new AABB(cur), (e) -> e != m && e.m_6084_()).isEmpty();
            // Work happens within 5 blocks (25 squared), every 10 ticks of the mob's counter, and
            // only when no other living entity stands in the target cell.
            if (m.m_20275_((double) cur.m_123341_() + 0.5D, (double) cur.m_123342_(), (double) cur.m_123343_() + 0.5D) < 25.0D
                    && m.f_19797_ % 10 == 0 && !occupied) {
                m.swingAtStructure();
                // Fill, clear and crack repair are tried in that order; the first to succeed ends
                // the attempt and marks the job done.
                boolean done = siege.fillBreach(level, cur, plan) || siege.clearRubble(level, cur)
                        || siege.repairCrack(level, cur, 6.0F);
                int extra = 0;

                // The same swing also fixes up to four more nearby breaches within 6 blocks and
                // rubble within 5.
                for (BlockPos t : siege.breachesNear(m.m_20183_(), 6)) {
                    if (extra >= 4) {
                        break;
                    }

                    if (!t.equals(cur) && !(t.m_123331_(m.m_20183_()) > 36.0D)
                            && !REPAIR_UNREACHABLE.contains(t.m_121878_())) {
                        boolean occ = !level.m_6443_(LivingEntity.class, new AABB(t), (e) -> e != m && e.m_6084_())
                                .isEmpty();
                        if (!occ && siege.fillBreach(level, t, plan)) {
                            ++extra;
                        }
                    }
                }

                for (BlockPos t : siege.rubbleNear(m.m_20183_(), 5)) {
                    if (extra >= 4) {
                        break;
                    }

                    if (!t.equals(cur) && siege.clearRubble(level, t)) {
                        ++extra;
                    }
                }

                if (done) {
                    m.siege().role(SiegeRole.NONE);
                    m.siege().holdPos(null);
                }
            }
        }
    }

    /**
     * Every fifth window, homed mobs near the city that report being inside blocks are moved to
     * the top of the plaza center, and their path is cancelled so they do not walk straight back.
     */
    private static void rescueStuck(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, String key) {
        if (due(level, 5)) {
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                    new AABB(center).m_82377_((double) (c.radius() + 20), 40.0D, (double) (c.radius() + 20)),
                    m -> m.m_6084_() && key.equals(m.brain().guardHome())
                            && m.medRestBed == null && !m.m_20159_())) {
                if (m.m_5830_()) {
                    int x = plan.plazaX;
                    int z = plan.plazaZ;
                    BlockPos p = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                    m.m_6021_((double) p.m_123341_() + 0.5D, (double) p.m_123342_(), (double) p.m_123343_() + 0.5D);
                    m.m_21573_().m_26573_();
                    AlviDor.LOGGER.info(
                            "[City] {}: горожанин {} задыхался в блоках — возвращён на площадь",
                            c.name(), m.m_7755_().getString());
                }
            }

        }
    }

    /**
     * Walks a mob toward the nearest open gate, or toward the center once within 3 blocks of that
     * gate, at speed 1.1. If the navigator reports nothing in progress, the move control is
     * pointed straight at the spot.
     */
    private static void retreatInto(ServerLevel level, CitySites.City c, KenshiMobBase m, @Nullable CityPlan plan,
            BlockPos center) {
        double tx = (double) center.m_123341_() + 0.5D;
        double tz = (double) center.m_123343_() + 0.5D;
        if (plan != null && !plan.gates.isEmpty()) {
            CityPlan.Gate g = nearestOpenGate(level, plan, c, m);
            double dg = m.m_20275_((double) g.x() + 0.5D, m.m_20186_(), (double) g.z() + 0.5D);
            if (dg > 9.0D) {
                tx = (double) g.x() + 0.5D;
                tz = (double) g.z() + 0.5D;
            }
        }

        m.m_21573_().m_26519_(tx, m.m_20186_(), tz, 1.1D);
        if (m.m_21573_().m_26571_()) {
            m.m_21566_().m_6849_(tx, m.m_20186_(), tz, 1.1D);
        }

    }

    /**
     * Horizontal circle test in long arithmetic.
     */
    private static boolean inside(KenshiMobBase m, BlockPos center, int radius) {
        long dx = (long) m.m_146903_() - (long) center.m_123341_();
        long dz = (long) m.m_146907_() - (long) center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * (long) radius;
    }

    /**
     * Holding a crossbow in the main hand is what counts as an archer for every role decision
     * here.
     */
    private static boolean isArcher(KenshiMobBase m) {
        return m.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /**
     * Loot is seeded first so a fresh mob has its kit; a kit counts only while its damage is below
     * its maximum.
     */
    private static boolean hasMedkit(KenshiMobBase m) {
        m.seedLootIfNeeded();
        SimpleContainer inv = m.getPersonalInventory();

        for (int i = 0; i < inv.m_6643_(); ++i) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof MedicalKitItem && s.m_41773_() < s.m_41776_()) {
                return true;
            }
        }

        return false;
    }

    /**
     * First alarm of a siege. Besiegers are skipped, ownerless mobs homed elsewhere are removed,
     * and neutrals past the first ten are saved as NBT and removed. Guards go into the reserve
     * pool by combat power. The counts are logged.
     */
    private static void mobilizeForSiege(ServerLevel level, CitySites.City c, BlockPos center, String key,
            CityDefenseData.Rec rec) {
        FactionId besieger = SiegeDirector.besiegerFaction(level, center);
        List<KenshiMobBase> guards = new ArrayList<>();
        List<KenshiMobBase> citizens = new ArrayList<>();
        List<KenshiMobBase> foreign = new ArrayList<>();
        List<KenshiMobBase> neutralExcess = new ArrayList<>();
        int neutralKept = 0;

        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_((double) (c.radius() + 90), 40.0D, (double) (c.radius() + 90)),
                m -> m.m_6084_() && !m.isDown())) {
            if (besieger != null && m.getFactionId() == besieger) {
                continue;
            }

            if (key.equals(m.brain().guardHome())) {
                // Slot ranges: below 300 guards, 300+ citizens, 400+ neutrals, 500+ foreigners
                int slot = m.brain().guardSlot();
                if (slot >= 500) {
                    foreign.add(m);
                } else if (slot >= 400) {
                    if (neutralKept < 10) {
                        ++neutralKept;
                    } else {
                        neutralExcess.add(m);
                    }
                } else if (slot >= 300) {
                    citizens.add(m);
                } else {
                    guards.add(m);
                }
                continue;
            }

            // Unhomed mobs with an owner stay; unhomed ones without an owner are removed with the
            // foreigners.
            if (m.getOwnerUUID().isEmpty()) {
                foreign.add(m);
            }
        }

        for (KenshiMobBase m : foreign) {
            m.m_146870_();
        }

        for (KenshiMobBase m : neutralExcess) {
            CompoundTag nbt = new CompoundTag();
            m.m_20223_(nbt);
            rec.hiddenNeutrals.add(nbt);
            m.m_146870_();
        }

        if (!guards.isEmpty()) {
            guards.sort(Comparator.comparingDouble(KenshiMobBase::combatPower).reversed());
            // With a share of 1.0, keep equals the guard count, so every guard stays on the field,
            // no one goes into the pool and poolTotal is set to 0.
            int keep = Math.max(1, (int) Math.ceil((double) guards.size() * 1.0D));
            rec.poolTotal = guards.size();
            rec.poolCommitted = Math.min(keep, guards.size());
            rec.poolReleases = 0;
            if (keep >= guards.size()) {
                rec.poolTotal = 0;
            }

            for (int i = keep; i < guards.size(); ++i) {
                KenshiMobBase m = guards.get(i);
                CompoundTag nbt = new CompoundTag();
                m.m_20223_(nbt);
                rec.reservePool.add(nbt);
                m.m_146870_();
            }
        }

        AlviDor.LOGGER.info(
                "[Siege] {}: мобилизация — гарнизон {} в бою/{} в резерве, {} жителей на месте, {} чужаков стёрто",
                new Object[] { c.name(), rec.poolCommitted, rec.reservePool.size(),
                        citizens.size(), foreign.size() });
    }

    /**
     * Releases stored reserves in at most two waves. A new wave starts only when none is running
     * and the live garrison has fallen to half of the committed count or less. The first wave is
     * capped by poolTotal; the second takes everything left. Each call spawns up to two.
     */
    private static void releaseReserveWave(ServerLevel level, BlockPos center, CityDefenseData.Rec rec,
            int liveGarrison) {
        if (rec.poolReleasing == 0) {
            if (rec.poolReleases >= 2) {
                return;
            }

            if (rec.poolCommitted > 0 && (double) liveGarrison > (double) rec.poolCommitted * 0.5D) {
                return;
            }

            boolean finalWave = rec.poolReleases == 1;
            // Wave one takes min(pool, max(1, poolTotal)); a poolTotal of 0 still releases one.
            rec.poolReleasing = finalWave ? rec.reservePool.size()
                    : Math.min(rec.reservePool.size(), Math.max(1, (int) Math.ceil((double) rec.poolTotal * 1.0D)));
            ++rec.poolReleases;
            if (rec.poolReleasing == 0) {
                return;
            }

            AlviDor.LOGGER.info(
                    "[Siege] резерв города: волна {} начата — {} бойцов подтянутся постепенно",
                    rec.poolReleases, rec.poolReleasing);
        }

        int chunk = Math.min(2, rec.poolReleasing);
        int released = 0;

        // Entries that fail to load are removed without counting. With poolReleasing at 5,
        // successive calls release 2, 2 and 1.
        while (released < chunk && !rec.reservePool.isEmpty()) {
            CompoundTag nbt = rec.reservePool.remove(0);
            if (unfoldOne(level, center, nbt) != null) {
                ++released;
            }
        }

        rec.poolCommitted += released;
        rec.poolReleasing = Math.max(0, rec.poolReleasing - chunk);
    }

    /**
     * Respawns every stored reserve and hidden neutral at once and resets all pool counters.
     */
    private static void restoreReservePool(ServerLevel level, BlockPos center, CityDefenseData.Rec rec) {
        for (CompoundTag nbt : rec.reservePool) {
            unfoldOne(level, center, nbt);
        }

        for (CompoundTag nbt : rec.hiddenNeutrals) {
            unfoldOne(level, center, nbt);
        }

        rec.reservePool.clear();
        rec.hiddenNeutrals.clear();
        rec.poolTotal = 0;
        rec.poolCommitted = 0;
        rec.poolReleases = 0;
        rec.poolReleasing = 0;
    }

    /**
     * Recreates the stored mob. If its saved position is more than 200 blocks (40,000 squared)
     * from the center, it is moved to the center. Returns null, spawning nothing, when the tag
     * does not produce a KenshiMobBase.
     */
    @Nullable
    private static KenshiMobBase unfoldOne(ServerLevel level, BlockPos center, CompoundTag nbt) {
        Entity loaded = EntityType.m_20645_(nbt, level, (e) -> e);
        if (loaded instanceof KenshiMobBase m) {
            if (m.m_20183_().m_123331_(center) > 40000.0D) {
                Vec3 p = Vec3.m_82512_(center);
                m.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            }

            m.m_21530_();
            level.m_7967_(m);
            return m;
        } else {
            return null;
        }
    }

    /**
     * Nearest entity by squared distance; null for an empty list.
     */
    private static LivingEntity nearestLiving(List<LivingEntity> list, KenshiMobBase from) {
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;

        for (LivingEntity e : list) {
            double d = e.m_20280_(from);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }

        return best;
    }

    /**
     * Same as nearestLiving for KenshiMobBase lists.
     */
    private static KenshiMobBase nearest(List<KenshiMobBase> list, KenshiMobBase from) {
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;

        for (KenshiMobBase m : list) {
            double d = m.m_20280_(from);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }

        return best;
    }

    /**
     * Cities near any player in this level, plus any city holding a siege operation in this
     * dimension, without duplicates. Empty when no biome source is active.
     */
    private static List<CitySites.City> nearbyCities(ServerLevel level) {
        List<CitySites.City> out = new ArrayList<>();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            return out;
        }

        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        for (ServerPlayer p : level.m_6907_()) {
            for (CitySites.City c : CitySites.nearby(level.m_7328_(), p.m_146903_(), p.m_146907_(), tdf)) {
                if (!out.contains(c)) {
                    out.add(c);
                }
            }
        }

        for (SiegeDirector.Operation op : SiegeData.get(level).operations) {
            if (level.m_46472_().equals(op.dimension)) {
                CitySites.City c = Territories.cityAt(level, op.center.m_123341_(), op.center.m_123343_());
                if (c != null && !out.contains(c)) {
                    out.add(c);
                }
            }
        }

        return out;
    }

    static {
        // Barricade block chosen once at class load; every barricade check in this class compares
        // against it.
        BARRICADE = Blocks.f_50741_;
    }
}
