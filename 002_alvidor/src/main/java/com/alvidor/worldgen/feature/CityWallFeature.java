package com.alvidor.worldgen.feature;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Builds the fortifications of every nearby city's {@link CityPlan}, one chunk at a time: the
 * wall ring with its inner gallery, bay doors and parapet, the bastions, the gate and watch
 * towers, the gate passages and the climb ramps up the inner face. Materials come from the
 * owning faction's palette, which the rest of the city code (buildings, work yards, citizen
 * repairs, wall templates) reads through the static helpers here.
 */
public final class CityWallFeature extends Feature<NoneFeatureConfiguration> {

    public CityWallFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Height of the gallery inside the wall and of the bay doors into it, above the floor. */
    private static final int GALLERY_H = 4;
    /** Clear height of a gate passage above its floor. */
    private static final int GATE_PASS_H = 5;
    /** Half width of a bay door along the run: 3 wide. */
    private static final int BAY_DOOR_HALF = 1;
    /** Along-run spacing of the pilasters on the outer face. */
    private static final int PILASTER_STEP = 8;
    /** Half width of a climb ramp, as carved by the plan (5 wide). */
    private static final int CLIMB_HALF_W = 2;
    /** Deepest a footing reaches down to find solid ground. */
    private static final int FOUNDATION_MAX = 24;
    /** Blocks of headroom cleared above every built column. */
    private static final int CLEAR_ABOVE = 3;

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Cities exist only in continents mode with an active biome source.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Rounds down to the chunk's first block, including negatives: -5 becomes -16.
        int startX = ctx.m_159777_().m_123341_() >> 4 << 4;
        int startZ = ctx.m_159777_().m_123343_() >> 4 << 4;
        List<CitySites.City> cities = CitySites.nearby(seed, startX + 8, startZ + 8, tdf);
        if (cities.isEmpty()) return false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (CitySites.City city : cities) {
            CityPlan plan = CityPlan.of(city, seed);
            int baseY = city.flatY();
            WorldFaction f = city.faction();
            for (int dx = 0; dx < 16; dx++) {
                int x = startX + dx;
                for (int dz = 0; dz < 16; dz++) {
                    int z = startZ + dz;
                    switch (plan.zoneAt(x, z)) {
                        case WALL -> placed |= wallColumn(level, mp, plan, f, x, z, baseY);
                        case TOWER -> placed |= towerColumn(level, mp, plan, f, x, z, baseY);
                        case GATE -> placed |= gateColumn(level, mp, plan, f, x, z, baseY);
                        case CLIMB -> placed |= climbColumn(level, mp, plan, f, x, z, baseY);
                        default -> { }
                    }
                }
            }
        }
        return placed;
    }

    // =============================================================================================
    // Columns
    // =============================================================================================

    private static boolean wallColumn(WorldGenLevel level, BlockPos.MutableBlockPos mp, CityPlan plan,
                                      WorldFaction f, int x, int z, int baseY) {
        foundation(level, mp, x, z, baseY - 1, wallBlock(f));
        // The parapet and a bastion dais reach at most parapetH + 1 over the wall walk.
        int top = baseY + plan.wallH + plan.parapetH + 1;
        for (int y = baseY; y <= top; y++) {
            set(level, mp, x, y, z, expectedWallBody(plan, f, x, y, z, baseY));
        }
        furnishGallery(level, mp, plan, x, z, baseY);
        clearAbove(level, mp, x, z, top + 1);
        return true;
    }

    /** Gate flank towers and watchtowers: solid, with a band at the wall walk and a crenel ring. */
    private static boolean towerColumn(WorldGenLevel level, BlockPos.MutableBlockPos mp, CityPlan plan,
                                       WorldFaction f, int x, int z, int baseY) {
        Palette p = palette(f);
        foundation(level, mp, x, z, baseY - 1, p.body());
        int roof = plan.wallH + plan.parapetH + 2;
        boolean edge = !sameZone(plan, x, z, CityPlan.Zone.TOWER);
        boolean outside = touches(plan, x, z, CityPlan.Zone.OUT);
        int keep = ruined(plan) ? roof - ruinLoss(x, z, roof) : roof + 1;
        for (int rel = 0; rel <= roof + 1; rel++) {
            BlockState st;
            if (rel > keep) st = air();
            else if (rel == roof + 1) st = edge && !crenel(x, z) ? p.body() : air();
            else if (edge && outside && rel <= 1) st = p.plinth();
            else if (edge && rel == plan.wallH) st = band(p);
            else st = p.body();
            set(level, mp, x, baseY + rel, z, st);
        }
        clearAbove(level, mp, x, z, baseY + roof + 2);
        return true;
    }

    /** A gate passage: open from the floor up to GATE_PASS_H, wall above, parapet on the outer row. */
    private static boolean gateColumn(WorldGenLevel level, BlockPos.MutableBlockPos mp, CityPlan plan,
                                      WorldFaction f, int x, int z, int baseY) {
        Palette p = palette(f);
        foundation(level, mp, x, z, baseY - 1, p.body());
        // The floor is paved by the buildings pass; only a missing floor is filled here.
        mp.m_122178_(x, baseY, z);
        BlockState floor = level.m_8055_(mp);
        if (!floor.m_280296_() || !level.m_6425_(mp).m_76178_())
            set(level, mp, x, baseY, z, CityBuildingsFeature.roadBlock(f));
        int h = plan.wallH;
        boolean outer = touches(plan, x, z, CityPlan.Zone.OUT);
        int top = h + plan.parapetH;
        int keep = ruined(plan) ? h - ruinLoss(x, z, h - GATE_PASS_H - 1) : top;
        for (int rel = 1; rel <= top; rel++) {
            BlockState st;
            if (rel <= GATE_PASS_H || rel > keep) st = air();
            else if (rel > h) st = !outer || rel == top && plan.parapetH > 1 && crenel(x, z)
                    ? air() : p.body();
            else if (outer && rel == h - 1) st = band(p);
            else st = p.body();
            set(level, mp, x, baseY + rel, z, st);
        }
        clearAbove(level, mp, x, z, baseY + top + 1);
        return true;
    }

    /** A climb cell: solid up to the ramp surface, a stair where the next step rises. */
    private static boolean climbColumn(WorldGenLevel level, BlockPos.MutableBlockPos mp, CityPlan plan,
                                       WorldFaction f, int x, int z, int baseY) {
        ClimbShape sh = climbShape(plan, x, z, baseY);
        if (sh == null) return false;
        Palette p = palette(f);
        foundation(level, mp, x, z, baseY - 1, p.body());
        for (int y = baseY; y < sh.surfaceY(); y++) set(level, mp, x, y, z, p.body());
        set(level, mp, x, sh.surfaceY(), z,
                sh.stair() ? p.stair().m_61124_(StairBlock.f_56841_, sh.up()) : p.body());
        // Headroom over the ramp, so nothing grown or left over blocks the way up.
        for (int y = sh.surfaceY() + 1; y <= sh.surfaceY() + CLEAR_ABOVE; y++) set(level, mp, x, y, z, air());
        return true;
    }

    /** Barrels in depot bays and furnaces in workshop bays, against the outer shell of the gallery. */
    private static void furnishGallery(WorldGenLevel level, BlockPos.MutableBlockPos mp, CityPlan plan,
                                       int x, int z, int baseY) {
        // Depth 2 is the gallery row right inside the outer face.
        if (!plan.isWallInterior(x, z) || plan.wallDepth(x, z) != 2 || plan.inBastion(x, z)) return;
        int[] axis = plan.wallRunAxis(x, z);
        if (axis == null) return;
        int t = Math.floorMod(axis[0], CityPlan.MARCH_SPACING);
        BlockState st = null;
        switch (plan.wallModuleAt(x, z)) {
            case DEPOT -> {
                if (t == 3 || t == 4 || t == 11 || t == 12)
                    st = Blocks.f_50618_.m_49966_().m_61124_(BlockStateProperties.f_61372_, Direction.UP);
            }
            case WORKSHOP -> {
                Direction in = plan.innerDirectionAny(x, z);
                if ((t == 4 || t == 12) && in != null)
                    st = Blocks.f_50094_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, in);
            }
            default -> { }
        }
        if (st != null) set(level, mp, x, baseY + 1, z, st);
    }

    // =============================================================================================
    // The wall body, for the builder and for whoever checks or repairs it
    // =============================================================================================

    /**
     * The block the wall is built with at (x, y, z) of a WALL column standing on {@code baseY}: the
     * footing below, the plinth, band and pilasters of the outer face, lamps on the inner face,
     * the hollow gallery and its bay doors, the wall walk, the parapet and the bastion dais.
     * Designed openings are air.
     */
    public static BlockState expectedWallBody(CityPlan plan, WorldFaction faction, int x, int y, int z,
                                              int baseY) {
        Palette p = palette(faction);
        int rel = y - baseY;
        int h = plan.wallH;
        if (rel < 0) return p.body();
        if (ruined(plan) && rel > h - ruinLoss(x, z, h - 2)) return air();
        boolean bastion = plan.inBastion(x, z);
        boolean outer = plan.isOuterWallFace(x, z);
        // Above the wall walk: a one-block dais on bastions, the parapet on the outer face.
        if (rel > h) {
            int lift = bastion ? 1 : 0;
            if (rel <= h + lift) return p.body();
            if (!outer || rel > h + lift + plan.parapetH) return air();
            if (rel == h + lift + plan.parapetH && plan.parapetH > 1 && crenel(x, z)) return air();
            return p.body();
        }
        if (rel >= 1 && rel <= GALLERY_H
                && (plan.isWallInterior(x, z) || isBayOpeningColumn(plan, x, z))) return air();
        if (rel == h) return p.body();
        int[] axis = plan.wallRunAxis(x, z);
        if (outer) {
            if (rel <= 1) return p.plinth();
            if (rel == h - 1) return band(p);
            if (axis != null && Math.floorMod(axis[0], PILASTER_STEP) == 0) return p.column();
            return p.body();
        }
        if (plan.isInnerWallFace(x, z)) {
            if (rel == 0) return p.plinth();
            // A lamp above the middle of every bay door.
            if (rel == GALLERY_H + 2 && rel < h && axis != null
                    && Math.floorMod(axis[0], CityPlan.MARCH_SPACING) == CityPlan.MARCH_SPACING / 2)
                return p.glow();
            return p.body();
        }
        // Ceiling lamps down the middle of the gallery, between the doors.
        if (rel == GALLERY_H + 1 && plan.isWallInterior(x, z) && plan.wallDepth(x, z) == 4
                && axis != null && Math.floorMod(axis[0], CityPlan.MARCH_SPACING) == 0)
            return p.glow();
        return p.body();
    }

    /**
     * True for the inner-face columns where a bay door opens into the gallery: three columns in the
     * middle of every MARCH_SPACING bay, away from the ends of the wall run.
     */
    public static boolean isBayOpeningColumn(CityPlan plan, int x, int z) {
        if (!plan.isInnerWallFace(x, z)) return false;
        int[] axis = plan.wallRunAxis(x, z);
        int[] span = plan.wallRunSpan(x, z);
        if (axis == null || span == null) return false;
        int t = axis[0];
        // Doors stay clear of corners, gates and towers at the run's ends.
        if (t - span[0] < BAY_DOOR_HALF + 2 || span[1] - t < BAY_DOOR_HALF + 2) return false;
        int mid = Math.floorMod(t, CityPlan.MARCH_SPACING) - CityPlan.MARCH_SPACING / 2;
        return Math.abs(mid) <= BAY_DOOR_HALF;
    }

    /**
     * True when the block is part of the faction's wall palette: body, accent, glow, pilaster,
     * plinth, band, stair or slab, in any state.
     */
    public static boolean isLegitWallBlock(WorldFaction faction, BlockState st) {
        Palette p = palette(faction);
        for (BlockState s : new BlockState[]{p.body(), p.glow(), p.column(), p.plinth(), p.stair(), p.slab()})
            if (st.m_60713_(s.m_60734_())) return true;
        return p.accent() != null && st.m_60713_(p.accent().m_60734_());
    }

    // =============================================================================================
    // Climbs
    // =============================================================================================

    /**
     * The ramp surface of a climb cell. {@code surfaceY} is the block walked on; everything from
     * the city floor up to it is solid. {@code stair} is true where the next cell toward the wall
     * is one higher, and {@code up} is the way up the ramp.
     */
    public record ClimbShape(int surfaceY, boolean stair, Direction up) {}

    /**
     * The ramp shape at (x, z), or null when no climb of the plan covers the cell. A ramp rises
     * evenly from the city floor at its foot to the wall walk at the wall.
     */
    @Nullable
    public static ClimbShape climbShape(CityPlan plan, int x, int z, int baseY) {
        // Each entry is {groundX, groundZ, topX, topZ, inwardDx, inwardDz}.
        for (int[] c : plan.climbs) {
            int tx = c[2], tz = c[3], dx = c[4], dz = c[5];
            // r counts cells inward from the wall cell at the top; across is the offset over the
            // ramp's width.
            int r = (x - tx) * dx + (z - tz) * dz;
            int across = (x - tx) * dz - (z - tz) * dx;
            int len = (c[0] - tx) * dx + (c[1] - tz) * dz;
            if (r < 1 || r > len || Math.abs(across) > CLIMB_HALF_W) continue;
            int here = rampRise(plan.wallH, len, r);
            boolean stair = rampRise(plan.wallH, len, r - 1) > here;
            return new ClimbShape(baseY + here, stair, horizontal(-dx, -dz));
        }
        return null;
    }

    /** Rise over the city floor of the ramp row {@code r} cells in from the wall; row 0 is the wall walk. */
    private static int rampRise(int wallH, int len, int r) {
        // Rises less than one block per cell, since a climb is only carved where len > wallH.
        return (int) Math.round(wallH * (len - r) / (double) len);
    }

    private static Direction horizontal(int sx, int sz) {
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (d.m_122429_() == sx && d.m_122431_() == sz) return d;
        return Direction.NORTH;
    }

    // =============================================================================================
    // Faction palette
    // =============================================================================================

    /** A faction's wall materials. The accent is null for factions whose walls have none. */
    private record Palette(BlockState body, @Nullable BlockState accent, BlockState glow, BlockState column,
                           BlockState plinth, BlockState stair, BlockState slab) {}

    /** Built on first use, after the building blocks are registered. */
    private static final Map<WorldFaction, Palette> PALETTES = new ConcurrentHashMap<>();

    private static Palette palette(WorldFaction f) {
        return PALETTES.computeIfAbsent(f, CityWallFeature::buildPalette);
    }

    private static Palette buildPalette(WorldFaction f) {
        return switch (f) {
            case HOLY_NATION -> palette("kenshi_ashlar", "kenshi_sandstone", "kenshi_stone_courses",
                    "kenshi_stone_courses");
            case UNITED_CITIES -> palette("kenshi_town_wall", "kenshi_hub_brick", "kenshi_old_timber",
                    "kenshi_stone_courses");
            case SHEK_KINGDOM, KRALS_CHOSEN, BERSERKERS -> palette("kenshi_sandstone_wall", "kenshi_adobe",
                    "kenshi_sandstone", "kenshi_boulder");
            case TECH_HUNTERS, MONGREL -> palette("kenshi_concrete_panel", "kenshi_riveted_iron",
                    "kenshi_metal_plating", "kenshi_bunker_concrete");
            case SLAVE_TRADERS -> palette("kenshi_dark_wall", "kenshi_rusted_iron", "kenshi_iron_sheet",
                    "kenshi_stone_courses");
            case HOLY_NATION_OUTLAWS, CAT_LON -> palette("kenshi_ruin_wall", null, "kenshi_damaged_concrete",
                    "kenshi_boulder");
            case SKELETONS, SKELETON_LEGION, ANCIENT_RUINS, OLD_MACHINES -> palette("kenshi_smooth_concrete",
                    "kenshi_patina_metal", "kenshi_concrete_panel", "kenshi_bunker_concrete");
            case FISHMEN, SWAMPERS, SWAMP_NINJAS, HOUNDS, CRAB_RAIDERS, RED_SABRES, ANTI_SLAVERS ->
                    palette("kenshi_worn_planks", "kenshi_reed_weave", "kenshi_old_timber", "kenshi_stone_courses");
            default -> palette("kenshi_grey_wall", null, "kenshi_old_timber", "kenshi_stone_courses");
        };
    }

    /** Stairs and slab are cut from the body block. */
    private static Palette palette(String body, @Nullable String accent, String column, String plinth) {
        return new Palette(kb(body), accent == null ? null : kb(accent), kDecor("kenshi_glow_panel"),
                kb(column), kb(plinth),
                KenshiBuildingVariants.STAIRS.get(body + "_stairs").get().m_49966_(),
                KenshiBuildingVariants.SLABS.get(body + "_slab").get().m_49966_());
    }

    /** The band course: the accent, or the plinth block for factions without one. */
    private static BlockState band(Palette p) {
        return p.accent() != null ? p.accent() : p.plinth();
    }

    /** The faction's wall body block. */
    public static BlockState wallBlock(WorldFaction f) {
        return palette(f).body();
    }

    /** The faction's accent block, or null when its walls have no accent. */
    @Nullable
    public static BlockState wallAccent(WorldFaction f) {
        return palette(f).accent();
    }

    /** The faction's light block: wall lamps and street floor lamps. */
    public static BlockState wallGlow(WorldFaction f) {
        return palette(f).glow();
    }

    /** Stairs of the faction's wall body (default facing). */
    public static BlockState wallStair(WorldFaction f) {
        return palette(f).stair();
    }

    /** Bottom slab of the faction's wall body. */
    public static BlockState wallSlab(WorldFaction f) {
        return palette(f).slab();
    }

    /** The faction's pilaster and post block. */
    public static BlockState wallColumnBlock(WorldFaction f) {
        return palette(f).column();
    }

    /** The faction's plinth block for the foot course of walls. */
    public static BlockState wallPlinthBlock(WorldFaction f) {
        return palette(f).plinth();
    }

    /** The faction's band course block. */
    public static BlockState wallBandBlock(WorldFaction f) {
        return band(palette(f));
    }

    /** Default state of a Kenshi building block by id. */
    public static BlockState kb(String id) {
        return KenshiBuildingBlocks.BLOCKS.get(id).get().m_49966_();
    }

    /** Default state of a Kenshi decorative block by id. */
    public static BlockState kDecor(String id) {
        return KenshiBuildingVariants.DECOR.get(id).get().m_49966_();
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /** Looked up on use: the feature is constructed while the built-in registries still load. */
    private static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }

    /** Writes only where the block differs. */
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int y, int z,
                            BlockState st) {
        mp.m_122178_(x, y, z);
        if (!level.m_8055_(mp).equals(st)) level.m_7731_(mp, st, 2);
    }

    /** Fills down from {@code fromY} until solid, dry ground, at most FOUNDATION_MAX blocks. */
    private static void foundation(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z, int fromY,
                                   BlockState fill) {
        int lo = Math.max(level.m_141937_(), fromY - FOUNDATION_MAX);
        for (int y = fromY; y > lo; y--) {
            mp.m_122178_(x, y, z);
            if (level.m_8055_(mp).m_280296_() && level.m_6425_(mp).m_76178_()) break;
            level.m_7731_(mp, fill, 2);
        }
    }

    /** Clears CLEAR_ABOVE blocks from {@code fromY} up. */
    private static void clearAbove(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z, int fromY) {
        for (int y = fromY; y < fromY + CLEAR_ABOVE; y++) set(level, mp, x, y, z, air());
    }

    /** Every other block along the run stays open in the top parapet course. */
    private static boolean crenel(int x, int z) {
        return ((x + z) & 1) == 1;
    }

    /** True when all four neighbours are in the given zone. */
    private static boolean sameZone(CityPlan plan, int x, int z, CityPlan.Zone zone) {
        return plan.zoneAt(x + 1, z) == zone && plan.zoneAt(x - 1, z) == zone
                && plan.zoneAt(x, z + 1) == zone && plan.zoneAt(x, z - 1) == zone;
    }

    /** True when any of the four neighbours is in the given zone. */
    private static boolean touches(CityPlan plan, int x, int z, CityPlan.Zone zone) {
        return plan.zoneAt(x + 1, z) == zone || plan.zoneAt(x - 1, z) == zone
                || plan.zoneAt(x, z + 1) == zone || plan.zoneAt(x, z - 1) == zone;
    }

    /** Cities whose wall look is a ruin stand broken. */
    private static boolean ruined(CityPlan plan) {
        return CityLook.wall(plan.city) == CityLook.Wall.RUIN;
    }

    /**
     * Blocks lost off the top of a ruined column, 0..max, in 4×4 patches: about a third of the
     * patches stand whole.
     */
    private static int ruinLoss(int x, int z, int max) {
        if (max <= 0) return 0;
        long h = mix((long) (x >> 2) * 0x9E3779B97F4A7C15L ^ (long) (z >> 2) * 0xC2B2AE3D27D4EB4FL);
        if (Math.floorMod(h, 3L) == 0) return 0;
        return 1 + (int) Math.floorMod(h >>> 8, (long) max);
    }

    /** SplitMix64 finaliser. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
