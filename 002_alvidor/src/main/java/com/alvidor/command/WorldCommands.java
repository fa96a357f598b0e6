/*
 * Builds the Brigadier subtrees for the world and dev commands and the handlers behind them, which
 * inspect the Kenshi biome layout, teleport to biomes and landmarks, queue relict rebuilds and
 * place test content into the live ServerLevel. Most world handlers first resolve a
 * KenshiBiomeSource through getSource and answer with fail when there is none. Tree spawning ties
 * together three tables keyed by the same type strings: CATEGORIES drives tab completion and the
 * lineup filter, SPAWNERS maps a type to its feature call, and the lineup list in cmdTreeLineup
 * supplies spacing. The dev city helpers chain buildCityAt into buildTestHouse and spawnCitySquad,
 * writing blocks, then entities, then squad data.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.production.PowerNet;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.war.Campaigns;
import com.alvidor.worldgen.DarkWaters;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.FactionMaterialProcessor;
import com.alvidor.worldgen.city.WallCatalog;
import com.alvidor.worldgen.city.WallStructures;
import com.alvidor.worldgen.dev.BiomeDevSandbox;
import com.alvidor.worldgen.dev.FeatureVoxelExport;
import com.alvidor.worldgen.dev.WallHarvest;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.AshlandsMegaStructureFeature;
import com.alvidor.worldgen.feature.DeadlandsMegaStructureFeature;
import com.alvidor.worldgen.feature.KenshiAncientEmpireSpireFeature;
import com.alvidor.worldgen.feature.KenshiAncientSkeletonFeature;
import com.alvidor.worldgen.feature.KenshiArachSpireFeature;
import com.alvidor.worldgen.feature.KenshiBaobabTreeFeature;
import com.alvidor.worldgen.feature.KenshiBoneArchFeature;
import com.alvidor.worldgen.feature.KenshiCoralFossilTreeFeature;
import com.alvidor.worldgen.feature.KenshiCoralPlateauFeature;
import com.alvidor.worldgen.feature.KenshiCrashedSaucerFeature;
import com.alvidor.worldgen.feature.KenshiCraterFeature;
import com.alvidor.worldgen.feature.KenshiCrystalSpireClusterFeature;
import com.alvidor.worldgen.feature.KenshiDeadTreeFeature;
import com.alvidor.worldgen.feature.KenshiDeepslateMonumentFeature;
import com.alvidor.worldgen.feature.KenshiFissureFeature;
import com.alvidor.worldgen.feature.KenshiFloatingIslandFeature;
import com.alvidor.worldgen.feature.KenshiGeometricMonolithFeature;
import com.alvidor.worldgen.feature.KenshiGiantCactusFeature;
import com.alvidor.worldgen.feature.KenshiGiantFernFeature;
import com.alvidor.worldgen.feature.KenshiGiantFrondTreeFeature;
import com.alvidor.worldgen.feature.KenshiGiantRobotLimbFeature;
import com.alvidor.worldgen.feature.KenshiGiantWillowFeature;
import com.alvidor.worldgen.feature.KenshiHalfDeadTreeFeature;
import com.alvidor.worldgen.feature.KenshiIronTreeMediumFeature;
import com.alvidor.worldgen.feature.KenshiIronTreePoorFeature;
import com.alvidor.worldgen.feature.KenshiIronWebTreeFeature;
import com.alvidor.worldgen.feature.KenshiMegaArchFeature;
import com.alvidor.worldgen.feature.KenshiMegaCoralFeature;
import com.alvidor.worldgen.feature.KenshiMegaDeadTreeFeature;
import com.alvidor.worldgen.feature.KenshiMushroomCanopyTreeFeature;
import com.alvidor.worldgen.feature.KenshiObsidianTreeFeature;
import com.alvidor.worldgen.feature.KenshiPaleCoastalTreeFeature;
import com.alvidor.worldgen.feature.KenshiPlateauFeature;
import com.alvidor.worldgen.feature.KenshiRocketFragmentFeature;
import com.alvidor.worldgen.feature.KenshiRuinedAntennaFeature;
import com.alvidor.worldgen.feature.KenshiRuinedBunkerFeature;
import com.alvidor.worldgen.feature.KenshiRuinedPipeFeature;
import com.alvidor.worldgen.feature.KenshiRuinedReactorFeature;
import com.alvidor.worldgen.feature.KenshiRuinedWarehouseFeature;
import com.alvidor.worldgen.feature.KenshiSaltCrystalFeature;
import com.alvidor.worldgen.feature.KenshiSkeletonFactoryFeature;
import com.alvidor.worldgen.feature.KenshiSpaceStationWallFeature;
import com.alvidor.worldgen.feature.KenshiSporeGiantFeature;
import com.alvidor.worldgen.feature.KenshiStiltMangroveFeature;
import com.alvidor.worldgen.feature.KenshiStiltTreeFeature;
import com.alvidor.worldgen.feature.KenshiSwampEntangledRootsFeature;
import com.alvidor.worldgen.feature.KenshiSwampMegaStructureFeature;
import com.alvidor.worldgen.feature.KenshiSwampMegaTreeFeature;
import com.alvidor.worldgen.feature.KenshiSwampThicketFeature;
import com.alvidor.worldgen.feature.KenshiTerracottaTwistFeature;
import com.alvidor.worldgen.feature.OrigBonesFeature;
import com.alvidor.worldgen.feature.OrigCactusFeature;
import com.alvidor.worldgen.feature.OrigFallenTreeFeature;
import com.alvidor.worldgen.feature.OrigMonsterPlantFeature;
import com.alvidor.worldgen.feature.OrigPalmFeature;
import com.alvidor.worldgen.feature.OrigPlantFeature;
import com.alvidor.worldgen.feature.OrigRockFeature;
import com.alvidor.worldgen.feature.OrigSwampBranchFeature;
import com.alvidor.worldgen.feature.OrigTreeFeature;
import com.alvidor.worldgen.feature.RelictFloraFeature;
import com.alvidor.worldgen.feature.RelictGenome;
import com.alvidor.worldgen.feature.RelictRecipe;
import com.alvidor.worldgen.feature.RuinedHouseFeature;
import com.alvidor.worldgen.feature.SafeGen;
import com.alvidor.worldgen.landmark.Landmark;
import com.alvidor.worldgen.landmark.LandmarkSites;
import com.alvidor.worldgen.relict.RelictRebuild;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * {@code /kenshi world} and {@code /kenshi dev}: Kenshi-biome inspection, teleports to biomes and
 * landmarks, the relict rebuilder, spawn test stands for trees / buildings / walls and test cities.
 */
final class WorldCommands {
    /**
     * The class has only static members; the private constructor keeps it from being instantiated.
     */
    private WorldCommands() {}

    // ------------------------------------------------------------------ data
    
    /** Category key -> ordered tree type names. */
    static final LinkedHashMap<String, String[]> CATEGORIES = new LinkedHashMap<>();
    
    static {
        // Insertion order of this LinkedHashMap is the order in which categories are suggested and
        // scanned by categoryOf. A name listed here must also be registered in SPAWNERS below, or
        // tree <category> <name> reports an unknown type.
        CATEGORIES.put("vegetation", new String[]{
            "dead_small", "dead_medium", "dead_large", "half_dead_tree", "mega_dead",
            "baobab", "canopy", "giant_frond", "giant_willow", "giant_fern",
            "pale_coastal", "obsidian_tree", "iron_web", "iron_tree_poor", "iron_tree_medium",
            "spore_giant", "giant_cactus"
        });
        // Type names here do not follow class names: swamp_ruins is spawned by
        // KenshiSwampMegaStructureFeature and swamp_roots by KenshiSwampEntangledRootsFeature.
        CATEGORIES.put("swamp", new String[]{
            "swamp_thicket", "stilt_mangrove", "stilt_tree", "swamp_mega_tree",
            "swamp_roots", "swamp_ruins"
        });
        // coral_small and coral_large share KenshiCoralFossilTreeFeature and differ only by the
        // boolean it receives in SPAWNERS.
        CATEGORIES.put("coral", new String[]{
            "coral_small", "coral_large", "mega_coral", "coral_plateau"
        });
        // The terrain_* names sit in rock, and their spawners go to the plateau, fissure and
        // crater features rather than to rock objects.
        CATEGORIES.put("rock", new String[]{
            "terrain_plateau", "terrain_fissure", "terrain_crater",
            "salt_crystal", "crystal_spire", "deepslate_monument", "geometric_monolith",
            "terracotta_twist", "bone_arch", "mega_arch", "floating_island", "arach_spire"
        });
        // Membership here decides the lineup filter: categoryOf returns ruins for these names, so
        // tree ruins lineup picks them out of the lineup list in that list's order, not this
        // array's.
        CATEGORIES.put("ruins", new String[]{
            "crashed_saucer", "ruined_antenna", "empire_spire", "rocket_fragment", "robot_limb",
            "ruined_bunker", "ruined_reactor", "ruined_warehouse", "skeleton_factory",
            "ruined_pipe", "space_station_wall", "ancient_skeleton", "ruined_house"
        });
        // Both mega types also have lineup widths of 40 and 45, so a mega lineup spans 2 × (40 +
        // 45) = 170 blocks along X.
        CATEGORIES.put("mega", new String[]{
            "deadlands_mega", "ashlands_mega"
        });
        // The orig_* objects.
        CATEGORIES.put("original", new String[]{
            "orig_willow", "orig_leafy", "orig_multilimb", "orig_thin_dead",
            "orig_cascader", "orig_gunge", "orig_foliage_tree", "orig_bush_tree",
            "orig_craggy_dead", "orig_tree_fall", "orig_swamp_branch",
            "orig_cactus_columnar", "orig_cactus_branching", "orig_cactus_trumpet",
            "orig_cactus_tall", "orig_cactus_crop", "orig_fan_palm",
            "orig_thorny", "orig_sponge", "orig_fern", "orig_grass_clump",
            "orig_swamp_leaf", "orig_lucky_leaf", "orig_shoot_cluster", "orig_lily",
            "orig_banana", "orig_floating_seed", "orig_swamp_beards",
            "orig_lichen_tower", "orig_foliage_rocks",
            "orig_monster_branches", "orig_monster_plant",
            "orig_black_rock", "orig_boulder", "orig_akakus_nodule",
            "orig_akakus_rock", "orig_cliffnail", "orig_desert_rock",
            "orig_rock_outcrop", "orig_iron_rock", "orig_monu_rock",
            "orig_pitrock", "orig_bones_cluster", "orig_town_ribs",
            "orig_wall_ribs", "orig_bone_single"
        });
    }

    /** The category that lists {@code type}, or {@code "all"} if none does. */
    static String categoryOf(String type) {
        // Categories are scanned in insertion order and the first that lists the name wins, so a
        // name placed in two arrays counts only for the earlier one. categoryOf("baobab") gives
        // vegetation, while lineup or any unlisted name falls through to all.
        for (var e : CATEGORIES.entrySet()) {
            for (String t : e.getValue()) {
                if (t.equals(type)) return e.getKey();
            }
        }
        // Since cmdTreeLineup compares this result with the filter, an unlisted type is shown only
        // when the filter itself is all.
        return "all";
    }

