/*
 * Game tests that guard against a city shop ending up with more than one trader in its slot.
 * findStand looks for a faction-owned town whose shop lot spans several chunks, none of them
 * loaded, and has a trade-point marker in a different chunk from the lot centre. The tests pin
 * chunks with region tickets through hold and release them before a verdict is reached. One test
 * populates five times while the marker chunk is unloaded, then loads it and counts the traders.
 * Another populates twice with everything loaded and expects exactly one trader, and a third
 * drives PatrolSim's body-seen records directly with a throwaway key.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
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

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CitySpawnDupeGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Number of population passes run before the marker chunk is loaded and the traders are
     * counted.
     */
    private static final int PASSES = 5;

    /**
     * Counts only lots that passed the chunk filters; once this many have been tried, findStand
     * gives up and returns null.
     */
    private static final int MAX_LOTS = 40;

    /**
     * key is the city's PatrolSim key and slot is 400 plus the shop's index among the city's shop
     * lots. center is the chunk of the lot's centre, marker is the chunk holding the trade-point
     * block, and markerPos is that block.
     */
    private record Stand(CitySites.City city, String key, int slot,
                         ChunkPos center, ChunkPos marker, BlockPos markerPos) {}

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void traderIsNotDuplicatedWhenItsChunkIsUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        Stand s = findStand(level);
        if (s == null) {
            helper.m_177284_("не нашлось лавки с меткой торговца в другом чанке"
                    + ", чем центр");
            return;
        }

        // Only the centre chunk is pinned, so the marker chunk is free to unload during
        // population, leaving the shop in half-loaded ground.
        hold(level, s.center, true);

        AlviDor.LOGGER.warn("[dupe-test] стенд: {} слот {}, центр {}, метка {} ({})",
                s.city.name(), s.slot, s.center, s.markerPos, s.marker);

        // State lives in one-element arrays because the lambda below can capture only effectively
        // final locals.
        int[] passes = {0};
        boolean[] counting = {false};
        long[] waitUntil = {0};
        // waitingSince marks when the current wait for the marker chunk to unload began, and it
        // drives the 600-tick timeout.
        long[] waitingSince = {level.m_46467_()};

        // The check runs again on later ticks; each bare return just waits for a later tick.
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            if (now < waitUntil[0]) return;

            if (!counting[0]) {
                // Populate only while the marker's chunk is unloaded; tick the chunk cache until it goes.
                if (level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)) {
                    // Ticks the chunk source with an always-true condition so that pending unloads
                    // can go through.
                    level.m_7726_().m_201698_(() -> true, false);
                    // After more than 600 ticks of waiting, the centre ticket is released before
                    // failing, so the chunk is not left pinned.
                    if (now - waitingSince[0] > 600) {
                        hold(level, s.center, false);
                        helper.m_177284_("чанк метки " + s.marker
                                + " не выгружается — его держит что-то ещё");
                    }
                    return;
                }
                CityCitizenDirector.debugPopulateOnce(level, s.city);
                passes[0]++;
                // Spaces passes 20 ticks apart, and restarts the unload timeout from that same
                // moment.
                waitUntil[0] = now + 20;
                waitingSince[0] = now + 20;
                AlviDor.LOGGER.warn("[dupe-test] проход {} по {}",
                        passes[0], s.city.name());
                if (passes[0] >= PASSES) {
                    counting[0] = true;
                    // After the last pass, the marker chunk is pinned so it loads and its traders
                    // can be counted.
                    hold(level, s.marker, true);
                }
                return;
            }

            // Chunk data and its entities load separately, so counting waits until both are
            // present.
            if (!level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)
                    || !level.m_143319_(s.marker.m_45588_())) {
                return;
            }

            // Searches 24 blocks around the marker in every direction and counts only living mobs
            // whose guard home is this city's key and whose slot is this shop's slot.
            AABB box = new AABB(s.markerPos).m_82400_(24);
            List<KenshiMobBase> traders = level.m_6443_(KenshiMobBase.class, box,
                    mob -> mob.m_6084_()
                            && s.key.equals(mob.brain().guardHome())
                            && mob.brain().guardSlot() == s.slot);
            int n = traders.size();
            String where = s.city.name() + " слот " + s.slot
                    + ", центр " + s.center
                    + ", метка " + s.markerPos + " (" + s.marker + ")";
            AlviDor.LOGGER.warn("[dupe-test] {} проходов → торговцев в слоте: {} — {}",
                    PASSES, n, where);

            // Counted traders are discarded and both tickets are released before the verdict, so
            // later tests start without them.
            for (KenshiMobBase m : traders) m.m_146870_();
            hold(level, s.center, false);
            hold(level, s.marker, false);

            // Zero or one trader passes here; only a duplicate fails.
            if (n > 1) {
                helper.m_177284_("за " + PASSES + " проходов заселения"
                        + " в одном слоте встало " + n
                        + " торговцев — " + where);
            } else {
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void traderStillSpawnsWhenChunksAreLoaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        Stand s = findStand(level);
        if (s == null) {
            helper.m_177284_("не нашлось подходящей лавки");
            return;
        }

        hold(level, s.center, true);
        // Both chunks are pinned, so population runs with the whole shop loaded.
        hold(level, s.marker, true);

        boolean[] done = {false};

        helper.m_177423_(() -> {
            // The done flag makes the body run only once, even though the lambda keeps being
            // called.
            if (done[0]) return;
            if (!level.m_7232_(s.marker.f_45578_, s.marker.f_45579_)
                    || !level.m_143319_(s.marker.m_45588_())
                    || !level.m_143319_(s.center.m_45588_())) {
                return;
            }
            done[0] = true;

            CityCitizenDirector.debugPopulateOnce(level, s.city);
            // The second pass runs right after the first, so it sees the trader the first pass
            // spawned and must not add another.
            CityCitizenDirector.debugPopulateOnce(level, s.city);

            AABB box = new AABB(s.markerPos).m_82400_(24);
            List<KenshiMobBase> traders = level.m_6443_(KenshiMobBase.class, box,
                    mob -> mob.m_6084_()
                            && s.key.equals(mob.brain().guardHome())
                            && mob.brain().guardSlot() == s.slot);
            int n = traders.size();
            AlviDor.LOGGER.warn("[dupe-test] прогруженная лавка {}: торговцев {}",
                    s.city.name(), n);
            for (KenshiMobBase m : traders) m.m_146870_();
            // Clears the slot's spawn guard as well as discarding the traders, so no record is
            // left holding the slot.
            com.alvidor.entity.npc.patrol.PatrolSim.get(level)
                    .clearSpawnGuard(s.key, s.slot);

            hold(level, s.center, false);
            hold(level, s.marker, false);

            // Unlike the unloaded-chunk test, this one also fails when no trader spawned.
            if (n != 1) {
                helper.m_177284_("в прогруженной лавке должен стоять ровно один"
                        + " торговец, а стоит " + n);
            } else {
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void slotIsHeldWhileItsBodysCornerIsUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        com.alvidor.entity.npc.patrol.PatrolSim sim =
                com.alvidor.entity.npc.patrol.PatrolSim.get(level);
        // Using the game time in the key keeps records from earlier runs from colliding with this
        // one.
        String key = "city:GT_Body_" + level.m_46467_();
        ChunkPos here = new ChunkPos(helper.m_177449_(BlockPos.f_121853_));
        // A chunk far from the platform; the second check expects it to be unloaded.
        ChunkPos far = new ChunkPos(30000, 30000);
        long[] since = {level.m_46467_()};
        boolean[] done = {false};

        helper.m_177423_(() -> {
            if (done[0]) return;
            long now = level.m_46467_();
            // The "loaded and empty" case needs the platform chunk's entities present, so the test
            // waits up to 400 ticks for them.
            if (!level.m_143319_(here.m_45588_())) {
                if (now - since[0] > 400) {
                    helper.m_177284_("мобы чанка стенда " + here
                            + " так и не загрузились за 400 тиков");
                }
                return;
            }
            done[0] = true;

            // Cases checked in order: no record leaves the slot free; a record in an unloaded
            // chunk holds it; a record in a loaded chunk with no body frees it; an expired record
            // frees it. Each failure exit calls forgetBody first.
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                helper.m_177284_("без записи слот обязан быть свободен");
                return;
            }
            sim.noteBodySeen(key, 400, far.m_45588_(), now);
            if (!sim.bodyMaybeUnloaded(level, key, 400)) {
                sim.forgetBody(key, 400);
                helper.m_177284_("слот отдан под замену, хотя угол с телом"
                        + " не прогружен");
                return;
            }
            sim.noteBodySeen(key, 400, here.m_45588_(), now);
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                sim.forgetBody(key, 400);
                helper.m_177284_("угол прогружен и пуст, а слот всё равно"
                        + " держится занятым");
                return;
            }
            // A record older than the expiry window must no longer hold the slot.
            sim.noteBodySeen(key, 400, far.m_45588_(),
                    now - 72000L - 1);
            if (sim.bodyMaybeUnloaded(level, key, 400)) {
                sim.forgetBody(key, 400);
                helper.m_177284_("слот заперт протухшей записью — город так"
                        + " и останется полупустым");
                return;
            }
            sim.forgetBody(key, 400);
            helper.m_177412_();
        });
    }

    /**
     * Adds or removes a radius-0 region ticket keyed by the chunk itself, so a release must use
     * the same position that was pinned.
     */
    private static void hold(ServerLevel level, ChunkPos pos, boolean on) {
        if (on) {
            level.m_7726_().m_8387_(
                    net.minecraft.server.level.TicketType.f_9445_, pos, 0, pos);
        } else {
            level.m_7726_().m_8438_(
                    net.minecraft.server.level.TicketType.f_9445_, pos, 0, pos);
        }
    }

    private static Stand findStand(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Processes pending chunk work twice, so the "is loaded" checks below reflect the current
        // state.
        level.m_7726_().m_201698_(() -> true, false);
        level.m_7726_().m_201698_(() -> true, false);

        int tried = 0;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            // Towns whose current faction maps to NONE are skipped.
            if (com.alvidor.entity.npc.patrol.CityOwnership
                    .currentFaction(level, c).toFactionId() == com.alvidor.factions.FactionId.NONE) {
                continue;
            }
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            List<CityPlan.Lot> shops = new ArrayList<>();
            // A non-negative shop() marks a shop lot, and a lot's index in this filtered list
            // becomes its slot offset from 400.
            for (CityPlan.Lot lot : plan.lots) if (lot.shop() >= 0) shops.add(lot);

            for (int si = 0; si < shops.size(); si++) {
                CityPlan.Lot lot = shops.get(si);
                // Shifting right by 4 turns a block coordinate into a chunk coordinate: 37 gives
                // 2, and -1 gives -1.
                ChunkPos center = new ChunkPos(lot.cx() >> 4, lot.cz() >> 4);
                // Only lots spanning several chunks, none of them loaded yet.
                if (lot.x0() >> 4 == lot.x1() >> 4 && lot.z0() >> 4 == lot.z1() >> 4) continue;
                if (level.m_7232_(center.f_45578_, center.f_45579_)) continue;
                // Both corner chunks must also be unloaded, so the whole lot starts out unloaded.
                if (level.m_7232_(lot.x0() >> 4, lot.z0() >> 4)
                        || level.m_7232_(lot.x1() >> 4, lot.z1() >> 4)) continue;
                if (++tried > MAX_LOTS) return null;

                // Scans the whole lot footprint from 2 below to 5 above the lot's flat height plus
                // relief, and stops at the first trade-point marker.
                int y = c.flatY() + plan.relief(lot.cx(), lot.cz());
                BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
                BlockPos marker = null;
                outer:
                for (int x = lot.x0(); x <= lot.x1(); x++)
                    for (int z = lot.z0(); z <= lot.z1(); z++)
                        for (int dy = -2; dy <= 5; dy++) {
                            mp.m_122178_(x, y + dy, z);
                            if (level.m_8055_(mp).m_60734_() instanceof CityMarkerBlock cmb
                                    && cmb.markerType == MarkerType.TRADE_POINT) {
                                // The mutable position is reused on every step of the scan, so the
                                // match is copied before leaving the loop.
                                marker = mp.m_7949_();
                                break outer;
                            }
                        }
                if (marker == null) continue;
                ChunkPos mc = new ChunkPos(marker);
                // A marker in the centre chunk cannot reproduce the split-chunk case, so that lot
                // is skipped.
                if (mc.equals(center)) continue;
                return new Stand(c, PatrolSim.key(c), 400 + si, center, mc, marker);
            }
        }
        return null;
    }
}
