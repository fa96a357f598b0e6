package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.guard.CityGuardDirector;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingGraph;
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
import net.minecraft.world.phys.AABB;

/**
 * Медэвак: в городах рядом с игроками свободные носильщики фракции города подбирают упавших своих
 * и несут на мед-койки (или обычные кровати), а упавших враждебных чужаков — в свободные клетки
 * тюрьмы. Тело едет на носильщике пассажиром.
 */
public final class MedevacDirector {
    /** Как часто запускать медэвак (тиков). ~1 с. */
    public static final int TICK_INTERVAL = 20;
    /** Активная переноска: carrier → body. */
    private static final Map<UUID, UUID> CARRY = new HashMap<>();
    /** КУДА несётся body (койка или клетка), чтоб не дублировать цель. */
    private static final Map<UUID, BlockPos> BED_FOR = new HashMap<>();
    /** Найденные койки по городу. Кэш с TTL: пересканируется раз в ~30 c. */
    private static final Map<String, List<BlockPos>> BEDS = new HashMap<>();
    private static final Map<String, Long> BEDS_AT = new HashMap<>();
    /**
     * The scan time per city key is kept in BEDS_AT. 600 ticks is 30 s at 20 ticks per second.
     */
    private static final long BEDS_TTL = 600L; // 30 с @20tps
    /** Кэш достижимости: позиция носильщика /4 + цель → {истекает, дошёл ли}. */
    private static final Map<String, long[]> REACH = new HashMap<>();
    private static final long REACH_TTL = 160L; // 8 c
    /** До какого тика не ищем носильщика для упавшего (подходящего не нашлось). */
    private static final Map<UUID, Long> RETRY_AT = new HashMap<>();
    /**
     * This is 100 ticks, 5 s at 20 ticks per second.
     */
    private static final long RETRY_COOLDOWN = 100L;
    /** Не больше стольких переносок одновременно. */
    private static final int MAX_CARRIERS = 6;
    /** Сколько кандидатов в носильщики проверяем на достижимость за раз. */
    private static final int REACHABILITY_CHECKS = 4;

    private MedevacDirector() {}

    /** Сбросить всё состояние медэвака. */
    public static void clearAll() {
        // Every static map is cleared here, so any new state map needs a line here too.
        CARRY.clear();
        BED_FOR.clear();
        BEDS.clear();
        BEDS_AT.clear();
        REACH.clear();
        RETRY_AT.clear();
    }
    /** {@code true}, если {@code id} сейчас носильщик медэвака. */
    public static boolean isCarrier(UUID id) { return CARRY.containsKey(id); }

