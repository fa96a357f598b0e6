/*
 * Builds and guards a small domed island at a centre taken from the active biome source. tick runs
 * a chain of early exits; once a player is within range and the nearby chunks are loaded, it
 * reshapes the terrain, furnishes the island and spawns one named KenshiMobBase there. After that,
 * while the recorded mob is found alive, tick only pulls it back when it strays. KirigiriData
 * persists the build version, the mob's UUID and a death flag, and KirigiriSanctum reads the same
 * record. Only onDeath sets the death flag, which stops any later spawn.
 */
package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KirigiriIsle;
import com.alvidor.worldgen.city.BuildingStructures;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Киригири и его остров: дом, дерево, сад, кладбище и тёмный лес вокруг.
 *
 * <p>Остров насыпается и обустраивается разом, когда игрок оказывается рядом;
 * тогда же появляется сам Киригири — скелет-хранитель, который держится у дома.
 */
public final class Kirigiri {
    public static final int TICK_INTERVAL = 200;
    /**
     * Skill level given to every KenshiSkill when the mob spawns.
     */
    public static final int STATS = 75;

    private static final String HOUSE_ID = "basic_house_1";

    /**
     * Compared as a squared horizontal distance: 160 squared is 25600, so a player 150 blocks off
     * in x and 50 in z (22500 + 2500 = 25000) counts as near.
     */
    private static final int NEAR = 40 * 4;    // радиус, в котором игрок вызывает стройку и появление
    /**
     * Horizontal distance from home beyond which leash sends the mob back; it is checked squared,
     * so 34 squared is 1156.
     */
    private static final int LEASH = 34;
    /** Радиус святилища вокруг Киригири. */
    public static final int SANCTUM = 22;
    /** Версия постройки: подними, чтобы пересобрать остров у существующего мира. */
    private static final int SCENE_VERSION = 2;

    /** Уровень моря — остров поднимается над ним. */
    private static final int SEA = 63;
    /** Радиус острова и наибольший подъём купола над морем. */
    private static final int ISLE_R = 28;
    /**
     * With SEA 63 the dome peak aims at 72 before bumps; ISLE_H also sets how high raise clears
     * (78) and wipe clears (96).
     */
    private static final int ISLE_H = 9;
    private static final int PLINTH = 16;
    /** Полуразмер дома. */
    private static final int HOUSE_HALF = 9;

    private Kirigiri() {}

    /**
     * Each call either leashes a live recorded mob, or waits for a player and loaded chunks,
     * builds if the stored version differs, and spawns if no mob is recorded.
     */
    public static void tick(ServerLevel level) {
        // With no players in this level there is nothing to build, spawn or leash.
        if (level.m_6907_().isEmpty()) return;
        BlockPos home = homePos(level);
        // homePos stays null until an active biome source and an island centre exist; until then
        // each call just returns.
        if (home == null) return;

        KirigiriData data = KirigiriData.get(level);

        // While the recorded mob is found and passes m_6084_, only leash runs, so building and
        // spawning are skipped.
        if (data.mobId != null && level.m_8791_(data.mobId) instanceof KenshiMobBase alive && alive.m_6084_()) {
            leash(level, alive, home);
            return;
        }

        // Убитый Киригири больше не появляется.
        if (data.dead) return;

        // Появляется только если игрок подплыл к острову и он рядом — тогда
        // стройка и встреча у него на глазах.
        if (!anyPlayerNear(level, home)) return;
        // Building writes blocks across the island, so this waits until the 3×3 chunks around home
        // report loaded.
        if (!chunksLoaded(level, home)) return;

        // Первый раз (или сменилась версия постройки) — вырастить остров и отстроить.
        if (data.version != SCENE_VERSION) {
            // The version is stored only after build returns, so a saved record with another
            // version rebuilds on its next qualifying tick, even when a mob is recorded but not
            // found.
            build(level, home);
            data.version = SCENE_VERSION;
            data.m_77762_();
        }

        // Reached only when no mob has been recorded yet and he is not marked dead.
        if (data.mobId == null) spawn(level, home, data);
    }

