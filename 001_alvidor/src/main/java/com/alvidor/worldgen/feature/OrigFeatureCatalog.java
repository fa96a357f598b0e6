/*
 * Maps string ids to Def entries, each pairing a display description with a SafeGen.SurfaceSpawn.
 * The map is filled once by the static initializer when the class loads and is read back through
 * all() and get(). Most entries wrap a shared spawnAt that takes an extra Kind, Size or boolean;
 * the wrapping lambda passes level, random and coordinates through unchanged and fixes that extra
 * argument. The rest are method references whose signature already matches. Separately,
 * placeVanilla resolves a configured feature by ResourceLocation from the level's registries and
 * places it at a block position.
 */
package com.alvidor.worldgen.feature;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Runtime registry of the procedural surface features by id, each with a short
 * description and its spawn function, plus a helper that places a vanilla
 * configured feature at a position.
 */
public final class OrigFeatureCatalog {
    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private OrigFeatureCatalog() {}

    /**
     * id repeats the map key, so a Def reached through all().values() still carries its id; spawn
     * takes level, random, x, y, z in the order the lambdas pass them.
     */
    public record Def(String id, String desc, SafeGen.SurfaceSpawn spawn) {}

    /** Insertion-ordered so iteration follows registration order. */
    private static final LinkedHashMap<String, Def> ALL = new LinkedHashMap<>();