    public static void tick(ServerLevel level) {
        // медэвак работает только в режиме континентов
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        if (level.m_6907_().isEmpty()) return; // нет игроков — нечего обрабатывать
        long nowK = level.m_46467_();
        // Expired cooldowns are dropped before the cities are handled, so those bodies can get a
        // carrier on this same tick.
        RETRY_AT.values().removeIf(v -> v <= nowK); // кулдаун истёк
        KenshiTerrainDensityFunction tdf =
            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // только города рядом с игроками, каждый город — один раз за тик
        Set<String> handled = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            for (CitySites.City c : CitySites.nearby(level.m_7328_(), p.m_146903_(), p.m_146907_(), tdf)) {
                // add() returns false for a key already seen, so a city near several players is
                // handled only once per tick.
                if (handled.add(PatrolSim.key(c))) handle(level, c);
            }
        }
    }

    private static void handle(ServerLevel level, CitySites.City c) {
        FactionId fid = c.faction().toFactionId();
        if (fid == FactionId.NONE) return;
        String key = PatrolSim.key(c);
        BlockPos center = new BlockPos(c.cx(), c.flatY(), c.cz());
        // The box reaches radius + 60 on each horizontal side and 48 vertically. With radius 40
        // that is 100 blocks each way.
        AABB box = new AABB(center).m_82377_(c.radius() + 60, 48.0, c.radius() + 60);

        // при осаде своих не носим; план стен нужен только тогда
        boolean siege = SiegeDirector.isUnderSiege(level, center, 160);
        // The plan is only built under siege. Its non-null value is also what restricts carriers
        // and foes to inside the walls.
        CityPlan plan = siege ? CityPlan.of(c, level.m_7328_()) : null;

        // 1) упавшие свои
        List<KenshiMobBase> down = siege ? List.of() : level.m_6443_(KenshiMobBase.class, box,
            m -> m.m_6084_()
                && m.isDown()
                && m.getFactionId() == fid
                && m.medRestBed == null
                && !m.m_20159_()
                && !m.isImprisoned());

        FactionManager fm = FactionManager.get(level);
        // упавшие враги: чужая враждебная фракция, внутри радиуса города (+12)
        long castleR2 = (long) (c.radius() + 12) * (c.radius() + 12);
        List<KenshiMobBase> foes = level.m_6443_(KenshiMobBase.class, box,
            m -> m.m_6084_()
                && m.isDown()
                && m.getFactionId() != fid
                && m.getFactionId() != FactionId.NONE
                && fm.areHostile(fid, m.getFactionId())
                && m.medRestBed == null
                && !m.m_20159_()
                && !m.isImprisoned()
                && sqrDist(m, center) <= castleR2
                // при осаде — только внутри стен
                && (plan == null || !plan.isOutsideWalls(m.m_146903_(), m.m_146907_())));

        // 2) текущие переноски: подобрать тело, донести, сдать на койку/в клетку
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(CARRY.entrySet())) {
            KenshiMobBase carrier = mob(level, e.getKey());
            KenshiMobBase body = mob(level, e.getValue());
            // A dead or downed carrier, a missing or dead body, or a body already on a bed ends
            // the job.
            if (carrier == null || !carrier.m_6084_() || carrier.isDown()
                || body == null || !body.m_6084_() || body.medRestBed != null) {
                release(level, e.getKey(), e.getValue());
                continue;
            }
            BlockPos bed = BED_FOR.get(e.getValue());
            // цели больше нет — отпускаем
            if (bed == null || !(isBed(level, bed) || level.m_7702_(bed) instanceof CageBlockEntity)) {
                release(level, e.getKey(), e.getValue());
                continue;
            }

            // The body is not riding the carrier yet, so this is still the pickup phase.
            if (body.m_20202_() != carrier) {
                // тело сидит на чём-то другом или уже встало — отпускаем
                if (body.m_20159_()) { release(level, e.getKey(), e.getValue()); continue; }
                if (!body.isDown()) { release(level, e.getKey(), e.getValue()); continue; }
                // Pickup needs m_20280_ to the body below 6.0. Otherwise the carrier keeps walking
                // toward it.
                if (carrier.m_20280_(body) < 6.0) {
                    if (!body.m_7998_(carrier, true)) {
                        AlviDor.LOGGER.warn("[Medevac] не удалось поднять {} — отпускаю носильщика", body.m_7755_().getString());
                        release(level, e.getKey(), e.getValue());
                        continue;
                    }
                    // сел на спину — дальше к цели
                    carrier.siege().moveToId(-1);
                    carrier.siege().holdPos(bed);
                } else {
                    carrier.m_6710_(null); // бросаем бой, идём к телу
                    carrier.siege().moveToId(body.m_19879_());
                }
            } else {
                carrier.siege().holdPos(bed);
                // Delivery happens when m_20275_ to the block center (+0.5 on x and z) drops below
                // 16.0.
                if (carrier.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5) < 16.0) {
                    // The body is taken off the carrier before it is caged or placed.
                    body.m_8127_();
                    // клетка — в заключение, койка — уложить
                    if (level.m_7702_(bed) instanceof CageBlockEntity cage) {
                        cage.imprison(body);
                        cage.npcLock();
                    } else {
                        // The body is placed at the block center, 0.55 above its y.
                        body.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
                        body.medRestBed = bed;
                    }
                    carrier.siege().holdPos(null);
                    // On success both entries are removed directly rather than through release(),
                    // since holdPos is already cleared and there is nothing left to drop.
                    CARRY.remove(e.getKey());
                    BED_FOR.remove(e.getValue());
                }
            }
        }

        // With no bodies no new jobs start, and the pruning at the end is skipped as well.
        if ((down.isEmpty() && foes.isEmpty())) return;

        long now2 = level.m_46467_();
        CityPlan cagePlan = plan != null ? plan : CityPlan.of(c, level.m_7328_());
        // 3a) враги — в свободные клетки тюрьмы
        for (KenshiMobBase foe : foes) {
            // MAX_CARRIERS covers foe and own jobs together. Foes are assigned first, so they can
            // use up all six slots.
            if (CARRY.size() >= MAX_CARRIERS) break;
            if (CARRY.containsValue(foe.m_20148_())) continue;
            if (RETRY_AT.getOrDefault(foe.m_20148_(), 0L) > now2) continue;
            BlockPos cage = freeCage(level, c, cagePlan);
            // If no cage is free for this foe, none is free for the rest either.
            if (cage == null) break; // свободных клеток нет
            KenshiMobBase carrier = pickCarrier(level, box, fid, foe, cage, plan);
            // With no carrier found, this body is not retried for RETRY_COOLDOWN ticks.
            if (carrier == null) { RETRY_AT.put(foe.m_20148_(), now2 + RETRY_COOLDOWN); continue; }
            CARRY.put(carrier.m_20148_(), foe.m_20148_());
            // The reservation in BED_FOR makes freeCage skip this cage for the next foe.
            BED_FOR.put(foe.m_20148_(), cage); // несём в клетку
            carrier.m_6710_(null);
            carrier.siege().moveToId(foe.m_19879_());
        }
        // 3b) свои — на свободные койки
        List<BlockPos> beds = cityBeds(level, c, key);
        for (KenshiMobBase body : down) {
            if (CARRY.size() >= MAX_CARRIERS || beds.isEmpty()) break;
            if (CARRY.containsValue(body.m_20148_())) continue;
            if (RETRY_AT.getOrDefault(body.m_20148_(), 0L) > now2) continue;
            BlockPos bed = freeBed(level, beds);
            if (bed == null) break;
            KenshiMobBase carrier = pickCarrier(level, box, fid, body, bed, plan);
            if (carrier == null) { RETRY_AT.put(body.m_20148_(), now2 + RETRY_COOLDOWN); continue; }
            CARRY.put(carrier.m_20148_(), body.m_20148_());
            BED_FOR.put(body.m_20148_(), bed);
            carrier.m_6710_(null);
            carrier.siege().moveToId(body.m_19879_());
        }
        // чистка просроченных записей
        if (RETRY_AT.size() > 256) RETRY_AT.values().removeIf(v -> v <= now2);
        // REACH is only pruned once it passes 512 entries. Expired entries are otherwise just
        // ignored by reachable().
        if (REACH.size() > 512) REACH.values().removeIf(v -> v[0] <= now2);
    }

    /** Квадрат горизонтальной дистанции моба до точки. */
    private static long sqrDist(KenshiMobBase m, BlockPos p) {
        // Block coordinates only, Y ignored. Long avoids int overflow when squaring.
        long dx = m.m_146903_() - p.m_123341_();
        long dz = m.m_146907_() - p.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Свободная клетка тюрьмы города, к которой ещё никого не несут, либо {@code null}. */
    @Nullable
    private static BlockPos freeCage(ServerLevel level, CitySites.City c, CityPlan plan) {
        for (CageBlockEntity be : CityGuardDirector.jailCages(level, c, plan)) {
            // A cage is free only with no prisoner and nobody already being carried to it.
            if (be.prisoner() == null && !BED_FOR.containsValue(be.m_58899_())) return be.m_58899_();
        }
        return null;
    }

    /**
     * Ближайший свободный свой, который дойдёт и до тела, и до цели. Занятого боем берём только
     * запасным вариантом; достижимость проверяем не больше чем у {@link #REACHABILITY_CHECKS} кандидатов.
     */
    @Nullable
    private static KenshiMobBase pickCarrier(ServerLevel level, AABB box, FactionId fid, KenshiMobBase body,
            BlockPos bed, @Nullable CityPlan plan) {
        if (CARRY.size() >= MAX_CARRIERS) return null;
        List<KenshiMobBase> candidates = level.m_6443_(KenshiMobBase.class, box,
            mm -> mm.m_6084_()
                && !mm.isDown()
                && mm.getFactionId() == fid
                && !mm.m_20159_()
                && !mm.siege().gunner()
                && mm.medRestBed == null
                && mm.siege().moveToId() < 0
                && mm.brain().role() != BehaviorRole.TRADER
                && !CARRY.containsKey(mm.m_20148_())
                && !CarrySystem.isBusy(mm)
                && (plan == null || !plan.isOutsideWalls(mm.m_146903_(), mm.m_146907_())));
        // Nearest to the body first, by m_20280_.
        candidates.sort(Comparator.comparingDouble(m1 -> m1.m_20280_(body)));
        KenshiMobBase fallback = null;
        int checked = 0;
        for (KenshiMobBase m : candidates) {
            boolean busy = m.m_5448_() != null;
            // в бою и недавно получил удар — не отвлекаем
            if (busy && m.f_19797_ - m.m_21213_() <= 60) continue;
            // At most REACHABILITY_CHECKS (4) candidates get probed per call.
            if (checked >= REACHABILITY_CHECKS) break;
            checked++;
            BlockPos mPos = m.m_20183_();
            // During siege, being in the same enclosure counts as reachable without a probe.
            Boolean okBody = plan != null && BuildingGraph.sameEnclosure(plan, mPos, body.m_20183_()) ? Boolean.TRUE
                : reachable(level, m, body.m_20183_());
            // An unknown (null) result is treated as unreachable for this call.
            if (okBody == null || !okBody) continue;
            Boolean okBed = plan != null && BuildingGraph.sameEnclosure(plan, mPos, bed) ? Boolean.TRUE
                : reachable(level, m, bed);
            if (okBed != null && okBed) {
                // An idle candidate is taken at once. Only the first busy one that passes is kept
                // as fallback.
                if (!busy) return m;
                if (fallback == null) fallback = m;
            }
        }
        return fallback;
    }

    /** Дойдёт ли моб до точки; {@code null} — навигация пока не знает. Ответ кэшируется на {@link #REACH_TTL} тиков. */
    @Nullable
    private static Boolean reachable(ServerLevel level, KenshiMobBase from, BlockPos to) {
        // The carrier position is bucketed by >> 2 into 4-block cells, so x = 13 and x = 15 share
        // the key 3, and -1 >> 2 is -1. Target coordinates are exact.
        String key = (from.m_146903_() >> 2) + "," + (from.m_146904_() >> 2) + "," + (from.m_146907_() >> 2) + "|"
            + to.m_123341_() + "," + to.m_123342_() + "," + to.m_123343_();
        long now = level.m_46467_();
        long[] hit = REACH.get(key);
        if (hit != null && hit[0] > now) return hit[1] != 0L;
        if (from.m_21573_() instanceof KenshiGroundNavigation nav) {
            Boolean ok = nav.probeReach(to);
            // Unknown answers are not cached, so they are probed again on the next call.
            if (ok == null) return null;
            REACH.put(key, new long[]{now + REACH_TTL, ok ? 1L : 0L});
            return ok;
        }
        // Mobs using other navigation are assumed able to reach the point.
        return Boolean.TRUE;
    }

    /** Снять переноску: носильщик свободен, всех пассажиров сбрасывает. */
    private static void release(ServerLevel level, UUID carrierId, UUID bodyId) {
        CARRY.remove(carrierId);
        BED_FOR.remove(bodyId);
        KenshiMobBase carrier = mob(level, carrierId);
        if (carrier != null) {
            if (carrier.siege().moveToId() >= 0) carrier.siege().moveToId(-1);
            carrier.siege().holdPos(null);
            // Copy the list because dismounting changes it. Every passenger is dropped, not only
            // the body.
            for (Entity pass : new ArrayList<>(carrier.m_20197_())) {
                pass.m_8127_();
            }
        }
    }

    @Nullable
    private static KenshiMobBase mob(ServerLevel level, UUID id) {
        // Gives null for an unloaded entity or one that is not a KenshiMobBase.
        return level.m_8791_(id) instanceof KenshiMobBase m ? m : null;
    }

    /** Стоит ли ещё на месте мед-койка или обычная кровать. */
    private static boolean isBed(ServerLevel level, BlockPos p) {
        Block b = level.m_8055_(p).m_60734_();
        return b instanceof MedBedBlock
            || (Object) b instanceof BedBlock;
    }
    /** Свободная койка в городе, где стоит моб, либо {@code null}. */
    @Nullable
    public static BlockPos freeBedNear(ServerLevel level, KenshiMobBase m) {
        CitySites.City c = Territories.cityAt(level, m.m_146903_(), m.m_146907_());
        if (c == null) return null;
        return freeBed(level, cityBeds(level, c, PatrolSim.key(c)));
    }

    public static boolean bedFree(ServerLevel level, BlockPos bed) {
        // Free means the block is still a bed, nobody is being carried to it, and no mob inside
        // the 1.2/1.0 box has it as medRestBed.
        return isBed(level, bed) && !BED_FOR.containsValue(bed)
            && level.m_6443_(KenshiMobBase.class, new AABB(bed).m_82377_(1.2, 1.0, 1.2),
                m -> bed.equals(m.medRestBed)).isEmpty();
    }

    /** Свободная койка из пула, либо {@code null}. */
    @Nullable
    private static BlockPos freeBed(ServerLevel level, List<BlockPos> beds) {
        // List order puts med beds before plain ones, and the first free bed wins.
        for (BlockPos bed : beds) {
            if (BED_FOR.containsValue(bed)) continue;            // к ней уже несут
            if (!isBed(level, bed)) continue;                    // сломана/снесена
            boolean taken = !level.m_6443_(KenshiMobBase.class,
                new AABB(bed).m_82377_(1.2, 1.0, 1.2), m -> bed.equals(m.medRestBed)).isEmpty();
            if (!taken) return bed;
        }
        return null;
    }

    /** Головы коек в загруженных участках города (кэш {@link #BEDS} c TTL). */
    private static List<BlockPos> cityBeds(ServerLevel level, CitySites.City c, String key) {
        long now = level.m_46467_();
        List<BlockPos> cached = BEDS.get(key);
        // A cached list is returned even when empty. Beds placed after a scan stay unseen for up
        // to BEDS_TTL ticks.
        if (cached != null && now - BEDS_AT.getOrDefault(key, 0L) < BEDS_TTL) return cached;
        // мед-койки первыми, обычные кровати — в конец списка
        List<BlockPos> med = new ArrayList<>();
        List<BlockPos> plain = new ArrayList<>();
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int baseY = c.flatY();
        for (CityPlan.Lot lot : plan.lots) {
            // Lots in unloaded chunks are skipped, so their beds appear only at a later rescan.
            if (!LoadedChunks.chunk(level, lot.cx() >> 4, lot.cz() >> 4)) continue;
            for (int x = lot.x0(); x <= lot.x1(); x++)
                for (int z = lot.z0(); z <= lot.z1(); z++)
                    for (int y = baseY; y <= baseY + 6; y++) {
                        mp.m_122178_(x, y, z);
                        BlockState st = level.m_8055_(mp);
                        // Only the HEAD half is recorded, so each bed is listed once.
                        if (st.m_60734_() instanceof MedBedBlock
                                && st.m_61143_(MedBedBlock.PART) == BedPart.HEAD) {
                            med.add(mp.m_7949_());
                        } else if (st.m_60734_() instanceof BedBlock
                                && st.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD) {
                            plain.add(mp.m_7949_());
                        }
                    }
        }
        med.addAll(plain);
        BEDS.put(key, med);
        BEDS_AT.put(key, now);
        return med;
    }
}
