/*
 * Runs city defense in passes over the cities near players, plus the cities that are the target of
 * a campaign at its target stage. CityPassBudget spreads the work under a per-pass time budget.
 * For each city, defendCity reads its CityDefenseData record and the Besieged checks and takes one
 * of three paths: a rout after a slaughter, peacetime upkeep, or siege handling with mobilization,
 * scorpions, a plaza battery and orders to civilians. Mobs are directed mostly by writing their
 * siege state (role, hold position, sector, fight flags) and by swapping their weapons. Static
 * maps hold per-city caches that clearAll empties, while lasting per-city flags and saved mob tags
 * live in the record.
 */
package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.MarkerType;
import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityHandover;
import com.alvidor.city.CityPassBudget;
import com.alvidor.city.Slaughter;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.SiegeCrewGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.talk.TalkRumors;
import com.alvidor.territory.Territories;
import com.alvidor.util.Cadence;
import com.alvidor.util.LoadedChunks;
import com.alvidor.util.WorldNames;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.siege.Besieged;
import com.alvidor.war.siege.Garrison;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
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
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Оборона города: в мирное время — вахта на стенах, ремонт и городская
 * техника; при осаде — мобилизация, резерв гарнизона, батарея площади и
 * укрытие для горожан. Стена делится на 12 секторов от центра.
 */
public final class DefenseDirector {

    /** Период вызова в тиках. */
    public static final int TICK_INTERVAL = 20;

    private static final double WALL_SHARE = 0.50;
    private static final int SORTIE_MIN_GARRISON = 8;
    private static final double SORTIE_SHARE = 0.25;
    private static final double SORTIE_EDGE = 1.4;
    private static final double WOUNDED_HP = 0.45;
    private static final double LAST_STAND_MORALE = 0.55;
    private static final double ROUT_MORALE = 0.15;
    private static final long SALLY_COOLDOWN = 2400L;

    private DefenseDirector() {}

    /**
     * Per-city diagnostic counters keyed by city key; clearAll empties them.
     */
    private static final Map<String, int[]> WHY = new HashMap<>();

    /**
     * An unknown key gets a fresh array of five zeros, which is not stored in the map.
     */
    public static int[] defendWhy(String key) {
        return WHY.getOrDefault(key, new int[5]);
    }
    /** Время последнего прохода по каждому городу для бюджета обороны. */
    private static final Map<String, Long> DEFENSE_LAST = new HashMap<>();
    /**
     * Time budget in milliseconds handed to CityPassBudget together with DEFENSE_LAST on each
     * tick.
     */
    private static final long DEFENSE_BUDGET_MS = 10L;