    private static final SuggestionProvider<CommandSourceStack> CATEGORY_SUGGESTIONS =
            (ctx, builder) -> {
        // all is offered first, then each CATEGORIES key in insertion order; the typed category is
        // not checked against these, so an unknown word reaches cmdTree as given.
        builder.suggest("all");
        for (String c : CATEGORIES.keySet()) builder.suggest(c);
        return builder.buildFuture();
    };

    /**
     * Context-sensitive: suggests {@code lineup} plus the type names of the {@code category} chosen
     * earlier — so {@code tree mega <Tab>} offers only {@code deadlands_mega} /
     * {@code ashlands_mega}. With {@code all} (or no category yet) every type is offered.
     */
    private static final SuggestionProvider<CommandSourceStack> TYPE_SUGGESTIONS =
            (ctx, builder) -> {
        // Reading the category argument throws IllegalArgumentException when it is not yet in the
        // context; that case is treated as all so completion still works.
        String category;
        try { category = StringArgumentType.getString(ctx, "category"); }
        catch (IllegalArgumentException ex) { category = "all"; }
        // lineup is offered under every category, matching cmdTree, which checks for it before any
        // spawner lookup.
        builder.suggest("lineup");
        if (category.equals("all")) {
            for (String[] arr : CATEGORIES.values())
                for (String s : arr) builder.suggest(s);
        } else {
            // An unknown category yields null here, and then only lineup is suggested.
            String[] arr = CATEGORIES.get(category);
            if (arr != null) for (String s : arr) builder.suggest(s);
        }
        return builder.buildFuture();
    };