    static {
        // ---- trees ----
        add("orig_willow", "willow — dense weeping crown with hanging strands",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.WILLOW));
        // Entries are listed in groups, and this order is the order all() iterates, so moving a
        // line changes the order of anything built by walking the catalog.
        add("orig_leafy", "leafy tree (copperwood + foliage)",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.LEAFY));
        // Each lambda captures one constant, so an entry's behaviour is fixed when the class
        // loads; x, y and z are handed on unchanged, leaving height handling to the spawn method.
        add("orig_multilimb", "multi-limbed desert tree",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.MULTILIMB));
        add("orig_thin_dead", "thin dead tree, bare branches with bone tips",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.THIN_DEAD));
        add("orig_cascader", "cascading desert bush-tree with drooping crown",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.CASCADER));
        add("orig_gunge", "swamp gunge tree, drips green slime",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.GUNGE));
        add("orig_foliage_tree", "tree-like plant with a flowering crown",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.FOLIAGE_TREE));
        add("orig_bush_tree", "bush-tree, low and very dense",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.BUSH_TREE));
        add("orig_craggy_dead", "gnarled dried trunk without foliage",
                (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.CRAGGY_DEAD));
        // These two spawners already have the five-argument shape, so method references fit
        // SurfaceSpawn without a wrapper; for the fallen tree it is the same method its Feature
        // subclass hands to SafeGen.surfacePlace.
        add("orig_tree_fall", "fallen rotting tree lying on the ground", OrigFallenTreeFeature::spawnAt);
        add("orig_swamp_branch", "hanging swamp tree branch with beards", OrigSwampBranchFeature::spawnAt);

        // ---- cactus ----
        add("orig_cactus_columnar", "columnar cactus",
                (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.COLUMNAR));
        // Ids share one namespace across all groups, so reusing an id in another group would
        // replace the earlier entry instead of adding one.
        add("orig_cactus_branching", "branching cactus (opuntia-like, flat pads)",
                (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.BRANCHING));
        add("orig_cactus_trumpet", "trumpet cactus (flares like a bell)",
                (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.TRUMPET));
        add("orig_cactus_tall", "tall branching cactus (saguaro)",
                (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.TALL));
        add("orig_cactus_crop", "farmed/cut cactus (low stump)",
                (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.CROP));

        // ---- palm ----
        add("orig_fan_palm", "fan palm", OrigPalmFeature::spawnAt);

        // ---- plants & flora ----
        add("orig_thorny", "thorny bush with bone spikes",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.THORNY));
        // Descriptions are free text, and nothing in this class reads or parses them, so they can
        // change without affecting lookups.
        add("orig_sponge", "sponge plant",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SPONGE));
        add("orig_fern", "fern",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FERN));
        add("orig_grass_clump", "clump of dry grass/deadwood",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.GRASS_CLUMP));
        add("orig_swamp_leaf", "swamp leaf on the ground",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SWAMP_LEAF));
        add("orig_lucky_leaf", "lucky leaf (small sprout)",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LUCKY_LEAF));
        add("orig_shoot_cluster", "shoot cluster bush",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SHOOT_CLUSTER));
        add("orig_lily", "lily-like plant",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LILY));
        add("orig_banana", "broad-leaved tropical plant",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.BANANA));
        add("orig_floating_seed", "floating-seed plant with a stem",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FLOATING_SEED));
        add("orig_swamp_beards", "hanging beards/lianas (low arch)",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SWAMP_BEARDS));
        // Lichen towers and foliage rocks sit with the plants because they use OrigPlantFeature,
        // even though their descriptions are not plants.
        add("orig_lichen_tower", "canyon lichen/mushroom tower",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LICHEN_TOWER));
        add("orig_foliage_rocks", "rock group with vegetation",
                (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FOLIAGE_ROCKS));

        // ---- monster plants ----
        add("orig_monster_branches", "monster plant with tentacle branches",
                (l, r, x, y, z) -> OrigMonsterPlantFeature.spawnAt(l, r, x, y, z, OrigMonsterPlantFeature.Kind.BRANCHES));
        // Monster plants use their own Kind type, so these constants resolve against
        // OrigMonsterPlantFeature, not OrigPlantFeature.
        add("orig_monster_plant", "monster plant with a maw (body)",
                (l, r, x, y, z) -> OrigMonsterPlantFeature.spawnAt(l, r, x, y, z, OrigMonsterPlantFeature.Kind.BODY));

        // ---- rocks ----
        add("orig_black_rock", "black boulder (blackstone/basalt)",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.BLACK_ROCK));
        add("orig_boulder", "plain boulder (stone/andesite)",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.BOULDER));
        add("orig_akakus_nodule", "Akakus nodular sandstone rock",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.AKAKUS_NODULE));
        add("orig_akakus_rock", "Akakus red-sandstone block",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.AKAKUS_ROCK));
        add("orig_cliffnail", "rock needle/spire with a stalactite tip",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.CLIFFNAIL));
        add("orig_desert_rock", "desert rock (sandstone)",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.DESERT_ROCK));
        add("orig_rock_outcrop", "low bedrock outcrop",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.ROCK_OUTCROP));

        // ---- minable iron rocks / monumental / pitrock ----
        add("orig_iron_rock", "iron ore rock (stone + ore + raw iron)",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.IRON_ROCK));
        // Iron, monumental and pit rocks share OrigRockFeature with the plain rocks above and
        // differ only in the Kind passed.
        add("orig_monu_rock", "monumental boulder (deepslate)",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.MONU_ROCK));
        add("orig_pitrock", "dark quarry rock",
                (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.PITROCK));

        // ---- bones ----
        add("orig_bones_cluster", "bone pile (cluster)",
                (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.CLUSTER));
        add("orig_town_ribs", "giant rib cage (spine + ribs)",
                (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.TOWN_RIBS));
        add("orig_wall_ribs", "wall of slanted ribs",
                (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.WALL_RIBS));
        add("orig_bone_single", "single bone on the ground",
                (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.SINGLE));

        // ---- cannibal camp ----
        add("orig_cannibal_camp", "cannibal camp: fire pit, bones, 3 cages for \"meat\"",
                OrigCannibalCampFeature::spawnAt);

        // ---- dead and half-dead trees ----
        add("dead_small", "dead bush/tree, small",
                (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.SMALL));
        // Dead-tree entries select by Size rather than Kind, but the wrapping is the same.
        add("dead_medium", "dead tree, medium",
                (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.MEDIUM));
        add("dead_large", "dead tree, large",
                (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.LARGE));
        // From here on, ids drop the orig_ prefix; get() matches the exact string, so each id must
        // be written exactly as registered.
        add("half_dead_tree", "half-dead tree", KenshiHalfDeadTreeFeature::spawnAt);
        add("mega_dead", "huge dead tree", KenshiMegaDeadTreeFeature::spawnAt);

        // ---- large trees and plants ----
        add("baobab", "mineral baobab with iron ore", KenshiBaobabTreeFeature::spawnAt);
        // Each large-tree entry has a class of its own, referenced directly, instead of a Kind
        // argument.
        add("canopy", "mushroom canopy tree", KenshiMushroomCanopyTreeFeature::spawnAt);
        add("giant_frond", "giant frond tree", KenshiGiantFrondTreeFeature::spawnAt);
        add("giant_willow", "giant willow", KenshiGiantWillowFeature::spawnAt);
        add("giant_fern", "giant fern", KenshiGiantFernFeature::spawnAt);
        add("pale_coastal", "pale coastal tree", KenshiPaleCoastalTreeFeature::spawnAt);
        add("obsidian_tree", "obsidian tree", KenshiObsidianTreeFeature::spawnAt);
        add("iron_web", "iron web tree", KenshiIronWebTreeFeature::spawnAt);
        add("iron_tree_poor", "iron tree (poor)", KenshiIronTreePoorFeature::spawnAt);
        add("iron_tree_medium", "iron tree (medium)", KenshiIronTreeMediumFeature::spawnAt);
        add("spore_giant", "spore giant", KenshiSporeGiantFeature::spawnAt);
        add("giant_cactus", "giant saguaro cactus (relic)", KenshiGiantCactusFeature::spawnAt);

        // ---- crystals and monuments ----
        add("crystal_spire", "crystal spire cluster", KenshiCrystalSpireClusterFeature::spawnAt);
        add("salt_crystal", "salt crystal", KenshiSaltCrystalFeature::spawnAt);
        add("terracotta_twist", "twisted terracotta pillar", KenshiTerracottaTwistFeature::spawnAt);
        add("deepslate_monument", "deepslate monument", KenshiDeepslateMonumentFeature::spawnAt);
        add("geometric_monolith", "geometric monolith", KenshiGeometricMonolithFeature::spawnAt);
        add("bone_arch", "bone arch", KenshiBoneArchFeature::spawnAt);

        // ---- coral / swamp ----
        add("swamp_thicket", "swamp thicket", KenshiSwampThicketFeature::spawnAt);
        add("stilt_tree", "tree on stilt roots", KenshiStiltTreeFeature::spawnAt);
        add("stilt_mangrove", "stilt mangrove", KenshiStiltMangroveFeature::spawnAt);
        // The two coral ids differ only in the boolean passed to the same spawner: false for
        // coral_small and true for coral_large.
        add("coral_small", "fossilized coral tree (small)",
                (l, r, x, y, z) -> KenshiCoralFossilTreeFeature.spawnAt(l, r, x, y, z, false));
        add("coral_large", "fossilized coral tree (large)",
                (l, r, x, y, z) -> KenshiCoralFossilTreeFeature.spawnAt(l, r, x, y, z, true));
        add("mega_coral", "mega coral", KenshiMegaCoralFeature::spawnAt);
        add("swamp_mega_tree", "swamp mega tree", KenshiSwampMegaTreeFeature::spawnAt);
        add("swamp_roots", "entwined swamp roots", KenshiSwampEntangledRootsFeature::spawnAt);
        // swamp_ruins sits in the coral/swamp group although its spawner is a mega structure;
        // grouping only affects order, not behaviour.
        add("swamp_ruins", "swamp mega structure (ruin)", KenshiSwampMegaStructureFeature::spawnAt);

        // ---- terrain sculpting ----
        add("terrain_plateau", "plateau (raises terrain)", KenshiPlateauFeature::spawnAt);
        // Terrain-shaping entries use the same SurfaceSpawn shape as decorations, so the catalog
        // treats a fissure or crater no differently from a plant.
        add("terrain_fissure", "ground fissure", KenshiFissureFeature::spawnAt);
        add("terrain_crater", "crater", KenshiCraterFeature::spawnAt);
        add("floating_island", "floating island", KenshiFloatingIslandFeature::spawnAt);
        add("arach_spire", "arach spire", KenshiArachSpireFeature::spawnAt);
        add("coral_plateau", "coral plateau", KenshiCoralPlateauFeature::spawnAt);
        add("mega_arch", "mega arch", KenshiMegaArchFeature::spawnAt);

        // ---- ruins and wrecks ----
        add("crashed_saucer", "crashed flying saucer", KenshiCrashedSaucerFeature::spawnAt);
        // Ruins and wrecks also use one class per id, and their spawners receive the same level,
        // random and coordinate arguments as every other entry.
        add("ruined_antenna", "ruined antenna", KenshiRuinedAntennaFeature::spawnAt);
        add("empire_spire", "ancient empire spire", KenshiAncientEmpireSpireFeature::spawnAt);
        add("rocket_fragment", "rocket fragment", KenshiRocketFragmentFeature::spawnAt);
        add("robot_limb", "giant robot limb", KenshiGiantRobotLimbFeature::spawnAt);
        add("ruined_bunker", "ruined bunker", KenshiRuinedBunkerFeature::spawnAt);
        add("ruined_reactor", "ruined reactor", KenshiRuinedReactorFeature::spawnAt);
        add("ruined_warehouse", "ruined warehouse", KenshiRuinedWarehouseFeature::spawnAt);
        add("skeleton_factory", "skeleton factory", KenshiSkeletonFactoryFeature::spawnAt);
        add("ruined_pipe", "huge pipe fragment", KenshiRuinedPipeFeature::spawnAt);
        add("space_station_wall", "space station wall", KenshiSpaceStationWallFeature::spawnAt);
        add("ancient_skeleton", "ancient giant skeleton", KenshiAncientSkeletonFeature::spawnAt);

        // ---- region mega structures ----
        add("deadlands_mega", "Deadlands mega structure", DeadlandsMegaStructureFeature::spawnAt);
        // This is the last registration, so it is the last entry all() yields.
        add("ashlands_mega", "Ashlands mega structure", AshlandsMegaStructureFeature::spawnAt);
    }

    /**
     * Builds the Def from the same id used as the key, keeping Def.id and the map key equal.
     */
    private static void add(String id, String desc, SafeGen.SurfaceSpawn spawn) {
        // put replaces any existing Def under the same id, and a LinkedHashMap keeps a re-inserted
        // key at its first position. A duplicate id therefore silently swaps the spawn while
        // leaving the order unchanged.
        ALL.put(id, new Def(id, desc, spawn));
    }

    /**
     * Returns the backing map itself, not a copy or an unmodifiable view, so a caller that edits
     * it changes the catalog for every later lookup.
     */
    public static Map<String, Def> all() { return ALL; }

    /**
     * Yields null for an unknown id, as LinkedHashMap.get does, so callers must check before using
     * spawn.
     */
    public static Def get(String id) { return ALL.get(id); }

    /** Place a vanilla configured feature at a position. Returns false
     *  when no configured feature is registered under the id. */
    public static boolean placeVanilla(WorldGenLevel level, ChunkGenerator gen, RandomSource rand,
                                       int x, int y, int z, ResourceLocation id) {
        // Looks up the configured-feature registry through the level being generated, so ids
        // resolve against whatever that world has registered.
        Registry<ConfiguredFeature<?, ?>> reg = level.m_9598_()
                .m_175515_(Registries.f_256911_);
        ConfiguredFeature<?, ?> cf = reg.m_7745_(id);
        if (cf == null) return false;
        // The placement result is passed back as-is, so false may mean a missing id or a feature
        // that did not place, and callers cannot tell these apart. gen and rand go through
        // unchanged, so placement draws from the caller's random source.
        return cf.m_224953_(level, gen, rand, new BlockPos(x, y, z));
    }
}
