/*
 * Two game tests force-load chunks of settlements whose lots have not been generated yet, wait
 * until those chunks report ready, then scan the generated blocks. The first picks up to two
 * settlements of each layout kind. It counts fences, lanterns, chest halves and crops on every
 * workyard lot through inspect, checks warehouse stock through hasStock, and fails on the first
 * broken rule in a fixed order. The second surveys one town for solid blocks hanging over air and
 * only prints what it found. Both release every chunk they forced once the scan finishes, and
 * again through a task scheduled just before their time limit.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityWorkyards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Полевые дворы: заборы, которые не смыкаются с соседями, фонари без опоры, половинки сундуков
 * без пары, культуры не на пашне, склад без стартового запаса (или с двойным). Прогоняет дворы
 * нескольких ещё не сгенерированных поселений и печатает список нарушений.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityWorkyardsGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * First violating position of the latest inspect call. inspect resets it to null and bad fills
     * it, so the caller must read it before inspecting the next lot.
     */
    private static net.minecraft.core.BlockPos firstBad;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 12000)
    public static void workyardsGenerateConnectedAndSupported(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A null source means there are no city sites to look up, so the test stops with a
        // message.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) { helper.m_177284_("мир не кенши — генератора городов нет"); return; }
        // Built from the source's seed offset and island scale so that site lookup sees the same
        // terrain parameters as the active biome source.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> towns = new ArrayList<>();
        // From the named list only sites whose town() flag is set are taken; every village is then
        // added.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) if (c.town()) towns.add(c);
        towns.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        // Sorted by squared distance from the origin, farthest first. The double casts keep the
        // product from overflowing int: a cx of 50000 already squares to 2.5e9.
        towns.sort(Comparator.comparingDouble((CitySites.City c) -> (double) c.cx() * c.cx() + (double) c.cz() * c.cz()).reversed());
        // два города каждого вида.
        List<CitySites.City> picked = new ArrayList<>();
        List<net.minecraft.world.level.ChunkPos> forced = new ArrayList<>();
        // Picked settlements per layout: index 0 when CityLook.townLayout is true, index 1
        // otherwise, which the summary prints as villages.
        int[] kinds = new int[2];
        for (CitySites.City c : towns) {
            // Stops once both kinds have two. A kind that is already full is skipped, but the
            // search goes on for the other kind.
            if (kinds[0] >= 2 && kinds[1] >= 2) break;
            if (kinds[CityLook.townLayout(c) ? 0 : 1] >= 2) continue;
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            CityPlan.Lot wh = null;
            for (CityPlan.Lot l : plan.lots) if (CityWorkyards.is(l.building())) { wh = l; break; }
            // Skips a settlement with no workyard lot, or whose first workyard lot has a chunk
            // already loaded or saved; such lots would be scanned as existing terrain rather than
            // fresh generation.
            if (wh == null || onDisk(level, wh)) continue;
            picked.add(c); kinds[CityLook.townLayout(c) ? 0 : 1]++;
            for (CityPlan.Lot lot : plan.lots) {
                if (!CityWorkyards.is(lot.building())) continue;
                // Block coordinates become chunk coordinates by arithmetic shift, which floors
                // negatives: x0 of -20 and x1 of 5 cover chunks -2 through 0.
                for (int cx = lot.x0() >> 4; cx <= lot.x1() >> 4; cx++)
                    for (int cz = lot.z0() >> 4; cz <= lot.z1() >> 4; cz++) {
                        level.m_8602_(cx, cz, true);
                        // Every forced chunk is remembered so that the same m_8602_ call with
                        // false can undo it later.
                        forced.add(new net.minecraft.world.level.ChunkPos(cx, cz));
                    }
            }
        }
        if (picked.isEmpty()) { helper.m_177284_("не нашлось несгенерированного города с дворами"); return; }
        // чанки так и не начали тикать — отпускаем их перед таймаутом
        helper.m_177306_(11990L, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false)));
        long start = level.m_46467_();
        // One-element array so the lambda can mark the scan finished; later ticks then return at
        // once.
        boolean[] done = { false };
        helper.m_177423_(() -> {
            if (done[0] || level.m_46467_() - start < 100) return;
            // Every forced chunk must pass m_183438_ for its packed position. A single pending
            // chunk defers the whole scan to a later tick.
            for (net.minecraft.world.level.ChunkPos cp : forced)
                if (!level.m_183438_(cp.m_45588_())) return;
            done[0] = true;
            StringBuilder log = new StringBuilder("\n[дворы генерации]\n");
            int fences = 0, loose = 0, lanterns = 0, floating = 0, crops = 0, badCrops = 0;
            int cities = 0, stocked = 0;
            for (CitySites.City c : picked) {
                // The plan is rebuilt from the same settlement and seed, which gives the lots used
                // when the chunks were forced.
                CityPlan plan = CityPlan.of(c, level.m_7328_());
                boolean anyYard = false;
                for (CityPlan.Lot lot : plan.lots) {
                    if (!CityWorkyards.is(lot.building())) continue;
                    int[] r = inspect(level, c, lot); // 0 заборы, 1 несоед., 2 фонари, 3 без опоры, 4 культуры, 5 не на пашне / сундук без пары, 6 всего нарушений
                    fences += r[0]; loose += r[1]; lanterns += r[2]; floating += r[3]; crops += r[4]; badCrops += r[5];
                    // A settlement counts as having a yard only if some workyard lot held a fence,
                    // lantern or crop; chest-half problems alone don't mark it.
                    if (r[0] + r[2] + r[4] > 0) anyYard = true;
                    // firstBad here belongs to the lot just inspected, because inspect resets it
                    // on each call.
                    if (r[6] > 0) log.append("  ").append(c.name()).append(' ').append(lot.building())
                            .append(": ").append(r[6]).append(" нарушений, первое @ ").append(firstBad).append('\n');
                }
                // Such a settlement is left out of both cities and stocked, so it cannot break the
                // stock comparison.
                if (!anyYard) { log.append("  ").append(c.name()).append(": дворов в мире нет\n"); continue; }
                cities++;
                CityPlan.Lot whLot = plan.lotFor("yard_warehouse");
                // A settlement without a yard_warehouse lot still counts as stocked; only a
                // present warehouse with the wrong stock is left out.
                if (whLot != null && !hasStock(level, c, whLot)) continue;
                stocked++;
            }
            // Chunks are released before any failure check, so every outcome below leaves them
            // unforced.
            for (net.minecraft.world.level.ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            log.append(String.format(java.util.Locale.ROOT,
                    "  поселений %d (сёл %d) | заборов %d, несоединённых %d | фонарей %d, без опоры %d | культур %d, не на пашне %d | склад с запасом %d%n",
                    cities, kinds[1], fences, loose, lanterns, floating, crops, badCrops, stocked));
            System.out.println(log);
            // Checks run in this order and only the first failing one is reported; each message
            // carries the full log.
            if (cities == 0) { helper.m_177284_("дворов в мире нет" + log); return; }
            if (fences == 0) { helper.m_177284_("заборов не нашлось" + log); return; }
            if (loose > 0) { helper.m_177284_("заборы не соединены с соседями" + log); return; }
            if (floating > 0) { helper.m_177284_("фонари без опоры" + log); return; }
            if (badCrops > 0) { helper.m_177284_("культуры не на пашне или половина сундука без пары" + log); return; }
            // stocked can only fall short of cities, so this catches any warehouse whose total is
            // off in either direction.
            if (stocked != cities) { helper.m_177284_("у склада нет стартового запаса (или он двойной)" + log); return; }
            helper.m_177412_();
        });
    }

    /** Есть ли хоть один чанк участка в памяти или уже на диске. */
    private static boolean onDisk(ServerLevel level, CityPlan.Lot lot) {
        // Uses the same chunk-range shift as the forcing loop; the first loaded or stored chunk
        // ends the search.
        for (int cx = lot.x0() >> 4; cx <= lot.x1() >> 4; cx++)
            for (int cz = lot.z0() >> 4; cz <= lot.z1() >> 4; cz++) {
                if (level.m_7232_(cx, cz)) return true;
                // join blocks until the storage lookup finishes; a present result means the chunk
                // has been saved before.
                if (level.m_7726_().f_8325_.m_223454_(new net.minecraft.world.level.ChunkPos(cx, cz)).join().isPresent())
                    return true;
            }
        return false;
    }

    /** Обойти блоки участка двора и вернуть счёт нарушений. */
    private static int[] inspect(ServerLevel level, CitySites.City c, CityPlan.Lot lot) {
        // заборы, фонари, половинки парных блоков (сундук), культуры
        int[] r = new int[7];
        // Reset so that firstBad reports this lot only.
        firstBad = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The vertical window around flatY is narrower for town layouts: flatY-10 to flatY+14, 25
        // levels, against flatY-24 to flatY+28, 53 levels, for the other layout.
        for (int x = lot.x0(); x <= lot.x1(); x++)
            for (int z = lot.z0(); z <= lot.z1(); z++)
                for (int y = c.flatY() - (CityLook.townLayout(c) ? 10 : 24);
                     y <= c.flatY() + (CityLook.townLayout(c) ? 14 : 28); y++) {
                    p.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    Block b = st.m_60734_();
                    // The branches exclude each other, so each position adds to at most one
                    // category.
                    if (b instanceof FenceBlock) {
                        r[0]++;
                        if (!fenceConnected(level, p, st)) bad(r, 1, p);
                    } else if (b instanceof LanternBlock) {
                        r[2]++;
                        // With LanternBlock.f_153459_ set, the lantern must hang from the block
                        // above, which needs a sturdy downward face or must pass m_280296_.
                        // Otherwise the state's own m_60710_ check at p decides.
                        boolean ok = st.m_61143_(LanternBlock.f_153459_)
                                ? level.m_8055_(p.m_7494_()).m_60783_(level, p.m_7494_(), Direction.DOWN)
                                  || level.m_8055_(p.m_7494_()).m_280296_()
                                : st.m_60710_(level, p);
                        if (!ok) bad(r, 3, p);
                    } else if (b instanceof ChestBlock && st.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                        // Only non-single chest halves get here. The partner lies one step in the
                        // direction ChestBlock.m_51584_ gives for this state.
                        BlockPos mate = p.m_121945_(ChestBlock.m_51584_(st));
                        BlockState ms = level.m_8055_(mate);
                        boolean ok = ms.m_60734_() instanceof ChestBlock
                                && ms.m_61143_(ChestBlock.f_51479_) == st.m_61143_(ChestBlock.f_51479_).m_61486_();
                        // The partner must be a chest whose type equals m_61486_ of this half's
                        // type; a failure shares slot 5 with crops.
                        if (!ok) bad(r, 5, p);
                    } else if (b instanceof CropBlock || b == Blocks.f_50444_) {
                        // Blocks.f_50444_ is counted together with every CropBlock.
                        r[4]++;
                        // The block directly beneath must be Blocks.f_50093_.
                        if (!level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50093_)) bad(r, 5, p);
                    }
                }
        // Slots 1, 3 and 5 grow only through bad, so slot 6 equals their sum.
        return r;
    }

    private static void bad(int[] r, int idx, net.minecraft.core.BlockPos p) {
        r[idx]++; r[6]++;
        // Stores a copy made by m_7949_ rather than p, because p is the mutable cursor that is
        // reset on every iteration. Only the first violation of each inspect call is kept.
        if (firstBad == null) firstBad = p.m_7949_();
    }

    /** Забор рядом с забором или калиткой обязан смыкаться с ними. */
    private static boolean fenceConnected(ServerLevel level, BlockPos p, BlockState st) {
        Direction[] dirs = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
        // Listed in the same order as dirs, so props[i] is the connection flag toward dirs[i].
        net.minecraft.world.level.block.state.properties.BooleanProperty[] props = {
                FenceBlock.f_52309_, FenceBlock.f_52310_, FenceBlock.f_52311_, FenceBlock.f_52312_ };
        for (int i = 0; i < 4; i++) {
            Block nb = level.m_8055_(p.m_121945_(dirs[i])).m_60734_();
            // Only fence and gate neighbours demand a connection; other blocks are ignored, so a
            // lone fence passes.
            boolean wants = nb instanceof FenceBlock || nb instanceof FenceGateBlock;
            // A demanded side without its flag fails at once; flags set toward non-fence blocks
            // are not checked.
            if (wants && !st.m_61143_(props[i])) return false;
        }
        return true;
    }

    /** Стартовый запас лежит ровно в заданном количестве, не больше и не меньше. */
    private static boolean hasStock(ServerLevel level, CitySites.City c, CityPlan.Lot lot) {
        // Only the first stack of the warehouse stock is checked: its item marks the stock and its
        // count is the expected total.
        net.minecraft.world.item.ItemStack mark = CityWorkyards.stockWarehouse()[0];
        int found = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan window is flatY-4 to flatY+8 for town layouts and flatY-24 to flatY+28
        // otherwise.
        for (int x = lot.x0(); x <= lot.x1(); x++)
            for (int z = lot.z0(); z <= lot.z1(); z++)
                for (int y = c.flatY() - (CityLook.townLayout(c) ? 4 : 24);
                     y <= c.flatY() + (CityLook.townLayout(c) ? 8 : 28); y++) {
                    p.m_122178_(x, y, z);
                    if (!(level.m_7702_(p) instanceof net.minecraft.world.Container ct)) continue;
                    // Items of the mark's type are summed over every slot of every container in
                    // the lot.
                    for (int i = 0; i < ct.m_6643_(); i++)
                        if (ct.m_8020_(i).m_150930_(mark.m_41720_())) found += ct.m_8020_(i).m_41613_();
                }
        // The match must be exact. With an expected 16, two containers holding 16 each give 32 and
        // fail, and so does an empty warehouse with 0.
        return found == mark.m_41613_();
    }

    /**
     * Висящие блоки в обжитой полосе города и на его дворах: твёрдые блоки без опоры снизу.
     * Печатает счёт по зонам и по блокам и примеры координат; от найденного тест не падает.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 24000)
    public static void cityFloatingBlocksSurvey(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) { helper.m_177284_("мир не кенши"); return; }
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> towns = new ArrayList<>();
        // Only named towns, not villages, are candidates here.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) if (c.town()) towns.add(c);
        towns.sort(Comparator.comparingDouble((CitySites.City c) -> (double) c.cx() * c.cx() + (double) c.cz() * c.cz()).reversed());
        CitySites.City city = null;
        for (CitySites.City c : towns) {
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            CityPlan.Lot wh = plan.lotFor("yard_warehouse");
            // The farthest town whose yard_warehouse lot has no loaded or saved chunk is surveyed;
            // towns without that lot are passed over.
            if (wh != null && !onDisk(level, wh)) { city = c; break; }
        }
        if (city == null) { helper.m_177284_("нет несгенерированного города"); return; }
        final CitySites.City c = city;
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        // The scan square reaches 30 blocks past the wall half-extent on each side of the centre.
        int r = plan.wallHalfExtent() + 30;
        List<net.minecraft.world.level.ChunkPos> forced = new ArrayList<>();
        // The whole square is force-loaded: with cx 1000 and r 60, x runs from 940 to 1060, which
        // is chunks 58 through 66.
        for (int cx = (c.cx() - r) >> 4; cx <= (c.cx() + r) >> 4; cx++)
            for (int cz = (c.cz() - r) >> 4; cz <= (c.cz() + r) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new net.minecraft.world.level.ChunkPos(cx, cz));
            }
        // чанки так и не начали тикать — отпускаем их перед таймаутом
        helper.m_177306_(23990L, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false)));
        long start = level.m_46467_();
        boolean[] done = { false };
        helper.m_177423_(() -> {
            if (done[0] || level.m_46467_() - start < 100) return;
            for (net.minecraft.world.level.ChunkPos cp : forced)
                if (!level.m_183438_(cp.m_45588_())) return;
            done[0] = true;
            // TreeMaps keep the printed counts and samples sorted by key.
            java.util.Map<String, Integer> byZone = new java.util.TreeMap<>();
            java.util.Map<String, Integer> byBlock = new java.util.TreeMap<>();
            java.util.Map<String, String> sample = new java.util.TreeMap<>();
            int total = 0;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int x = c.cx() - r; x <= c.cx() + r; x++)
                for (int z = c.cz() - r; z <= c.cz() + r; z++) {
                    // Смотрим только обжитую полосу; из участков берём лишь дворы.
                    if (!plan.inTerritory(x, z) && plan.zoneAt(x, z) == com.alvidor.worldgen.city.CityPlan.Zone.OUT
                            && plan.distOut(x, z) > 30) continue;
                    // Inside lots only workyard buildings are surveyed; columns outside any lot
                    // pass this check.
                    if (plan.lotAt(x, z) != null && !CityWorkyards.is(plan.lotAt(x, z).building())) continue;
                    // Fixed window from flatY-6 to flatY+20, whatever the layout.
                    for (int y = c.flatY() - 6; y <= c.flatY() + 20; y++) {
                        p.m_122178_(x, y, z);
                        BlockState st = level.m_8055_(p);
                        // Air, blocks holding fluid and blocks failing m_280296_ are not
                        // candidates.
                        if (st.m_60795_() || !st.m_60819_().m_76178_() || !st.m_280296_()) continue;
                        if (st.m_204336_(BlockTags.f_13035_)
                                || st.m_204336_(BlockTags.f_13106_)) continue;
                        // The block must sit over air; anything else beneath counts as support.
                        if (!level.m_8055_(p.m_7495_()).m_60795_()) continue;
                        int side = 0;
                        for (Direction d : Direction.Plane.HORIZONTAL)
                            if (level.m_8055_(p.m_121945_(d)).m_280296_()) side++;
                        // A block with at least two horizontal neighbours passing m_280296_, or
                        // with such a block above, is treated as held and is not reported.
                        if (side >= 2 || level.m_8055_(p.m_7494_()).m_280296_()) continue;
                        total++;
                        String zone = plan.zoneAt(x, z).name();
                        // The key is the block's registry path, without the namespace.
                        String blk = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()).m_135815_();
                        byZone.merge(zone, 1, Integer::sum);
                        byBlock.merge(blk, 1, Integer::sum);
                        // Only the first hit per zone and block pair is kept. With the loops
                        // ordered x, z, y, that is the hit with the smallest x, then z, then y;
                        // the height is shown relative to flatY.
                        sample.putIfAbsent(zone + "/" + blk, x + "," + y + "," + z + " (над грунтом "
                                + (y - c.flatY()) + ")");
                    }
                }
            for (net.minecraft.world.level.ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            StringBuilder log = new StringBuilder("\n[висящие блоки] ").append(c.name()).append(": всего ").append(total)
                    .append("\n  по зонам ").append(byZone).append("\n  по блокам ").append(byBlock).append("\n  примеры:\n");
            for (java.util.Map.Entry<String, String> e : sample.entrySet())
                log.append("    ").append(e.getKey()).append(" @ ").append(e.getValue()).append('\n');
            System.out.println(log);
            // The survey succeeds whatever total it found.
            helper.m_177412_();
        });
    }
}