    // ------------------------------------------------------------------ command tree

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The argument names set here (biome, id, radius, category, type) are the keys the
        // handlers read back with getString and getInteger, so renaming one means changing its
        // handler too. Nodes without executes, such as tree and relicts rebuild, run only once a
        // child is given, and CitySpawnCommand's subtree is attached first.
        return Commands.m_82127_("world")
                .then(CitySpawnCommand.node())
                // Reports the Kenshi biome you're standing in.
                .then(Commands.m_82127_("biome").executes(WorldCommands::cmdBiome))
                // Dumps island-generator info (cell size, biome count, seed offset).
                .then(Commands.m_82127_("info").executes(WorldCommands::cmdInfo))
                // Teleports you to a named Kenshi biome.
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("biome", StringArgumentType.word())
                                .suggests(KenshiCommand.BIOME_SUGGESTIONS).executes(WorldCommands::cmdTp)))
                // Lists the landmarks, or teleports you to one.
                .then(Commands.m_82127_("landmark")
                        .executes(ctx -> cmdLandmark(ctx, null))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions come from the full landmark list, including
                                    // landmarks that have no site in this world; cmdLandmark
                                    // rejects those when one is chosen.
                                    for (Landmark lm : LandmarkSites.landmarks()) b.suggest(lm.id());
                                    return b.buildFuture();
                                })
                                .executes(ctx -> cmdLandmark(ctx, StringArgumentType.getString(ctx, "id")))))
                // Relict rebuild: the whole world, an area around you, or the queue status.
                .then(Commands.m_82127_("relicts").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("rebuild")
                                .then(Commands.m_82127_("all").executes(c -> {
                                    // This branch sits under relicts, whose requires check asks
                                    // for permission level 2. The queued count n is both reported
                                    // and returned as the command result, so a world with nothing
                                    // loaded returns 0.
                                    var lvl = c.getSource().m_81372_();
                                    int n = RelictRebuild.get(lvl).all(lvl);
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "Реликты: перестройка всего мира заказана - прогруженных чанков в очереди "
                                                    + n
                                                    + ", остальные перестроятся при прогрузке. "
                                                    + "Маяки, города, поселения и дороги не трогаются."), true);
                                    return n;
                                }))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 4096))
                                        .executes(c -> {
                                    var lvl = c.getSource().m_81372_();
                                    // The centre is the block holding the source position; only
                                    // its x and z go to area, and the radius parser limits the
                                    // value to 16..4096.
                                    var at = BlockPos.m_274446_(c.getSource().m_81371_());
                                    int n = RelictRebuild.get(lvl).area(lvl, at.m_123341_(),
                                            at.m_123343_(), IntegerArgumentType.getInteger(c, "radius"));
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "Реликты: в очереди на перестройку " + n
                                                    + " прогруженных чанков. Маяки, города, поселения "
                                                    + "и дороги не трогаются."), true);
                                    return n;
                                })))
                        .then(Commands.m_82127_("status").executes(c -> {
                            // status prints whatever text RelictRebuild reports and passes false
                            // as the second reply argument, where both rebuild messages pass true.
                            var lvl = c.getSource().m_81372_();
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    RelictRebuild.get(lvl).status()), false);
                            return 1;
                        })))
                // Spawns a tree at your feet, or a row of every type of the category with 'lineup'.
                .then(Commands.m_82127_("tree")
                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                .suggests(CATEGORY_SUGGESTIONS)
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .suggests(TYPE_SUGGESTIONS)
                                        .executes(WorldCommands::cmdTree))))
                // Runs the object scatter (trees, bones, rocks, cacti, ...) over the chunks around you.
                .then(Commands.m_82127_("scatter")
                        .executes(ctx -> cmdScatter(ctx, 2))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 8))
                                .executes(ctx -> cmdScatter(ctx,
                                        IntegerArgumentType.getInteger(ctx, "radius")))));
    }

    /**
     * Runs the scatter generator over a square of {@code radius} chunks around the source and
     * reports how many objects were placed, plus the ground right below the source.
     */
    private static int cmdScatter(CommandContext<CommandSourceStack> ctx, int radius) {
        // Returns 1 after reporting even when nothing was placed; the 0 results are a world
        // without continents and a missing biome source.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Checked before the biome source lookup, so a world without continents is refused with
        // its own message rather than fail's.
        if (!KenshiBiomeComputer.isContinents()) {
            src.m_81352_(Component.m_237113_("§cThis world does not use Kenshi continents."));
            return 0;
        }
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);
        // The chunk generator and world seed are passed through to each chunk's scatter run, and
        // the density function is built from the seed offset and island scale that the biome
        // source reports.
        ChunkGenerator gen = level.m_7726_().m_8481_();
        long seed = level.m_7328_();
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());

        // Where the player stands — biome, ground y, the block beneath it, and whether that block
        // counts as solid ground (not water, lava or bedrock).
        var p = BlockPos.m_274446_(src.m_81371_());
        // The biome is read by x and z alone and picks the rule list counted below.
        KenshiBiomeType biome = bs.biomeTypeAt(p.m_123341_(), p.m_123343_());
        // Ground height comes from the WORLD_SURFACE_WG heightmap; the block inspected is at gy -
        // 1, the top block of the column.
        int gy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG,
                p.m_123341_(), p.m_123343_());
        net.minecraft.world.level.block.state.BlockState belowP =
                level.m_8055_(new BlockPos(p.m_123341_(), gy - 1, p.m_123343_()));
        // The block is turned into its registry id string here so the reply lambda captures plain
        // values.
        String belowId = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7981_(belowP.m_60734_()).toString();
        boolean colSolid = belowP.m_280296_()
                && !belowP.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)
                && !belowP.m_60713_(net.minecraft.world.level.block.Blocks.f_49991_)
                && !belowP.m_60713_(net.minecraft.world.level.block.Blocks.f_50752_);
        // Number of scatter rules for this biome; a 0 here explains a 0 object count in the
        // report.
        int ruleCount = com.alvidor.worldgen.feature.OrigScatterConfig.forBiome(biome).size();
        // Lambdas passed to the reply must capture effectively final values, hence these copies of
        // the values computed above.
        int total = 0, chunks = 0, fgy = gy; String fbelow = belowId; boolean fsolid = colSolid;
        final int frules = ruleCount;
        // Chunk coordinates by arithmetic shift, which rounds toward negative infinity: block x =
        // -5 is in chunk -1 and block x = 37 in chunk 2.
        int ccx = p.m_123341_() >> 4, ccz = p.m_123343_() >> 4;
        // A square of (2 × radius + 1)² chunks around the source's chunk: the default radius 2
        // covers 25 chunks, the maximum 8 covers 289, and 0 only the source's own chunk.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Each call gets the block coordinates of the chunk's corner, (ccx + dx) << 4, and
                // returns the number of objects it placed, which is summed into total.
                total += com.alvidor.worldgen.feature.OrigScatterFeature.generateChunk(
                        level, gen, seed, tdf, (ccx + dx) << 4, (ccz + dz) << 4);
                chunks++;
            }
        final int t = total, ch = chunks;
        final String bn = biome.displayName();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[KenshiScatter]§r Biome §e%s§r (rules: §e%d§r): placed §a%d§r objects in "
                + "§b%d§r chunks.", bn, frules, t, ch)), false);
        // The column line describes only the source's own column, so a NO there says nothing about
        // the ground in the other scanned chunks.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§7  below you: y=§f%d§7, block §f%s§7, valid as ground: %s"
                + "§7  ·  0 → no rules / ground below minY|water / interval culling",
                fgy, fbelow, fsolid ? "§ayes" : "§cNO")), false);
        return 1;
    }

    // ------------------------------------------------------------------ dev

    /**
     * {@code /kenshi dev} — developer tools: biome sandbox plots ({@code biome} sculpts the terrain,
     * {@code biomefast} does not), relict test trees, building and wall test stands, test cities,
     * siege and power diagnostics.
     */
    static LiteralArgumentBuilder<CommandSourceStack> devNode() {
        // Each dev subcommand maps to one handler or inline lambda. biome and biomefast share
        // cmdDevBiome and differ only in the sculpt flag; both default to radius 64, and the
        // radius argument takes 8..128.
        return Commands.m_82127_("dev")
                // Teleports the player past the dark-waters edge along the dominant axis.
                .then(Commands.m_82127_("darkwaters").executes(ctx -> {
                    var p = ctx.getSource().m_81375_();
                    double x = p.m_20185_(), z = p.m_20189_();
                    // h lies 400 blocks past DarkWaters.HALF, so the player lands clear beyond the
                    // edge rather than on it.
                    int h = DarkWaters.HALF + 400;
                    // Only the axis with the larger magnitude is replaced, keeping its sign, and
                    // the other coordinate stays. At x = 100, z = -300, z becomes -h and x stays
                    // 100; a tie goes to x.
                    if (Math.abs(x) >= Math.abs(z)) x = x >= 0 ? h : -h; else z = z >= 0 ? h : -h;
                    // The player is moved within the same level to y = 80, with yaw and pitch
                    // kept.
                    p.m_8999_(p.m_284548_(), x, 80, z, p.m_146908_(), p.m_146909_());
                    // The reported coordinates are read back from the player after the move, so
                    // they show where it actually ended up.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "Тёмные воды: " + (int) p.m_20185_() + ", " + (int) p.m_20189_()
                            + " (в креативе урона нет; чанки здесь могут грузиться несколько секунд)"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("biome")
                        .then(Commands.m_82129_("biome", StringArgumentType.word())
                                .suggests(KenshiCommand.BIOME_SUGGESTIONS)
                                .executes(ctx -> cmdDevBiome(ctx, true, 64))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 128))
                                        .executes(ctx -> cmdDevBiome(ctx, true, IntegerArgumentType.getInteger(ctx, "radius"))))))
                .then(Commands.m_82127_("biomefast")
                        .then(Commands.m_82129_("biome", StringArgumentType.word())
                                .suggests(KenshiCommand.BIOME_SUGGESTIONS)
                                .executes(ctx -> cmdDevBiome(ctx, false, 64))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 128))
                                        .executes(ctx -> cmdDevBiome(ctx, false, IntegerArgumentType.getInteger(ctx, "radius"))))))
                .then(Commands.m_82127_("relict")
                        .then(Commands.m_82129_("tier", StringArgumentType.word())
                                .suggests((c, sb) -> net.minecraft.commands.SharedSuggestionProvider.m_82981_(
                                        java.util.Arrays.stream(RelictGenome.Tier.values()).map(Enum::name), sb))
                                .executes(c -> cmdDevRelict(c, -1, null))
                                .then(Commands.m_82129_("species", IntegerArgumentType.integer(0, 9))
                                        .executes(c -> cmdDevRelict(c, IntegerArgumentType.getInteger(c, "species"), null))
                                        .then(Commands.m_82129_("life", StringArgumentType.word())
                                                .suggests((c, sb) -> net.minecraft.commands.SharedSuggestionProvider.m_82981_(
                                                        java.util.Arrays.stream(RelictGenome.Life.values()).map(Enum::name), sb))
                                                .executes(c -> cmdDevRelict(c,
                                                        IntegerArgumentType.getInteger(c, "species"),
                                                        StringArgumentType.getString(c, "life")))))))
                // Exports the feature preview geometry.
                .then(Commands.m_82127_("voxeldump")
                        .executes(WorldCommands::cmdVoxelDump))
                // AlviDor: test stand for Kenshi buildings — one pad per building stub.
                .then(Commands.m_82127_("buildstubs")
                        .executes(c -> cmdBuildStubs(c, BuildingCatalog.ALL))
                        .then(Commands.m_82127_("core")
                                .executes(c -> cmdBuildStubs(c, coreStubs()))))
                // AlviDor: a quick test city for YOU — beacon + 6-bed house + 2 squads.
                .then(Commands.m_82127_("mycity").executes(WorldCommands::cmdDevMyCity))
                // AlviDor: territory of a foreign (non-existent) clan 24 blocks east — for attack-on-sight tests.
                .then(Commands.m_82127_("enemycity").executes(WorldCommands::cmdDevEnemyCity))
                // AlviDor: hits the targeted block up to 5 times with 5 damage (HP-block test).
                .then(Commands.m_82127_("siege").executes(WorldCommands::cmdDevSiege))
                // AlviDor: diagnostics of your city's power network + active campaigns.
                .then(Commands.m_82127_("power").executes(c -> {
                    // Network stats are looked up at the block holding the source position; a null
                    // result produces the no-network line and a return value of 0.
                    var st = PowerNet.statsAt(c.getSource().m_81372_(),
                            BlockPos.m_274446_(c.getSource().m_81371_()));
                    // Locale.ROOT keeps a dot as the decimal separator whatever the server locale,
                    // and %.0f rounds, so 12.6 prints as 13.
                    String line = st == null
                            ? "Сети нет: вне территории или ни одной загруженной постройки"
                            : String.format(java.util.Locale.ROOT,
                            "Сеть %s: выработка %.0f/%.0f (ветряков %d, генераторов %d, ветер %.2f), "
                                    + "спрос %.0f, отдано %.0f; батарей %d, заряд %.0f/%.0f (поток %.1f); "
                                    + "фонарей горит %d/%d; станков работает %d/%d; топливо %.2f",
                            st.name(), st.produced(), st.capacity(), st.winds(), st.generators(),
                            st.wind(), st.demand(), st.delivered(),
                            st.batteries(), st.stored(), st.storeCap(), st.batteryFlow(),
                            st.lightsLit(), st.lights(),
                            st.stationsWorking(), st.stations(), st.fuel());
                    c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return st == null ? 0 : 1;
                }))
                .then(Commands.m_82127_("siegestatus").executes(c -> {
                    // Each status line from Campaigns goes out as its own message; the command
                    // returns 1 even when there are no lines.
                    for (String s : Campaigns.status(c.getSource().m_81377_().m_129783_()))
                        c.getSource().m_288197_(() -> Component.m_237113_(s), false);
                    return 1;
                }))
                // AlviDor: syncs the building structures saved in this world to the global directory.
                .then(Commands.m_82127_("buildsync").executes(c -> {
                    // syncWorldToGlobal returns how many structures were new to the global
                    // directory; the command still returns 1 when that count is 0.
                    int n = BuildingStructures.syncWorldToGlobal(c.getSource().m_81372_());
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "§6[AlviDor]§r Buildings sync: §e" + n + "§r new → "
                                    + BuildingStructures.globalDir()), false);
                    return 1;
                }))
                // AlviDor: test stand for Kenshi wall pieces.
                .then(Commands.m_82127_("wallstubs").executes(WorldCommands::cmdWallStubs))
                // AlviDor: harvests wall pieces for the player and reports each one.
                .then(Commands.m_82127_("wallharvest").executes(WorldCommands::cmdWallHarvest))
                .then(Commands.m_82127_("wallsync").executes(c -> {
                    // Same flow as buildsync, but for wall pieces and WallStructures' directory.
                    int n = WallStructures.syncWorldToGlobal(c.getSource().m_81372_());
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "§6[AlviDor]§r Wall sync: §e" + n + "§r new → "
                                    + WallStructures.globalDir()), false);
                    return 1;
                }))
                // AlviDor: preview one saved wall piece with a faction material applied.
                .then(Commands.m_82127_("wallspawn")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests((c, b) -> {
                            // Every WallCatalog id is suggested, saved or not; cmdWallSpawn
                            // reports an id that has no saved structure.
                            for (var stub : WallCatalog.ALL) b.suggest(stub.id());
                            return b.buildFuture();
                        }).then(Commands.m_82129_("faction", StringArgumentType.word()).suggests((c, b) -> {
                            // Suggestions are enum constant names; cmdWallSpawn upper-cases the
                            // typed word, so lowercase input resolves as well.
                            for (var f : WorldFaction.values()) b.suggest(f.name());
                            return b.buildFuture();
                        }).executes(WorldCommands::cmdWallSpawn))));
    }

    /** The seven core building types, for the «core» pad set. */
    private static List<BuildingCatalog.Stub> coreStubs() {
        // Set.of throws on duplicate elements, so these seven ids must stay distinct.
        var core = Set.of("basic_house_1", "basic_house_2", "basic_house_3",
                "dlinnodom", "saloon_bar", "shop", "barak");
        // Filtering BuildingCatalog.ALL keeps the catalog's order, not this set's; an id missing
        // from the catalog just yields one pad fewer.
        return BuildingCatalog.ALL.stream().filter(s -> core.contains(s.id())).toList();
    }

    /**
     * Lays out one pad per building stub at your feet and sets each up for the capture flow:
     * if a structure with this id is already saved, it is loaded onto the pad immediately. Every
     * pad gets a SAVE-mode structure block pre-pointed at its id: after building, just hit its
     * SAVE button.
     */
    private static int cmdBuildStubs(CommandContext<CommandSourceStack> ctx,
                                     List<BuildingCatalog.Stub> stubs) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // The source position is floored to a block, and the pads are laid one layer below it.
        BlockPos base = BlockPos.m_274446_(src.m_81371_());
        // padY is the layer under the source's block, so pads sit flush with the ground the player
        // stands on; whatever was there is overwritten.
        int padY = base.m_123342_() - 1;
        // PER_ROW pads per row, and GAP blocks between one pad's far edge and the next pad's
        // origin.
        final int PER_ROW = 8, GAP = 7;
        // x starts 4 blocks east of the source so that the first frame, which reaches to x - 1,
        // stays off the player's block. A stub's width w runs along +X and its length l along +Z.
        int x = base.m_123341_() + 4, z = base.m_123343_(), col = 0, rowMaxL = 0,
                placed = 0, loaded = 0;
        // Stubs are laid out in list order, so the layout shifts whenever the order of the list
        // changes.
        for (BuildingCatalog.Stub stub : stubs) {
            int w = stub.w(), l = stub.l(), h = stub.h();
            // Pad with a one-block frame ring around the capture area.
            for (int dx = -1; dx <= w; dx++)
                for (int dz = -1; dz <= l; dz++) {
                    boolean edge = dx == -1 || dz == -1 || dx == w || dz == l;
                    level.m_7731_(new BlockPos(x + dx, padY, z + dz),
                            edge ? Blocks.f_50387_.m_49966_() : Blocks.f_50470_.m_49966_(), 3);
                }
            // Existing structure → put it back on the pad.
            Optional<StructureTemplate> saved = BuildingStructures.load(level, stub.id());
            // A loaded template is pasted only when its size has a positive y, so an empty
            // template is not placed. It goes on the interior corner one block above the pad, the
            // same spot the capture box starts from.
            if (saved.isPresent() && saved.get().m_163801_().m_123342_() > 0) {
                BlockPos org = new BlockPos(x, padY + 1, z);
                // Default place settings and the level's own random source are used, so the
                // template comes back without rotation or mirroring.
                saved.get().m_230328_(level, org, org, new StructurePlaceSettings(),
                        level.f_46441_, 3);
                loaded++;
            }
            // SAVE-mode structure block — prefilled so the next capture is one click.
            BlockPos sbPos = new BlockPos(x - 1, padY + 1, z - 1);
            level.m_7731_(sbPos,
                    Blocks.f_50677_.m_49966_().m_61124_(StructureBlock.f_57110_, StructureMode.SAVE), 3);
            // The block entity is configured only if the placed block really carries a
            // StructureBlockEntity; otherwise the pad has no preset.
            if (level.m_7702_(sbPos) instanceof StructureBlockEntity sbe) {
                sbe.m_59860_(StructureMode.SAVE);
                // The name alvidor:buildings/<id> puts the SAVE output under the buildings folder
                // given in the final message, keyed by the stub id.
                sbe.m_59874_(new net.minecraft.resources.ResourceLocation(
                        "alvidor", "buildings/" + stub.id()));
                sbe.m_59885_(new BlockPos(1, 0, 1));   // capture starts one in from the frame
                // The box size is the stub's width, height and length, so together with the offset
                // it covers exactly the pad interior from the layer above the pad upward.
                sbe.m_155797_(new net.minecraft.core.Vec3i(w, h, l));
                sbe.m_59898_(true);
                sbe.m_6596_();
            }
            // Sign with id, title and target size.
            BlockPos signPos = new BlockPos(x, padY + 1, z - 1);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);
            if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
                String t = stub.title();
                var text = sign.m_277157_(true)
                        .m_276913_(0, Component.m_237113_(stub.id()))
                        .m_276913_(1, Component.m_237113_(
                                t.length() > 15 ? t.substring(0, 15) : t))
                        .m_276913_(2, Component.m_237113_(
                                t.length() > 15 ? t.substring(15, Math.min(30, t.length())) : ""))
                        .m_276913_(3, Component.m_237113_(w + "×" + l + "×" + h));
                // The same face flag true is used to read the text and to write it back, so the
                // edited text stays on the face it came from.
                sign.m_276956_(text, true);
                sign.m_6596_();
            }
            // Counts this pad, then advances x by the pad width plus GAP.
            placed++;
            // rowMaxL keeps the longest pad in the current row so the next row clears every pad in
            // it.
            rowMaxL = Math.max(rowMaxL, l);
            x += w + GAP;
            // With PER_ROW = 8 the ninth stub opens a new row back at base x + 4, shifted in z by
            // the row's longest l plus GAP + 3; for l = 7 that shift is 17 blocks.
            if (++col >= PER_ROW) {
                col = 0;
                x = base.m_123341_() + 4;
                z += rowMaxL + GAP + 3;
                rowMaxL = 0;
            }
        }
        // Final copies for the reply lambda.
        final int n = placed, nl = loaded;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Pads: §e" + n
                + "§r (of which §a" + nl + "§r already have saved structures). "
                + "Build inside the frame, then press §eSAVE§r in the structure block — the "
                + "structure goes to §fgenerated/alvidor/structures/buildings/§r."), false);
        // Returns 1 whatever the number of pads placed or loaded.
        return 1;
    }

    /**
     * A grid of wall pads at the player's feet (same machinery as {@link #cmdBuildStubs}), one per
     * wall stub. Build inside the frame, press SAVE, then preview how the piece looks in a faction
     * material with {@code /kenshi dev wallspawn <id> <faction>}.
     */
    private static int cmdWallStubs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos base = BlockPos.m_274446_(src.m_81371_());
        int padY = base.m_123342_() - 1;
        // Five pads per row here against eight for buildings; GAP and the row shift are the same
        // as in cmdBuildStubs.
        final int PER_ROW = 5, GAP = 7;
        int x = base.m_123341_() + 4, z = base.m_123343_(), col = 0, rowMaxL = 0,
                placed = 0, loaded = 0;
        // Pads follow WallCatalog.ALL order, and there is no subset variant as there is for
        // buildings.
        for (WallCatalog.Stub stub : WallCatalog.ALL) {
            int w = stub.w(), l = stub.l(), h = stub.h();
            // Same frame ring as the building pads: one block around the w by l interior.
            for (int dx = -1; dx <= w; dx++)
                for (int dz = -1; dz <= l; dz++) {
                    boolean edge = dx == -1 || dz == -1 || dx == w || dz == l;
                    level.m_7731_(new BlockPos(x + dx, padY, z + dz),
                            edge ? Blocks.f_50387_.m_49966_() : Blocks.f_50470_.m_49966_(), 3);
                }
            // Existing structure → restored onto the pad.
            Optional<StructureTemplate> saved = WallStructures.load(level, stub.id());
            // Same non-empty check as for buildings, but the template comes from WallStructures.
            if (saved.isPresent() && saved.get().m_163801_().m_123342_() > 0) {
                BlockPos org = new BlockPos(x, padY + 1, z);
                saved.get().m_230328_(level, org, org, new StructurePlaceSettings(),
                        level.f_46441_, 3);
                loaded++;
            }
            // Pre-wired SAVE block → next capture is one press. The selection skips the frame ring.
            BlockPos sbPos = new BlockPos(x - 1, padY + 1, z - 1);
            level.m_7731_(sbPos,
                    Blocks.f_50677_.m_49966_().m_61124_(StructureBlock.f_57110_, StructureMode.SAVE), 3);
            if (level.m_7702_(sbPos) instanceof StructureBlockEntity sbe) {
                sbe.m_59860_(StructureMode.SAVE);
                // Captures are saved under alvidor:wall/<id>, while building pads use
                // buildings/<id>. The SAVE button writes there, so the path is what links a pad to
                // its wall piece.
                sbe.m_59874_(new net.minecraft.resources.ResourceLocation("alvidor", "wall/" + stub.id()));
                sbe.m_59885_(new BlockPos(1, 0, 1));
                sbe.m_155797_(new net.minecraft.core.Vec3i(w, h, l));
                sbe.m_59898_(true);
                sbe.m_6596_();
            }
            BlockPos signPos = new BlockPos(x, padY + 1, z - 1);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);
            if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
                String t = stub.title();
                var text = sign.m_277157_(true)
                        .m_276913_(0, Component.m_237113_(stub.id()))
                        .m_276913_(1, Component.m_237113_(t.length() > 15 ? t.substring(0, 15) : t))
                        .m_276913_(2, Component.m_237113_(
                                t.length() > 15 ? t.substring(15, Math.min(30, t.length())) : ""))
                        .m_276913_(3, Component.m_237113_(w + "×" + l + "×" + h));
                sign.m_276956_(text, true);
                sign.m_6596_();
            }
            placed++;
            rowMaxL = Math.max(rowMaxL, l);
            x += w + GAP;
            if (++col >= PER_ROW) {
                // Row wrap after five pads: x goes back to base x + 4 and z moves by the row's
                // longest l plus 10.
                col = 0; x = base.m_123341_() + 4; z += rowMaxL + GAP + 3; rowMaxL = 0;
            }
        }
        final int n = placed, nl = loaded;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Wall pads: §e" + n
                + "§r (of which §a" + nl + "§r already have saved structures). Build with "
                + "§fWHITE_CONCRETE§r (main material) / §6ORANGE_CONCRETE§r (accent) — press "
                + "§eSAVE§r in the structure block. Preview with material applied: "
                + "§e/kenshi dev wallspawn <id> <faction>§r."), false);
        return 1;
    }

    /**
     * Places the saved wall piece 3 blocks in front of the source with the faction's material
     * processor applied — a live preview of the in-world look.
     */
    private static int cmdWallSpawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        String id = StringArgumentType.getString(ctx, "id");
        String factionArg = StringArgumentType.getString(ctx, "faction");
        WorldFaction faction;
        // valueOf throws IllegalArgumentException for a name with no matching constant, which
        // becomes the unknown-faction error and a result of 0.
        try { faction = WorldFaction.valueOf(factionArg.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§c[Wall]§r Unknown faction: " + factionArg));
            return 0;
        }
        // There is no fallback piece; a missing template ends the command with instructions to
        // build it first.
        Optional<StructureTemplate> tmpl = WallStructures.load(level, id);
        if (tmpl.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[Wall]§r No saved structure §f" + id
                    + "§c — build it via §e/kenshi dev wallstubs§c first."));
            return 0;
        }
        // The origin is 3 blocks from the source's block toward the direction reported for the
        // source, or north when that lookup gives null. The template's corner goes there and the
        // piece extends from it along +X, +Y and +Z.
        BlockPos origin = BlockPos.m_274446_(src.m_81371_())
                .m_5484_(src.m_230896_() != null ? src.m_230896_().m_6350_() : Direction.NORTH, 3);
        // The faction processor is attached to the place settings, so blocks pass through it as
        // they are placed.
        var settings = new StructurePlaceSettings()
                .m_74383_(new FactionMaterialProcessor(faction));
        // Placement passes 2 as its last argument, where the pad builders pass 3.
        tmpl.get().m_230328_(level, origin, origin, settings, level.f_46441_, 2);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Spawned §e" + id
                + "§r with §b" + faction.name() + "§r material at "
                + origin.m_123344_()), false);
        return 1;
    }

    /** Runs {@link WallHarvest} for the calling player and reports every harvested piece. */
    private static int cmdWallHarvest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // WallHarvest.harvest takes a ServerPlayer, so command blocks and the console get an error
        // here.
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            src.m_81352_(Component.m_237113_("§cOnly a player can run this."));
            return 0;
        }
        var results = WallHarvest.harvest(level, p);
        int ok = 0;
        // Each result yields one line with a tick or cross, its id and its note; r is effectively
        // final per iteration, so the lambda can capture it.
        for (var r : results) {
            ok += r.ok() ? 1 : 0;
            src.m_288197_(() -> Component.m_237113_(
                    (r.ok() ? "§a✔ " : "§c✘ ") + r.id() + "§r — " + r.note()), false);
        }
        // The summary counts successes against all results, for example 3 of 5.
        final int okF = ok; final int total = results.size();
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Harvested §e" + okF + "§r/§e"
                + total + "§r pieces. Run §e/kenshi dev wallstubs§r again to see them loaded, or "
                + "§e/kenshi dev wallspawn <id> <faction>§r to preview directly."), false);
        return 1;
    }

    /** Exports the feature preview geometry and reports the written path. */
    private static int cmdVoxelDump(CommandContext<CommandSourceStack> ctx) {
        // Any exception from the export, checked or not, becomes an error message and a result of
        // 0 instead of reaching the dispatcher.
        try {
            java.nio.file.Path path = FeatureVoxelExport.export();
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "§6[KenshiVoxel]§r Preview geometry exported: §f" + path), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("§cExport failed: " + e));
            return 0;
        }
    }

    /**
     * Grows a relict tree ahead of you in the look direction, on whatever terrain is there; the
     * site parameters are read off the terrain at that spot.
     */
    private static int cmdDevRelict(CommandContext<CommandSourceStack> ctx, int species, String lifeArg) {
        CommandSourceStack src = ctx.getSource();
        // The look direction comes from the entity, so a source without one is refused before any
        // argument is parsed.
        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237113_("Нужна сущность: дерево растёт перед тобой."));
            return 0;
        }
        // tier is required; life stays null when not given and species is -1 when omitted, and
        // both are passed as they are to RelictGenome.at.
        RelictGenome.Tier tier;
        RelictGenome.Life life = null;
        try {
            // Names are upper-cased with Locale.ROOT, and a bad tier and a bad life name both land
            // in the same catch with the combined usage message.
            tier = RelictGenome.Tier.valueOf(StringArgumentType.getString(ctx, "tier").toUpperCase(java.util.Locale.ROOT));
            if (lifeArg != null) life = RelictGenome.Life.valueOf(lifeArg.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§cЯрус: UNDER|MAIN|GIANT|TITAN, состояние: ALIVE|SNAG|FALLEN"));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        // Target point: along the horizontal look direction, the tier radius (at most 48) + 6 blocks ahead.
        net.minecraft.world.phys.Vec3 look = src.m_81373_().m_20154_();
        // Horizontal length of the look vector, floored at 0.001 so that looking straight up or
        // down does not divide by zero; x and z are then scaled by ahead / hl.
        double hl = Math.max(1e-3, Math.hypot(look.f_82479_, look.f_82481_));
        // For tier.maxR = 20 the tree is centred 26 blocks ahead; radii above 48 are capped, so
        // the farthest placement is 54 blocks.
        int ahead = Math.min(tier.maxR, 48) + 6;
        // Math.floor before the cast makes negative coordinates round down: -3.2 becomes -4, not
        // -3.
        int gx = (int) Math.floor(src.m_81371_().f_82479_ + look.f_82479_ / hl * ahead);
        int gz = (int) Math.floor(src.m_81371_().f_82481_ + look.f_82481_ / hl * ahead);
        // Site sampled through the density function (seed offset 0, default island scale).
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, gx, gz);
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
        // siteAt supplies slope, water distance, marine, wet, heat and downhill azimuth; only its
        // height is replaced below.
        RelictGenome.Site s0 = RelictFloraFeature.siteAt(tdf, gx, gz, zone);
        // The ground height comes from the live heightmap instead of the sampled site.
        int gy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                gx, gz);
        // A new Site with the heightmap y in place of the sampled height; every other field is
        // copied from s0.
        RelictGenome.Site site = new RelictGenome.Site(gy, s0.slope(), s0.waterDist(), s0.marine(),
                s0.wet(), s0.heat(), s0.downhillAz());
        // The genome is built from position, zone, site, tier and the optional species and life,
        // and it drives both the growth and the report.
        RelictGenome g = RelictGenome.at(gx, gz, zone, site, tier, species, life);

        // Grow the tree in every chunk its reach touches.
        int r = tier.maxR, reach = RelictFloraFeature.reach(r);
        // One mutable position is reused across every growAt call.
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        // The chunk range covers the tree's reach, as the feature gates it. For gx = 100 and
        // r = 20, the reach is 48: chunks 52 >> 4 = 3 through 148 >> 4 = 9, seven chunks per axis.
        for (int cx = (gx - reach) >> 4; cx <= (gx + reach) >> 4; cx++)
            for (int cz = (gz - reach) >> 4; cz <= (gz + reach) >> 4; cz++)
                RelictFloraFeature.growAt(level, cx, cz, mp, g, site, r, gx, gz);

        // n counts the zone's recipes. The variant is shown as floorMod(variant, max(1, n)), so a
        // negative variant still prints in 0..n-1, and a zone with no recipes prints 0 of 0
        // instead of dividing by zero.
        int n = RelictRecipe.allOf(zone).length;
        // Most values come from g; the height is gy from the live heightmap, and the optional
        // suffixes mark a hollow trunk and a steep site.
        src.m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT,
                "§6[Реликт]§r %s у %d %d %d · зона §e%s§r (%s), вид %d из %d · %s/%s/%s · %s%s · высота %d%s",
                g.tier(), gx, gy, gz, zone.name(), g.flora(),
                Math.floorMod(g.variant(), Math.max(1, n)), n,
                g.trunkForm(), g.branchForm(), g.crownForm(),
                g.life(), g.hollow() ? " · дупло" : "", g.blocksTall(),
                site.steep() ? " · круча" : "")), false);
        return 1;
    }

    /** Builds a biome sandbox plot at the source: full (terrain sculpted) or fast. */
    private static int cmdDevBiome(CommandContext<CommandSourceStack> ctx, boolean sculptTerrain,
                                   int radius) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);
        // An entity is required here, although only the source position is used below.
        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237113_("Must be an entity (stand where you want the plot)."));
            return 0;
        }

        // The input is upper-cased and compared with constant names in one pass: the first
        // constant in declaration order whose name equals the input or starts with it is taken, so
        // a short prefix picks the earliest matching biome.
        String input = StringArgumentType.getString(ctx, "biome").toUpperCase(Locale.ROOT);
        KenshiBiomeType target = null;
        for (KenshiBiomeType t : KenshiBiomeType.values()) {
            if (t.name().equals(input) || t.name().startsWith(input)) { target = t; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown biome: §e" + input + "§r. Use Tab for suggestions."));
            return 0;
        }

        ServerLevel level = src.m_81372_();
        BlockPos center = BlockPos.m_274446_(src.m_81371_());
        // A new random source for each call, so two plots of the same biome and radius can differ.
        RandomSource rand = RandomSource.m_216327_();
        KenshiBiomeType biome = target;
        String mode = sculptTerrain ? "full" : "fast";

        // rebuild works around the source's block with the chosen radius; sculptTerrain true also
        // reshapes the terrain, false keeps it, and the result carries the counts printed below.
        BiomeDevSandbox.Result r = BiomeDevSandbox.rebuild(
                level, rand, bs, biome, center, radius, sculptTerrain);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[KenshiDev]§r §e%s§r (%s, r=%d): §a%d§r placements from §b%d§r features over "
                        + "§7%d chunks / %d cols§r", biome.displayName(), mode, radius,
                r.placements(), r.features(), r.chunks(), r.columns())), false);
        return 1;
    }

    /** Resolves the Kenshi biome source of the current world, else the last active instance. */
    private static KenshiBiomeSource getSource(CommandSourceStack src) {
        // The world's own generator is tried first: a noise-based generator whose biome source is
        // a KenshiBiomeSource.
        ServerLevel level = src.m_81372_();
        ChunkGenerator gen = level.m_7726_().m_8481_();
        if (gen instanceof NoiseBasedChunkGenerator nbcg
                && nbcg.m_62218_() instanceof KenshiBiomeSource kbs) {
            return kbs;
        }
        // Otherwise the last active instance is used, which need not belong to the source's world;
        // null comes back only when neither exists.
        KenshiBiomeSource cached = KenshiBiomeSource.getActiveInstance();
        if (cached != null) return cached;
        return null;
    }

    /**
     * Sends the wrong-world error and returns 0, so handlers can write return fail(src).
     */
    private static int fail(CommandSourceStack src) {
        src.m_81352_(Component.m_237113_(
                "§c[AlviDor]§r This world does not use the Kenshi biome source. " +
                        "Create a world with the '§eKenshi§r' world type."));
        return 0;
    }

    /**
     * Reports the Kenshi biome and cell at the source's x and z next to the vanilla biome at the
     * same block.
     */
    private static int cmdBiome(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);

        var pos = BlockPos.m_274446_(src.m_81371_());
        KenshiBiomeType kenshi = bs.biomeTypeAt(pos.m_123341_(), pos.m_123343_());
        // cellOf gives the cell as a two-element array, printed as [0] and [1].
        int[] cell = bs.cellOf(pos.m_123341_(), pos.m_123343_());
        // The vanilla biome is printed by its registry key; a holder without a key shows unknown.
        String mcBiome = src.m_81372_().m_204166_(pos).m_203543_()
                .map(k -> k.m_135782_().toString()).orElse("unknown");

        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[Kenshi]§r  §eKenshi:§f %s§r  §aMC:§f %s§r  §bCell:§f (%d, %d)§r  §7Block: (%d, %d)",
                kenshi.displayName(), mcBiome, cell[0], cell[1],
                pos.m_123341_(), pos.m_123343_())), false);
        return 1;
    }

    /**
     * Prints the island scale as the cell size, the number of KenshiBiomeType constants and the
     * seed offset, all taken from the resolved biome source.
     */
    private static int cmdInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);

        int biomeCount = KenshiBiomeType.values().length;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r  Cell size: §e%d§r blocks  |  Biomes: §b%d§r  |  Seed offset: §7%d§r",
                bs.getIslandScale(), biomeCount, bs.getSeedOffset()
        )), false);
        return 1;
    }

    /**
     * With id null this lists each landmark with its site and returns the site count; with an id
     * it teleports a creative-mode player to that landmark.
     */
    private static int cmdLandmark(CommandContext<CommandSourceStack> ctx, String id) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);
        // The density function uses the biome source's seed offset and island scale, and sites are
        // computed from the world seed, so positions follow this world.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<LandmarkSites.Site> sites = LandmarkSites.sites(src.m_81372_().m_7328_(), tdf);
        if (id == null) {
            // Iterates the landmark list, not the sites, so a landmark without a site in this
            // world still gets a line saying so.
            for (Landmark lm : LandmarkSites.landmarks()) {
                // Sites are matched by landmark identity (==), and the first matching site is
                // shown.
                var st = sites.stream().filter(x -> x.landmark() == lm).findFirst().orElse(null);
                src.m_288197_(() -> Component.m_237113_("§e" + lm.id() + "§r «" + lm.title() + "» "
                        + (st == null ? "§7— в этом мире места нет" : "§a" + st.x() + " " + st.y0() + " " + st.z())), false);
            }
            // The result is the number of sites found, which can be smaller than the number of
            // landmarks.
            return sites.size();
        }
        // Only a ServerPlayer in creative mode passes; any other source gets the creative-only
        // error.
        if (!(src.m_81373_() instanceof ServerPlayer sp) || !sp.m_7500_()) {
            src.m_81352_(Component.m_237113_("§cТелепорт к достопримечательности — только в творческом режиме."));
            return 0;
        }
        // Ids are matched ignoring case, and only among sites, so a landmark without a site here
        // reports not found.
        var st = sites.stream().filter(x -> x.landmark().id().equalsIgnoreCase(id)).findFirst().orElse(null);
        if (st == null) {
            src.m_81352_(Component.m_237113_("§cНет такой достопримечательности в этом мире: " + id));
            return 0;
        }
        // The player lands reach blocks west of the site on the same z, at the edge of the
        // landmark's reach.
        int r = st.landmark().reach();
        int tx = st.x() - r, tz = st.z();
        // Height is the density function's surface at the arrival spot, at least 64, plus 3: a
        // surface of 40 gives y = 67 and one of 90 gives 93.
        int ty = Math.max(tdf.surfaceHeightAt(tx, tz), 64) + 3;
        // Yaw -90 faces +X, back toward the site, and pitch -15 tilts the view slightly upward.
        sp.m_8999_(src.m_81372_(), tx + 0.5, ty, tz + 0.5, -90f, -15f);
        src.m_288197_(() -> Component.m_237113_("§a" + st.landmark().title() + "§r — "
                + st.x() + " " + st.z()), false);
        return 1;
    }

    /**
     * The current-language {@code alvidor.world.*} translation for a biome, falling back to
     * {@link KenshiBiomeType#displayName()}. {@link #cmdTp} matches the typed name against this too.
     */
    private static String localBiomeName(KenshiBiomeType t) {
        // Underscores are dropped from the key: a constant A_B looks up alvidor.world.ab. A
        // translation file must use that exact key or the English display name is shown.
        String key = "alvidor.world." + t.name().toLowerCase(java.util.Locale.ROOT).replace("_", "");
        // The key is looked up in the current language with an empty default; an empty result
        // falls back to displayName, so a translation left empty falls back too.
        String v = net.minecraft.locale.Language.m_128107_().m_118919_(key, "");
        return v.isEmpty() ? t.displayName() : v;
    }

    /** Letters and digits of a biome name, lowercased, for loose name matching. */
    private static String normBiomeName(String s) {
        // Lower-cases with Locale.ROOT, then strips everything but Unicode letters and digits, so
        // Flat Lagoon, flat_lagoon and FLAT-LAGOON all become flatlagoon; Cyrillic letters are
        // kept.
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Finds a spot of the named biome by a ring search outward from the source and moves the
     * source's entity there.
     */
    private static int cmdTp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);

        // The entity check comes after the biome source check, so a non-Kenshi world reports fail
        // first.
        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237113_("Must be an entity to teleport."));
            return 0;
        }

        // The input is normalised like the candidate names, so spaces, underscores and case make
        // no difference.
        String input = normBiomeName(StringArgumentType.getString(ctx, "biome"));
        KenshiBiomeType target = null;
        // First pass: exact match on the constant name or its translated name, with the first
        // constant in declaration order winning.
        for (KenshiBiomeType t : KenshiBiomeType.values()) {
            if (normBiomeName(t.name()).equals(input)
                    || normBiomeName(localBiomeName(t)).equals(input)) { target = t; break; }
        }
        // Runs only when no exact match was found: prefix match, again in declaration order, so a
        // prefix shared by several biomes resolves to the earliest.
        if (target == null) {
            for (KenshiBiomeType t : KenshiBiomeType.values()) {
                if (normBiomeName(t.name()).startsWith(input)
                        || normBiomeName(localBiomeName(t)).startsWith(input)) { target = t; break; }
            }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Unknown biome: §e" + input + "§r. Use Tab for suggestions."));
            return 0;
        }

        ServerLevel level = src.m_81372_();
        BlockPos from = BlockPos.m_274446_(src.m_81371_());

        // Search outward in rings around the source; the ring step grows with the radius.
        KenshiBiomeType want = target;
        // Sea biomes and FLAT_LAGOON accept a spot with fluid under the surface; every other
        // target skips such spots below.
        boolean water = want.isSea() || want == KenshiBiomeType.FLAT_LAGOON;
        // Cell size is the island scale, raised to 64 when smaller; with scale 256 the search
        // reaches 128 × 256 = 32768 blocks.
        int cs = Math.max(64, bs.getIslandScale());   // cell size, at least 64
        int maxR = 128 * cs;                          // reach of 128 cells
        // Rings start at r = 0 and then grow by 32 blocks while r / 48 stays at or below 32;
        // beyond that the step is r / 48 in integer division, so r = 3072 moves on by 64 to 3136.
        for (int r = 0; r <= maxR; r += Math.max((r == 0 ? 32 : Math.max(32, r / 48)), 32)) {
            int step = Math.max(32, r / 48);
            // One sample at r = 0; otherwise the circumference divided by the step, at least 8. r
            // = 32 gives 8 (6 raised to the minimum), r = 64 gives 12, and r = 3072 with step 64
            // gives 301, so samples lie about one step apart along each ring.
            int n = r == 0 ? 1 : Math.max(8, (int) (2 * Math.PI * r / step));
            for (int k = 0; k < n; k++) {
                // Samples start at angle 0, straight along +X, and run around through +Z.
                double ang = 2 * Math.PI * k / n;
                int x = from.m_123341_() + (int) Math.round(Math.cos(ang) * r);
                int z = from.m_123343_() + (int) Math.round(Math.sin(ang) * r);
                // Require the same biome 40 blocks out in all four directions, not just on the spot.
                if (bs.biomeTypeAt(x, z) != want) continue;
                if (bs.biomeTypeAt(x + 40, z) != want || bs.biomeTypeAt(x - 40, z) != want
                        || bs.biomeTypeAt(x, z + 40) != want || bs.biomeTypeAt(x, z - 40) != want)
                    continue;
                // The chunk at (x >> 4, z >> 4) is fetched first, so the heightmap read below
                // comes from a loaded chunk.
                level.m_6325_(x >> 4, z >> 4);
                // MOTION_BLOCKING_NO_LEAVES ignores leaves, so the entity lands on the ground
                // beneath a canopy rather than on top of it.
                BlockPos top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, 0, z));
                // For land targets the block just under the top is checked for fluid; a spot with
                // fluid is skipped and the search goes on.
                if (!water && !level.m_8055_(top.m_7495_()).m_60819_().m_76178_()) continue;
                // The entity is placed half a block above the top position, centred on the block.
                src.m_81373_().m_6021_(x + 0.5, top.m_123342_() + 0.5, z + 0.5);
                int fx = x, fz = z, fy = top.m_123342_();
                src.m_288197_(() -> Component.m_237113_(String.format(
                        "§6[Kenshi]§r → §e%s§r  §7block (%d, %d, %d)§r",
                        localBiomeName(want), fx, fy, fz)), false);
                return 1;
            }
        }
        // Reaching this point means no sample within maxR passed all checks; maxR is reported in
        // blocks.
        src.m_81352_(Component.m_237113_(String.format(
                "§c[AlviDor]§r §e%s§r not found within %d blocks.", localBiomeName(want), maxR)));
        return 0;
    }

    /**
     * Spawns one feature at the source's column, or hands off to cmdTreeLineup.
     */
    private static int cmdTree(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        RandomSource rand = RandomSource.m_216327_();

        // The category matters only for lineup; a single spawn looks the type up in SPAWNERS
        // directly, so tree rock baobab still spawns a baobab.
        String category = StringArgumentType.getString(ctx, "category");
        String type = StringArgumentType.getString(ctx, "type");

        if (type.equals("lineup")) {
            return cmdTreeLineup(src, level, pos, rand, category);
        }

        int bx = pos.m_123341_(), bz = pos.m_123343_();
        // Base height comes from the world-generation surface heightmap at the source's x and z,
        // not from the source's own y.
        int baseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        // false covers both an unknown type and a feature that declined to place, which is why the
        // error names both.
        boolean placed = spawnFeature(level, rand, type, bx, baseY, bz);
        if (placed) {
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r Spawned §e" + type + "§r at " + bx + " " + baseY + " " + bz
            ), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown type or invalid ground. Use Tab to see types."));
        return 0;
    }

    /** Test-stand spawns keyed by type name. */
    private static final java.util.LinkedHashMap<String, SafeGen.SurfaceSpawn> SPAWNERS = new java.util.LinkedHashMap<>();

    /** Registers a test-stand spawn under {@code type}. */
    private static void spawner(String type, SafeGen.SurfaceSpawn fn) { SPAWNERS.put(type, fn); }

    /** Spawns one feature by type name; returns true if placed. */
    private static boolean spawnFeature(ServerLevel level, RandomSource rand, String type,
                                         int bx, int baseY, int bz) {
        // An unknown type returns false without calling anything; otherwise the feature's own
        // result is passed through.
        SafeGen.SurfaceSpawn fn = SPAWNERS.get(type);
        return fn != null && fn.spawn(level, rand, bx, baseY, bz);
    }

    static {
        // This static block runs after the SPAWNERS field initializer because it comes later in
        // the class; placed above that declaration, the map would still be null here. Registering
        // a name twice keeps only the later lambda.
        spawner("ruined_house", (l, r, x, y, z) -> RuinedHouseFeature.spawnAt(l, r, x, y, z));
        // The three dead tree sizes share KenshiDeadTreeFeature and differ by its Size argument.
        spawner("dead_small", (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.SMALL));
        spawner("dead_medium", (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.MEDIUM));
        spawner("dead_large", (l, r, x, y, z) -> KenshiDeadTreeFeature.spawnAt(l, r, x, y, z, KenshiDeadTreeFeature.Size.LARGE));
        // The boolean selects the large coral fossil: false for coral_small, true for coral_large.
        spawner("coral_small", (l, r, x, y, z) -> KenshiCoralFossilTreeFeature.spawnAt(l, r, x, y, z, false));
        spawner("coral_large", (l, r, x, y, z) -> KenshiCoralFossilTreeFeature.spawnAt(l, r, x, y, z, true));
        spawner("baobab", (l, r, x, y, z) -> KenshiBaobabTreeFeature.spawnAt(l, r, x, y, z));
        spawner("canopy", (l, r, x, y, z) -> KenshiMushroomCanopyTreeFeature.spawnAt(l, r, x, y, z));
        spawner("mega_coral", (l, r, x, y, z) -> KenshiMegaCoralFeature.spawnAt(l, r, x, y, z));
        spawner("mega_dead", (l, r, x, y, z) -> KenshiMegaDeadTreeFeature.spawnAt(l, r, x, y, z));
        spawner("bone_arch", (l, r, x, y, z) -> KenshiBoneArchFeature.spawnAt(l, r, x, y, z));
        spawner("spore_giant", (l, r, x, y, z) -> KenshiSporeGiantFeature.spawnAt(l, r, x, y, z));
        spawner("giant_cactus", (l, r, x, y, z) -> KenshiGiantCactusFeature.spawnAt(l, r, x, y, z));
        spawner("crystal_spire", (l, r, x, y, z) -> KenshiCrystalSpireClusterFeature.spawnAt(l, r, x, y, z));
        spawner("giant_frond", (l, r, x, y, z) -> KenshiGiantFrondTreeFeature.spawnAt(l, r, x, y, z));
        spawner("obsidian_tree", (l, r, x, y, z) -> KenshiObsidianTreeFeature.spawnAt(l, r, x, y, z));
        spawner("deepslate_monument", (l, r, x, y, z) -> KenshiDeepslateMonumentFeature.spawnAt(l, r, x, y, z));
        spawner("terracotta_twist", (l, r, x, y, z) -> KenshiTerracottaTwistFeature.spawnAt(l, r, x, y, z));
        spawner("iron_web", (l, r, x, y, z) -> KenshiIronWebTreeFeature.spawnAt(l, r, x, y, z));
        spawner("swamp_thicket", (l, r, x, y, z) -> KenshiSwampThicketFeature.spawnAt(l, r, x, y, z));
        spawner("stilt_mangrove", (l, r, x, y, z) -> KenshiStiltMangroveFeature.spawnAt(l, r, x, y, z));
        spawner("stilt_tree", (l, r, x, y, z) -> KenshiStiltTreeFeature.spawnAt(l, r, x, y, z));
        spawner("giant_fern", (l, r, x, y, z) -> KenshiGiantFernFeature.spawnAt(l, r, x, y, z));
        spawner("giant_willow", (l, r, x, y, z) -> KenshiGiantWillowFeature.spawnAt(l, r, x, y, z));
        spawner("swamp_ruins", (l, r, x, y, z) -> KenshiSwampMegaStructureFeature.spawnAt(l, r, x, y, z));
        spawner("crashed_saucer", (l, r, x, y, z) -> KenshiCrashedSaucerFeature.spawnAt(l, r, x, y, z));
        spawner("ruined_antenna", (l, r, x, y, z) -> KenshiRuinedAntennaFeature.spawnAt(l, r, x, y, z));
        spawner("empire_spire", (l, r, x, y, z) -> KenshiAncientEmpireSpireFeature.spawnAt(l, r, x, y, z));
        spawner("rocket_fragment", (l, r, x, y, z) -> KenshiRocketFragmentFeature.spawnAt(l, r, x, y, z));
        spawner("robot_limb", (l, r, x, y, z) -> KenshiGiantRobotLimbFeature.spawnAt(l, r, x, y, z));
        spawner("iron_tree_poor", (l, r, x, y, z) -> KenshiIronTreePoorFeature.spawnAt(l, r, x, y, z));
        spawner("iron_tree_medium", (l, r, x, y, z) -> KenshiIronTreeMediumFeature.spawnAt(l, r, x, y, z));
        spawner("swamp_roots", (l, r, x, y, z) -> KenshiSwampEntangledRootsFeature.spawnAt(l, r, x, y, z));
        spawner("swamp_mega_tree", (l, r, x, y, z) -> KenshiSwampMegaTreeFeature.spawnAt(l, r, x, y, z));
        spawner("pale_coastal", (l, r, x, y, z) -> KenshiPaleCoastalTreeFeature.spawnAt(l, r, x, y, z));
        spawner("half_dead_tree", (l, r, x, y, z) -> KenshiHalfDeadTreeFeature.spawnAt(l, r, x, y, z));
        spawner("ruined_bunker", (l, r, x, y, z) -> KenshiRuinedBunkerFeature.spawnAt(l, r, x, y, z));
        spawner("ruined_reactor", (l, r, x, y, z) -> KenshiRuinedReactorFeature.spawnAt(l, r, x, y, z));
        spawner("ruined_warehouse", (l, r, x, y, z) -> KenshiRuinedWarehouseFeature.spawnAt(l, r, x, y, z));
        spawner("skeleton_factory", (l, r, x, y, z) -> KenshiSkeletonFactoryFeature.spawnAt(l, r, x, y, z));
        spawner("mega_arch", (l, r, x, y, z) -> KenshiMegaArchFeature.spawnAt(l, r, x, y, z));
        spawner("coral_plateau", (l, r, x, y, z) -> KenshiCoralPlateauFeature.spawnAt(l, r, x, y, z));
        spawner("salt_crystal", (l, r, x, y, z) -> KenshiSaltCrystalFeature.spawnAt(l, r, x, y, z));
        spawner("ruined_pipe", (l, r, x, y, z) -> KenshiRuinedPipeFeature.spawnAt(l, r, x, y, z));
        spawner("space_station_wall", (l, r, x, y, z) -> KenshiSpaceStationWallFeature.spawnAt(l, r, x, y, z));
        spawner("ancient_skeleton", (l, r, x, y, z) -> KenshiAncientSkeletonFeature.spawnAt(l, r, x, y, z));
        spawner("geometric_monolith", (l, r, x, y, z) -> KenshiGeometricMonolithFeature.spawnAt(l, r, x, y, z));
        // Terrain features
        spawner("terrain_plateau", (l, r, x, y, z) -> KenshiPlateauFeature.spawnAt(l, r, x, y, z));
        spawner("terrain_fissure", (l, r, x, y, z) -> KenshiFissureFeature.spawnAt(l, r, x, y, z));
        spawner("terrain_crater", (l, r, x, y, z) -> KenshiCraterFeature.spawnAt(l, r, x, y, z));
        spawner("floating_island", (l, r, x, y, z) -> KenshiFloatingIslandFeature.spawnAt(l, r, x, y, z));
        spawner("arach_spire", (l, r, x, y, z) -> KenshiArachSpireFeature.spawnAt(l, r, x, y, z));
        // The two mega structures have feature classes of their own and make up the whole mega
        // category.
        spawner("deadlands_mega", (l, r, x, y, z) -> DeadlandsMegaStructureFeature.spawnAt(l, r, x, y, z));
        spawner("ashlands_mega", (l, r, x, y, z) -> AshlandsMegaStructureFeature.spawnAt(l, r, x, y, z));

        // ---- orig_* objects ----
        // Trees
        spawner("orig_willow", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.WILLOW));
        spawner("orig_leafy", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.LEAFY));
        spawner("orig_multilimb", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.MULTILIMB));
        spawner("orig_thin_dead", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.THIN_DEAD));
        spawner("orig_cascader", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.CASCADER));
        spawner("orig_gunge", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.GUNGE));
        spawner("orig_foliage_tree", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.FOLIAGE_TREE));
        spawner("orig_bush_tree", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.BUSH_TREE));
        spawner("orig_craggy_dead", (l, r, x, y, z) -> OrigTreeFeature.spawnAt(l, r, x, y, z, OrigTreeFeature.Kind.CRAGGY_DEAD));
        // The fallen tree and the swamp branch have their own classes; the other orig_ trees above
        // go through OrigTreeFeature with a Kind.
        spawner("orig_tree_fall", (l, r, x, y, z) -> OrigFallenTreeFeature.spawnAt(l, r, x, y, z));
        spawner("orig_swamp_branch", (l, r, x, y, z) -> OrigSwampBranchFeature.spawnAt(l, r, x, y, z));
        // Cacti / palms / plants
        spawner("orig_cactus_columnar", (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.COLUMNAR));
        spawner("orig_cactus_branching", (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.BRANCHING));
        spawner("orig_cactus_trumpet", (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.TRUMPET));
        spawner("orig_cactus_tall", (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.TALL));
        spawner("orig_cactus_crop", (l, r, x, y, z) -> OrigCactusFeature.spawnAt(l, r, x, y, z, OrigCactusFeature.Kind.CROP));
        // The fan palm has its own class; the rest of this group maps onto OrigPlantFeature kinds.
        spawner("orig_fan_palm", (l, r, x, y, z) -> OrigPalmFeature.spawnAt(l, r, x, y, z));
        spawner("orig_thorny", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.THORNY));
        spawner("orig_sponge", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SPONGE));
        spawner("orig_fern", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FERN));
        spawner("orig_grass_clump", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.GRASS_CLUMP));
        spawner("orig_swamp_leaf", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SWAMP_LEAF));
        spawner("orig_lucky_leaf", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LUCKY_LEAF));
        spawner("orig_shoot_cluster", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SHOOT_CLUSTER));
        spawner("orig_lily", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LILY));
        spawner("orig_banana", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.BANANA));
        spawner("orig_floating_seed", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FLOATING_SEED));
        spawner("orig_swamp_beards", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.SWAMP_BEARDS));
        spawner("orig_lichen_tower", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.LICHEN_TOWER));
        spawner("orig_foliage_rocks", (l, r, x, y, z) -> OrigPlantFeature.spawnAt(l, r, x, y, z, OrigPlantFeature.Kind.FOLIAGE_ROCKS));
        // orig_monster_plant maps to the BODY kind, not to a kind named after the type.
        spawner("orig_monster_branches", (l, r, x, y, z) -> OrigMonsterPlantFeature.spawnAt(l, r, x, y, z, OrigMonsterPlantFeature.Kind.BRANCHES));
        spawner("orig_monster_plant", (l, r, x, y, z) -> OrigMonsterPlantFeature.spawnAt(l, r, x, y, z, OrigMonsterPlantFeature.Kind.BODY));
        // Rocks
        spawner("orig_black_rock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.BLACK_ROCK));
        spawner("orig_boulder", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.BOULDER));
        spawner("orig_akakus_nodule", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.AKAKUS_NODULE));
        spawner("orig_akakus_rock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.AKAKUS_ROCK));
        spawner("orig_cliffnail", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.CLIFFNAIL));
        spawner("orig_desert_rock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.DESERT_ROCK));
        spawner("orig_rock_outcrop", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.ROCK_OUTCROP));
        spawner("orig_iron_rock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.IRON_ROCK));
        spawner("orig_monu_rock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.MONU_ROCK));
        spawner("orig_pitrock", (l, r, x, y, z) -> OrigRockFeature.spawnAt(l, r, x, y, z, OrigRockFeature.Kind.PITROCK));
        // Bone decor
        spawner("orig_bones_cluster", (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.CLUSTER));
        // Both rib variants share OrigBonesFeature and differ only by kind.
        spawner("orig_town_ribs", (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.TOWN_RIBS));
        spawner("orig_wall_ribs", (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.WALL_RIBS));
        spawner("orig_bone_single", (l, r, x, y, z) -> OrigBonesFeature.spawnAt(l, r, x, y, z, OrigBonesFeature.Kind.SINGLE));
    }

    /**
     * Dev shortcut: builds a test city 2 blocks east of the player (owner = the player) to check
     * the beacon, a 6-bed house and the Garrison/Daily squads without a second account.
     */
    private static int cmdDevMyCity(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        // A non-player source makes the player lookup throw; the catch returns 0 with no message.
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // The beacon goes on the heightmap surface of the column two blocks east of the player.
        BlockPos beacon = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.m_20183_().m_122030_(2));
        // The player's UUID is the owner, so the territory and squads belong to the caller.
        Territories.BeaconResult res =
                buildCityAt(level, player.m_20148_(), beacon);
        // The new squads are sent to the player at once; the enemy-city command has no player
        // owner and skips this.
        com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(player);
        int r = Territories.beaconRadius(level, player.m_20148_());
        // The side shown is 2r + 1, so a radius of 16 prints 33×33. A failed activation is still
        // reported with its result, since the house, cage and squads are built regardless.
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Your test city: beacon ("
                + (r * 2 + 1) + "×" + (r * 2 + 1)
                + (res == Territories.BeaconResult.OK ? "" : ", NOT activated: " + res)
                + "), 6-bed house, squads «Garrison»/«Daily»."), false);
        return 1;
    }

    /**
     * A foreign clan's territory for attack-on-sight tests, 24 blocks east of the player, owned
     * by a random UUID that belongs to no player.
     */
    private static int cmdDevEnemyCity(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // A new random UUID per call, so every run creates a further, separate clan.
        java.util.UUID fake = java.util.UUID.randomUUID();
        // Beacon on the surface of the column 24 blocks east of the player.
        BlockPos beacon = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.m_20183_().m_122030_(24));
        Territories.BeaconResult res = buildCityAt(level, fake, beacon);
        int r = Territories.beaconRadius(level, fake);
        src.m_288197_(() -> Component.m_237113_("§c[AlviDor]§r Foreign test city 24 blocks east: beacon ("
                + (r * 2 + 1) + "×" + (r * 2 + 1)
                + (res == Territories.BeaconResult.OK ? "" : ", NOT activated: " + res)
                + "), the guard garrison attacks you when weapons are drawn. Fake owner "
                + fake.toString().substring(0, 8) + "."), false);
        return 1;
    }

    /**
     * Tests breakable blocks: aims at the block in front (≤20) and hits it with 5 damage up to
     * 5 times.
     */
    private static int cmdDevSiege(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // Ray pick of up to 20 blocks; anything other than a block hit ends in the aim message.
        HitResult hit = player.m_19907_(20.0, 0.0F, false);
        if (hit instanceof BlockHitResult bhr && bhr.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = bhr.m_82425_();
            // Hit until the block breaks, at most 5 times.
            boolean broke = false;
            // Damage is kept per level by SiegeDamageData; each hit passes 5 damage and returns
            // true once the block breaks.
            SiegeDamageData siege = SiegeDamageData.get(level);
            for (int i = 0; i < 5 && !broke; i++) broke = siege.hit(level, pos, 5f);
            // The final flag picks destroyed or cracking for the reply.
            final boolean fin = broke;
            src.m_288197_(() -> Component.m_237113_("§6[Siege]§r block "
                    + pos.m_123344_() + (fin ? " §cdestroyed§r" : " §7cracking§r")), false);
            return 1;
        }
        // A miss returns 0 with a plain reply rather than an error.
        src.m_288197_(() -> Component.m_237113_("§eAim at a block within 20."), false);
        return 0;
    }

    /**
     * Places a city beacon at {@code beacon}, activates it for {@code owner}, builds a 6-bed house
     * near it, places a cage, and spawns the Garrison/Daily squads there.
     */
    private static Territories.BeaconResult buildCityAt(
            ServerLevel level, java.util.UUID owner, BlockPos beacon) {
        // The beacon block is placed first and then activated at the same position. House, cage
        // and squads are built whatever activation returns, and that result goes back to the
        // caller for its report.
        level.m_7731_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
        Territories.BeaconResult res = Territories.tryActivateBeacon(level, owner, beacon);
        // 6-bed house 4 blocks east and 3 north of the beacon: 9×7 plank shell.
        buildTestHouse(level, beacon.m_122030_(4).m_122013_(3));
        // Cage 3 blocks west of the beacon (2-block tall block: lower/upper halves).
        BlockPos cage = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                beacon.m_122025_(3));
        // Both halves of the two-block cage are set one by one, lower at the surface and upper
        // above it, because setting a block state writes only that one block.
        level.m_7731_(cage, KenshiBlocks.CAGE.get().m_49966_().m_61124_(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 3);
        level.m_7731_(cage.m_7494_(), KenshiBlocks.CAGE.get().m_49966_().m_61124_(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
        // Garrison gets 4 members with the GUARD role and Daily 2 with DAILY, started from points
        // 3 and 5 blocks from the beacon along the same axis; each squad's members then line up
        // east from their point.
        spawnCitySquad(level, owner, beacon.m_122020_(3), "Garrison", 4, Squad.CityRole.GUARD);
        spawnCitySquad(level, owner, beacon.m_122020_(5), "Daily", 2, Squad.CityRole.DAILY);
        return res;
    }

    /** 6-bed house: 9×7 planked shell with a doorway, a row of six beds and a few furnishings. */
    private static void buildTestHouse(ServerLevel level, BlockPos nw) {
        net.minecraft.world.level.block.state.BlockState planks = Blocks.f_50705_.m_49966_();
        net.minecraft.world.level.block.state.BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos corner = nw; // recompute on terrain
        // The given corner is snapped to the surface of its column, so the floor lies one block
        // under the first free layer there.
        corner = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, corner);
        // One pass per column of the 9×7 footprint: floor at dy = -1, three layers dy 0..2 that
        // are wall on the outer ring and air inside, then the roof at dy 3. Clearing the inside to
        // air removes any terrain that stood there.
        for (int dx = 0; dx < 9; dx++) for (int dz = 0; dz < 7; dz++) {
            level.m_7731_(corner.m_7918_(dx, -1, dz), planks, 3);           // floor
            // The ring is dx 0 or 8 and dz 0 or 6; everything between is interior.
            boolean wall = dx == 0 || dx == 8 || dz == 0 || dz == 6;
            for (int dy = 0; dy <= 2; dy++)
                level.m_7731_(corner.m_7918_(dx, dy, dz), wall ? planks : air, 3);
            level.m_7731_(corner.m_7918_(dx, 3, dz), planks, 3);            // roof
        }
        // Doorway in the west wall.
        level.m_7731_(corner.m_7918_(0, 0, 3), air, 3);
        level.m_7731_(corner.m_7918_(0, 1, 3), air, 3);
        // Six north-facing beds side by side: heads at z=1, feet at z=2.
        net.minecraft.world.level.block.state.BlockState bed =
                Blocks.f_50028_.m_49966_().m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_,
                        net.minecraft.core.Direction.NORTH);
        // Beds fill x 1..6 just inside the walls. With FACING north the head lies at the lower z,
        // so HEAD goes to z = 1 and FOOT to z = 2; both halves are set one by one, as with the
        // cage.
        for (int i = 0; i < 6; i++) {
            level.m_7731_(corner.m_7918_(1 + i, 0, 2),
                    bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                            net.minecraft.world.level.block.state.properties.BedPart.FOOT), 3);
            level.m_7731_(corner.m_7918_(1 + i, 0, 1),
                    bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                            net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
        }
        // Furnishings.
        level.m_7731_(corner.m_7918_(7, 0, 5), Blocks.f_50087_.m_49966_(), 3);
        // These furnishings sit at (1, 0, 5) and (4, 0, 4), inside the 7 by 5 interior and clear
        // of the bed rows.
        level.m_7731_(corner.m_7918_(1, 0, 5), Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(corner.m_7918_(4, 0, 4), Blocks.f_50081_.m_49966_(), 3);
    }

    /** Creates a CITY squad with a role and spawns {@code count} members around {@code around}. */
    private static void spawnCitySquad(ServerLevel level, java.util.UUID owner,
                                       BlockPos around, String name, int count, Squad.CityRole role) {
        // The squad is registered under owner before any member exists, so it is kept even if no
        // mob spawns.
        PlayerSquadData psd = PlayerSquadData.get(level);
        // A random squad id per call; repeated runs add further squads rather than replacing
        // earlier ones.
        Squad squad = new Squad(java.util.UUID.randomUUID(), name);
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(role);
        psd.addSquad(owner, squad);
        for (int i = 0; i < count; i++) {
            // A null result from the entity type is skipped, so the squad can end up with fewer
            // than count members.
            com.alvidor.entity.SkeletonKenshiEntity mob = com.alvidor.entity.KenshiEntities.SKELETON_KENSHI.get().m_20615_(level);
            if (mob == null) continue;
            mob.setRole(com.alvidor.entity.npc.BehaviorRole.RECRUIT);
            // Member i stands on the surface i blocks east of around, so the members form a row
            // along +X.
            BlockPos p = level.m_5452_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    around.m_122030_(i));
            // Centred on the block, with a random yaw from the level's random source.
            mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360f, 0f);
            // Spawn finalisation runs with the COMMAND spawn type before the mob is added to the
            // level.
            mob.m_6518_(level, level.m_6436_(p),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            // Owner and squad id are set after the mob has joined the level, and its UUID is then
            // recorded in the squad's member list.
            mob.setOwnerUUID(owner);
            mob.setSquadId(squad.getId());
            squad.getMembers().add(mob.m_20148_());
        }
        // Marked once, after all members are added, so the data is saved with the full member
        // list.
        psd.m_77762_();
    }

    /** Lays a straight row along +X of every (or one category's) type. */
    private static int cmdTreeLineup(CommandSourceStack src, ServerLevel level,
                                     BlockPos origin, RandomSource rand, String categoryFilter) {
        // half is half of the space each type takes on the line; entries are placed in this list's
        // order.
        record Entry(String type, int half) {}
        // A type here places something only if SPAWNERS has it, and its category for the filter
        // comes from categoryOf.
        List<Entry> entries = List.of(
                new Entry("dead_small", 12), new Entry("dead_medium", 15),
                new Entry("dead_large", 18), new Entry("coral_small", 16),
                new Entry("coral_large", 20), new Entry("baobab", 22),
                new Entry("canopy", 22), new Entry("mega_coral", 40),
                new Entry("mega_dead", 32), new Entry("bone_arch", 40),
                new Entry("spore_giant", 28), new Entry("giant_cactus", 26),
                new Entry("crystal_spire", 26), new Entry("giant_frond", 22),
                new Entry("obsidian_tree", 26), new Entry("deepslate_monument", 28),
                new Entry("terracotta_twist", 26), new Entry("iron_web", 32),
                new Entry("swamp_thicket", 26), new Entry("stilt_mangrove", 32),
                new Entry("stilt_tree", 24), new Entry("giant_fern", 30),
                new Entry("giant_willow", 36), new Entry("swamp_ruins", 44),
                new Entry("crashed_saucer", 46), new Entry("ruined_antenna", 26),
                new Entry("empire_spire", 48), new Entry("rocket_fragment", 28),
                new Entry("robot_limb", 22), new Entry("iron_tree_poor", 30),
                new Entry("iron_tree_medium", 32), new Entry("swamp_roots", 50),
                new Entry("swamp_mega_tree", 60), new Entry("pale_coastal", 30),
                new Entry("half_dead_tree", 24), new Entry("ruined_bunker", 28),
                new Entry("ruined_reactor", 36), new Entry("ruined_warehouse", 36),
                new Entry("skeleton_factory", 44), new Entry("mega_arch", 50),
                new Entry("coral_plateau", 40), new Entry("salt_crystal", 28),
                new Entry("ruined_pipe", 35), new Entry("space_station_wall", 50),
                new Entry("ancient_skeleton", 50), new Entry("geometric_monolith", 28),
                new Entry("terrain_plateau", 50), new Entry("terrain_fissure", 45),
                new Entry("terrain_crater", 40), new Entry("floating_island", 28),
                new Entry("arach_spire", 32), new Entry("deadlands_mega", 40),
                new Entry("ashlands_mega", 45),
                // orig_* objects
                new Entry("orig_willow", 14), new Entry("orig_leafy", 14), new Entry("orig_multilimb", 12),
                new Entry("orig_thin_dead", 10), new Entry("orig_cascader", 12), new Entry("orig_gunge", 12),
                new Entry("orig_foliage_tree", 12), new Entry("orig_bush_tree", 10), new Entry("orig_craggy_dead", 10),
                new Entry("orig_tree_fall", 16), new Entry("orig_swamp_branch", 12), new Entry("orig_cactus_columnar", 8),
                new Entry("orig_cactus_branching", 8), new Entry("orig_cactus_trumpet", 8), new Entry("orig_cactus_tall", 10),
                new Entry("orig_cactus_crop", 6), new Entry("orig_fan_palm", 10), new Entry("orig_thorny", 6),
                new Entry("orig_sponge", 6), new Entry("orig_fern", 7), new Entry("orig_grass_clump", 6),
                new Entry("orig_swamp_leaf", 6), new Entry("orig_lucky_leaf", 5), new Entry("orig_shoot_cluster", 7),
                new Entry("orig_lily", 6), new Entry("orig_banana", 8), new Entry("orig_floating_seed", 8),
                new Entry("orig_swamp_beards", 8), new Entry("orig_lichen_tower", 7), new Entry("orig_foliage_rocks", 9),
                new Entry("orig_monster_branches", 9), new Entry("orig_monster_plant", 10), new Entry("orig_black_rock", 8),
                new Entry("orig_boulder", 8), new Entry("orig_akakus_nodule", 8), new Entry("orig_akakus_rock", 10),
                new Entry("orig_cliffnail", 8), new Entry("orig_desert_rock", 8), new Entry("orig_rock_outcrop", 12),
                new Entry("orig_iron_rock", 10), new Entry("orig_monu_rock", 10), new Entry("orig_pitrock", 8),
                new Entry("orig_bones_cluster", 12), new Entry("orig_town_ribs", 18),
                new Entry("orig_wall_ribs", 16), new Entry("orig_bone_single", 6));

        // Filter by category
        boolean all = categoryFilter.equals("all");
        // offsetX is the running distance from the origin x along +X; z stays at the origin's z
        // for the whole row.
        int offsetX = 0;
        int z = origin.m_123343_();
        int placed = 0, count = 0;

        for (Entry e : entries) {
            // Types outside the requested category are skipped without taking any space.
            if (!all && !categoryOf(e.type()).equals(categoryFilter)) continue;
            count++;
            // half is added before and after each placement, so neighbouring centres lie half_a +
            // half_b apart: dead_small at +12, dead_medium at 12 + 12 + 15 = +39, dead_large at 39
            // + 15 + 18 = +72.
            offsetX += e.half;
            int fx = origin.m_123341_() + offsetX;
            // Each spot takes its own surface height, so the row follows the terrain.
            int fy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, fx, z);
            // placed counts successes only, while count counts every type attempted.
            if (spawnFeature(level, rand, e.type, fx, fy, z)) placed++;
            offsetX += e.half;
        }
        // span is the full length used, the sum of 2 × half over the types shown; for the mega
        // category that is 2 × (40 + 45) = 170.
        final int total = placed, shown = count, span = offsetX;
        String label = all ? "all" : categoryFilter;
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Placed §e" + total + "§r/§e" + shown
                        + "§r §7" + label + "§r features in line  §7(+" + span + " X)§r"), false);
        // Returns 0 when nothing was placed, which includes an unknown category where no type
        // matches and count stays 0.
        return total > 0 ? 1 : 0;
    }
}