    /**
     * Empties every static cache, including the turret crew registry. Per-city records in
     * CityDefenseData are not touched, so saved flags and stored mobs survive the call.
     */
    public static void clearAll() {
        FRONT.clear();
        PLAZA_POS.clear();
        DEFENSE_LAST.clear();
        TurretCrews.clearAll();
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
     * When each city last ran a full turret scan, and the enemy turret that scan found. Keyed by
     * city key.
     */
    private static final Map<String, Long> TURRET_SCAN_AT = new HashMap<>();
    private static final Map<String, BlockPos> TURRET_FOUND = new HashMap<>();
    /**
     * Minimum gap in game ticks between two full turret scans for the same city.
     */
    private static final long TURRET_SCAN_EVERY = 600L;

    /**
     * После осады стража разбирает брошенную чужую технику и вражеские турели
     * у города; если разбирать нечего — снимает с жителей осадные назначения.
     */
    private static void cleanupCrew(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        // Runs on every director call that due allows with a step of 1. The larger searches below
        // are further limited by their own timers.
        if (!due(level, 1)) return;
        // Salvage reaches 70 blocks past the city radius. The vertical box is ±40 blocks around
        // the city floor.
        int r = c.radius() + 70;
        FactionId ownerFid = CityOwnership.currentFaction(level, c).toFactionId();
        List<SiegeEngineBlockEntity> junk = new ArrayList<>();
        // Only foreign engines count as junk: not a plaza or scorpion engine of any city, with no
        // gunner, and flagged noDrop.
        for (SiegeEngineBlockEntity e : SiegeEngines.within(level, new AABB(center).m_82377_(r, 40.0, r))) {
            if (!isCityEngine(e) && !e.hasGunner(level) && e.noDrop()) junk.add(e);
        }
        BlockPos turret = null;
        if (junk.isEmpty()) {
            long now = level.m_46467_();
            BlockPos cached = TURRET_FOUND.get(key);
            if (cached != null && isEnemyTurretAt(level, cached, ownerFid)) {
                turret = cached;
            } else if (now - TURRET_SCAN_AT.getOrDefault(key, -TURRET_SCAN_EVERY) >= TURRET_SCAN_EVERY) {
                TURRET_SCAN_AT.put(key, now);
                // The siege camp footprint is searched first, with three times the radius. The
                // slower surface sweep is the fallback. A miss also clears the cached hit.
                turret = SiegeCampFootprint.get(level).enemyTurretNear(level, center, r * 3, ownerFid);
                if (turret == null) turret = enemyTurretNear(level, ownerFid, center, r);
                if (turret == null) {
                    TURRET_FOUND.remove(key);
                } else {
                    TURRET_FOUND.put(key, turret);
                }
            }
        }
        // With nothing left to dismantle, the crew is stood down, but only every 5 calls and not
        // while the city is routed.
        if (junk.isEmpty() && turret == null) {
            if (due(level, 5) && !CityDefenseData.get(level).rec(key).routed) {
                for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                        new AABB(center).m_82377_(r, 40.0, r),
                        mob -> key.equals(mob.brain().guardHome()) && (mob.siege().holdPos() != null
                                || mob.siege().noFight() || mob.siege().guardCenter() != null || mob.siege().medic()
                                || mob.siege().role() != SiegeRole.NONE) && !MedevacDirector.isCarrier(mob.m_20148_()))) {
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
        // Only idle guards take part: alive, not down, homed here, in a guard slot and with no
        // current target.
        List<KenshiMobBase> crew = level.m_6443_(KenshiMobBase.class, new AABB(center).m_82377_(r, 40.0, r),
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome())
                        && CityCitizenDirector.isGuardSlot(mob.brain().guardSlot()) && mob.m_5448_() == null);
        int i = 0;
        for (KenshiMobBase m : crew) {
            // At most six guards are put to salvage per call; the rest keep their normal duties.
            if (i >= 6) break;
            if (!junk.isEmpty()) {
                // Guards are spread round-robin over the junk. For example, with two engines,
                // guards 0, 2 and 4 take the first engine and guards 1, 3 and 5 take the second.
                SiegeEngineBlockEntity cat = junk.get(i % junk.size());
                m.siege().holdPos(cat.blockPosition());
                // A guard strikes once every 20 of its own ticks when within 4 blocks (squared
                // distance 16), dealing 12 damage as a mob attack.
                if (cat.distanceToSqr(m) < 16.0 && m.f_19797_ % 20 == 0) {
                    m.swingAtStructure();
                    cat.hurt(level.m_269111_().m_269333_(m), 12.0F);
                }
            } else {
                m.siege().holdPos(turret);
                // Turret demolition needs the guard within 12 blocks (squared 144). The cached
                // position is then dropped so the next call checks again.
                if (m.m_20183_().m_123331_(turret) < 144.0 && m.f_19797_ % 20 == 0) {
                    m.swingAtStructure();
                    Ruin.demolish(level, turret, m.m_20182_());
                    TURRET_FOUND.remove(key);
                }
            }
            i++;
        }
    }

    /**
     * Returns true for a loaded turret block whose block entity is missing or belongs to a
     * different faction.
     */
    private static boolean isEnemyTurretAt(ServerLevel level, BlockPos p, FactionId mine) {
        if (!LoadedChunks.block(level, p)) return false;
        if (!(level.m_8055_(p).m_60734_() instanceof TurretBlock)) return false;
        return !(level.m_7702_(p) instanceof TurretBlockEntity be && be.ownerFaction() == mine);
    }

    /** Грубый поиск чужой турели по поверхности с шагом 3 блока. */
    @Nullable
    private static BlockPos enemyTurretNear(ServerLevel level, FactionId mine, BlockPos center, int r) {
        // Samples every third column in the square of side 2r+1. Unloaded chunks are skipped, and
        // five heights around the surface are checked in each column, so a turret far below or
        // above the surface is missed.
        for (int dx = -r; dx <= r; dx += 3) {
            for (int dz = -r; dz <= r; dz += 3) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos p = new BlockPos(x, y + dy, z);
                    // The first match is returned, so the result depends on scan order (west to
                    // east, then north to south), not on distance.
                    if (level.m_8055_(p).m_60734_() instanceof TurretBlock
                            && (!(level.m_7702_(p) instanceof TurretBlockEntity be) || be.ownerFaction() != mine)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** Нарушители и срок, до которого их помнит ополчение. */
    private static final Map<UUID, Long> CRIMINALS = new HashMap<>();
    /**
     * How long in game ticks a marked offender stays in memory. Marking someone again resets the
     * deadline.
     */
    private static final long CRIMINAL_MEMORY = 1200L;

    /**
     * Stores the expiry time (game time + 1200) under the entity UUID. A later mark overwrites the
     * earlier one.
     */
    public static void markCriminal(LivingEntity who, ServerLevel level) {
        CRIMINALS.put(who.m_20148_(), level.m_46467_() + CRIMINAL_MEMORY);
    }

    private static List<LivingEntity> criminalsIn(ServerLevel level, BlockPos center, int radius) {
        List<LivingEntity> out = new ArrayList<>();
        long now = level.m_46467_();
        // Expired entries are dropped here, so the map only shrinks when a city asks for its
        // offenders.
        CRIMINALS.entrySet().removeIf(e -> e.getValue() < now);
        for (UUID id : CRIMINALS.keySet()) {
            // Only entities this level can resolve by UUID and that are alive are counted. Others
            // stay in the map until they expire.
            if (level.m_8791_(id) instanceof LivingEntity le && le.m_6084_()) {
                long dx = le.m_146903_() - center.m_123341_();
                long dz = le.m_146907_() - center.m_123343_();
                // The test is horizontal only and reaches 10 blocks beyond the city radius. Longs
                // keep the squares from overflowing.
                if (dx * dx + dz * dz <= (long) (radius + 10) * (radius + 10)) out.add(le);
            }
        }
        return out;
    }

    /**
     * Order in which the plaza engines are placed: two light, then one heavy.
     */
    private static final CatapultTier[] PLAZA_BATTERY = {CatapultTier.LIGHT, CatapultTier.LIGHT, CatapultTier.HEAVY};
    /**
     * Packed block positions of plaza engines for all cities. It is rebuilt from each record's
     * plazaEngines whenever plazaBattery runs.
     */
    private static final Set<Long> PLAZA_POS = new HashSet<>();
    private static final int SCORPIONS = 8;
    private static final long SCORPION_REBUILD = 1200L;
    private static final double SCORPION_CREW_RANGE = 160.0;
    private static final double SCORPION_RANGE = 110.0;

    /**
     * Membership is by exact packed position of the block entity.
     */
    public static boolean isPlazaEngine(SiegeEngineBlockEntity be) {
        return PLAZA_POS.contains(be.m_58899_().m_121878_());
    }

    /**
     * Один раз за осаду ставит батарею катапульт на площади, кольцами вокруг
     * её центра, развёрнутую к лагерю осаждающих (или наружу от центра).
     */
    private static void plazaBattery(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                     CityDefenseData.Rec rec, CityDefenseData dd) {
        // Re-adding saved positions on every call keeps isPlazaEngine correct after clearAll has
        // emptied the static set.
        for (Long packed : rec.plazaEngines) {
            PLAZA_POS.add(packed);
        }
        if (rec.plazaDeployed) return;
        // Only town-layout cities that no player holds get a battery; any other city is just
        // marked as deployed.
        if (CityLook.townLayout(c) && CityOwnership.playerHolderOf(level, c) == null) {
            // If the plaza chunk is not loaded, the method returns without marking, so placement
            // is tried again on a later call.
            if (!LoadedChunks.chunk(level, plan.plazaX >> 4, plan.plazaZ >> 4)) return;
            Campaign siege = Besieged.near(level, center, 160);
            BlockPos aim = siege != null && siege.camp != null ? siege.camp.center() : null;
            List<BlockPos> placed = new ArrayList<>();
            // Example with plazaHalf 10: outer is 7, so the rings lie at 7, 3 and 11 blocks from
            // the plaza centre. The inner ring is never closer than 3 and the first ring never
            // closer than 4.
            int outer = Math.max(4, plan.plazaHalf - 3);
            for (int ring = 0; ring < 3 && placed.size() < PLAZA_BATTERY.length; ring++) {
                int d = ring == 0 ? outer : ring == 1 ? Math.max(3, outer / 2) : outer + 4;
                for (int i = 0; i < 12 && placed.size() < PLAZA_BATTERY.length; i++) {
                    // Twelve spots per ring, 30° apart. Each ring is turned by 0.26 rad so its
                    // spots do not line up with the ring before it.
                    double a = i * Math.PI / 6.0 + ring * 0.26;
                    int x = plan.plazaX + (int) Math.round(Math.cos(a) * d);
                    int z = plan.plazaZ + (int) Math.round(Math.sin(a) * d);
                    if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // Spots standing more than 2 blocks above the planned ground (flat level plus
                    // relief) are skipped, which keeps engines off roofs.
                    if (y > c.flatY() + plan.relief(x, z) + 2) continue;
                    BlockPos p = new BlockPos(x, y, z);
                    boolean near = false;
                    for (BlockPos q : placed) {
                        // New engines stay at least 6 blocks apart (squared distance 36).
                        if (q.m_123331_(p) < 36.0) { near = true; break; }
                    }
                    if (near || !clearFor(level, p)) continue;
                    // The engine faces the siege camp centre when there is one. Otherwise it faces
                    // along the line from the city centre through the spot, that is, outward.
                    double fx = (aim != null ? aim.m_123341_() : x + (x - center.m_123341_())) - x;
                    double fz = (aim != null ? aim.m_123343_() : z + (z - center.m_123343_())) - z;
                    // atan2(-dx, dz) turns the facing vector into a yaw in degrees for
                    // Direction.fromYRot. For example, a camp due +z gives yaw 0.
                    Direction facing = Direction.m_122364_(Math.toDegrees(Math.atan2(-fx, fz)));
                    if (!SiegeEngineBlock.placeAt(level, p, PLAZA_BATTERY[placed.size()], facing, true)) continue;
                    placed.add(p);
                    rec.plazaEngines.add(p.m_121878_());
                    PLAZA_POS.add(p.m_121878_());
                }
            }
            // The battery counts as deployed even if fewer than three engines fit, so placement is
            // never retried during the same siege.
            rec.plazaDeployed = true;
            dd.dirty();
            AlviDor.LOGGER.info("[Siege] {}: батарея площади {} из {}",
                    c.name(), placed.size(), PLAZA_BATTERY.length);
            return;
        }
        rec.plazaDeployed = true;
        dd.dirty();
    }

    /** Площадка 5×5: твёрдый пол и три свободных блока над ним. */
    private static boolean clearFor(ServerLevel level, BlockPos p) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Each cell of the 5×5 floor under the spot must have a collision shape, so the
                // engine stands on solid ground.
                if (level.m_8055_(mp.m_122178_(p.m_123341_() + dx, p.m_123342_() - 1, p.m_123343_() + dz))
                        .m_60812_(level, mp).m_83281_()) return false;
                for (int dy = 0; dy < 3; dy++) {
                    BlockState st = level.m_8055_(mp.m_122178_(p.m_123341_() + dx, p.m_123342_() + dy,
                            p.m_123343_() + dz));
                    // The three layers from the spot upward must each be air, or pass the state's
                    // second check, in all 25 columns.
                    if (!st.m_60795_() && !st.m_247087_()) return false;
                }
            }
        }
        return true;
    }

    private static void dismantlePlaza(ServerLevel level, CityDefenseData.Rec rec, CityDefenseData dd) {
        // When there is nothing left to remove, only the flag is reset, and the record is marked
        // changed only if the flag was set.
        if (rec.plazaEngines.isEmpty()) {
            if (rec.plazaDeployed) {
                rec.plazaDeployed = false;
                dd.dirty();
            }
            return;
        }
        int removed = 0;
        Iterator<Long> it = rec.plazaEngines.iterator();
        while (it.hasNext()) {
            long packed = it.next();
            BlockPos p = BlockPos.m_122022_(packed);
            if (!LoadedChunks.block(level, p)) continue; // снимем, когда чанк загрузится
            if (level.m_7702_(p) instanceof SiegeEngineBlockEntity be) {
                be.releaseCrew(level);
                be.discard();
                removed++;
            }
            // A loaded position is forgotten whether or not an engine was still standing there, so
            // engines destroyed earlier do not stay in the list.
            PLAZA_POS.remove(packed);
            it.remove();
        }
        // The flag stays set while any engine sits in an unloaded chunk, so later peaceful calls
        // keep trying to remove it.
        if (rec.plazaEngines.isEmpty()) rec.plazaDeployed = false;
        dd.dirty();
        if (removed > 0) {
            AlviDor.LOGGER.info("[Siege] батарея площади снята: {}", removed);
        }
    }

    /**
     * A block engine belongs to a city if it is on any plaza or in any city's scorpion list.
     * Scorpions are matched by engine id.
     */
    public static boolean isCityEngine(SiegeEngineBlockEntity cat) {
        if (isPlazaEngine(cat)) return true;
        for (List<UUID> ids : SCORPIONS_AT.values()) {
            if (ids.contains(cat.engineId())) return true;
        }
        return false;
    }

    /**
     * Entity variant: only the scorpion lists are checked, matched by the entity UUID.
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
     * Engine ids of the tower scorpions, per city key. A missing key makes defendCity call
     * deployScorpions without waiting for its 60-call cadence.
     */
    private static final Map<String, List<UUID>> SCORPIONS_AT = new HashMap<>();
    private static final int CAMP_HARASS_ONE_IN = 12;

    /**
     * Скорпионы на башнях: лишние дубли на одной башне убираются (остаётся
     * нижний), уже стоящие у башен и на площади учитываются, недостающие
     * ставятся на башни, смотрящие наружу от центра.
     */
    private static void deployScorpions(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, String key) {
        // Works only when the centre, every scorpion tower and the plaza chunk are loaded. Wall
        // towers are not checked here.
        if (!CityLook.townLayout(c)) return;
        if (!LoadedChunks.chunk(level, c.cx() >> 4, c.cz() >> 4)) return;
        for (int[] tw : plan.scorpionTowers) {
            if (!LoadedChunks.chunk(level, tw[0] >> 4, tw[1] >> 4)) return;
        }
        if (!LoadedChunks.chunk(level, plan.plazaX >> 4, plan.plazaZ >> 4)) return;
        List<UUID> made = SCORPIONS_AT.computeIfAbsent(key, k -> new ArrayList<>());
        // Ids that SiegeEngines no longer resolves are dropped before counting.
        made.removeIf(id -> SiegeEngines.get(level, id) == null);
        Map<Long, SiegeEngineBlockEntity> lowest = new HashMap<>();
        List<SiegeEngineBlockEntity> extra = new ArrayList<>();
        List<int[]> allTowers = new ArrayList<>(plan.scorpionTowers);
        allTowers.addAll(plan.wallTowers);
        // First pass: medium engines within 4 blocks horizontally (squared 16) of any tower column
        // are grouped by tower. Each engine joins the first tower in the list that matches it.
        for (SiegeEngineBlockEntity cat : SiegeEngines.within(level,
                new AABB(center).m_82377_(c.radius() + 8, 40.0, c.radius() + 8))) {
            if (cat.tier() != CatapultTier.MEDIUM) continue;
            for (int[] tw : allTowers) {
                long dx = cat.blockPosition().m_123341_() - tw[0];
                long dz = cat.blockPosition().m_123343_() - tw[1];
                if (dx * dx + dz * dz > 16L) continue;
                long k = BlockPos.m_121882_(tw[0], 0, tw[1]);
                SiegeEngineBlockEntity was = lowest.get(k);
                if (was == null) {
                    lowest.put(k, cat);
                    break;
                }
                // The lower engine wins its tower. The one it replaces goes to the removal list,
                // so each tower keeps exactly one engine.
                if (cat.blockPosition().m_123342_() < was.blockPosition().m_123342_()) {
                    extra.add(was);
                    lowest.put(k, cat);
                    break;
                }
                extra.add(cat);
                break;
            }
        }
        // Duplicates are destroyed without drops and removed from the city's id list.
        for (SiegeEngineBlockEntity cat : extra) {
            made.remove(cat.engineId());
            level.m_46961_(cat.blockPosition(), false);
        }
        if (!extra.isEmpty()) {
            AlviDor.LOGGER.info("[Siege] {}: снято скорпионов из столбов {}", c.name(), extra.size());
        }
        // Second pass: medium engines not yet listed are adopted when they stand near a scorpion
        // tower or within plazaHalf+6 blocks of the plaza centre. Engines near wall towers only
        // are not adopted here.
        for (SiegeEngineBlockEntity cat : SiegeEngines.within(level,
                new AABB(center).m_82377_(c.radius() + 8, 40.0, c.radius() + 8))) {
            if (cat.tier() != CatapultTier.MEDIUM || made.contains(cat.engineId()) || extra.contains(cat)) continue;
            boolean ours = false;
            for (int[] tw : plan.scorpionTowers) {
                long dx = cat.blockPosition().m_123341_() - tw[0];
                long dz = cat.blockPosition().m_123343_() - tw[1];
                if (dx * dx + dz * dz <= 16L) { ours = true; break; }
            }
            if (!ours) {
                long dx = cat.blockPosition().m_123341_() - plan.plazaX;
                long dz = cat.blockPosition().m_123343_() - plan.plazaZ;
                ours = dx * dx + dz * dz <= (long) (plan.plazaHalf + 6) * (plan.plazaHalf + 6);
            }
            if (ours) made.add(cat.engineId());
        }
        // Up to eight scorpions per city. Example: with five listed, need is 3 and at most three
        // tower spots are collected.
        int need = SCORPIONS - made.size();
        if (need <= 0) return;
        List<BlockPos> spots = new ArrayList<>();
        List<int[]> towerSpots = new ArrayList<>(plan.scorpionTowers);
        towerSpots.addAll(plan.wallTowers);
        for (int[] tw : towerSpots) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tw[0], tw[1]);
            if (y < c.flatY() + CityPlan.wallH(c)) continue; // башня разрушена или недостроена
            boolean taken = false;
            // A tower counts as taken when a listed engine lies within 4 blocks of its top
            // (squared distance under 16).
            for (UUID id : made) {
                if (SiegeEngines.get(level, id) != null
                        && SiegeEngines.get(level, id).blockPosition().m_123331_(new BlockPos(tw[0], y, tw[1])) < 16.0) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                // An engine found lower in the tower column is adopted instead of placing another
                // one above it.
                SiegeEngineBlockEntity under = engineUnder(level, tw[0], y, tw[1]);
                if (under != null) {
                    if (!made.contains(under.engineId())) made.add(under.engineId());
                    taken = true;
                }
            }
            if (!taken) spots.add(new BlockPos(tw[0], y, tw[1]));
            if (spots.size() >= need) break;
        }
        for (BlockPos p : spots) {
            double ox = p.m_123341_() - center.m_123341_();
            double oz = p.m_123343_() - center.m_123343_();
            // Each new scorpion faces away from the city centre, using the same yaw conversion as
            // the plaza battery.
            Direction facing = Direction.m_122364_(Math.toDegrees(Math.atan2(-ox, oz)));
            if (!SiegeEngineBlock.placeAt(level, p, CatapultTier.MEDIUM, facing, true)
                    || !(level.m_7702_(p) instanceof SiegeEngineBlockEntity cat)) continue;
            made.add(cat.engineId());
        }
        if (!spots.isEmpty()) {
            AlviDor.LOGGER.info("[Siege] {}: скорпионов на башнях {} (+{})",
                    c.name(), made.size(), spots.size());
        }
    }

    /** Машина, уже стоящая в столбе башни под точкой (до 12 блоков вниз). */
    @Nullable
    private static SiegeEngineBlockEntity engineUnder(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Checks a 5×5 column from the given height down to 12 blocks below, top layer first, so
        // the highest engine found is returned.
        for (int dy = 0; dy <= 12; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (level.m_7702_(mp.m_122178_(x + dx, y - dy, z + dz)) instanceof SiegeEngineBlockEntity be) {
                        return be;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Block used for gate barricades. Removal also matches positions whose recorded original block
     * was this one.
     */
    public static final Block BARRICADE = Blocks.f_50741_;

    /** Секторов по кругу — 12, по 30°. */
    static final int SECTORS = 12;
    /** Вес свежего огня при выборе сектора дежурному. */
    private static final double FIRE_WEIGHT = 0.5;
    /**
     * Lowest fire heat at which a sector counts as hottest when picking shelters.
     */
    private static final double SHELTER_HEAT_MIN = 2.0;
    private static final int FUNNEL_SLOTS = 6;

    private static final int ARCHER_GUARD_R = 2;
    private static final int ARCHER_SLACK = 6;
    private static final long ARCHER_GRACE = 60L;
    private static final int POST_SPACING = 3;

    private static void removeBarricades(ServerLevel level, CityPlan plan, CitySites.City c) {
        // Searches 13×13 around each gate. Only GATE-zone cells are touched, from 1 to 3 blocks
        // above the city floor.
        for (CityPlan.Gate g : plan.gates) {
            for (int ox = -6; ox <= 6; ox++) {
                for (int oz = -6; oz <= 6; oz++) {
                    int x = g.x() + ox;
                    int z = g.z() + oz;
                    if (plan.zoneAt(x, z) != CityPlan.Zone.GATE) continue;
                    for (int y = c.flatY() + 1; y <= c.flatY() + 3; y++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState st = level.m_8055_(p);
                        // Checking the recorded original as well also clears barricade positions
                        // that currently hold something else.
                        BlockState was = Ruin.originalAt(level, p);
                        if (st.m_60713_(BARRICADE) || (was != null && was.m_60713_(BARRICADE))) {
                            level.m_7471_(p, false);
                        }
                    }
                }
            }
        }
    }

    /** Город сломлен резнёй: открыть окно захвата, записать событие и слух. */
    private static void openAfterSlaughter(ServerLevel level, CitySites.City c, String key, CityDefenseData.Rec rec) {
        // If CityCapture refuses to open a capture window, nothing is logged, posted or broadcast.
        if (!CityCapture.openWindow(level, c, WorldFaction.PLAYER_HELD, rec.slaughterBy)) return;
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(key, c.cx(), c.cz()).and(rec.slaughterBy),
                "alvidor.event.city.slaughtered", c.name(), String.valueOf(rec.slaughterKills));
        // The slaughterer is looked up among online players; when offline, the rumour carries an
        // empty name.
        ServerPlayer sp = rec.slaughterBy == null ? null : level.m_7654_().m_6846_().m_11259_(rec.slaughterBy);
        TalkRumors.post(level, TalkRumors.Kind.MASSACRE, FactionId.PLAYER,
                CityOwnership.currentFaction(level, c).toFactionId(), c.name(),
                sp != null ? sp.m_36316_().getName() : "", c.cx(), c.cz());
        level.m_7654_().m_6846_().m_240416_(Component.m_237110_("alvidor.msg.city.slaughtered",
                new Object[] { WorldNames.of(c.name()), rec.slaughterKills }).m_130940_(ChatFormatting.GOLD), false);
        AlviDor.LOGGER.info("[Slaughter] {}: город сломлен резнёй ({} убитых) — окно захвата открыто",
                WorldNames.of(c.name()), rec.slaughterKills);
    }

    /** Конец осады: распустить расчёты, снять баррикады, вернуть резерв и оружие. */
    private static void standDown(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        // Turret gunners are released within 90 blocks of the city edge, the same reach used for
        // mobilization.
        TurretCrews.releaseAll(level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 90, 40.0, c.radius() + 90),
                mob -> mob.m_6084_() && mob.siege().role() == SiegeRole.TURRET_GUNNER));
        removeBarricades(level, CityPlan.of(c, level.m_7328_()), c);
        CityDefenseData dd = CityDefenseData.get(level);
        CityDefenseData.Rec rec = dd.rec(key);
        // The siege flags are reset before the reserve is restored, so the returning mobs meet a
        // record that is already out of siege.
        rec.garrisonPeak = 0;
        rec.lastStand = false;
        rec.routed = false;
        rec.assaultMeleeDone = false;
        restoreReservePool(level, center, rec);
        dd.dirty();
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 90, 40.0, c.radius() + 90),
                mob -> key.equals(mob.brain().guardHome()) && (mob.siege().holdPos() != null
                        || mob.siege().guardCenter() != null || mob.siege().medic()
                        || mob.siege().role() != SiegeRole.NONE))) {
            m.siege().holdPos(null);
            m.siege().noFight(false);
            m.siege().allIn(false);
            m.siege().guardCenter(null);
            m.siege().medic(false);
            m.siege().role(SiegeRole.NONE);
            m.siege().sector(-1);
            // Every home mob that had siege state gets its melee weapon back. Anyone not holding a
            // crossbow gets back the weapon that was put away.
            armMelee(m);
        }
        // The crest cache is dropped so a later siege scans the wall again.
        CREST.remove(key);
        // Scorpion crews are released, but the engines stay in the city list and in the world.
        List<UUID> scorpions = SCORPIONS_AT.get(key);
        if (scorpions != null) {
            for (UUID id : scorpions) {
                SiegeEngineBlockEntity cat = SiegeEngines.get(level, id);
                if (cat != null) cat.releaseCrew(level);
            }
        }
    }

    /** Срабатывает раз в everyCalls вызовов директора. */
    private static boolean due(ServerLevel level, int everyCalls) {
        // Passes the game time, the call interval and the period in ticks to Cadence. everyCalls 5
        // means a period of 100 ticks.
        return Cadence.due(level.m_46467_(), TICK_INTERVAL, everyCalls * TICK_INTERVAL);
    }

    /** Проход обороны по городам рядом с игроками и под осадой, в пределах бюджета. */
    public static void tick(ServerLevel level) {
        // Defense runs only in continent worlds.
        if (!KenshiBiomeComputer.isContinents()) return;
        // CityPassBudget decides which cities run this tick from their last-run times and the 10
        // ms budget.
        CityPassBudget.run(nearbyCities(level), Settlement::key, DEFENSE_LAST, level.m_46467_(), DEFENSE_BUDGET_MS,
                c -> defendCity(level, c));
    }

    private static List<CitySites.City> nearbyCities(ServerLevel level) {
        List<CitySites.City> out = new ArrayList<>();
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) return out;
        // The terrain density function is rebuilt from the active biome source on every call, so
        // city lookup matches the current world generation.
        KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        for (ServerPlayer p : level.m_6907_()) {
            for (CitySites.City c : CitySites.nearby(level.m_7328_(), p.m_146903_(), p.m_146907_(), densityFunction)) {
                if (!out.contains(c)) out.add(c);
            }
        }
        // Siege targets are added only in the overworld and only when the campaign stage counts as
        // being at the target. This keeps distant sieges running with no player near.
        if (level.m_46472_() == Level.f_46428_) {
            for (Campaign siege : CampaignData.get(level).all()) {
                if (!Besieged.atTarget(siege.stage())) continue;
                CitySites.City c = Territories.cityAt(level, siege.target.x(), siege.target.z());
                if (c != null && !out.contains(c)) out.add(c);
            }
        }
        return out;
    }

    private static void defendCity(ServerLevel level, CitySites.City c) {
        BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
        String key = Settlement.key(c);
        CityDefenseData dd = CityDefenseData.get(level);
        CityDefenseData.Rec rec = dd.rec(key);

        // Computed once here so the peacetime and siege checks below use the same answer.
        boolean slaughterNow = Slaughter.ongoing(rec.lastSlaughter, level.m_46467_());
        /* Резня без осады: если гарнизон сломлен, город бежит, а окно захвата открывается. */
        if (!Besieged.under(level, center, 160) && !rec.routed && rec.slaughterBy != null
                && Slaughter.remembered(rec.lastSlaughter, level.m_46467_())) {
            // Slaughter.broken compares the current defender strength with the peak remembered for
            // this slaughter.
            int reserveNow = CityCapture.defenderStrength(level, c);
            if (Slaughter.broken(reserveNow, rec.slaughterPeak)) {
                rec.routed = true;
                dd.dirty();
                announce(level, "alvidor.msg.siege.rout", c.name());
                AlviDor.LOGGER.info("[Slaughter] {}: гарнизон сломлен резнёй ({}/{} защитников)",
                        c.name(), reserveNow, rec.slaughterPeak);
                openAfterSlaughter(level, c, key, rec);
                // The rout happens after the window opens, so the city's mobs flee with the
                // capture window already open.
                rout(level, CityPlan.of(c, level.m_7328_()), c, center, key);
            }
        }

        /* Мирное время. */
        if (!Besieged.under(level, center, 160) && !slaughterNow) {
            // Leaving a siege clears both siege flags and runs standDown once, on the first
            // peaceful call.
            if (rec.besieged) {
                rec.besieged = false;
                rec.siegePopulated = false;
                dd.dirty();
                standDown(level, c, center, key);
            }
            // Leftover assault flags are cleared only when the city is not routed. A routed city
            // keeps them until it may repopulate.
            if (!rec.routed && (rec.garrisonPeak != 0 || rec.lastStand || rec.assaultMeleeDone)) {
                rec.garrisonPeak = 0;
                rec.lastStand = false;
                rec.assaultMeleeDone = false;
                dd.dirty();
            }
            /* После резни город снова заселяется, когда это разрешит Slaughter. */
            if (rec.routed && Slaughter.mayRepopulate(rec.lastSlaughter, level.m_46467_())) {
                rec.routed = false;
                rec.lastStand = false;
                rec.garrisonPeak = 0;
                rec.assaultMeleeDone = false;
                dd.dirty();
            }
            // Each peaceful step is timed in nanoseconds for the slow-pass warning below.
            long t0 = System.nanoTime();
            dismantlePlaza(level, rec, dd);
            cleanupCrew(level, c, center, key);
            // Scorpions are checked every 60 calls, or at once when this city has no entry in the
            // map yet.
            if (due(level, 60) || !SCORPIONS_AT.containsKey(key)) {
                deployScorpions(level, CityPlan.of(c, level.m_7328_()), c, center, key);
            }
            long tScorp = System.nanoTime();
            peacetimeSentries(level, c, center, key);
            long tSentry = System.nanoTime();
            if (due(level, 10)) CityHandover.reown(level, c, key);
            long tReown = System.nanoTime();
            repairCity(level, c, center, key, CityPlan.of(c, level.m_7328_()));
            long tRepair = System.nanoTime();
            rescueStuck(level, CityPlan.of(c, level.m_7328_()), c, center, key);
            long tEnd = System.nanoTime();
            // A warning is logged only when the whole peaceful pass takes more than 10 ms. It
            // gives each step in whole milliseconds.
            if (tEnd - t0 > 10_000_000L) {
                AlviDor.LOGGER.warn("[city-defense] {} занял {} мс — техника {}, вахта {}, передача {}, ремонт {}, застрявшие {}",
                        c.name(), (tEnd - t0) / 1_000_000,
                        (tScorp - t0) / 1_000_000, (tSentry - tScorp) / 1_000_000,
                        (tReown - tSentry) / 1_000_000, (tRepair - tReown) / 1_000_000,
                        (tEnd - tRepair) / 1_000_000);
            }
            return;
        }

        // This branch also runs during an ongoing slaughter with no siege. Then there is no
        // mobilization and no plaza battery, but scorpions and civilian orders still run.
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        boolean underSiege = Besieged.under(level, center, 160);
        // Mobilization happens only on the call where the siege is first seen.
        boolean firstAlarm = underSiege && !rec.besieged;
        if (firstAlarm) {
            rec.besieged = true;
            dd.dirty();
            mobilizeForSiege(level, c, center, key, rec);
        }
        if (due(level, 60) || !SCORPIONS_AT.containsKey(key)) {
            deployScorpions(level, plan, c, center, key);
        }
        // The plaza battery needs a real siege. plazaBattery itself places only once per siege.
        if (underSiege) plazaBattery(level, plan, c, center, rec, dd);
        civilians(level, plan, c, center, c.radius(), key);
    }

    /** Сектор 0..11 по направлению от центра на точку. */
    static int sectorOf(BlockPos center, int x, int z) {
        // atan2 gives an angle from -π to π measured from +x toward +z. Shifting by π and scaling
        // by 12/2π maps it to 0..12. For example, a point due +x gives 6, and due -x gives 12,
        // which floorMod turns into 0.
        double a = Math.atan2(z - center.m_123343_(), x - center.m_123341_());
        return Math.floorMod((int) Math.floor(((a + Math.PI) / (Math.PI * 2) * SECTORS)), SECTORS);
    }

    /**
     * Сектор для нового дежурного: наименее занятый с поправкой на свежий
     * огонь, при равенстве — свой собственный.
     */
    private static int pickSector(List<KenshiMobBase> garrison, KenshiMobBase m, BlockPos center) {
        // Only wall sentries with a sector of zero or more are counted per sector.
        int[] counts = new int[SECTORS];
        for (KenshiMobBase o : garrison) {
            if (o.siege().role() == SiegeRole.WALL_SENTRY && o.siege().sector() >= 0) counts[o.siege().sector() % SECTORS]++;
        }
        String key = m.brain().guardHome();
        long now = m.m_9236_().m_46467_();
        int mySec = sectorOf(center, m.m_146903_(), m.m_146907_());
        int best = mySec;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < SECTORS; i++) {
            // Lower is better: each sentry adds 1 and fresh fire takes off half its heat. The 0.01
            // bonus makes the mob's own sector win ties. Example: own sector with one sentry
            // scores 0.99 and loses to a quiet empty sector at 0.
            double score = counts[i] - FIRE_WEIGHT * FireMap.heat(key, i, now)
                    - (i == mySec ? 0.01 : 0);
            if (score < bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    /** Зубец стены в своём секторе — наименее нагруженный из доступных. */
    @Nullable
    private static BlockPos sectorCrestCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                              int radius, String key, KenshiMobBase m, List<KenshiMobBase> garrison) {
        List<BlockPos> slots = crestSlots(level, plan, c, center, radius, key);
        int wallY = c.flatY() + CityPlan.wallH(c) + 1;
        List<BlockPos> mine = new ArrayList<>();
        for (BlockPos p : slots) {
            // Only cells within 1 block of the wall-top height are used; the comparison height is
            // the wall top plus one.
            if (Math.abs(p.m_123342_() - wallY) > 1) continue; // башенный зубец вахту не несёт
            if (sectorOf(center, p.m_123341_(), p.m_123343_()) != m.siege().sector()) continue;
            if (!SiegeCrewGoal.postValid(level, p)) continue;
            mine.add(p);
        }
        return pickLeastLoaded(mine, m, garrison);
    }

    /** Наименее занятая точка; перебор начинается со смещения по UUID, чтобы не сбегаться к одной. */
    @Nullable
    private static BlockPos pickLeastLoaded(List<BlockPos> candidates, KenshiMobBase m, List<KenshiMobBase> garrison) {
        if (candidates.isEmpty()) return null;
        BlockPos best = null;
        int bestLoad = Integer.MAX_VALUE;
        // Starting at an index from the UUID hash spreads mobs with equal choices across different
        // slots.
        int start = Math.floorMod(m.m_20148_().hashCode(), candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            BlockPos p = candidates.get((start + i) % candidates.size());
            int load = 0;
            for (KenshiMobBase o : garrison) {
                if (o == m) continue;
                if (p.equals(o.siege().holdPos())) load++;
            }
            if (load < bestLoad) {
                bestLoad = load;
                best = p;
                if (load == 0) break; // дальше без толку.
            }
        }
        return best;
    }

    /**
     * Высокая точка внутри стен в своём секторе (крыша, помост), откуда над
     * парапетом видно сторону лагеря осаждающих.
     */
    @Nullable
    private static BlockPos sectorHighCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                             int radius, int sector, KenshiMobBase m, List<KenshiMobBase> garrison) {
        Campaign siege = Besieged.near(level, center, 160);
        if (siege == null) return null;
        // Angle of the middle of the sector, the inverse of sectorOf. For example, sector 6 gives
        // 0.5×30° = 15° past +x.
        double a = -Math.PI + (sector + 0.5) / SECTORS * Math.PI * 2;
        // Without a known camp, the threat point lies 30 blocks outside the wall in the middle of
        // the sector.
        BlockPos threat = siege.camp != null ? siege.camp.center()
                : new BlockPos(center.m_123341_() + (int) Math.round(Math.cos(a) * (radius + 30)), c.flatY(),
                        center.m_123343_() + (int) Math.round(Math.sin(a) * (radius + 30)));
        // The entity id varies the search per mob, so sentries of one sector try different cells.
        int salt = m.m_19879_();
        for (int k = 0; k < 24; k++) {
            // Angle jitter is (salt+k) mod 9 minus 4, in steps of 0.06 rad, giving at most ±0.24
            // rad around the middle of the sector.
            double jittered = a + ((salt + k) % 9 - 4) * 0.06;
            // Example with radius 40: tries 0–7 fall 30–36 blocks out, 8–15 fall 24–30, and 16–23
            // fall 18–24, since (salt+k) mod 4 takes away up to 6 more blocks.
            int d = radius - 4 - (k / 8) * 6 - (salt + k) % 4 * 2; // три кольца от стены внутрь
            int x = center.m_123341_() + (int) Math.round(Math.cos(jittered) * d);
            int z = center.m_123343_() + (int) Math.round(Math.sin(jittered) * d);
            CityPlan.Zone zone = plan.zoneAt(x, z);
            if (zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.TOWER
                    || zone == CityPlan.Zone.GATE || zone == CityPlan.Zone.OUT) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Accepted heights run from 3 blocks above the city floor to 2 above the wall top,
            // which covers roofs and platforms but not the ground.
            if (y < c.flatY() + 3 || y > c.flatY() + CityPlan.wallH(c) + 2) continue;
            BlockPos p = new BlockPos(x, y, z);
            if (!SiegeCrewGoal.postValid(level, p)) continue;
            boolean taken = false;
            for (KenshiMobBase o : garrison) {
                if (o == m) continue;
                if (p.equals(o.siege().holdPos())) { taken = true; break; }
            }
            if (taken) continue;
            /* Луч на 12 блоков в сторону угрозы, приподнятый на 4: обзор не должен упираться в стену. */
            Vec3 eye = new Vec3(x + 0.5, y + 2.2, z + 0.5);
            Vec3 tgt = new Vec3(threat.m_123341_() + 0.5, c.flatY() + CityPlan.wallH(c)
                    + CityPlan.parapetH(c) + 2, threat.m_123343_() + 0.5);
            Vec3 probe = eye.m_82549_(tgt.m_82546_(eye).m_82541_().m_82490_(12)).m_82520_(0, 4, 0);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    eye, probe, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, null));
            if (hit.m_6662_() != HitResult.Type.MISS) continue;
            return p;
        }
        return null;
    }

    /**
     * Точка на земле у стены в своём секторе; если в секторе ничего нет —
     * ближайшая ячейка сетки, иначе поверхность в направлении сектора.
     */
    private static BlockPos sectorGroundCell(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                             int radius, int sector, int salt) {
        // Eighteen tries in three rings of six. The angle jitter is ±3×0.07 rad, and the distance
        // drops 5 blocks per ring plus up to 4 blocks from the salt.
        double a = -Math.PI + (sector + 0.5) / SECTORS * Math.PI * 2;
        for (int k = 0; k < 18; k++) {
            double jittered = a + ((salt + k) % 7 - 3) * 0.07;
            int d = radius - 5 - (k / 6) * 5 - (salt + k) % 3 * 2;
            int x = center.m_123341_() + (int) Math.round(Math.cos(jittered) * d);
            int z = center.m_123343_() + (int) Math.round(Math.sin(jittered) * d);
            CityPlan.Zone zone = plan.zoneAt(x, z);
            if (zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.TOWER
                    || zone == CityPlan.Zone.GATE || zone == CityPlan.Zone.OUT) continue;
            BlockPos p = levelPost(level, c, x, z);
            if (p != null && SiegeCrewGoal.postValid(level, p)) return p;
        }
        // Fallback: the ground-grid cell nearest to a point 8 blocks inside the wall in the middle
        // of the sector.
        List<BlockPos> grid = groundGrid(level, plan, c, center, radius, key(c));
        if (!grid.isEmpty()) {
            int sx = center.m_123341_() + (int) Math.round(Math.cos(a) * (radius - 8));
            int sz = center.m_123343_() + (int) Math.round(Math.sin(a) * (radius - 8));
            BlockPos best = null; double bestDist = Double.MAX_VALUE;
            for (BlockPos p : grid) {
                double d = Math.hypot(p.m_123341_() - sx, p.m_123343_() - sz);
                if (d < bestDist) { bestDist = d; best = p; }
            }
            if (best != null) return best;
        }
        // Last resort: the surface at that same point, even if its height or chunk is not checked.
        int fx = center.m_123341_() + (int) Math.round(Math.cos(a) * (radius - 8));
        int fz = center.m_123343_() + (int) Math.round(Math.sin(a) * (radius - 8));
        return new BlockPos(fx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz), fz);
    }

    private static String key(CitySites.City c) {
        return Settlement.key(c);
    }

    /**
     * Постовой сектора. Сброшенный со стены держит высокую или наземную точку;
     * стоящий на зубце своего сектора остаётся; стоящий внизу изредка
     * пробует вернуться на зубец. В любом случае берёт арбалет.
     */
    private static void maintainWallSentry(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                           int radius, String key, KenshiMobBase m, List<KenshiMobBase> garrison) {
        // A sentry with no sector yet takes the sector it stands in.
        if (m.siege().sector() < 0) m.siege().sector(sectorOf(center, m.m_146903_(), m.m_146907_()));
        int crestY = c.flatY() + CityPlan.wallH(c);
        // A sentry stays grounded while its tick count is below the groundedUntil value set
        // elsewhere.
        boolean grounded = m.f_19797_ < m.siege().groundedUntil();
        BlockPos cur = m.siege().holdPos();
        if (grounded) {
            // A grounded sentry keeps a valid post below the crest. It is moved only when it has
            // no post, its post is on the crest, or the post is invalid.
            if (cur == null || cur.m_123342_() >= crestY || !SiegeCrewGoal.postValid(level, cur)) {
                BlockPos high = sectorHighCell(level, plan, c, center, radius, m.siege().sector(), m, garrison);
                m.siege().holdPos(high != null ? high
                        : sectorGroundCell(level, plan, c, center, radius, m.siege().sector(), m.m_19879_()));
            }
            armCrossbow(m);
            return;
        }
        // A valid crest post in the sentry's own sector is kept unchanged.
        if (cur != null && cur.m_123342_() >= crestY
                && sectorOf(center, cur.m_123341_(), cur.m_123343_()) == m.siege().sector()
                && SiegeCrewGoal.postValid(level, cur)) {
            armCrossbow(m);
            return;
        }
        // A sentry below the wall keeps a valid post. It only tries for the crest about once every
        // 300 ticks of sentry calls, staggered by the low 8 bits of its id, so sentries do not all
        // retry together.
        if (cur != null && cur.m_123342_() < crestY && SiegeCrewGoal.postValid(level, cur)
                && (level.m_46467_() / (TICK_INTERVAL * 5L) + (m.m_19879_() & 0xff))
                        % (300L / (TICK_INTERVAL * 5L)) != 0L) {
            armCrossbow(m);
            return;
        }
        // When the sector has no free crest cell, the sentry gets a ground cell in the same sector
        // instead.
        BlockPos cell = sectorCrestCell(level, plan, c, center, radius, key, m, garrison);
        if (cell == null) cell = sectorGroundCell(level, plan, c, center, radius, m.siege().sector(), m.m_19879_());
        m.siege().holdPos(cell);
        armCrossbow(m);
    }

    /** Чужак из фракции, не враждебной городу. */
    private static boolean isNeutralGuest(KenshiMobBase m, FactionId cityFid, FactionManager fm) {
        FactionId mobFaction = m.getFactionId();
        // Mobs with no faction, or of the city's own faction, never count as guests.
        if (mobFaction != FactionId.NONE && mobFaction != cityFid) {
            return !fm.areHostile(cityFid, mobFaction);
        }
        return false;
    }

    /**
     * Горожане и нейтральные гости при осаде. Во время штурма безоружные
     * вооружаются и идут на нарушителей или к пролому; иначе безоружные
     * латают проломы, а остальные прячутся по домам.
     */
    private static void civilians(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center,
                                  int radius, String key) {
        // The list of breaches is passed to Garrison on every call, before civilians are sorted.
        List<BlockPos> breaches = wallBreaches(level, plan, center, radius);
        Garrison.repairOrder(level, center, breaches);
        FactionId cityFid = CityOwnership.currentFaction(level, c).toFactionId();
        FactionManager fm = FactionManager.get(level);
        FactionId besieger = Besieged.faction(level, center);
        // Home mobs count only in civilian slots. Outsiders count when they are not of the
        // besieging faction and their faction is not hostile to the city.
        List<KenshiMobBase> civs = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(radius + 40, 40, radius + 40),
                m -> m.m_6084_() && !m.isDown()
                        && (key.equals(m.brain().guardHome())
                        ? CityCitizenDirector.isCivilianSlot(m.brain().guardSlot())
                        : m.getFactionId() != besieger && isNeutralGuest(m, cityFid, fm)));
        // During an assault, any unarmed civilian becomes militia. The list of intruders is built
        // only when the besieging faction is known.
        if (Besieged.assault(level, center, 160)) {
            FactionId enemyFid = Besieged.faction(level, center);
            List<KenshiMobBase> intruders = enemyFid == null ? List.of()
                    : level.m_6443_(KenshiMobBase.class, new AABB(center).m_82377_(radius, 40, radius),
                    m -> m.m_6084_() && !m.isDown() && m.getFactionId() == enemyFid && inside(m, center, radius));
            List<LivingEntity> criminals = criminalsIn(level, center, radius);
            int militiaIdx = 0;
            for (KenshiMobBase w : civs) {
                if (w.medRestBed != null) continue; // раненых в кровати не трогаем
                if (MedevacDirector.isCarrier(w.m_20148_())) continue; // носит раненого — не вооружаем и не шлём в бой
                // Civilians already holding something in the main hand are left alone during the
                // assault.
                if (!w.m_21205_().m_41619_()) continue;
                w.siege().noFight(false);
                w.siege().role(SiegeRole.NONE);
                armMilitia(w);
                if ((!intruders.isEmpty() || !criminals.isEmpty())
                        && (w.m_5448_() == null || !w.m_5448_().m_6084_())) {
                    /* Нарушители важнее ворвавшихся врагов. */
                    LivingEntity tgt = criminals.isEmpty() ? nearest(intruders, w) : nearestLiving(criminals, w);
                    if (tgt != null) w.m_6710_(tgt);
                }
                if (w.m_5448_() != null && w.m_5448_().m_6084_()) continue;
                // militiaIdx modulo 6 stays in 0..5, so militia always get the posts by a breach
                // or a gate in reservePost.
                BlockPos front = reservePost(level, plan, c, center, radius, militiaIdx++ % 6, key);
                if (front != null) w.siege().holdPos(front);
            }
            return;
        }
        int i = 0;
        for (KenshiMobBase w : civs) {
            if (w.medRestBed != null) continue;
            if (MedevacDirector.isCarrier(w.m_20148_())) continue;
            // Civilians guard their current post, or the city centre when they have none, within 8
            // blocks and attacking up to 12.
            w.siege().guardCenter(w.siege().holdPos() != null ? w.siege().holdPos() : center);
            w.siege().guardRadius(8);
            w.siege().attackRange(12);
            // Anyone standing outside the walls drops their target and is sent to a shelter, armed
            // or not.
            if (plan.isOutsideWalls(w.m_146903_(), w.m_146907_())) {
                w.m_6710_(null);
                w.siege().role(SiegeRole.SHELTER);
                w.siege().holdPos(shelter(level, plan, c, center, radius, w, key));
                continue;
            }
            // Unarmed civilians inside the walls are marked noFight and lose their target. Armed
            // ones keep fighting while sheltering.
            boolean unarmed = w.m_21205_().m_41619_();
            w.siege().noFight(unarmed);
            if (unarmed) w.m_6710_(null);
            /* Не больше двух безоружных на пролом. */
            if (unarmed && !breaches.isEmpty() && i < breaches.size() * 2) {
                BlockPos b = breaches.get(i % breaches.size());
                i++;
                w.siege().role(SiegeRole.REPAIR);
                w.siege().holdPos(b);
                // Repair happens within 3 blocks of the breach (squared 9), once every 20 of the
                // civilian's own ticks, with an arm swing.
                if (w.m_20275_(b.m_123341_() + 0.5, b.m_123342_(), b.m_123343_() + 0.5) < 9 && w.f_19797_ % 20 == 0) {
                    w.m_6674_(InteractionHand.MAIN_HAND);
                    Ruin.restore(level, b);
                }
                continue;
            }
            // Armed civilians, and unarmed ones beyond the breach quota, take shelter.
            w.siege().role(SiegeRole.SHELTER);
            w.siege().holdPos(shelter(level, plan, c, center, radius, w, key));
        }
    }

    /**
     * Укрытие: участок внутри стен вдали от самого горячего сектора —
     * кровать в доме, пол в здании или земля у участка; без участков —
     * точка у центра.
     */
    private static BlockPos shelter(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, int radius, KenshiMobBase w, String key) {
        List<CityPlan.Lot> lots = plan.lots;
        if (!lots.isEmpty()) {
            // Index of the hottest sector with heat of at least 2.0; a negative value means none
            // qualifies.
            int hot = FireMap.hottest(key, level.m_46467_(), SHELTER_HEAT_MIN);
            List<CityPlan.Lot> calm = new ArrayList<>();
            for (CityPlan.Lot l : lots) {
                // Excluded lots: shops with no building, lots outside the walls, and lots within 3
                // sectors of the hottest one, which is 7 of the 12 sectors.
                if ((l.building() == null && l.shop() >= 0)
                        || plan.isOutsideWalls(l.cx(), l.cz())
                        || (hot >= 0 && sectorGap(sectorOf(center, l.cx(), l.cz()), hot) <= 3)) continue;
                calm.add(l);
            }
            // If every lot is excluded, all lots are used again rather than none.
            if (calm.isEmpty()) calm = lots;
            /* Уже укрывшийся в спокойном участке остаётся на месте. */
            BlockPos held = w.siege().holdPos();
            if (held != null && w.siege().role() == SiegeRole.SHELTER) {
                for (CityPlan.Lot l : calm) {
                    if (held.m_123341_() >= l.x0() && held.m_123341_() <= l.x1()
                            && held.m_123343_() >= l.z0() && held.m_123343_() <= l.z1()) return held;
                }
            }
            // The lot is chosen by id×31 modulo the number of calm lots, so a mob keeps getting
            // the same lot while that list is unchanged.
            CityPlan.Lot l = calm.get(Math.floorMod(w.m_19879_() * 31, calm.size()));
            CityIndex.Building home = CityIndex.of(level, c).at(l);
            if (home != null) {
                List<BlockPos> beds = home.sleeping();
                if (!beds.isEmpty()) return beds.get(Math.floorMod(w.m_19879_(), beds.size()));
            }
            BlockPos in = Indoors.floor(level, l, c.flatY());
            if (in != null) return in;
            // Fallback: ground level just past the middle of the lot's z extent.
            BlockPos ground = levelPost(level, c, l.cx(), l.cz() + l.d() / 2 + 1);
            if (ground != null) return ground;
        }
        // With no lot found, one of 16 directions around the centre is used, at most 8 blocks out
        // (a quarter of the radius for small cities).
        double a = w.m_19879_() % 16 * (Math.PI / 8);
        int hx = center.m_123341_() + (int) Math.round(Math.cos(a) * Math.min(8, radius / 4));
        int hz = center.m_123343_() + (int) Math.round(Math.sin(a) * Math.min(8, radius / 4));
        return new BlockPos(hx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, hx, hz), hz);
    }

    /** Расстояние между секторами по кругу, 0..6. */
    private static int sectorGap(int a, int b) {
        // Example: sectors 11 and 1 give floorMod 10, and min(10, 2) is 2.
        int d = Math.floorMod(a - b, SECTORS);
        return Math.min(d, SECTORS - d);
    }

    /** Поверхность в загруженной колонке на уровне города, иначе null. */
    @Nullable
    private static BlockPos levelPost(ServerLevel level, CitySites.City c, int x, int z) {
        if (!LoadedChunks.column(level, x, z)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Surfaces more than 1 block below or 4 above the city floor are rejected, which excludes
        // roofs and pits.
        if (y < c.flatY() - 1 || y > c.flatY() + 4) return null;
        return new BlockPos(x, y, z);
    }

    /**
     * Пост ополчения: первые шесть — у пролома или за воротами, остальные —
     * по сетке внутри города, у центра или у ворот.
     */
    private static BlockPos reservePost(ServerLevel level, CityPlan plan, CitySites.City c,
                                        BlockPos center, int radius, int idx, String key) {
        // Indexes 0–5 first try a breach, then a gate. Higher indexes go straight to the ground
        // grid.
        if (idx < 6) {
            BlockPos breach = wallBreach(level, plan, center, radius);
            if (breach != null) {
                // Six tries around the breach, 1.05 rad apart, at 2–5 blocks. Each must lie inside
                // the city circle and on a level post.
                for (int k = 0; k < 6; k++) {
                    double a = (idx + k) * 1.05;
                    int x = breach.m_123341_() + (int) Math.round(Math.cos(a) * (2 + (idx + k) % 4));
                    int z = breach.m_123343_() + (int) Math.round(Math.sin(a) * (2 + (idx + k) % 4));
                    // The city-circle test keeps militia on the inner side of a breach in the wall
                    // ring.
                    if (!inCircle(x, z, center, radius)) continue;
                    BlockPos p = levelPost(level, c, x, z);
                    if (p != null) return p;
                }
                return new BlockPos(breach.m_123341_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        breach.m_123341_(), breach.m_123343_()), breach.m_123343_());
            }
            // With no breach, militia stand 3 blocks back along the gate direction. For example,
            // idx 0 at a single gate gets offset -1 and stands 2 blocks to the side.
            if (!plan.gates.isEmpty()) {
                CityPlan.Gate g = plan.gates.get(idx % plan.gates.size());
                int gx = g.x() - g.dir().m_122429_() * 3;
                int gz = g.z() - g.dir().m_122431_() * 3;
                // off cycles through -1, 0 and 1 as idx grows past the gate count, spreading up to
                // three mobs per gate 2 blocks apart sideways.
                int off = (idx / Math.max(1, plan.gates.size())) % 3 - 1;
                gx += g.dir().m_122431_() * off * 2;
                gz -= g.dir().m_122429_() * off * 2;
                return new BlockPos(gx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz), gz);
            }
        }
        // The grid index wraps, so any idx maps to some cell.
        List<BlockPos> grid = groundGrid(level, plan, c, center, radius, key);
        if (!grid.isEmpty()) return grid.get(idx % grid.size());
        // Without grid cells, eight directions around the centre are tried, at most 10 blocks out
        // (a third of the radius for small cities).
        for (int k = 0; k < 8; k++) {
            double a = (Math.PI * 2 * (idx + k)) / 8;
            int x = center.m_123341_() + (int) Math.round(Math.cos(a) * Math.min(10, radius / 3));
            int z = center.m_123343_() + (int) Math.round(Math.sin(a) * Math.min(10, radius / 3));
            BlockPos p = levelPost(level, c, x, z);
            if (p != null) return p;
        }
        if (!plan.gates.isEmpty()) {
            CityPlan.Gate g = plan.gates.get(idx % plan.gates.size());
            int gx = g.x() - g.dir().m_122429_() * 4;
            int gz = g.z() - g.dir().m_122431_() * 4;
            return new BlockPos(gx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz), gz);
        }
        // Final fallback: one block above the city floor at the centre.
        return new BlockPos(center.m_123341_(), c.flatY() + 1, center.m_123343_());
    }

    /* Сетка наземных постов внутри города, с кэшем по ключу города. */
    private static final Map<String, List<BlockPos>> GROUND_GRID = new HashMap<>();
    private static final Map<String, Long> GROUND_GRID_AT = new HashMap<>();
    /**
     * How long in game ticks a cached ground grid is reused.
     */
    private static final long GROUND_GRID_TTL = 600;

    private static final int GROUND_CELL = 10;

    private static final int SORTIE_UNDER_ASSAULT = 3;

    private static final double ARCHER_RANGE = 60;

    private static final int MELEE_GUARD_R = 10;
    private static final int MELEE_ATTACK_R = 20;

    private static List<BlockPos> groundGrid(ServerLevel level, CityPlan plan, CitySites.City c,
                                             BlockPos center, int radius, String key) {
        long now = level.m_46467_();
        List<BlockPos> cached = GROUND_GRID.get(key);
        // Cache entries older than 600 ticks are rebuilt. With no stored time the default is 0, so
        // the age is counted from game time 0.
        if (cached != null && now - GROUND_GRID_AT.getOrDefault(key, 0L) < GROUND_GRID_TTL) return cached;
        List<BlockPos> out = new ArrayList<>();
        // Grid of 10-block cells over the city's bounding square. Only yard, street and plaza
        // cells that are level and valid posts are kept.
        for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x += GROUND_CELL) {
            for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z += GROUND_CELL) {
                CityPlan.Zone zone = plan.zoneAt(x, z);
                if (zone != CityPlan.Zone.YARD && zone != CityPlan.Zone.STREET && zone != CityPlan.Zone.PLAZA) continue;
                if (plan.lotAt(x, z) != null) continue; // на участках постов не ставим
                BlockPos p = levelPost(level, c, x, z);
                if (p != null && SiegeCrewGoal.postValid(level, p)) out.add(p);
            }
        }
        GROUND_GRID.put(key, out); // пустой список тоже кэшируется
        GROUND_GRID_AT.put(key, now);
        return out;
    }

    @Nullable
    private static BlockPos wallBreach(ServerLevel level, CityPlan plan, BlockPos center, int radius) {
        // Returns the first matching position from PhantomIndex, not the nearest. The squared 3D
        // distance limit is radius+6.
        for (BlockPos p : PhantomIndex.near(center, radius + 6)) {
            if (p.m_123331_(center) > (double) (radius + 6) * (radius + 6)) continue;
            CityPlan.Zone zone = plan.zoneAt(p.m_123341_(), p.m_123343_());
            if (zone != CityPlan.Zone.WALL && zone != CityPlan.Zone.TOWER && zone != CityPlan.Zone.GATE) continue;
            return p;
        }
        return null;
    }

    /** Все разрушенные блоки стены, башен и ворот. */
    public static List<BlockPos> wallBreaches(ServerLevel level, CityPlan plan, BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>();
        // Same filter as wallBreach, but every match is collected. Zone checks use x and z only,
        // so any height of the wall column counts.
        for (BlockPos p : PhantomIndex.near(center, radius + 6)) {
            if (p.m_123331_(center) > (double) (radius + 6) * (radius + 6)) continue;
            CityPlan.Zone zone = plan.zoneAt(p.m_123341_(), p.m_123343_());
            if (zone != CityPlan.Zone.WALL && zone != CityPlan.Zone.TOWER && zone != CityPlan.Zone.GATE) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * Horizontal circle test with long arithmetic so large radii do not overflow.
     */
    private static boolean inCircle(int x, int z, BlockPos center, int radius) {
        long dx = x - center.m_123341_();
        long dz = z - center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /** Арбалет из инвентаря или фракционный; прежнее оружие запоминается. */
    private static void armCrossbow(KenshiMobBase m) {
        // A mob already holding a crossbow is left alone.
        if (m.m_21205_().m_41720_() instanceof CrossbowItem) return;
        if (!WeaponArm.canHoldMain(m)) return; // нечем держать
        SimpleContainer inv = m.getPersonalInventory();
        // The first crossbow in the personal inventory is moved to the hand and one item is taken
        // from that slot.
        ItemStack bow = ItemStack.f_41583_;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41720_() instanceof CrossbowItem) {
                bow = st.m_41777_();
                inv.m_7407_(i, 1);
                break;
            }
        }
        if (bow.m_41619_()) {
            // With no crossbow carried, a faction crossbow is made only if the mob may conjure
            // items.
            if (!m.mayConjureItems()) return;
            bow = FactionCrossbows.stack(m.getFactionId(), m.m_217043_());
        }
        ItemStack held = m.m_21205_().m_41777_();
        // The weapon in hand is saved only when no pre-siege weapon is stored yet, so repeated
        // calls keep the first one saved.
        if (!held.m_41619_() && m.siege().preSiegeWeapon().m_41619_()) m.siege().preSiegeWeapon(held);
        m.m_8061_(EquipmentSlot.MAINHAND, bow);
    }

    /** Меч или топор безоружному: из инвентаря, иначе фракционное оружие. */
    private static void armMilitia(KenshiMobBase m) {
        // Only empty-handed mobs are armed; a mob already holding something keeps it.
        if (!m.m_21205_().m_41619_()) return;
        if (!WeaponArm.canHoldMain(m)) return; // нечем держать
        SimpleContainer inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41720_() instanceof SwordItem || st.m_41720_() instanceof AxeItem) {
                m.m_8061_(EquipmentSlot.MAINHAND, st.m_41777_());
                inv.m_7407_(i, 1);
                return;
            }
        }
        // With no sword or axe carried, a faction melee weapon is created, but only if the mob may
        // conjure items.
        if (!m.mayConjureItems()) return;
        m.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(m.getFactionId(), m.m_217043_()));
    }

    /**
     * После осады: арбалет в инвентарь, в руку — прежнее оружие или меч/топор
     * из инвентаря. Без арбалета в руке возвращается убранное оружие.
     */
    private static void armMelee(KenshiMobBase m) {
        // Mobs not holding a crossbow just reclaim their stowed weapon.
        if (!(m.m_21205_().m_41720_() instanceof CrossbowItem)) {
            m.reclaimStowedWeapon();
            return;
        }
        ItemStack crossbow = m.m_21205_().m_41777_();
        // The stored pre-siege weapon is taken and cleared first; the inventory is searched only
        // when none was stored.
        ItemStack melee = m.siege().preSiegeWeapon();
        m.siege().preSiegeWeapon(ItemStack.f_41583_);
        if (melee == null || melee.m_41619_()) {
            SimpleContainer inv = m.getPersonalInventory();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack st = inv.m_8020_(i);
                if (st.m_41720_() instanceof SwordItem || st.m_41720_() instanceof AxeItem) {
                    melee = st.m_41777_();
                    inv.m_7407_(i, 1);
                    break;
                }
            }
        }
        // With no melee weapon found, the crossbow stays in hand.
        if (melee == null || melee.m_41619_()) return;
        if (!WeaponArm.canHoldMain(m)) { // нечем держать — оружие остаётся отложенным
            m.siege().preSiegeWeapon(melee);
            return;
        }
        // The crossbow goes back into the personal inventory before the melee weapon is equipped.
        m.getPersonalInventory().m_19173_(crossbow);
        m.m_8061_(EquipmentSlot.MAINHAND, melee);
    }

    /* Зубцы стены для постовых, с кэшем по ключу города. */
    private static final Map<String, List<BlockPos>> CREST = new HashMap<>();
    private static final Map<String, Long> CREST_AT = new HashMap<>();
    private static final long CREST_TTL = 600;
    private static final int QUARTER = 12;

    private static final int FRONT_GAP = 6;

    /**
     * Обход по кругу с шагом 0.02 рад: на каждом луче берётся последняя
     * свободная клетка над стеной (или пост стражи) с опорой снизу; соседние
     * зубцы не ближе POST_SPACING.
     */
    private static List<BlockPos> crestSlots(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, int radius, String key) {
        // Cached slots are reused for 600 ticks; a standDown removes the city's entry early.
        long now = level.m_46467_();
        List<BlockPos> cached = CREST.get(key);
        if (cached != null && now - CREST_AT.getOrDefault(key, 0L) < CREST_TTL) return cached;
        List<BlockPos> out = new ArrayList<>();
        BlockPos last = null;
        // Rays every 0.02 rad, about 315 around the circle.
        for (double a = 0; a < Math.PI * 2; a += 0.02) {
            BlockPos pick = null;
            boolean seenWall = false;
            // Each ray walks outward from 20 blocks inside the radius (at least 4 from the centre)
            // to 8 blocks past it.
            for (int d = Math.max(4, radius - 20); d <= radius + 8; d++) {
                int x = center.m_123341_() + (int) Math.round(Math.cos(a) * d);
                int z = center.m_123343_() + (int) Math.round(Math.sin(a) * d);
                CityPlan.Zone zone = plan.zoneAt(x, z);
                if (zone == CityPlan.Zone.WALL || zone == CityPlan.Zone.TOWER) {
                    seenWall = true;
                    int top = c.flatY() + CityPlan.wallH(c) + 1;
                    BlockPos p = new BlockPos(x, top, z);
                    BlockState state = level.m_8055_(p);
                    // A guard-post marker block counts as open like air.
                    boolean marker = state.m_60734_() instanceof CityMarkerBlock cmb
                            && cmb.markerType == MarkerType.GUARD_POST;
                    // Later cells replace earlier ones, so each ray keeps the outermost open cell
                    // on the wall top that has a non-air block beneath it.
                    if (!(state.m_60795_() || marker) || level.m_8055_(p.m_7495_()).m_60795_()) continue;
                    pick = p;
                } else if (seenWall) {
                    break; // стена пройдена
                }
            }
            if (pick == null) continue;
            // Spacing is checked only against the slot added just before, so posts stay at least 3
            // blocks apart along the walk.
            if (last != null && last.m_123331_(pick) < (double) POST_SPACING * POST_SPACING) continue;
            out.add(pick);
            last = pick;
        }
        CREST.put(key, out);
        CREST_AT.put(key, now);
        return out;
    }

    /** Бегство гарнизона: все жители города бегут прочь от лагеря осаждающих. */
    private static void rout(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, String key) {
        Campaign siege = Besieged.near(level, center, 160);
        // Without a known camp, the camp is assumed 120 blocks east of the centre (+x), so the
        // city flees west.
        BlockPos camp = siege != null && siege.camp != null ? siege.camp.center() : center.m_7918_(120, 0, 0);
        // Angle from the camp through the city centre: the direction pointing away from the camp.
        double away = Math.atan2(center.m_123343_() - camp.m_123343_(), center.m_123341_() - camp.m_123341_());
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 60, 40, c.radius() + 60),
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome()))) {
            TurretCrews.release(m);
            m.siege().guardCenter(null);
            m.siege().noFight(true);
            m.siege().medic(false);
            m.siege().role(SiegeRole.FLEE);
            m.siege().sector(-1);
            m.m_6710_(null);
            // Spread is (id mod 7 − 3)×0.07 rad, so fleeing mobs fan out up to ±0.21 rad. All of
            // them aim 75 blocks past the city edge.
            double spread = ((m.m_19879_() % 7) - 3) * 0.07;
            int fx = center.m_123341_() + (int) Math.round(Math.cos(away + spread) * (c.radius() + 75));
            int fz = center.m_123343_() + (int) Math.round(Math.sin(away + spread) * (c.radius() + 75));
            m.siege().holdPos(new BlockPos(fx, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz), fz));
        }
    }

    private static final Map<String, Integer> FRONT = new ConcurrentHashMap<>();
    private static final int KEEP_RING_SLOTS = 8;
    private static final int REPAIR_MIN = 6;
    private static final int REPAIR_PER_TARGET = 3;
    private static final int REPAIR_TARGET_CAP = 64;

    /**
     * Sends a bold gold translated message with the city name to every player in this level.
     */
    private static void announce(ServerLevel level, String key, String cityName) {
        MutableComponent msg = Component.m_237110_(key, new Object[] { cityName })
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer p : level.m_6907_()) p.m_5661_(msg, false);
    }

    /** Мирная вахта: около трети стражи стоит на стенах. */
    private static void peacetimeSentries(ServerLevel level, CitySites.City c, BlockPos center, String key) {
        // Runs only for town layouts, and only on calls allowed by a 5-call cadence.
        if (!CityLook.townLayout(c)) return;
        if (!due(level, 5)) return;
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        List<KenshiMobBase> guards = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 40, 40.0, c.radius() + 40),
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome()) && mob.brain().guardSlot() < 300);
        if (guards.isEmpty()) return;
        // Target number of sentries is a third of the guards, at least one. For example, 10 guards
        // want 3 and 2 guards want 1.
        int want = Math.max(1, guards.size() / 3);
        int have = 0;
        for (KenshiMobBase m : guards) {
            if (m.siege().role() == SiegeRole.WALL_SENTRY) have++;
        }
        for (KenshiMobBase m : guards) {
            if (m.siege().role() == SiegeRole.WALL_SENTRY) {
                maintainWallSentry(level, plan, c, center, c.radius(), key, m, guards);
                continue;
            }
            // Only idle guards are recruited: no role, no move order, not riding, not in a medical
            // bed and not carrying a wounded mob. Existing sentries above the target are never
            // demoted.
            if (have < want && m.siege().role() == SiegeRole.NONE && m.siege().moveToId() < 0 && !m.m_20159_()
                    && m.medRestBed == null && !MedevacDirector.isCarrier(m.m_20148_())) {
                m.siege().role(SiegeRole.WALL_SENTRY);
                m.siege().sector(pickSector(guards, m, center));
                maintainWallSentry(level, plan, c, center, c.radius(), key, m, guards);
                have++;
            }
        }
    }

    /** Блоки, до которых ремонтники не смогли добраться. */
    private static final Set<Long> REPAIR_UNREACHABLE = ConcurrentHashMap.newKeySet();
    /**
     * Seconds of stalling after which a repair target is marked unreachable.
     */
    private static final int REPAIR_UNREACHABLE_SEC = 30;

    /**
     * Stores the packed position. Only clearAll removes entries from this set.
     */
    public static void markRepairUnreachable(BlockPos p) {
        REPAIR_UNREACHABLE.add(p.m_121878_());
    }

    /**
     * Мирный ремонт: жители и до половины стражи латают разрушенные блоки,
     * начиная с нижних, не больше REPAIR_PER_TARGET на блок.
     */
    private static void repairCity(ServerLevel level, CitySites.City c, BlockPos center, String key, CityPlan plan) {
        // Repair runs on calls allowed by a 2-call cadence, and the phantom search reaches 16
        // blocks past the radius.
        if (!due(level, 2)) return;
        int repairR = c.radius() + 16;
        long r2 = (long) repairR * repairR;
        List<BlockPos> targets = new ArrayList<>();
        for (BlockPos p : PhantomIndex.near(center, repairR)) {
            // The bound uses squared 3D distance to the city centre, so height counts as well.
            if (REPAIR_UNREACHABLE.contains(p.m_121878_()) || p.m_123331_(center) > r2) continue;
            targets.add(p);
        }
        // Lowest blocks first, so walls are rebuilt from the ground up, and at most 64 targets are
        // kept.
        targets.sort(Comparator.comparingInt(Vec3i::m_123342_));
        if (targets.size() > REPAIR_TARGET_CAP) targets = new ArrayList<>(targets.subList(0, REPAIR_TARGET_CAP));
        // Candidates are home mobs below slot 600 that are not sentries or traders, not in bed and
        // not carrying the wounded.
        List<KenshiMobBase> civs = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 30, 40.0, c.radius() + 30),
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome()) && mob.medRestBed == null
                        && mob.siege().role() != SiegeRole.WALL_SENTRY && mob.brain().guardSlot() < 600
                        && mob.brain().role() != BehaviorRole.TRADER && !MedevacDirector.isCarrier(mob.m_20148_()));
        if (targets.isEmpty()) {
            for (KenshiMobBase m : civs) {
                if (m.siege().role() == SiegeRole.REPAIR) {
                    m.siege().role(SiegeRole.NONE);
                    m.siege().holdPos(null);
                }
            }
            return;
        }
        // crewCap is at least 6 and never below the number of candidates, so in practice the size
        // of the crew is limited by target load, not by the cap.
        int crewCap = Math.max(REPAIR_MIN, civs.size());
        int totalGuards = level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 40, 40.0, c.radius() + 40),
                mob -> mob.m_6084_() && !mob.isDown() && key.equals(mob.brain().guardHome()) && mob.brain().guardSlot() < 300)
                .size();
        // Guards (slot below 300) may fill at most half of all guards in the crew. For example, 5
        // guards allow 2.
        int guardRepairCap = totalGuards / 2;
        int crew = 0;
        int guardsInCrew = 0;
        Map<BlockPos, Integer> load = new HashMap<>();
        for (KenshiMobBase m : civs) {
            if (m.siege().role() == SiegeRole.REPAIR && m.siege().holdPos() != null) {
                // The first pass counts existing repairers per target. Anyone beyond 3 on one
                // block is stood down and its navigation stopped.
                if (load.getOrDefault(m.siege().holdPos(), 0) >= REPAIR_PER_TARGET) {
                    m.siege().role(SiegeRole.NONE);
                    m.siege().holdPos(null);
                    m.m_21573_().m_26573_();
                    continue;
                }
                crew++;
                if (m.brain().guardSlot() < 300) guardsInCrew++;
                load.merge(m.siege().holdPos(), 1, Integer::sum);
            }
        }
        for (KenshiMobBase m : civs) {
            BlockPos cur = m.siege().role() == SiegeRole.REPAIR ? m.siege().holdPos() : null;
            // A target whose block is no longer a phantom has been restored by someone; the
            // repairer is freed and the counts adjusted.
            if (cur != null && !Ruin.isPhantom(level.m_8055_(cur))) {
                /* Блок уже восстановлен. */
                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
                load.merge(cur, -1, Integer::sum);
                crew--;
                if (m.brain().guardSlot() < 300) guardsInCrew--;
                cur = null;
            }
            if (cur == null) {
                // Mobs with another siege role, or arriving when the crew is full, are skipped.
                if ((m.siege().role() != SiegeRole.NONE && m.siege().role() != SiegeRole.REPAIR) || crew >= crewCap) continue;
                boolean isGuard = m.brain().guardSlot() < 300;
                if (isGuard && guardsInCrew >= guardRepairCap) continue;
                // The least-loaded target wins, and ties go to the lower block because of the
                // sort.
                BlockPos pick = targets.get(0);
                int bestLoad = Integer.MAX_VALUE;
                for (BlockPos t : targets) {
                    int l = load.getOrDefault(t, 0);
                    if (l < bestLoad) { bestLoad = l; pick = t; }
                }
                // When every target already has 3 repairers, no new one is assigned.
                if (bestLoad >= REPAIR_PER_TARGET) continue;
                cur = pick;
                load.merge(cur, 1, Integer::sum);
                m.siege().role(SiegeRole.REPAIR);
                m.siege().holdPos(cur);
                crew++;
                if (isGuard) guardsInCrew++;
            }
            // A mob stalled for 30 seconds marks its target unreachable, drops it and has its
            // stall counter reset.
            if (m.stallSec >= REPAIR_UNREACHABLE_SEC) {
                REPAIR_UNREACHABLE.add(cur.m_121878_());
                m.siege().role(SiegeRole.NONE);
                m.siege().holdPos(null);
                m.stallSec = 0;
                continue;
            }
            BlockPos target = cur;
            // Any other living entity standing in the target block stops the restore, so mobs do
            // not get stuck inside it.
            boolean occupied = !level.m_6443_(LivingEntity.class, new AABB(target).m_82406_(0.2),
                    e -> e != m && e.m_6084_()).isEmpty();
            // Work happens within 5 blocks (squared 25) once every 10 of the mob's own ticks.
            if (m.m_20275_(cur.m_123341_() + 0.5, cur.m_123342_(), cur.m_123343_() + 0.5) < 25.0 && m.f_19797_ % 10 == 0
                    && !occupied) {
                m.swingAtStructure();
                boolean done = Ruin.restore(level, cur);
                /* Попутно — до четырёх соседних блоков. */
                int extra = 0;
                // The bonus restores use phantoms within 6 blocks of the worker, skipping
                // unreachable and occupied ones.
                for (BlockPos t : PhantomIndex.near(m.m_20183_(), 6)) {
                    if (extra >= 4) break;
                    if (!t.equals(cur) && t.m_123331_(m.m_20183_()) <= 36.0
                            && !REPAIR_UNREACHABLE.contains(t.m_121878_())
                            && level.m_6443_(LivingEntity.class, new AABB(t).m_82406_(0.2),
                                    e -> e.m_6084_()).isEmpty()
                            && Ruin.restore(level, t)) {
                        extra++;
                    }
                }
                if (done) {
                    m.siege().role(SiegeRole.NONE);
                    m.siege().holdPos(null);
                }
            }
        }
    }

    /** Застрявших в блоках жителей переносит на площадь. */
    private static void rescueStuck(ServerLevel level, CityPlan plan, CitySites.City c, BlockPos center, String key) {
        // Runs on calls allowed by a 5-call cadence, and only for home mobs that are not in bed
        // and not riding.
        if (!due(level, 5)) return;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 20, 40.0, c.radius() + 20),
                mob -> mob.m_6084_() && key.equals(mob.brain().guardHome()) && mob.medRestBed == null && !mob.m_20159_())) {
            if (!m.m_5830_()) continue;
            int x = plan.plazaX;
            int z = plan.plazaZ;
            // If the plaza column is not loaded, the whole pass stops rather than checking the
            // other mobs.
            if (!LoadedChunks.column(level, x, z)) return;
            BlockPos p = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            m.m_6021_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            m.m_21573_().m_26573_();
            AlviDor.LOGGER.info("[City] {}: горожанин {} задыхался в блоках — возвращён на площадь",
                    c.name(), m.m_7755_().getString());
        }
    }

    /**
     * Horizontal circle test of a mob's block position, with long arithmetic.
     */
    private static boolean inside(KenshiMobBase m, BlockPos center, int radius) {
        long dx = m.m_146903_() - center.m_123341_();
        long dz = m.m_146907_() - center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * Reserve tuning: the first wave size and the number kept at mobilization are this share of
     * the pool, up to two waves run, a wave starts at half losses, ten neutrals stay, and at most
     * two reserves spawn per call.
     */
    private static final double POOL_FIRST_SHARE = 1.0;
    private static final int POOL_WAVES_MAX = 2;
    private static final double POOL_LOSS_TRIGGER = 0.5;
    private static final int NEUTRAL_CAP = 10;
    private static final int RELEASE_PER_TICK = 2;

    /**
     * Первая тревога: чужаки без хозяина стираются, лишние нейтралы и
     * резерв стражи сохраняются в NBT и убираются из мира.
     * Слоты: до 300 — стража, 300..399 — жители, 400..499 — нейтралы,
     * от 500 — чужие.
     */
    private static void mobilizeForSiege(ServerLevel level, CitySites.City c, BlockPos center, String key,
                                         CityDefenseData.Rec rec) {
        // Mobs of the besieging faction are ignored throughout.
        FactionId besieger = Besieged.faction(level, center);
        List<KenshiMobBase> guards = new ArrayList<>();
        List<KenshiMobBase> citizens = new ArrayList<>();
        List<KenshiMobBase> foreign = new ArrayList<>();
        List<KenshiMobBase> neutralExcess = new ArrayList<>();
        int neutralKept = 0;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(center).m_82377_(c.radius() + 90, 40.0, c.radius() + 90), mob -> mob.m_6084_() && !mob.isDown())) {
            if (besieger != null && m.getFactionId() == besieger) continue;
            if (key.equals(m.brain().guardHome())) {
                // Worked split: slot 250 is a guard, 350 a citizen, 450 a neutral, and 550
                // foreign.
                int slot = m.brain().guardSlot();
                if (slot >= 500) {
                    foreign.add(m);
                    continue;
                }
                if (slot >= 400) {
                    if (neutralKept < NEUTRAL_CAP) {
                        neutralKept++;
                        continue;
                    }
                    neutralExcess.add(m);
                    continue;
                }
                if (slot >= 300) {
                    citizens.add(m);
                    continue;
                }
                guards.add(m);
                continue;
            }
            // Non-home mobs with no owner count as foreign; owned ones are left alone.
            if (m.getOwnerUUID().isEmpty()) foreign.add(m);
        }
        // Foreign mobs are removed outright with no saved copy.
        for (KenshiMobBase m : foreign) m.m_146870_();
        // Neutrals past the first ten are written to tags, kept in the record and removed from the
        // world until restoreReservePool brings them back.
        for (KenshiMobBase m : neutralExcess) {
            CompoundTag nbt = new CompoundTag();
            m.m_20223_(nbt);
            rec.hiddenNeutrals.add(nbt);
            m.m_146870_();
        }
        if (!guards.isEmpty()) {
            // Guards are ordered strongest first, so any reserve would hold the weakest.
            guards.sort(Comparator.comparingDouble(KenshiMobBase::combatPower).reversed());
            // With the share at 1.0, keep equals the number of guards. For example, 7 guards keep
            // 7, nothing is stored, and poolTotal is set back to 0.
            int keep = Math.max(1, (int) Math.ceil(guards.size() * POOL_FIRST_SHARE));
            rec.poolTotal = guards.size();
            rec.poolCommitted = Math.min(keep, guards.size());
            rec.poolReleases = 0;
            if (keep >= guards.size()) rec.poolTotal = 0;
            for (int i = keep; i < guards.size(); i++) {
                KenshiMobBase m = guards.get(i);
                CompoundTag nbt = new CompoundTag();
                m.m_20223_(nbt);
                rec.reservePool.add(nbt);
                m.m_146870_();
            }
        }
        AlviDor.LOGGER.info("[Siege] {}: мобилизация — гарнизон {} в бою/{} в резерве, {} жителей на месте, {} чужаков стёрто",
                c.name(), rec.poolCommitted, rec.reservePool.size(), citizens.size(), foreign.size());
    }

    /**
     * Выпускает резерв волнами, когда живой гарнизон падает до доли
     * POOL_LOSS_TRIGGER от введённого; последняя волна — весь остаток.
     * За вызов появляется не больше RELEASE_PER_TICK бойцов.
     */
    public static void releaseReserveWave(ServerLevel level, BlockPos center,
                                          CityDefenseData.Rec rec, int liveGarrison) {
        // A new wave starts only when no wave is in progress, fewer than two waves have run, and
        // the live garrison has fallen to half of the committed count.
        if (rec.poolReleasing == 0) {
            if (rec.poolReleases >= POOL_WAVES_MAX) return;
            // Example: with 10 committed, a wave starts once 5 or fewer are alive.
            if (rec.poolCommitted > 0 && liveGarrison > rec.poolCommitted * POOL_LOSS_TRIGGER) return;
            // The second and last wave releases the whole remaining pool. The first is capped by
            // poolTotal×1.0, and is at least 1 when the pool is not empty.
            boolean finalWave = rec.poolReleases == POOL_WAVES_MAX - 1;
            rec.poolReleasing = finalWave ? rec.reservePool.size()
                    : Math.min(rec.reservePool.size(),
                    Math.max(1, (int) Math.ceil(rec.poolTotal * POOL_FIRST_SHARE)));
            rec.poolReleases++;
            if (rec.poolReleasing == 0) return;
            AlviDor.LOGGER.info("[Siege] резерв города: волна {} начата — {} бойцов подтянутся постепенно",
                    rec.poolReleases, rec.poolReleasing);
        }
        // At most two stored mobs come back per call. poolCommitted counts only those that
        // actually spawned, but the pending count drops by the full chunk.
        int chunk = Math.min(RELEASE_PER_TICK, rec.poolReleasing);
        int released = 0;
        while (released < chunk && !rec.reservePool.isEmpty()) {
            CompoundTag nbt = rec.reservePool.remove(0);
            if (unfoldOne(level, center, nbt) != null) released++;
        }
        rec.poolCommitted += released;
        rec.poolReleasing = Math.max(0, rec.poolReleasing - chunk);
    }

    /** Возвращает в мир весь сохранённый резерв и скрытых нейтралов. */
    private static void restoreReservePool(ServerLevel level, BlockPos center, CityDefenseData.Rec rec) {
        // Every stored guard and neutral is brought back, even those whose tags fail to load, and
        // then all counters are reset.
        for (CompoundTag nbt : rec.reservePool) unfoldOne(level, center, nbt);
        for (CompoundTag nbt : rec.hiddenNeutrals) unfoldOne(level, center, nbt);
        rec.reservePool.clear();
        rec.hiddenNeutrals.clear();
        rec.poolTotal = 0;
        rec.poolCommitted = 0;
        rec.poolReleases = 0;
        rec.poolReleasing = 0;
    }

    /** Восстанавливает сохранённого моба; далее 200 блоков от центра — переносит в центр. */
    @Nullable
    private static KenshiMobBase unfoldOne(ServerLevel level, BlockPos center, CompoundTag nbt) {
        // Tags that do not load as a KenshiMobBase give null and no entity is added.
        Entity loaded = EntityType.m_20645_(nbt, level, e -> e);
        if (loaded instanceof KenshiMobBase m) {
            // Mobs stored more than 200 blocks (squared 40000) from the centre reappear at the
            // centre of the centre block.
            if (m.m_20183_().m_123331_(center) > 200 * 200) {
                Vec3 p = Vec3.m_82512_(center);
                m.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            }
            m.m_21530_();
            level.m_7967_(m);
            return m;
        }
        return null;
    }

    /**
     * Nearest by squared distance; returns null for an empty list.
     */
    private static LivingEntity nearestLiving(List<LivingEntity> list, KenshiMobBase from) {
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            double d = e.m_20280_(from);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Same nearest search for KenshiMobBase lists; null when the list is empty.
     */
    private static KenshiMobBase nearest(List<KenshiMobBase> list, KenshiMobBase from) {
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (KenshiMobBase m : list) {
            double d = m.m_20280_(from);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }
}
