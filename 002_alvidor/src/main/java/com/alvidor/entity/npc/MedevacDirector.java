/*
 * Moves downed NPCs around the cities near players: its own faction's fallen go to free beds, and
 * downed hostile ones inside the walls go to free jail cages. tick finds each city near a player
 * once per call and passes it to handle. handle first advances every running carry: it walks the
 * carrier to the body, mounts the body, walks it to the target, and either drops it on the bed or
 * imprisons it. It then gives new jobs to carriers, foes first. The static maps hold carrier→body
 * pairs, body→target reservations, a retry cooldown and the bed and reachability caches.
 * freeBedNear, freeBedAround and bedFree let other code find beds while honouring the same
 * reservations.
 */
package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.guard.CityGuardDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.siege.Besieged;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingGraph;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Носильщики города: павших своих уносят на свободные кровати нужной марки, побеждённых
 * враждебных — в свободные клетки тюрьмы. При осаде своих не уносят.
 */
public final class MedevacDirector {

    public static final int TICK_INTERVAL = 20;

    /** носильщик → унесённый. */
    private static final Map<UUID, UUID> CARRY = new HashMap<>();

    /** унесённый → назначенная ему кровать. */
    private static final Map<UUID, BlockPos> BED_FOR = new HashMap<>();

    /**
     * Bed-head lists per string key, read and written only by areaBeds (keys look like
     * "owner:<uuid>"), with medical and repair beds ahead of plain ones.
     */
    private static final Map<String, List<BlockPos>> BEDS = new HashMap<>();
    /**
     * Game tick at which each BEDS entry was scanned.
     */
    private static final Map<String, Long> BEDS_AT = new HashMap<>();
    /**
     * A BEDS entry at least 600 ticks old is rescanned on the next request.
     */
    private static final long BEDS_TTL = 600L;

    /** позиция·цель → {тик истечения, достижимость}. */
    private static final Map<String, long[]> REACH = new HashMap<>();
    /**
     * A stored reachability answer is reused for 160 ticks after it was written; after that the
     * probe runs again.
     */
    private static final long REACH_TTL = 160L;
    /** Павший без носильщика: следующая попытка не раньше этого тика. */
    private static final Map<UUID, Long> RETRY_AT = new HashMap<>();
    /**
     * A body that got no carrier is skipped for this many ticks, so the candidate search and path
     * probes are not rerun on every call.
     */
    private static final long RETRY_COOLDOWN = 100L;

    /**
     * Cap on carries across all cities at once, because CARRY is shared; both assignment loops and
     * pickCarrier check it.
     */
    private static final int MAX_CARRIERS = 6;
    /** Сколько кандидатов проверять на достижимость. */
    private static final int REACHABILITY_CHECKS = 4;

    private MedevacDirector() {
    }

    /**
     * Drops every carry, reservation, cooldown and cache, but does not touch the entities: unlike
     * release, it leaves carriers' move and hold orders and passengers as they are.
     */
    public static void clearAll() {
        CARRY.clear();
        BED_FOR.clear();
        BEDS.clear();
        BEDS_AT.clear();
        REACH.clear();
        RETRY_AT.clear();
    }

    /** Носильщик сейчас кого-то тащит. */
    public static boolean isCarrier(UUID id) {
        return CARRY.containsKey(id);
    }

