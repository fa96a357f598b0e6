package com.alvidor.worldgen.city;

import com.alvidor.alife.Settlement;
import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.MarkerType;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.production.StationBlock;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Индекс «интересных мест» города: кровати, сундуки, двери, станции и т.п.
 * Позиции точек берутся из NBT шаблона здания и переносятся в мир через
 * CityBuildingsFeature.placementOf — тот же расчёт, что ставит здание.
 * Когда чанки здания загружены, предсказанные точки сверяются с миром.
 */
public final class CityIndex {

    private CityIndex() {
    }

    /**
     * Категории точек. {@link #STATION} — любая станция производства;
     * {@link #GUARD_POST} — маркер поста стражи (отдельный блок, не станция).
     */
    public enum Kind {
        BED, MED_BED, CHEST, DOOR, STATION, GUARD_POST, TRADE_POINT, CAGE, FURNACE, BENCH
    }

    /**
     * Спальное место: обычная кровать, {@link MedBedBlock} или {@link RepairBedBlock}.
     */
    public static boolean isSleepingPlace(BlockState st) {
        // Any part of the bed counts here, including the foot. kindOf counts only the HEAD, so a
        // bed is one point in the index but two matching blocks here.
        Block b = st.m_60734_();
        return b instanceof BedBlock
                || b instanceof MedBedBlock
                || b instanceof RepairBedBlock;
    }

    /** Здание города: лот, его габарит и точки. */
    public static final class Building {

        private final CityPlan.Lot lot;
        private final BoundingBox box;
        /**
         * Replaced as a whole map by check(), never edited in place. A reader therefore sees
         * either the full predicted map or the full rescanned one.
         */
        private volatile Map<Kind, List<BlockPos>> points;
        /** type.id → количество станций этого типа в здании (из шаблона). */
        private Map<String, Integer> stationTypes = Map.of();
        /** 0 — не проверено; 1 — подтверждено; 2 — точки пересобраны по миру. */
        private volatile int status;

        Building(CityPlan.Lot lot, BoundingBox box, Map<Kind, List<BlockPos>> points) {
            this.lot = lot;
            this.box = box;
            this.points = points;
        }

        public CityPlan.Lot lot() {
            return lot;
        }

        /** Точки здания: предсказанные, а после пересборки — найденные в мире. */
        public Map<Kind, List<BlockPos>> points() {
            return points;
        }

        /** true — здание уже сверено с миром. */
        public boolean checked() {
            return status != 0;
        }

        public List<BlockPos> of(Kind k) {
            return points.getOrDefault(k, List.of());
        }

        /** Все спальные места — обычные кровати и мед-кровати вместе. */
        public List<BlockPos> sleeping() {
            List<BlockPos> out = new ArrayList<>(of(Kind.BED));
            out.addAll(of(Kind.MED_BED));
            return out;
        }