    /** Точка дома Киригири — центр острова; null, если остров не определён. */
    public static BlockPos homePos(ServerLevel level) {
        // Reads a global instance; it is null until one is set.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        // c holds x at index 0 and z at index 1.
        int[] c = KirigiriIsle.center(bs.getSeedOffset(), bs.getIslandScale());
        if (c == null) return null;

        // The y is whatever the heightmap reads now, so it rises once raise has built the dome.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c[0], c[1]);
        return new BlockPos(c[0], y, c[1]);
    }

    private static boolean anyPlayerNear(ServerLevel level, BlockPos home) {
        for (ServerPlayer p : level.m_6907_()) {
            // The player's own y is used as the target height, so only horizontal distance counts.
            if (p.m_20275_(home.m_123341_() + 0.5, p.m_20186_(), home.m_123343_() + 0.5) < NEAR * NEAR) return true;
        }
        return false;
    }

    private static boolean chunksLoaded(ServerLevel level, BlockPos home) {
        // >> 4 turns block coordinates into chunk coordinates and floors negatives: x = -1 falls
        // in chunk -1, not 0.
        int cx = home.m_123341_() >> 4, cz = home.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!LoadedChunks.chunk(level, cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    /** Возвращает Киригири к дому, если он ушёл дальше LEASH блоков. */
    private static void leash(ServerLevel level, KenshiMobBase him, BlockPos home) {
        // The long arithmetic keeps the squared sum from overflowing for far coordinates.
        long dx = him.m_146903_() - home.m_123341_();
        long dz = him.m_146907_() - home.m_123343_();
        if (dx * dx + dz * dz <= (long) LEASH * LEASH) return;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.m_123341_(), home.m_123343_());
        // Re-reads the heightmap on each call, then passes the home column centre (+0.5) and 1.0
        // to m_21573_().m_26519_.
        him.m_21573_().m_26519_(home.m_123341_() + 0.5, y, home.m_123343_() + 0.5, 1.0);
    }

    // ------------------------------------------------------------------
    //  Геометрия: остров, дом, дерево, сад, кладбище, лес
    // ------------------------------------------------------------------

    /** Насыпает остров из воды: каменное тело, под верхушкой слой земли или
     * гравия у берега, сверху поверхность по surfaceAt. Форма — cos-купол. */
    private static void raise(ServerLevel level, BlockPos home) {
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState grass = Blocks.f_50599_.m_49966_();
        BlockState sand = Blocks.f_50546_.m_49966_();
        BlockState gravel = Blocks.f_49994_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        long t0 = System.nanoTime();
        for (int dx = -ISLE_R; dx <= ISLE_R; dx++) {
            for (int dz = -ISLE_R; dz <= ISLE_R; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Keeps a disc of radius ISLE_R; the corner cells of the 57×57 square are skipped.
                if (d > ISLE_R) continue;
                int x = home.m_123341_() + dx, z = home.m_123343_() + dz;

                int top = islandTop(dx, dz);      // только то, что выше воды
                // Columns whose top is at or below 62 are left alone; at the rim, d = 28 gives a
                // dome of zero and a top of exactly 63, so the rim still gets a surface block.
                if (top <= SEA - 1) continue;

                // The fill starts 16 below sea level, at 47.
                for (int y = SEA - 16; y <= top; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState cur = level.m_8055_(p);
                    // A cell counts as empty when it is air, holds any fluid, or fails m_280296_.
                    boolean empty = cur.m_60795_() || !cur.m_60819_().m_76178_() || !cur.m_280296_();
                    // Below top - 3, existing solid blocks stay and only empty cells become stone;
                    // from top - 3 upward every cell is overwritten: top - 3 with stone, the two
                    // above with dirt or gravel, and top with surfaceAt.
                    if (y < top - 3 && !empty) continue;   // глубже верхнего слоя твёрдое не трогаем
                    BlockState put;
                    if (y == top) put = surfaceAt(x, z, d);
                    else if (y > top - 3) put = d > 24.0 ? gravel : dirt;
                    else put = stone;
                    level.m_7731_(p, put, 2);
                }
                // Над верхушкой убираем воду и перечисленные блоки.
                for (int y = top + 1; y <= SEA + ISLE_H + 6; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Up to y 78, any cell holding fluid or one of the three listed blocks becomes
                    // air; other blocks stay.
                    if (!level.m_8055_(p).m_60819_().m_76178_() || level.m_8055_(p).m_60713_(Blocks.f_50575_)
                            || level.m_8055_(p).m_60713_(Blocks.f_50037_)
                            || level.m_8055_(p).m_60713_(Blocks.f_50038_)) {
                        level.m_7731_(p, air, 2);
                    }
                }
            }
        }
        AlviDor.LOGGER.info("[Kirigiri] остров насыпан за {} мс", (System.nanoTime() - t0) / 1_000_000);
    }

    /** Стирает всё в цилиндре над местом острова. */
    private static void wipe(ServerLevel level, BlockPos home) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // Three blocks wider than the island: radius 31.
        int r = ISLE_R + 3;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;
                // Clears y 62 through 96; build calls this before raise, so raise's emptiness test
                // finds air from 62 up and the features land on fresh ground.
                for (int y = SEA - 1; y <= SEA + ISLE_H + 24; y++) {
                    BlockPos p = new BlockPos(home.m_123341_() + dx, y, home.m_123343_() + dz);
                    if (!level.m_8055_(p).m_60795_()) level.m_7731_(p, air, 2);
                }
            }
    }

    /** Высота верхушки острова: cos-купол с небольшими буграми. */
    private static int islandTop(int dx, int dz) {
        double d = Math.sqrt(dx * dx + dz * dz);
        double t = Math.min(1.0, d / ISLE_R);
        // Cosine falloff: 1 at the centre, 0.5 at d = 14, and 0 at d = 28 and beyond, since t is
        // capped at 1.
        double dome = 0.5 * (1.0 + Math.cos(Math.PI * t));
        // The value depends only on the (dx, 0, dz) offset, so the same shape comes out at any
        // home position.
        long h = Mth.m_14130_(dx, 0, dz);
        // бугры только в теле купола, у края ровно
        double bump = ((Math.floorMod(h, 100)) / 100.0 - 0.5) * 2.4 * dome;
        // At the centre dome is 1, so top is 63 + round(9 + bump), which is 71 to 73; at d = 14
        // dome is 0.5, giving 67 or 68.
        return SEA + (int) Math.round(dome * ISLE_H + bump);
    }

    /**
     * Past d 23 one block is returned; otherwise a column hash with middle argument 1 gives r in
     * 0..99. Inside d 12 that is 45% first kind, 10% second and 45% third; from 12 to 23 it is 55%
     * second and 45% third.
     */
    private static BlockState surfaceAt(int x, int z, double d) {
        if (d > 23.0) return Blocks.f_49994_.m_49966_();
        long h = Mth.m_14130_(x, 1, z);
        int r = Math.floorMod(h, 100);
        if (d < 12.0 && r < 45) return Blocks.f_50440_.m_49966_();
        if (r < 55) return Blocks.f_50599_.m_49966_();
        return Blocks.f_50546_.m_49966_();
    }

    /** Всё собрано разом: остров, дом, дерево, сад, кладбище, лес, цветы. */
    private static void build(ServerLevel level, BlockPos home) {
        wipe(level, home);                  // начисто
        raise(level, home);                  // остров по форме
        BlockPos house = home;
        // These offsets put tree, garden and graves about 16.6, 15.2 and 14.3 blocks from centre,
        // inside gloom's ring; gloom runs later and writes only into air at ground level.
        BlockPos tree = home.m_7918_(15, 0, -7);
        BlockPos garden = home.m_7918_(-14, 0, 6);
        BlockPos graves = home.m_7918_(-3, 0, 14);

        house(level, house);
        tree(level, tree);
        garden(level, garden);
        graves(level, graves);
        gloom(level, home);                 // редкий лес между поляной и берегом
        flowers(level, tree, garden);       // редкие цветы у дерева и сада
        AlviDor.LOGGER.info("[Kirigiri] остров обжит в {}", home);
    }

    private static void house(ServerLevel level, BlockPos at) {
        // Without the template, only the house and its pillar are skipped; the rest of the island
        // is still built.
        Optional<StructureTemplate> tmpl = BuildingStructures.load(level, HOUSE_ID);
        if (tmpl.isEmpty()) {
            AlviDor.LOGGER.warn("[Kirigiri] нет структуры {}", HOUSE_ID);
            return;
        }
        StructureTemplate t = tmpl.get();
        Vec3i size = t.m_163801_();
        int y = groundY(level, at.m_123341_(), at.m_123343_());

        // Centres the template by integer halves: a width of 11 puts the corner 5 blocks west, and
        // y - 1 sinks the bottom layer into the ground.
        BlockPos corner = new BlockPos(at.m_123341_() - size.m_123341_() / 2, y - 1, at.m_123343_() - size.m_123343_() / 2);
        t.m_230328_(level, corner, corner, new StructurePlaceSettings(), level.f_46441_, 2);

        // Потрёпанный вид: выбиваем часть блоков стен и крыши.
        for (int dx = 0; dx < size.m_123341_(); dx++) {
            for (int dz = 0; dz < size.m_123343_(); dz++) {
                for (int dy = 0; dy < size.m_123342_(); dy++) {
                    // Every cell on the footprint's outer ring counts as wall at any height, and
                    // the top three layers count as roof; roof wins, so a wall cell near the top
                    // uses 55.
                    boolean edge = dx == 0 || dz == 0 || dx == size.m_123341_() - 1 || dz == size.m_123343_() - 1;
                    boolean roof = dy >= size.m_123342_() - 3;
                    if (edge || roof) {
                        // The hash uses absolute coordinates, so the same spot gets the same holes
                        // on every rebuild.
                        long h = Mth.m_14130_(corner.m_123341_() + dx, corner.m_123342_() + dy, corner.m_123343_() + dz);
                        int chance = roof ? 55 : 20;
                        if (Math.floorMod(h, 100) < chance) {
                            BlockPos p = corner.m_7918_(dx, dy, dz);
                            if (!level.m_8055_(p).m_60795_())
                                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
            }
        }
        // Столб у стены дома и два блока рядом.
        int by = y;
        // The column stands at at.x + size.x / 2 + 1; for width 11 that is at.x + 6, just outside
        // a template spanning at.x - 5 to at.x + 5, and it starts at y, not y - 1.
        for (int i = 0; i < 3; i++)
            level.m_7731_(new BlockPos(at.m_123341_() + size.m_123341_() / 2 + 1, by + i, at.m_123343_()),
                    Blocks.f_50132_.m_49966_(), 2);
        level.m_7731_(new BlockPos(at.m_123341_() + size.m_123341_() / 2 + 2, by, at.m_123343_()),
                Blocks.f_49999_.m_49966_(), 2);
        level.m_7731_(new BlockPos(at.m_123341_() + size.m_123341_() / 2 + 2, by + 1, at.m_123343_()),
                Blocks.f_49999_.m_49966_(), 2);
    }

    private static int groundY(ServerLevel level, int x, int z) {
        // Callers treat this y as the first cell above ground and y - 1 as the ground block.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Одинокое дерево острова: изогнутый ствол и округлая крона. */
    private static void tree(ServerLevel level, BlockPos at) {
        int y = groundY(level, at.m_123341_(), at.m_123343_());
        BlockPos base = new BlockPos(at.m_123341_(), y, at.m_123343_());
        BlockState log = Blocks.f_49999_.m_49966_();
        BlockState leaf = Blocks.f_152471_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);

        // ствол в 8 блоков, с третьего сдвинут на блок вбок
        int h = 8;
        // Logs for i = 0..2 sit on the base column, and i = 3..7 sit one block over in +x, so the
        // top log is base + (1, 7, 0).
        for (int i = 0; i < h; i++)
            level.m_7731_(base.m_7918_(i >= 3 ? 1 : 0, i, 0), log, 2);
        // крона — приплюснутый шар вокруг верхушки ствола
        BlockPos top = base.m_7918_(1, h - 1, 0);
        // dy counts 2.2 times in the distance, which flattens the crown: at dy = ±2 only cells
        // with dx² + dz² ≤ 1 pass 3.2 (dx = 1 gives √9.8 ≈ 3.13), while at dy = 0 the radius is 3.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                for (int dy = -2; dy <= 2; dy++) {
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 2.2);
                    if (d > 3.2) continue;
                    BlockPos p = top.m_7918_(dx, dy, dz);
                    // Only air becomes leaves, so the top log at the centre stays.
                    if (level.m_8055_(p).m_60795_()) level.m_7731_(p, leaf, 2);
                }
        // земля под деревом
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                // Disc of radius 3; each column reads its own height, so the patch follows slopes.
                if (dx * dx + dz * dz > 9) continue;
                BlockPos g = new BlockPos(at.m_123341_() + dx, groundY(level, at.m_123341_() + dx, at.m_123343_() + dz) - 1, at.m_123343_() + dz);
                if (level.m_8055_(g).m_280296_())
                    level.m_7731_(g, Blocks.f_50440_.m_49966_(), 2);
            }
    }

    /** Грядки 5×3: вспаханная земля с посевами разной зрелости. */
    private static void garden(ServerLevel level, BlockPos at) {
        // One height, taken at the centre, serves the whole bed, so all three rows stay level.
        int y = groundY(level, at.m_123341_(), at.m_123343_());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos soil = new BlockPos(at.m_123341_() + dx, y - 1, at.m_123343_() + dz);
                level.m_7731_(soil, Blocks.f_50093_.m_49966_()
                        .m_61124_(FarmBlock.f_53243_, 7), 2);
                // Age is floorMod 8 of a hash of the soil column, 0 to 7 per cell.
                int age = Math.floorMod(Mth.m_14130_(soil.m_123341_(), 0, soil.m_123343_()), 8);
                level.m_7731_(soil.m_7494_(), Blocks.f_50092_.m_49966_()
                        .m_61124_(CropBlock.f_52244_, age), 2);
            }
        }
        // Вода у грядок.
        level.m_7731_(new BlockPos(at.m_123341_(), y - 1, at.m_123343_() + 3),
                Blocks.f_49990_.m_49966_(), 2);
    }

    /** Кладбище: две могилы с надгробием и цветком, вокруг ограда. */
    private static void graves(ServerLevel level, BlockPos at) {
        // Graves sit at at.x and at.x + 4, and each reads its own ground height.
        for (int i = 0; i < 2; i++) {   // две могилы через 4 блока
            int gx = at.m_123341_() + i * 4, gz = at.m_123343_();
            int y = groundY(level, gx, gz);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++)
                    level.m_7731_(new BlockPos(gx + dx, y - 1, gz + dz), Blocks.f_50599_.m_49966_(), 2);
            // Row gz + 1 gets blocks at y on top of the patch; the headstone pair and flower go at
            // gz - 1, in front of it.
            for (int dx = -1; dx <= 1; dx++) {
                level.m_7731_(new BlockPos(gx + dx, y, gz + 1), Blocks.f_50493_.m_49966_(), 2);
            }
            level.m_7731_(new BlockPos(gx, y, gz - 1), Blocks.f_50274_.m_49966_(), 2);
            level.m_7731_(new BlockPos(gx, y + 1, gz - 1),
                    Blocks.f_50275_.m_49966_(), 2);
            BlockPos flower = new BlockPos(gx + 1, y, gz - 1);
            if (level.m_8055_(flower).m_60795_())
                level.m_7731_(flower, Blocks.f_50070_.m_49966_(), 2);
        }
        // ограда вокруг кладбища
        for (int dx = -3; dx <= 7; dx++) {
            // The outline runs 11 along x (-3..7) by 6 along z (-2..3) and encloses both graves;
            // corner posts are visited twice, but fenceAt writes only into air.
            fenceAt(level, at.m_123341_() + dx, at.m_123343_() - 2);
            fenceAt(level, at.m_123341_() + dx, at.m_123343_() + 3);
        }
        for (int dz = -2; dz <= 3; dz++) {
            fenceAt(level, at.m_123341_() - 3, at.m_123343_() + dz);
            fenceAt(level, at.m_123341_() + 7, at.m_123343_() + dz);
        }
    }

    private static void fenceAt(ServerLevel level, int x, int z) {
        // Each post uses its own column height, so the fence steps with the terrain.
        int y = groundY(level, x, z);
        BlockPos p = new BlockPos(x, y, z);
        if (level.m_8055_(p).m_60795_()) level.m_7731_(p, Blocks.f_50132_.m_49966_(), 2);
    }

    /** Тёмный лес в кольце между центральной поляной и берегом: редкие кусты
     * и невысокие столбики. */
    private static void gloom(ServerLevel level, BlockPos home) {
        for (int dx = -ISLE_R + 1; dx <= ISLE_R - 1; dx++)
            for (int dz = -ISLE_R + 1; dz <= ISLE_R - 1; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Covers the ring 12 ≤ d ≤ 27, from the clearing to one block inside the rim.
                if (d > ISLE_R - 1 || d < 12) continue;   // центр держим для поляны
                long h = Mth.m_14130_(home.m_123341_() + dx, 3, home.m_123343_() + dz);
                // r is in 0..999: below 55 (5.5%) a single block, 55..61 (0.7%) a column, anything
                // else nothing.
                int r = Math.floorMod(h, 1000);
                int x = home.m_123341_() + dx, z = home.m_123343_() + dz;
                int y = groundY(level, x, z);
                BlockPos p = new BlockPos(x, y, z);
                // Columns whose first free cell is already filled are skipped.
                if (!level.m_8055_(p).m_60795_()) continue;
                if (r < 55) {
                    level.m_7731_(p, Blocks.f_50036_.m_49966_(), 2);
                } else if (r < 62) {
                    // столбик высотой 2–4 блока
                    int th = 2 + Math.floorMod(r, 3);
                    // th = 2 + r % 3: r = 57 gives 2, r = 55 gives 3, r = 56 gives 4.
                    for (int i = 0; i < th; i++)
                        level.m_7731_(p.m_6630_(i), Blocks.f_50010_.m_49966_(), 2);
                }
            }
    }

    /** Редкие цветы вокруг дерева и сада. */
    private static void flowers(ServerLevel level, BlockPos tree, BlockPos garden) {
        BlockState[] kinds = {
            Blocks.f_50112_.m_49966_(), Blocks.f_50120_.m_49966_(),
            Blocks.f_50121_.m_49966_(), Blocks.f_50071_.m_49966_(),
        };
        for (BlockPos c : new BlockPos[]{tree, garden})
            for (int dx = -5; dx <= 5; dx++)
                for (int dz = -5; dz <= 5; dz++) {
                    if (dx * dx + dz * dz > 25) continue;
                    long h = Mth.m_14130_(c.m_123341_() + dx, 7, c.m_123343_() + dz);
                    // Keeps 16% of columns within radius 5 of each centre; the middle argument 7
                    // keeps this draw apart from the ones using 0, 1 and 3.
                    if (Math.floorMod(h, 100) >= 16) continue;
                    int x = c.m_123341_() + dx, z = c.m_123343_() + dz;
                    int y = groundY(level, x, z);
                    BlockPos p = new BlockPos(x, y, z);
                    // Places only into air above an f_50440_ block, the block tree lays around its
                    // trunk; the kind comes from h shifted right by 8, mod 4.
                    if (level.m_8055_(p).m_60795_()
                            && level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50440_))
                        level.m_7731_(p, kinds[Math.floorMod((int) (h >> 8), kinds.length)], 2);
                }
    }

    private static void spawn(ServerLevel level, BlockPos home, KirigiriData data) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.m_123341_(), home.m_123343_());

        SkeletonKenshiEntity him = new SkeletonKenshiEntity(KenshiEntities.SKELETON_KENSHI.get(), level);
        // Placed at the centre of the home column, on the current heightmap top.
        him.m_7678_(home.m_123341_() + 0.5, y, home.m_123343_() + 0.5, 0, 0);
        him.m_6593_(Component.m_237113_("Киригири"));
        him.m_20340_(true);
        him.m_21530_();
        for (KenshiSkill s : KenshiSkill.values()) him.setSkillLevel(s, STATS);
        him.setFactionId(FactionId.FOG);
        Item plank = KenshiItems.kenshiWeapon("plank");
        // When kenshiWeapon returns null, the mob spawns without a main-hand item.
        if (plank != null) him.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(plank));
        level.m_7967_(him);

        // Recording the UUID stops tick from spawning another: from now on tick either leashes him
        // or, when he cannot be found, does nothing.
        data.mobId = him.m_20148_();
        data.m_77762_();
        AlviDor.LOGGER.info("[Kirigiri] Киригири вышел к гостям в {}", home);
    }

    // ------------------------------------------------------------------
    //  Состояние
    // ------------------------------------------------------------------

    public static final class KirigiriData extends SavedData {
        /**
         * Storage name; a record missing under this name starts with version 0 and no mob, so the
         * next qualifying tick builds and spawns again.
         */
        private static final String KEY = "alvidor_kirigiri";

        /**
         * UUID of the spawned mob; null until spawn runs, and onDeath leaves it set.
         */
        public UUID mobId;
        /**
         * A new record starts at 0, which differs from SCENE_VERSION.
         */
        public int version;
        /** Киригири убит: больше не появляется. */
        public boolean dead;

        public static KirigiriData get(ServerLevel level) {
            // Looked up through the server (m_7654_().m_129783_()) rather than from level, so
            // calls from any level reach the same record.
            return level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(KirigiriData::load, KirigiriData::new, KEY);
        }

        public static KirigiriData load(CompoundTag tag) {
            KirigiriData d = new KirigiriData();
            d.version = tag.m_128451_("Scene");
            d.dead = tag.m_128471_("Dead");
            // The presence check leaves mobId null when no Mob entry was saved.
            if (tag.m_128403_("Mob")) d.mobId = tag.m_128342_("Mob");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Scene", version);
            tag.m_128379_("Dead", dead);
            // mobId is written only when set, matching the presence check in load.
            if (mobId != null) tag.m_128362_("Mob", mobId);
            return tag;
        }
    }

    // ------------------------------------------------------------------
    //  Смерть
    // ------------------------------------------------------------------

    /** Отмечает гибель Киригири, если погиб именно он, чтобы он больше не появлялся. */
    public static void onDeath(ServerLevel level, KenshiMobBase mob) {
        KirigiriData d = KirigiriData.get(level);
        // Ignores every other KenshiMobBase, and any death before a mob is recorded.
        if (d.mobId == null || !d.mobId.equals(mob.m_20148_())) return;
        // mobId stays set as well, so tick would not spawn another even without this flag.
        d.dead = true;
        d.m_77762_();
    }
}