    /**
     * Does nothing unless the continents mode is on, a biome source is active and m_6907_ is
     * non-empty.
     */
    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) {
            return;
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || level.m_6907_().isEmpty()) {
            return;
        }
        // Expired cooldowns are pruned here; handle also compares each entry against the current
        // tick, so this only limits the map's size.
        RETRY_AT.values().removeIf(at -> at <= level.m_46467_());
        // Built fresh on each call from the active source's seed offset and island scale, and used
        // only to locate cities near each player.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Каждый город рядом с игроками — один раз за тик.
        Set<String> handled = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            for (CitySites.City c : CitySites.nearby(level.m_7328_(),
                    p.m_146903_(), p.m_146907_(), tdf)) {
                // A city near two players would otherwise be handled twice in one call, advancing
                // its carries and assigning carriers twice.
                if (handled.add(Settlement.key(c))) {
                    handle(level, c);
                }
            }
        }
    }

    /**
     * Collects bodies and foes in the city box, advances existing carries, then assigns new
     * carriers: foes to cages first, then own fallen to beds.
     */
    private static void handle(ServerLevel level, CitySites.City c) {
        FactionId fid = c.faction().toFactionId();
        // A city with no faction has nobody to act as carrier.
        if (fid == FactionId.NONE) {
            return;
        }
        String key = Settlement.key(c);
        BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
        // The box reaches 60 blocks past the city radius horizontally and 48 vertically; for
        // example, radius 40 gives a half-width of 100. Bodies, foes and carriers are all searched
        // only inside it.
        AABB box = new AABB(center).m_82377_(c.radius() + 60, 48, c.radius() + 60);

        // Under siege the list of own fallen is empty, so only foes are carried. The city plan is
        // built so that mobs outside the walls are excluded.
        boolean siege = Besieged.under(level, center, 160);
        CityPlan plan = siege ? CityPlan.of(c, level.m_7328_()) : null;

        List<KenshiMobBase> down = siege ? List.of() : level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && m.isDown() && m.getFactionId() == fid && m.medRestBed == null
                        && !m.m_20159_() && !m.isImprisoned());
        // Павшие враждебные внутри города — кандидаты в клетки.
        FactionManager fm = FactionManager.get(level);
        // Squared horizontal radius plus a 12-block margin, compared against sqrDist. With radius
        // 50 it is 62² = 3844, so a foe at dx 60, dz 15 (3600 + 225 = 3825) counts as inside.
        long insideR = (long) (c.radius() + 12) * (c.radius() + 12);
        List<KenshiMobBase> foes = level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && m.isDown()
                        && m.getFactionId() != fid && m.getFactionId() != FactionId.NONE
                        && fm.areHostile(fid, m.getFactionId())
                        && m.medRestBed == null && !m.m_20159_() && !m.isImprisoned()
                        && sqrDist(m, center) <= insideR
                        && (plan == null || !plan.isOutsideWalls(m.m_146903_(), m.m_146907_())));

        // 0. Уже груз: довезён ли, не осел ли носильщик, ждёт ли его ещё кровать.
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(CARRY.entrySet())) {
            // The loop runs over a copy because release and delivery remove entries from CARRY
            // mid-loop. It covers every carry in the map, not only this city's.
            KenshiMobBase carrier = mob(level, e.getKey());
            KenshiMobBase body = mob(level, e.getValue());
            // Ends the carry if the carrier is gone, dead or down, if the body is gone or dead, or
            // if the body already lies on a bed.
            if (carrier == null || !carrier.m_6084_() || carrier.isDown()
                    || body == null || !body.m_6084_()
                    || body.medRestBed != null) {
                release(level, e.getKey(), e.getValue());
                continue;
            }
            BlockPos bed = BED_FOR.get(e.getValue());
            // The reserved target must still be a bed block or hold a cage block entity; if it was
            // broken, the carry is dropped.
            if (bed == null || !(isBed(level, bed) || level.m_7702_(bed) instanceof CageBlockEntity)) {
                release(level, e.getKey(), e.getValue());
                continue;
            }
            // The body is riding this carrier, so hold the carrier at the target. Once m_20275_ to
            // the target's centre is under 16, unload the body: into the cage, or onto the bed
            // 0.55 above its base with medRestBed set. medRestBed keeps the body out of later down
            // and foe lists.
            if (body.m_20202_() == carrier) {
                carrier.siege().holdPos(bed);
                if (carrier.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(),
                        bed.m_123343_() + 0.5) < 16) {
                    body.m_8127_();
                    if (level.m_7702_(bed) instanceof CageBlockEntity cage) {
                        cage.imprison(body, carrier);
                        cage.npcLock();
                    } else {
                        body.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55,
                                bed.m_123343_() + 0.5);
                        body.medRestBed = bed;
                    }
                    // Delivery clears the hold order and both map entries directly; release is not
                    // needed because the body has already dismounted.
                    carrier.siege().holdPos(null);
                    CARRY.remove(e.getKey());
                    BED_FOR.remove(e.getValue());
                }
                continue;
            }
            if (body.m_20159_()) {
                // Едет на ком-то другом.
                release(level, e.getKey(), e.getValue());
                continue;
            }
            if (!body.isDown()) {
                // Поднялся сам — нести не нужно.
                release(level, e.getKey(), e.getValue());
                continue;
            }
            // Close enough to the body: mount it on the carrier with the force flag, or log and
            // release if that fails. moveToId -1 clears the walk order, the same value
            // pickCarrier's moveToId() < 0 filter treats as free.
            if (carrier.m_20280_(body) < 6.0) {
                if (!body.m_7998_(carrier, true)) {
                    AlviDor.LOGGER.warn("[Medevac] не удалось поднять {} — отпускаю носильщика",
                            body.m_7755_().getString());
                    release(level, e.getKey(), e.getValue());
                    continue;
                }
                carrier.siege().moveToId(-1);
                carrier.siege().holdPos(bed);
            } else {
                // Still far away: clear the target so fighting does not pull the carrier off, then
                // walk to the body by its entity id.
                carrier.m_6710_(null);
                carrier.siege().moveToId(body.m_19879_());
            }
        }

        // Stage 0 has already run, so existing carries keep moving even when there is nothing new
        // to assign.
        if (down.isEmpty() && foes.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        // Cages need a city plan even when there is no siege; the siege plan is reused if one was
        // built.
        CityPlan cagePlan = plan != null ? plan : CityPlan.of(c, level.m_7328_());

        // 1. Сначала враги — в клетки.
        for (KenshiMobBase foe : foes) {
            // Foes are served before own fallen, so when the cap is near, prisoners take the free
            // carriers.
            if (CARRY.size() >= MAX_CARRIERS) {
                break;
            }
            // Skips a body another carrier already has, or one still in its retry cooldown.
            if (CARRY.containsValue(foe.m_20148_())
                    || RETRY_AT.getOrDefault(foe.m_20148_(), 0L) > now) {
                continue;
            }
            BlockPos cage = freeCage(level, c, cagePlan);
            if (cage == null) {
                // freeCage only gets more restricted as cages are reserved, so once it returns
                // null it stays null for the remaining foes.
                break; // свободных клеток нет
            }
            KenshiMobBase carrier = pickCarrier(level, box, fid, foe, cage, plan);
            if (carrier == null) {
                // No carrier could reach both the body and the target; wait RETRY_COOLDOWN ticks
                // before trying again.
                RETRY_AT.put(foe.m_20148_(), now + RETRY_COOLDOWN);
                continue;
            }
            // CARRY marks the carrier busy for pickCarrier, and BED_FOR reserves the target so
            // freeCage, freeBed and bedFree skip it.
            CARRY.put(carrier.m_20148_(), foe.m_20148_());
            BED_FOR.put(foe.m_20148_(), cage);
            carrier.m_6710_(null);
            carrier.siege().moveToId(foe.m_19879_());
        }

        // 2. Кровати и раненые свои.
        List<BlockPos> beds = cityBeds(level, c, key);
        for (KenshiMobBase body : down) {
            if (CARRY.size() >= MAX_CARRIERS || beds.isEmpty()) {
                break;
            }
            if (CARRY.containsValue(body.m_20148_())
                    || RETRY_AT.getOrDefault(body.m_20148_(), 0L) > now) {
                continue;
            }
            // Each body gets its own predicate: repair beds only for those a normal bed does not
            // fit.
            BlockPos bed = freeBed(level, beds, fitsFor(level, body));
            if (bed == null) {
                // continue rather than break: a later body may need the other bed kind, which
                // could still be free.
                continue; // подходящей свободной кровати нет
            }
            KenshiMobBase carrier = pickCarrier(level, box, fid, body, bed, plan);
            if (carrier == null) {
                RETRY_AT.put(body.m_20148_(), now + RETRY_COOLDOWN);
                continue;
            }
            CARRY.put(carrier.m_20148_(), body.m_20148_());
            BED_FOR.put(body.m_20148_(), bed);
            carrier.m_6710_(null);
            carrier.siege().moveToId(body.m_19879_());
        }

        // Size-triggered pruning of expired cooldown and reachability entries, so the maps do not
        // keep growing between calls.
        if (RETRY_AT.size() > 256) {
            RETRY_AT.values().removeIf(t -> t <= now);
        }
        if (REACH.size() > 512) {
            REACH.values().removeIf(v -> v[0] <= now);
        }
    }

    /**
     * Uses long arithmetic so that squaring a large coordinate gap cannot overflow int; for
     * example, dx = 50000 gives 2.5e9.
     */
    private static long sqrDist(KenshiMobBase m, BlockPos p) {
        long dx = m.m_146903_() - p.m_123341_();
        long dz = m.m_146907_() - p.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Пустая клетка, ещё не назначенная другому носильщику. */
    @Nullable
    private static BlockPos freeCage(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Returns the first cage in jailCages order that has no prisoner and is not reserved by a
        // running carry.
        for (CageBlockEntity be : CityGuardDirector.jailCages(level, c, plan)) {
            if (be.prisoner() == null && !BED_FOR.containsValue(be.m_58899_())) {
                return be.m_58899_();
            }
        }
        return null;
    }

    /**
     * Ближайший свой, целый, не занятый носильщик, который может дойти и до тела, и до кровати.
     * Недавно раненых в бою пропускаем; занятые боем идут только запасным вариантом.
     */
    @Nullable
    private static KenshiMobBase pickCarrier(ServerLevel level, AABB box, FactionId fid,
                                             KenshiMobBase body, BlockPos bed, @Nullable CityPlan plan) {
        // Early exit saves the entity query when the shared cap is already full.
        if (CARRY.size() >= MAX_CARRIERS) {
            return null;
        }
        // Candidates are own-faction mobs that are standing and not riding, not gunners, not on a
        // bed, without a walk order, not traders, not already carrying, not busy in CarrySystem,
        // and inside the walls when a plan is given.
        List<KenshiMobBase> candidates = level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && !m.isDown() && m.getFactionId() == fid && !m.m_20159_()
                        && !m.siege().gunner() && m.medRestBed == null
                        && m.siege().moveToId() < 0
                        && m.brain().role() != BehaviorRole.TRADER
                        && !CARRY.containsKey(m.m_20148_())
                        && !CarrySystem.isBusy(m)
                        && (plan == null
                        || !plan.isOutsideWalls(m.m_146903_(), m.m_146907_())));
        // Nearest to the body first, so the first candidate that passes is the closest one.
        candidates.sort(Comparator.comparingDouble(m -> m.m_20280_(body)));

        KenshiMobBase fallback = null;
        int checked = 0;
        for (KenshiMobBase m : candidates) {
            // busy means the mob has a target. A busy mob whose f_19797_ is within 60 of m_21213_
            // is skipped before the probe budget is counted, so it uses no probe.
            boolean busy = m.m_5448_() != null;
            if (busy && m.f_19797_ - m.m_21213_() <= 60) {
                continue;
            }
            // At most four candidates are probed for paths; any further ones are ignored even if
            // they could reach.
            if (checked >= REACHABILITY_CHECKS) {
                break;
            }
            checked++;

            // В одном помещении с целью — путь есть без пробы.
            BlockPos mPos = m.m_20183_();
            // Sharing an enclosure in the building graph counts as reachable without a probe. A
            // null probe result is treated like false.
            Boolean okBody = (plan != null && BuildingGraph.sameEnclosure(plan, mPos, body.m_20183_()))
                    ? Boolean.TRUE : reachable(level, m, body.m_20183_());
            if (okBody == null || !okBody) {
                continue;
            }
            Boolean okBed = (plan != null && BuildingGraph.sameEnclosure(plan, mPos, bed))
                    ? Boolean.TRUE : reachable(level, m, bed);
            if (okBed == null || !okBed) {
                continue;
            }

            // The first idle candidate that passes both checks wins. Otherwise the nearest busy
            // one that passed is used, or null.
            if (!busy) {
                return m;
            }
            if (fallback == null) {
                fallback = m;
            }
        }
        return fallback;
    }

    /**
     * Дойдёт ли моб до цели. Ответ кэшируется на {@link #REACH_TTL} тиков по грубой позиции моба и
     * цели. null — проба не дала ответа. Для навигации не наземного типа — всегда да.
     */
    @Nullable
    private static Boolean reachable(ServerLevel level, KenshiMobBase from, BlockPos to) {
        // The mob's position is shifted right by 2 (4-block cells) and the target is kept exact.
        // For example, mob (13, 64, -5) with target (100, 64, 20) gives "3,16,-2|100,64,20", since
        // -5 >> 2 floors to -2.
        String key = (from.m_146903_() >> 2) + "," + (from.m_146904_() >> 2) + ","
                + (from.m_146907_() >> 2) + "|" + to.m_123341_() + "," + to.m_123342_() + ","
                + to.m_123343_();
        long now = level.m_46467_();
        long[] hit = REACH.get(key);
        // A cached entry is used while its expiry tick is still ahead; slot 1 holds 1 for
        // reachable and 0 for not.
        if (hit != null && hit[0] > now) {
            return hit[1] != 0L;
        }
        // Other navigation types are answered true without a probe and without caching.
        if (!(from.m_21573_() instanceof KenshiGroundNavigation nav)) {
            return Boolean.TRUE;
        }
        Boolean ok = nav.probeReach(to);
        if (ok == null) {
            // Ответа нет — не кэшируем.
            return null;
        }
        REACH.put(key, new long[]{now + REACH_TTL, ok ? 1L : 0L});
        return ok;
    }

    /**
     * Removes both map entries, cancels the carrier's walk and hold orders, and dismounts every
     * passenger, which drops the body if it was being carried.
     */
    private static void release(ServerLevel level, UUID carrierId, UUID bodyId) {
        CARRY.remove(carrierId);
        BED_FOR.remove(bodyId);
        KenshiMobBase carrier = mob(level, carrierId);
        if (carrier != null) {
            if (carrier.siege().moveToId() >= 0) {
                carrier.siege().moveToId(-1);
            }
            carrier.siege().holdPos(null);
            // Ссадить всех, кто на нём едет.
            for (Entity pass : new ArrayList<>(carrier.m_20197_())) {
                pass.m_8127_();
            }
        }
    }

    @Nullable
    private static KenshiMobBase mob(ServerLevel level, UUID id) {
        // null when the UUID resolves to nothing or to an entity that is not a KenshiMobBase.
        return level.m_8791_(id) instanceof KenshiMobBase m ? m : null;
    }

    /**
     * True for either half of any of the three bed kinds; used to check that a reserved or listed
     * bed still exists.
     */
    private static boolean isBed(ServerLevel level, BlockPos p) {
        Block b = level.m_8055_(p).m_60734_();
        return b instanceof MedBedBlock || b instanceof BedBlock
                || b instanceof RepairBedBlock;
    }

    /**
     * Only the head half counts, read from each bed kind's own part property, so each bed is found
     * once.
     */
    private static boolean isBedHead(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        Block b = st.m_60734_();
        if (b instanceof MedBedBlock) {
            return st.m_61143_(MedBedBlock.PART) == BedPart.HEAD;
        }
        if (b instanceof RepairBedBlock) {
            return st.m_61143_(RepairBedBlock.PART) == BedPart.HEAD;
        }
        return b instanceof BedBlock && st.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD;
    }

    private static boolean isRepairBed(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60734_() instanceof RepairBedBlock;
    }

    /** Ремонтная кровать — тем, кому обычная не подходит; остальным — не ремонтная. */
    private static Predicate<BlockPos> fitsFor(ServerLevel level, KenshiMobBase m) {
        // Limbs are read once, when the predicate is made. If a normal bed does not fit, only
        // RepairBedBlock positions pass; otherwise any position that is not a repair bed passes,
        // so freeBed still checks isBed.
        LimbHealthData l = m.getLimbs();
        boolean repair = !FirstAid.bedFits(m, l, false);
        return p -> repair == isRepairBed(level, p);
    }

    /**
     * Свободная подходящая кровать: в городе, где стоит моб, иначе у рабочего места его владельца.
     * null — такой нет.
     */
    @Nullable
    public static BlockPos freeBedNear(ServerLevel level, KenshiMobBase m) {
        // Uses the city the mob stands in, if any. Otherwise it searches around the owner's
        // work-site anchor within the site's radius, cached under "owner:" plus the owner UUID.
        // Without an owner or an anchor it returns null.
        Predicate<BlockPos> fits = fitsFor(level, m);
        CitySites.City c = Territories.cityAt(level, m.m_146903_(), m.m_146907_());
        if (c != null) {
            return freeBed(level, cityBeds(level, c, Settlement.key(c)), fits);
        }
        UUID owner = m.getOwnerUUID().orElse(null);
        BlockPos anchor = owner == null ? null : WorkSite.anchor(level, owner);
        if (anchor == null) {
            return null;
        }
        return freeBed(level, areaBeds(level, "owner:" + owner, anchor,
                WorkSite.radius(level, owner)), fits);
    }

    /** Ближайшая свободная подходящая кровать в пределах radius по горизонтали и ±2 по высоте. */
    @Nullable
    public static BlockPos freeBedAround(ServerLevel level, KenshiMobBase m, int radius) {
        Predicate<BlockPos> fits = fitsFor(level, m);
        BlockPos found = null;
        double best = Double.MAX_VALUE;
        // Scans (2r+1)^2 * 5 blocks around the mob, for example r = 8 gives 289 * 5 = 1445
        // positions; only head halves match.
        for (BlockPos p : BlockPos.m_121940_(m.m_20183_().m_7918_(-radius, -2, -radius),
                m.m_20183_().m_7918_(radius, 2, radius))) {
            if (isBedHead(level, p) && fits.test(p)) {
                double d = p.m_123331_(m.m_20183_());
                // bedFree runs only for positions closer than the best so far, which limits its
                // entity queries.
                if (d < best && bedFree(level, p)) {
                    best = d;
                    // Copied with m_7949_ before being kept, because the position handed out by
                    // the iteration may not be kept unchanged.
                    found = p.m_7949_();
                }
            }
        }
        return found;
    }

    /** Кровать свободна: не назначена носильщику и на ней никто не лежит. */
    public static boolean bedFree(ServerLevel level, BlockPos bed) {
        // A bed is free if its block is still a bed, no carry has reserved this exact position,
        // and no mob within 1.2 horizontally and 1 vertically has it as medRestBed.
        if (!isBed(level, bed) || BED_FOR.containsValue(bed)) {
            return false;
        }
        return level.m_6443_(KenshiMobBase.class, new AABB(bed).m_82377_(1.2, 1, 1.2),
                m -> bed.equals(m.medRestBed)).isEmpty();
    }

    /** Первая подходящая свободная кровать из списка; isBed — на случай, если её уже сломали. */
    @Nullable
    private static BlockPos freeBed(ServerLevel level, List<BlockPos> beds, Predicate<BlockPos> fits) {
        // Keeps the list order, so for city lists medical beds are tried before plain ones.
        for (BlockPos bed : beds) {
            if (!fits.test(bed) || BED_FOR.containsValue(bed) || !isBed(level, bed)) {
                continue;
            }
            // Same occupancy test as bedFree; reservations and block type were already checked
            // above.
            boolean taken = !level.m_6443_(KenshiMobBase.class, new AABB(bed).m_82377_(1.2, 1, 1.2),
                    m -> bed.equals(m.medRestBed)).isEmpty();
            if (!taken) {
                return bed;
            }
        }
        return null;
    }

    // ------------------------------------------------------------ скан кроватей

    /**
     * Изголовья кроватей в загруженных чанках вокруг точки (±radius, от -6 до +10 по высоте);
     * медицинские и ремонтные впереди обычных. Результат кэшируется на {@link #BEDS_TTL} тиков.
     */
    private static List<BlockPos> areaBeds(ServerLevel level, String key, BlockPos anchor, int radius) {
        // A missing timestamp reads as 0, so an entry with no scan time is treated as stale and
        // rescanned.
        long now = level.m_46467_();
        List<BlockPos> cached = BEDS.get(key);
        if (cached != null && now - BEDS_AT.getOrDefault(key, 0L) < BEDS_TTL) {
            return cached;
        }
        List<BlockPos> med = new ArrayList<>();
        List<BlockPos> plain = new ArrayList<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Chunk columns covering anchor ± radius; for example, x 100 with radius 20 gives 80 >> 4
        // = 5 to 120 >> 4 = 7, three columns.
        for (int cx = (anchor.m_123341_() - radius) >> 4; cx <= (anchor.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (anchor.m_123343_() - radius) >> 4; cz <= (anchor.m_123343_() + radius) >> 4; cz++) {
                // Unloaded chunks are skipped, so beds in them are missing from the result until a
                // rescan after the TTL.
                if (!LoadedChunks.chunk(level, cx, cz)) {
                    continue;
                }
                LevelChunk ch = level.m_6325_(cx, cz);
                for (int x = cx << 4; x < (cx << 4) + 16; x++) {
                    for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                        // 17 layers, from 6 below to 10 above the anchor, in every column of each
                        // loaded chunk.
                        for (int y = anchor.m_123342_() - 6; y <= anchor.m_123342_() + 10; y++) {
                            mp.m_122178_(x, y, z);
                            BlockState st = ch.m_8055_(mp);
                            Block b = st.m_60734_();
                            if (b instanceof MedBedBlock
                                    && st.m_61143_(MedBedBlock.PART) == BedPart.HEAD) {
                                // mp is reused for every block, so a copy is stored.
                                med.add(mp.m_7949_());
                            } else if (b instanceof RepairBedBlock
                                    && st.m_61143_(RepairBedBlock.PART) == BedPart.HEAD) {
                                med.add(mp.m_7949_());
                            } else if (b instanceof BedBlock
                                    && st.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD) {
                                plain.add(mp.m_7949_());
                            }
                        }
                    }
                }
            }
        }
        // Medical and repair beds come ahead of plain ones in the cached list.
        med.addAll(plain);
        BEDS.put(key, med);
        BEDS_AT.put(key, now);
        return med;
    }

    private static List<BlockPos> cityBeds(ServerLevel level, CitySites.City c, String key) {
        // Built fresh on every call from the city index, with no BEDS caching. Only positions in
        // loaded blocks are kept, with MED_BED positions first, then BED positions.
        CityIndex.Index idx = CityIndex.of(level, c);
        List<BlockPos> out = new ArrayList<>();
        for (var k : new CityIndex.Kind[]{CityIndex.Kind.MED_BED, CityIndex.Kind.BED}) {
            for (BlockPos b : idx.all(k)) {
                if (LoadedChunks.block(level, b)) {
                    out.add(b); // медкровати — впереди
                }
            }
        }
        return out;
    }
}