        /**
         * Сверить предсказанные точки с миром (один раз). Ничего не делает, пока
         * не загружены все чанки габарита. Совпало ≥80% — статус 1, точки остаются;
         * иначе габарит сканируется целиком, найденные точки заменяют
         * предсказанные — статус 2.
         */
        void check(ServerLevel level) {
            if (status != 0) {
                return;
            }
            // Block to chunk coordinates by arithmetic shift, which floors for negatives. For x
            // from -5 to 20 this gives chunks -1..1. Every chunk of the box must be loaded before
            // any block is read.
            for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++) {
                for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++) {
                    if (!LoadedChunks.chunk(level, x, z)) {
                        return; // status остаётся 0 — проверим при следующем запросе
                    }
                }
            }
            int total = 0;
            int ok = 0;
            for (var e : points.entrySet()) {
                for (BlockPos p : e.getValue()) {
                    total++;
                    if (CityIndex.kindOf(level.m_8055_(p)) == e.getKey()) {
                        ok++;
                    }
                }
            }
            // ≥80% совпадений — здание стоит как предсказано; иначе собираем
            // фактический набор точек сканированием габарита
            if (total > 0 && ok >= total * 0.8) {
                status = 1;
                return;
            }
            Map<Kind, List<BlockPos>> found = new EnumMap<>(Kind.class);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // Scans every block of the box, which is the whole lot plus a 1-block margin and the
            // full height. The stored position must not be m itself, because m is overwritten on
            // every step.
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                        Kind k = CityIndex.kindOf(level.m_8055_(m.m_122178_(x, y, z)));
                        if (k != null) {
                            found.computeIfAbsent(k, q -> new ArrayList<>()).add(m.m_7949_());
                        }
                    }
                }
            }
            // Categories with nothing found are absent from the new map, and of() then returns an
            // empty list for them.
            points = found;
            status = 2;
        }
    }

    /** Индекс одного города. */
    public static final class Index {

        @Nullable
        private final ServerLevel level;
        private final List<Building> buildings;
        /**
         * Filled only in the constructor. If two buildings share a lot, the later one wins.
         */
        private final Map<CityPlan.Lot, Building> byLot = new HashMap<>();

        Index(@Nullable ServerLevel level, List<Building> buildings) {
            this.level = level;
            this.buildings = Collections.unmodifiableList(buildings);
            for (Building b : buildings) {
                byLot.put(b.lot(), b);
            }
        }

        public List<Building> buildings() {
            return buildings;
        }

        /**
         * Здание лота. Заодно пробует сверить его с миром, если чанки загружены.
         */
        @Nullable
        public Building at(CityPlan.Lot lot) {
            // level is null only for EMPTY, so no check runs there.
            Building b = byLot.get(lot);
            if (b != null && level != null) {
                b.check(level);
            }
            return b;
        }

        /** Станции города: type.id → сколько экземпляров (сумма по зданиям). */
        public Map<String, Integer> stationTypes() {
            Map<String, Integer> out = new HashMap<>();
            for (Building b : buildings) {
                b.stationTypes.forEach((k, v) -> out.merge(k, v, Integer::sum));
            }
            return out;
        }

        /**
         * Число точек категории по текущим данным зданий — без сверки с миром
         * и без обращения к чанкам.
         */
        public int predicted(Kind k) {
            int n = 0;
            for (Building b : buildings) {
                n += b.of(k).size();
            }
            return n;
        }

        /** Все точки категории по всем зданиям города. */
        public List<BlockPos> all(Kind k) {
            List<BlockPos> out = new ArrayList<>();
            for (Building b : buildings) {
                // May trigger a full box scan for every building whose chunks have just become
                // loaded.
                if (level != null) {
                    b.check(level); // сверка с миром, если чанки загружены
                }
                out.addAll(b.of(k));
            }
            return out;
        }
    }

    /**
     * Has no level, so its buildings are never checked. It is returned uncached when no biome
     * source is active.
     */
    private static final Index EMPTY = new Index(null, List.of());
    private static final Map<String, Index> CITIES = new ConcurrentHashMap<>();
    /**
     * Weak keys let entries go once a template is unreferenced. The synchronized wrapper covers
     * single calls only, so compound get-then-put runs inside synchronized (LOCAL).
     */
    private static final Map<StructureTemplate, EnumMap<Rotation, Map<Kind, List<BlockPos>>>> LOCAL =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Built once from the block registry. clearAll does not reset it.
     */
    @Nullable
    private static volatile List<Block> interesting;

    /** Полный сброс кэшей. */
    public static void clearAll() {
        CITIES.clear();
        LOCAL.clear();
        TYPES.clear();
    }

    /** Индекс города — строится один раз, дальше из кэша. */
    public static Index of(ServerLevel level, CitySites.City c) {
        // Lookup and put are separate steps. Two concurrent first calls may both build an index,
        // and the later put wins.
        Index cached = CITIES.get(Settlement.key(c));
        if (cached != null) {
            return cached;
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            // Not cached, so the next call retries once a biome source is active.
            return EMPTY; // не кэшируем
        }
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        List<Building> out = new ArrayList<>();
        for (CityPlan.Lot lot : plan.lots) {
            var pl = CityBuildingsFeature.placementOf(level, c, plan, lot, tdf);
            // A lot with no placement gets no Building, and at(lot) returns null for it.
            if (pl == null) {
                continue;
            }
            Map<Kind, List<BlockPos>> pts = new EnumMap<>(Kind.class);
            for (var e : local(pl.tmpl(), pl.rot()).entrySet()) {
                List<BlockPos> w = new ArrayList<>(e.getValue().size());
                for (BlockPos p : e.getValue()) {
                    // Shifts template-local points by the placement origin into world coordinates.
                    w.add(p.m_121955_(pl.pos()));
                }
                pts.put(e.getKey(), w);
            }
            // Габарит для сверки: лот с запасом в блок, по высоте — от базы
            // до высоты шаблона, но не меньше 40 блоков
            int h = Math.max(pl.tmpl().m_163801_().m_123342_(), 40);
            Building bld = new Building(lot,
                    new BoundingBox(lot.x0() - 1, pl.baseY() - 2, lot.z0() - 1,
                            lot.x1() + 1, pl.baseY() + h, lot.z1() + 1),
                    pts);
            bld.stationTypes = stationTypes(pl.tmpl());
            out.add(bld);
        }
        Index idx = new Index(level, out);
        CITIES.put(Settlement.key(c), idx);
        return idx;
    }

    private static final Map<StructureTemplate, Map<String, Integer>> TYPES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Станции шаблона: StationBlock.type.id → число экземпляров (посчитано ровно как kindOf→STATION). */
    static Map<String, Integer> stationTypes(StructureTemplate t) {
        // The whole get-count-put runs under the lock, so each template is counted at most once
        // per cache lifetime.
        synchronized (TYPES) {
            Map<String, Integer> have = TYPES.get(t);
            if (have != null) {
                return have;
            }
            Map<String, Integer> m = new HashMap<>();
            var settings = new StructurePlaceSettings();
            for (Block b : interesting()) {
                if (b instanceof StationBlock sb) {
                    // Uses the zero origin and no rotation, because rotation does not change the
                    // counts.
                    for (var info : t.m_74603_(BlockPos.f_121853_, settings, b)) {
                        if (kindOf(info.f_74676_()) == Kind.STATION) { // единый критерий станции
                            m.merge(sb.type.id, 1, Integer::sum);
                        }
                    }
                }
            }
            // The cached map is immutable, so callers cannot alter the shared counts.
            Map<String, Integer> fixed = Map.copyOf(m);
            TYPES.put(t, fixed);
            return fixed;
        }
    }

    /** Точки шаблона по категориям, с поворотом, в локальных координатах. */
    static Map<Kind, List<BlockPos>> local(StructureTemplate t, Rotation rot) {
        synchronized (LOCAL) {
            EnumMap<Rotation, Map<Kind, List<BlockPos>>> byRot =
                    LOCAL.computeIfAbsent(t, k -> new EnumMap<>(Rotation.class));
            Map<Kind, List<BlockPos>> have = byRot.get(rot);
            if (have != null) {
                return have;
            }
            Map<Kind, List<BlockPos>> pts = new EnumMap<>(Kind.class);
            // Points come out already rotated and relative to the template origin. Each rotation
            // is cached separately.
            var settings = new StructurePlaceSettings().m_74379_(rot);
            for (Block b : interesting()) {
                for (var info : t.m_74603_(BlockPos.f_121853_, settings, b)) {
                    Kind k = kindOf(info.f_74676_());
                    if (k != null) {
                        pts.computeIfAbsent(k, x -> new ArrayList<>()).add(info.f_74675_());
                    }
                }
            }
            byRot.put(rot, pts);
            return pts;
        }
    }

    /** Категория точки по состоянию блока; null — блок не интересен. */
    @Nullable
    public static Kind kindOf(BlockState st) {
        Block b = st.m_60734_();
        // Branch order matters. The MedBed/RepairBed test must stay ahead of BedBlock, and
        // SlidingDoor ahead of DoorBlock, or an instance of both classes would be classified by
        // the later branch.
        if (b instanceof CityMarkerBlock m) {
            if (m.markerType
                    == MarkerType.GUARD_POST) {
                return Kind.GUARD_POST;
            }
            if (m.markerType == MarkerType.TRADE_POINT) {
                return Kind.TRADE_POINT;
            }
            return null; // прочие маркеры — без категории
        } else if (b instanceof MedBedBlock
                || b instanceof RepairBedBlock) {
            // Only one half of each multi-block object counts: the bed HEAD, the door and cage
            // LOWER half, the sliding-door master. Each object is then one point.
            return st.m_61143_(BlockStateProperties.f_61391_)
                            == BedPart.HEAD
                    ? Kind.MED_BED
                    : null;
        } else if (b instanceof BedBlock) {
            return st.m_61143_(BedBlock.f_49440_)
                            == BedPart.HEAD
                    ? Kind.BED
                    : null;
        } else if (b instanceof ChestBlock
                || b instanceof BarrelBlock) {
            // бочки считаются сундуками
            return Kind.CHEST;
        } else if (b instanceof SlidingDoor sd) {
            return sd.isMaster(st) ? Kind.DOOR : null;
        } else if (b instanceof DoorBlock) {
            return st.m_61143_(DoorBlock.f_52730_)
                            == DoubleBlockHalf.LOWER
                    ? Kind.DOOR
                    : null;
        } else if (b instanceof StationBlock) {
            return Kind.STATION; // любая станция производства
        } else if (b instanceof AbstractFurnaceBlock) {
            return Kind.FURNACE; // печи
        } else if (b == Blocks.f_50091_) {
            return Kind.BENCH; // верстак
        } else if (b instanceof CageBlock) {
            return st.m_61143_(CageBlock.HALF)
                            == DoubleBlockHalf.LOWER
                    ? Kind.CAGE
                    : null;
        }
        return null;
    }

    /**
     * Two threads may both build the list on first use, and the results are identical. The
     * registry must be complete before the first call, because the list is never rebuilt.
     */
    private static List<Block> interesting() {
        List<Block> l = interesting;
        if (l != null) {
            return l;
        }
        List<Block> out = new ArrayList<>();
        // все блоки, которые различает kindOf — иначе local() не найдёт их в шаблоне
        for (Block b : ForgeRegistries.BLOCKS.getValues()) {
            if (b instanceof CityMarkerBlock
                    || b instanceof MedBedBlock
                    || b instanceof RepairBedBlock
                    || b instanceof BedBlock
                    || b instanceof ChestBlock
                    || b instanceof BarrelBlock
                    || b instanceof SlidingDoor
                    || b instanceof DoorBlock
                    || b instanceof StationBlock
                    || b instanceof CageBlock
                    || b instanceof AbstractFurnaceBlock
                    || b == Blocks.f_50091_) {
                out.add(b);
            }
        }
        interesting = out;
        return out;
    }
}
