/*
 * Three game tests guard a city shop's trader slot against duplicate traders. The first two get a
 * shop lot from findStand whose trade-point marker lies in a different chunk from the lot centre.
 * They pin chunks with hold, run the citizen director's populate pass, and count live mobs near
 * the marker that carry the shop's home key and slot. One of them repopulates five times while
 * only the centre chunk is held and the marker chunk is unloaded; the other holds both chunks and
 * populates twice. The third test drives the patrol sim's body record directly and checks when a
 * slot counts as held.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.MarkerType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты против дюпа торговца на метке TRADE_POINT, когда чанк метки
 * выгружен, а чанк центра лавки загружен.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CitySpawnDupeGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Number of populate passes run against the unloaded marker chunk before the traders are
     * counted.
     */
    private static final int PASSES = 5;
    /**
     * Upper bound on candidate lots findStand examines; the 41st candidate ends the search with
     * null.
     */
    private static final int MAX_LOTS = 40;

    /** Лавка, чья метка торговца лежит не в чанке центра лота. */
    private record Stand(CitySites.City city, String key, int slot,
        ChunkPos center, ChunkPos marker, BlockPos markerPos) {}

    /* ---------------- несколько проходов заселения при выгруженном чанке метки ---------------- */

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void traderIsNotDuplicatedWhenItsChunkIsUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Stand s = findStand(level);
        // Without a suitable stand the test fails at once instead of waiting out the 6000-tick
        // limit.
        if (s == null) {
            helper.m_177284_("не нашлось лавки с меткой торговца в другом чанке, чем центр");
            return;
        }
        hold(level, s.center, true);              // центр лавки держим загруженным
        AlviDor.LOGGER.warn("[dupe-test] стенд: {} слот {}, центр {}, метка {} ({})",
            s.city.name(), s.slot, s.center, s.markerPos, s.marker);
        // Single-element arrays carry mutable state into the tick lambda, which can only capture
        // effectively final locals; waitUntil spaces the passes apart and waitingSince starts the
        // unload timeout.
        final int[] passes = {0};
        final boolean[] counting = {false};
        final long[] waitUntil = {0};
        final long[] waitingSince = {level.m_46467_()};
        // Runs every tick in two phases: while counting is false it alternates between waiting for
        // the marker chunk to unload and running a pass, then it waits for the marker chunk and
        // its entities to load and counts once.
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            if (now < waitUntil[0]) return;
            if (!counting[0]) {
                // Ждём, пока чанк метки выгрузится.
                if (level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)) {
                    // Called on every waiting tick, so the chunk source gets extra chances to drop
                    // the marker chunk.
                    level.m_7726_().m_201698_(() -> true, false);
                    // After 600 ticks of waiting the test gives up, releasing the centre ticket
                    // before failing.
                    if (now - waitingSince[0] > 600) {
                        hold(level, s.center, false);
                        helper.m_177284_("чанк метки " + s.marker + " не выгружается — его держит что-то ещё");
                    }
                    return;
                }
                // Each pass runs while only the centre chunk is loaded, so any trader spawned
                // earlier sits in an unloaded chunk.
                CityCitizenDirector.debugPopulateOnce(level, s.city);
                passes[0]++;
                // Both timers move 20 ticks ahead, so the next pass waits 20 ticks and the
                // 600-tick unload timeout counts from then.
                waitUntil[0] = now + 20;
                waitingSince[0] = now + 20;
                AlviDor.LOGGER.warn("[dupe-test] проход {} по {}", passes[0], s.city.name());
                if (passes[0] >= PASSES) {
                    counting[0] = true;
                    hold(level, s.marker, true);  // теперь грузим чанк метки для подсчёта
                }
                return;
            }
            // Counting waits until the marker chunk is present and its entities are loaded;
            // otherwise traders standing there would be missed and the count would read low.
            if (!level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)
                    || !level.m_143319_(s.marker.m_45588_())) return;
            // The box reaches 24 blocks from the marker in every direction; a mob matches only if
            // it is alive and bound to this city key and this slot, so citizens of other slots are
            // ignored.
            AABB box = new AABB(s.markerPos).m_82400_(24.0);
            List<KenshiMobBase> traders = level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && s.key.equals(m.brain().guardHome())
                    && m.brain().guardSlot() == s.slot);
            int n = traders.size();
            String where = s.city.name() + " слот " + s.slot + ", центр " + s.center
                + ", метка " + s.markerPos + " (" + s.marker + ")";
            AlviDor.LOGGER.warn("[dupe-test] {} проходов → торговцев в слоте: {} — {}",
                PASSES, n, where);
            // Counted traders are removed and both tickets dropped before the verdict, so nothing
            // carries over into later tests.
            for (KenshiMobBase m : traders) m.m_146870_();
            hold(level, s.center, false);
            hold(level, s.marker, false);
            // Zero or one trader passes; only a duplicate fails.
            if (n > 1) {
                helper.m_177284_("за " + PASSES + " проходов заселения в одном слоте встало "
                    + n + " торговцев — " + where);
            } else {
                helper.m_177412_();
            }
        });
    }

    /* ---------------- прогруженная лавка: торговец всё ещё встаёт ---------------- */

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void traderStillSpawnsWhenChunksAreLoaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Stand s = findStand(level);
        if (s == null) {
            helper.m_177284_("не нашлось подходящей лавки");
            return;
        }
        // Держим загруженными и центр, и чанк метки.
        hold(level, s.center, true);
        hold(level, s.marker, true);
        // done makes the check run once, on the first tick where the marker chunk, its entities
        // and the centre's entities are all ready.
        final boolean[] done = {false};
        helper.m_177423_(() -> {
            if (done[0]) return;
            if (!level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)
                    || !level.m_143319_(s.marker.m_45588_())
                    || !level.m_143319_(s.center.m_45588_())) return;
            done[0] = true;
            CityCitizenDirector.debugPopulateOnce(level, s.city); // первый спавн в слоте…
            CityCitizenDirector.debugPopulateOnce(level, s.city); // …второй не должен добавить торговца
            AABB box = new AABB(s.markerPos).m_82400_(24.0);
            List<KenshiMobBase> traders = level.m_6443_(KenshiMobBase.class, box, m ->
                m.m_6084_() && s.key.equals(m.brain().guardHome())
                    && m.brain().guardSlot() == s.slot);
            int n = traders.size();
            AlviDor.LOGGER.warn("[dupe-test] прогруженная лавка {}: торговцев {}",
                s.city.name(), n);
            for (KenshiMobBase m : traders) m.m_146870_();
            // The slot's spawn guard in the patrol sim is cleared as well, so it does not outlive
            // the removed trader.
            PatrolSim.get(level).clearSpawnGuard(s.key, s.slot);
            hold(level, s.center, false);
            hold(level, s.marker, false);
            // Exactly one is required here: zero means the spawn did not happen, and two means the
            // second call added a duplicate.
            if (n != 1) helper.m_177284_("в прогруженной лавке должен стоять ровно один торговец, а стоит " + n);
            else helper.m_177412_();
        });
    }

    /* ---------------- слот держится, пока угол с телом не прогружен ---------------- */

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void slotIsHeldWhileItsBodysCornerIsUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PatrolSim sim = PatrolSim.get(level);
        // The key embeds the current game time, so each run uses a fresh record; 400 is the slot
        // number used throughout.
        String key = "city:GT_Body_" + level.m_46467_();
        ChunkPos here = new ChunkPos(helper.m_177449_(BlockPos.f_121853_));
        // Chunk 30000,30000 begins at block 480000 (30000 × 16), far from the test area and not
        // loaded by it.
        ChunkPos far = new ChunkPos(30000, 30000);
        final long[] since = {level.m_46467_()};
        final boolean[] done = {false};
        helper.m_177423_(() -> {
            if (done[0]) return;
            long now = level.m_46467_();
            // The checks rely on the test's own chunk having its entities loaded, because a loaded
            // chunk without the body must free the slot; after 400 ticks of waiting the test
            // fails.
            if (!level.m_143319_(here.m_45588_())) {
                if (now - since[0] > 400)
                    helper.m_177284_("мобы чанка стенда " + here + " так и не загрузились за 400 тиков");
                return;
            }
            done[0] = true;
            // Без записи о теле слот свободен.
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                helper.m_177284_("без записи слот обязан быть свободен");
                return;
            }
            // Тело видели в далёком непрогруженном чанке — слот держится.
            sim.noteBodySeen(key, 400, far.m_45588_(), now);
            if (!sim.bodyMaybeUnloaded(level, key, 400)) {
                // Each failure path forgets the record first, so the sim is not left holding the
                // test's entry.
                sim.forgetBody(key, 400);
                helper.m_177284_("слот отдан под замену, хотя угол с телом не прогружен");
                return;
            }
            // Тело видели в прогруженном чанке, где его нет — слот свободен.
            sim.noteBodySeen(key, 400, here.m_45588_(), now);
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                sim.forgetBody(key, 400);
                helper.m_177284_("угол прогружен и пуст, а слот всё равно держится занятым");
                return;
            }
            // Запись старше 72000 тиков слот не держит.
            sim.noteBodySeen(key, 400, far.m_45588_(), now - 72000 - 1);
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                sim.forgetBody(key, 400);
                helper.m_177284_("слот заперт протухшей записью — город так и останется полупустым");
                return;
            }
            sim.forgetBody(key, 400);
            helper.m_177412_();
        });
    }

    /* ---------------- общее ---------------- */

    private static void hold(ServerLevel level, ChunkPos pos, boolean on) {
        // Adding and removing use the same ticket type, radius 0 and the chunk itself as key; the
        // removal only cancels a ticket added with identical arguments.
        if (on) level.m_7726_().m_8387_(TicketType.f_9445_, pos, 0, pos);
        else level.m_7726_().m_8438_(TicketType.f_9445_, pos, 0, pos);
    }

    /** Лавка с меткой торговца, чей чанк <b>не</b> центр лота. */
    private static Stand findStand(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // No active biome source means no city sites can be computed, so no stand is reported.
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Даём кэшу чанков дважды отработать выгрузку.
        level.m_7726_().m_201698_(() -> true, false);
        level.m_7726_().m_201698_(() -> true, false);
        int tried = 0;
        // Only towns whose current owning faction is not NONE are candidates, and within each town
        // only lots with a non-negative shop index count as shops.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            if (CityOwnership.currentFaction(level, c).toFactionId() == FactionId.NONE) continue;
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            List<CityPlan.Lot> shops = new ArrayList<>();
            for (CityPlan.Lot lot : plan.lots) if (lot.shop() >= 0) shops.add(lot);
            // si is the lot's index among the city's shops and becomes the slot as 400 + si; for
            // example, the third shop gets slot 402.
            for (int si = 0; si < shops.size(); si++) {
                CityPlan.Lot lot = shops.get(si);
                // Shifting right by 4 turns block coordinates into chunk coordinates and floors
                // negatives: 35 gives chunk 2, and -1 gives chunk -1.
                ChunkPos center = new ChunkPos(lot.cx() >> 4, lot.cz() >> 4);
                // Лот должен занимать больше одного чанка, а центр и углы — быть незагруженными.
                if (lot.x0() >> 4 == lot.x1() >> 4 && lot.z0() >> 4 == lot.z1() >> 4) continue;
                // Only the centre and the two opposite corners are checked for being loaded, not
                // every chunk the lot covers.
                if (level.m_7232_(center.f_45578_, center.f_45579_)
                    || level.m_7232_(lot.x0() >> 4, lot.z0() >> 4)
                    || level.m_7232_(lot.x1() >> 4, lot.z1() >> 4)) continue;
                // Only lots that passed the size and load checks are counted, and the limit ends
                // the whole search, including cities not yet visited.
                if (++tried > MAX_LOTS) return null;
                // The marker is sought in a band from two below to five above the lot's ground
                // height, which is flatY plus the plan's relief at the lot centre.
                int lotY = c.flatY() + plan.relief(lot.cx(), lot.cz());
                BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
                BlockPos marker = null;
                // The x and z loops stop once marker is set; the break only leaves the y loop.
                for (int x = lot.x0(); x <= lot.x1() && marker == null; x++) {
                    for (int z = lot.z0(); z <= lot.z1() && marker == null; z++) {
                        for (int y = lotY - 2; y <= lotY + 5; y++) {
                            mp.m_122178_(x, y, z);
                            if (level.m_8055_(mp).m_60734_() instanceof CityMarkerBlock cmb
                                    && cmb.markerType == MarkerType.TRADE_POINT) {
                                // The position is copied to an immutable one because mp is reused
                                // for every probe.
                                marker = mp.m_7949_();
                                break;
                            }
                        }
                    }
                }
                if (marker == null) continue;
                ChunkPos mc = new ChunkPos(marker);
                // Метка должна лежать не в чанке центра.
                if (mc.equals(center)) continue;
                return new Stand(c, Settlement.key(c), 400 + si, center, mc, marker);
            }
        }
        return null;
    }
}
