/*
 * Registers the "world" and "dev" branches of the /kenshi command and runs their handlers. The
 * world handlers find the Kenshi biome source and use it to report the biome and cell under the
 * player, to teleport to the nearest cell of a chosen biome, to place single features or a lineup
 * of them, and to re-run the scatter pass on nearby chunks. The dev handlers lay out
 * structure-block pads for buildings and walls, preview a saved wall piece with a faction's
 * materials, rebuild biome plots, and set up test cities, squads and sieges. Two static tables
 * drive the feature commands: CATEGORIES feeds tab suggestions and lineup filtering, and SPAWNERS
 * maps each type name to the call that places it. Handlers return 1 after doing their work and 0
 * when an early check fails.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.RecruitSkEntity;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.entity.siege.SiegeTelemetry;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingCatalog;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CitySites;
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
import com.alvidor.worldgen.feature.OrigScatterConfig;
import com.alvidor.worldgen.feature.OrigScatterFeature;
import com.alvidor.worldgen.feature.OrigSwampBranchFeature;
import com.alvidor.worldgen.feature.OrigTreeFeature;
import com.alvidor.worldgen.feature.RuinedHouseFeature;
import com.alvidor.worldgen.feature.SafeGen;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Subcommands /kenshi world and /kenshi dev.
 * Package-private: registered in the main /kenshi node.
 */
final class WorldCommands {

    /**
     * Holds only static members, so the private constructor blocks instances.
     */
    private WorldCommands() {}

    // ─── Dev-tree: categories ────────────────────────────────────────

    static final LinkedHashMap<String, String[]> CATEGORIES = new LinkedHashMap<>();
    static {
        // A LinkedHashMap keeps insertion order, so categories are suggested in the order they are
        // put here, after "all". A type name listed here appears in tab completion, but it is
        // placed only if SPAWNERS also has a key with exactly the same spelling; otherwise
        // spawnFeature returns false.
        CATEGORIES.put("vegetation", new String[]{
            "dead_small","dead_medium","dead_large","half_dead_tree","mega_dead",
            "baobab","canopy","giant_frond","giant_willow","giant_fern",
            "pale_coastal","obsidian_tree","iron_web","iron_tree_poor","iron_tree_medium",
            "spore_giant","giant_cactus",
        });
        // Swamp types; "swamp_roots" and "swamp_ruins" are keys in SPAWNERS just as spelled, even
        // though the feature classes they call are named differently.
        CATEGORIES.put("swamp", new String[]{
            "swamp_thicket","stilt_mangrove","stilt_tree","swamp_mega_tree",
            "swamp_roots","swamp_ruins",
        });
        CATEGORIES.put("coral", new String[]{
            "coral_small","coral_large","mega_coral","coral_plateau",
        });
        // Terrain-shaping types such as "terrain_crater" sit with the rock objects, so a lineup
        // filtered to "rock" places both kinds.
        CATEGORIES.put("rock", new String[]{
            "terrain_plateau","terrain_fissure","terrain_crater",
            "salt_crystal","crystal_spire","deepslate_monument",
            "geometric_monolith","terracotta_twist","bone_arch",
            "mega_arch","floating_island","arach_spire",
        });
        CATEGORIES.put("ruins", new String[]{
            "crashed_saucer","ruined_antenna","empire_spire","rocket_fragment",
            "robot_limb","ruined_bunker","ruined_reactor","ruined_warehouse",
            "skeleton_factory","ruined_pipe","space_station_wall",
            "ancient_skeleton","ruined_house",
        });
        // Only two types in this category, so a "mega" lineup places at most two features.
        CATEGORIES.put("mega", new String[]{
            "deadlands_mega","ashlands_mega",
        });
        // The sub-comments below only group the names visually; categoryOf and the suggestions
        // treat the whole array as one flat list under "original".
        CATEGORIES.put("original", new String[]{
            // trees
            "orig_willow","orig_leafy","orig_multilimb","orig_thin_dead",
            "orig_cascader","orig_gunge","orig_foliage_tree","orig_bush_tree",
            "orig_craggy_dead","orig_tree_fall","orig_swamp_branch",
            // cacti
            "orig_cactus_columnar","orig_cactus_branching","orig_cactus_trumpet",
            "orig_cactus_tall","orig_cactus_crop",
            // palm
            "orig_fan_palm",
            // plants
            "orig_thorny","orig_sponge","orig_fern","orig_grass_clump",
            "orig_swamp_leaf","orig_lucky_leaf","orig_shoot_cluster","orig_lily",
            "orig_banana","orig_floating_seed","orig_swamp_beards",
            "orig_lichen_tower","orig_foliage_rocks",
            // monster plants
            "orig_monster_branches","orig_monster_plant",
            // rocks
            "orig_black_rock","orig_boulder","orig_akakus_nodule",
            "orig_akakus_rock","orig_cliffnail","orig_desert_rock",
            "orig_rock_outcrop","orig_iron_rock","orig_monu_rock","orig_pitrock",
            // bones
            "orig_bones_cluster","orig_town_ribs","orig_wall_ribs","orig_bone_single",
        });
    }

    /**
     * Scans every category array in insertion order and returns the first category whose array
     * holds the exact, case-sensitive type. For example "baobab" gives "vegetation" and
     * "orig_lily" gives "original". A type found in no array gives "all". In cmdTreeLineup such an
     * entry can never equal a concrete filter, so it appears only in an unfiltered lineup.
     */
    static String categoryOf(String type) {
        for (var e : CATEGORIES.entrySet()) {
            for (String t : e.getValue()) {
                if (t.equals(type)) return e.getKey();
            }
        }
        return "all";
    }

    /**
     * Offers "all" first, although it is not a key in CATEGORIES; the category argument is any
     * single word, so "all" still reaches cmdTree and cmdTreeLineup.
     */
    private static final SuggestionProvider<CommandSourceStack> CATEGORY_SUGGESTIONS = (ctx, builder) -> {
        builder.suggest("all");
        for (String c : CATEGORIES.keySet()) builder.suggest(c);
        return builder.buildFuture();
    };

    /**
     * While the user is still typing the category, that argument may not be parsed yet. Reading it
     * then throws IllegalArgumentException, and completion falls back to listing every type.
     */
    private static final SuggestionProvider<CommandSourceStack> TYPE_SUGGESTIONS = (ctx, builder) -> {
        String category;
        try { category = StringArgumentType.getString(ctx, "category"); }
        catch (IllegalArgumentException e) { category = "all"; }
        // "lineup" is offered whatever the category, because cmdTree handles it before any type
        // lookup.
        builder.suggest("lineup");
        // "all" lists every type of every category in map order; a category name that is not in
        // the map adds nothing, so only "lineup" is offered.
        if (category.equals("all")) {
            for (String[] arr : CATEGORIES.values()) {
                for (String s : arr) builder.suggest(s);
            }
        } else if (CATEGORIES.containsKey(category)) {
            for (String s : CATEGORIES.get(category)) builder.suggest(s);
        }
        return builder.buildFuture();
    };

    // ─── Command structure ───────────────────────────────────────────

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Builds "world" with five children: biome and info take no arguments, tp takes a biome
        // word, tree takes a category and then a type, and scatter takes an optional radius. With
        // no argument scatter uses radius 2. The argument range is 0 to 8. A radius r covers a
        // (2r+1)×(2r+1) square of chunks, so 2 gives 25 chunks and 8 gives 289.
        return Commands.m_82127_("world")
            .then(Commands.m_82127_("biome")
                .executes(WorldCommands::cmdBiome))
            .then(Commands.m_82127_("info")
                .executes(WorldCommands::cmdInfo))
            .then(Commands.m_82127_("tp")
                .then(Commands.m_82129_("biome", StringArgumentType.word())
                    .suggests(KenshiCommand.BIOME_SUGGESTIONS)
                    .executes(WorldCommands::cmdTp)))
            .then(Commands.m_82127_("tree")
                .then(Commands.m_82129_("category", StringArgumentType.word())
                    .suggests(CATEGORY_SUGGESTIONS)
                    .then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests(TYPE_SUGGESTIONS)
                        .executes(WorldCommands::cmdTree))))
            .then(Commands.m_82127_("scatter")
                .executes(ctx -> cmdScatter(ctx, 2))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 8))
                    .executes(ctx -> cmdScatter(ctx, IntegerArgumentType.getInteger(ctx, "radius")))));
    }

    /** Re-runs the Orig scatter pass for the chunks within radius around the player. */
    private static int cmdScatter(CommandContext<CommandSourceStack> ctx, int radius) {
        // Checks run in a fixed order: continents mode first, then the biome source. Only after
        // both pass does the handler read terrain data or place anything.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Scatter is refused unless the biome computer reports continents mode, even when a Kenshi
        // biome source exists.
        if (!KenshiBiomeComputer.isContinents()) {
            src.m_81352_(Component.m_237113_("§cThis world does not use Kenshi continents."));
            return 0;
        }
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);
        ChunkGenerator gen = level.m_7726_().m_8481_();
        long seed = level.m_7328_();
        // A fresh density function is built from the source's seed offset and island scale and is
        // passed to every generateChunk call below, so the pass uses the same terrain parameters
        // as this source.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        BlockPos p = BlockPos.m_274446_(src.m_81371_());
        KenshiBiomeType biome = bs.biomeTypeAt(p.m_123341_(), p.m_123343_());
        // The surface height comes from the world-generation surface heightmap at the player's
        // column, not from the player's own y. The block checked is the one directly below that
        // height.
        int gy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, p.m_123341_(), p.m_123343_());
        BlockState belowP = level.m_8055_(new BlockPos(p.m_123341_(), gy - 1, p.m_123343_()));
        String belowId = BuiltInRegistries.f_256975_.m_7981_(belowP.m_60734_()).toString();
        // The column counts as ground when the state check passes and the block is none of the
        // three excluded blocks. This flag is only printed in the report; it does not change what
        // generateChunk places.
        boolean colSolid = belowP.m_280296_() && !belowP.m_60713_(Blocks.f_49990_)
            && !belowP.m_60713_(Blocks.f_49991_)
            && !belowP.m_60713_(Blocks.f_50752_);
        // The rule count comes from the biome in the player's own column only. Other chunks in the
        // square may lie in biomes with different rule sets, so the report can show rules while
        // distant chunks use others.
        int ruleCount = OrigScatterConfig.forBiome(biome).size();
        // effectively-final для lambda
        final int fgy = gy;
        final String fbelow = belowId;
        final boolean fsolid = colSolid;
        final int frules = ruleCount;
        // Shifting right by 4 is floor division by 16, so negative coordinates land in the right
        // chunk: x = -1 gives chunk -1, and x = 37 gives chunk 2.
        int ccx = p.m_123341_() >> 4, ccz = p.m_123343_() >> 4, total = 0, chunks = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Each chunk is passed by its minimum block coordinate. For a player at x = 37 and
                // dx = -2, the chunk is 0 and the block x passed is 0. The returned count adds to
                // the placed total.
                total += OrigScatterFeature.generateChunk(level, gen, seed, tdf, (ccx + dx) << 4, (ccz + dz) << 4);
                // The chunk count is always (2r+1)² here; it is kept as a counter so the report
                // does not need the formula.
                chunks++;
            }
        }
        final int t = total;
        final int ch = chunks;
        final String bn = biome.displayName();
        // If nothing was placed, the second line usually shows why
        // (no rules for the biome / the block below is not valid ground).
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[KenshiScatter]§r Biome §e%s§r (rules: §e%d§r): placed §a%d§r objects in §b%d§r chunks.",
            bn, frules, t, ch)), false);
        // The second line repeats the surface y, the ground block id and the ground flag, so a
        // zero in the first line can be matched to one of the listed causes.
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§7  below you: y=§f%d§7, block §f%s§7, valid as ground: %s§7  ·  0 → no rules / ground below minY|water / interval culling",
            fgy, fbelow, fsolid ? "§ayes" : "§cNO")), false);
        // Returns 1 even when nothing was placed, because the pass itself ran.
        return 1;
    }

    // ─── Dev sandbox ─────────────────────────────────────────────────

    static LiteralArgumentBuilder<CommandSourceStack> devNode() {
        // Builds "dev" with each tool as a literal child. The biome and biomefast branches share
        // cmdDevBiome and differ only in the sculpt flag. Their radius defaults to 64 and may be 8
        // to 128. siegecity needs both counts: mobs from 1 to 400 and engines from 1 to 40.
        return Commands.m_82127_("dev")
            .then(Commands.m_82127_("biome")
                .then(Commands.m_82129_("biome", StringArgumentType.word())
                    .suggests(KenshiCommand.BIOME_SUGGESTIONS)
                    .executes(ctx -> cmdDevBiome(ctx, true, 64))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 128))
                        .executes(ctx -> cmdDevBiome(ctx, true,
                            IntegerArgumentType.getInteger(ctx, "radius"))))))
            // Same plot without terrain sculpting.
            .then(Commands.m_82127_("biomefast")
                .then(Commands.m_82129_("biome", StringArgumentType.word())
                    .suggests(KenshiCommand.BIOME_SUGGESTIONS)
                    .executes(ctx -> cmdDevBiome(ctx, false, 64))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 128))
                        .executes(ctx -> cmdDevBiome(ctx, false,
                            IntegerArgumentType.getInteger(ctx, "radius"))))))
            // Export preview voxel geometry.
            .then(Commands.m_82127_("voxeldump")
                .executes(WorldCommands::cmdVoxelDump))
            // Build per-structure "plot stubs" for capturing buildings module by module.
            .then(Commands.m_82127_("buildstubs")
                .executes(c -> cmdBuildStubs(c, BuildingCatalog.ALL))
                .then(Commands.m_82127_("core")
                    .executes(c -> cmdBuildStubs(c, coreStubs()))))
            // Own test city: beacon + house with beds + cage
            // + squads «Garrison» (guard) and «Daily».
            .then(Commands.m_82127_("mycity")
                .executes(WorldCommands::cmdDevMyCity))
            // Foreign test city with a random owner, 24 blocks east.
            .then(Commands.m_82127_("enemycity")
                .executes(WorldCommands::cmdDevEnemyCity))
            // Up to 5 siege hits on the block the player looks at (within 20 blocks).
            .then(Commands.m_82127_("siege")
                .executes(WorldCommands::cmdDevSiege))
            // Siege telemetry: manual snapshot and toggling the periodic log.
            .then(Commands.m_82127_("siegelog")
                .executes(c -> {
                    // The snapshot is taken immediately for the source's level; the chat line only
                    // confirms that it was written to the log.
                    SiegeTelemetry.snapshot(c.getSource().m_81372_());
                    c.getSource().m_288197_(
                        () -> Component.m_237113_("§6[Siege]§r Снимок записан в лог (ищи §e[SIEGE]§r)."),
                        false);
                    return 1;
                })
                .then(Commands.m_82129_("on", BoolArgumentType.bool())
                    .executes(c -> {
                        // Turns the periodic telemetry on or off through a static setter on
                        // SiegeTelemetry, so the setting is not tied to this command source.
                        boolean on = BoolArgumentType.getBool(c, "on");
                        SiegeTelemetry.setEnabled(on);
                        c.getSource().m_288197_(
                            () -> Component.m_237113_("§6[Siege]§r периодическая диагностика: "
                                + (on ? "§aвкл" : "§cвыкл")),
                            false);
                        return 1;
                    })))
            // Siege director status lines in chat.
            .then(Commands.m_82127_("siegestatus")
                .executes(c -> {
                    // Sends one chat line per string returned by SiegeDirector.status; an empty
                    // list sends nothing and still returns 1.
                    for (String s : SiegeDirector.status(c.getSource().m_81372_())) {
                        c.getSource().m_288197_(() -> Component.m_237113_(s), false);
                    }
                    return 1;
                }))
            // Siege on the city the player stands in.
            .then(Commands.m_82127_("siegecity")
                .then(Commands.m_82129_("mobs", IntegerArgumentType.integer(1, 400))
                    .then(Commands.m_82129_("engines", IntegerArgumentType.integer(1, 40))
                        .executes(WorldCommands::cmdDevSiegeCity))))
            // Sync saved building structures to the global directory.
            .then(Commands.m_82127_("buildsync")
                .executes(c -> {
                    // n is the count of newly copied building structures as returned by
                    // syncWorldToGlobal; the message also names the global target directory.
                    int n = BuildingStructures.syncWorldToGlobal(c.getSource().m_81372_());
                    c.getSource().m_288197_(
                        () -> Component.m_237113_("§6[AlviDor]§r Buildings sync: §e" + n
                            + "§r new → " + BuildingStructures.globalDir()),
                        false);
                    return 1;
                }))
            .then(Commands.m_82127_("wallstubs")
                .executes(WorldCommands::cmdWallStubs))
            .then(Commands.m_82127_("wallharvest")
                .executes(WorldCommands::cmdWallHarvest))
            .then(Commands.m_82127_("wallsync")
                .executes(c -> {
                    // Same flow as buildsync, but for wall pieces and the wall directory.
                    int n = WallStructures.syncWorldToGlobal(c.getSource().m_81372_());
                    c.getSource().m_288197_(
                        () -> Component.m_237113_("§6[AlviDor]§r Wall sync: §e" + n
                            + "§r new → " + WallStructures.globalDir()),
                        false);
                    return 1;
                }))
            // Preview placement with a faction material processor.
            .then(Commands.m_82127_("wallspawn")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .suggests((c, b) -> {
                        // Suggests every wall stub id from the catalog; cmdWallSpawn still accepts
                        // any word and fails later if nothing is saved under it.
                        for (WallCatalog.Stub s : WallCatalog.ALL) b.suggest(s.id());
                        return b.buildFuture();
                    })
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggests enum constant names; cmdWallSpawn upper-cases the argument,
                            // so lowercase input matches too.
                            for (WorldFaction f : WorldFaction.values()) b.suggest(f.name());
                            return b.buildFuture();
                        })
                        .executes(WorldCommands::cmdWallSpawn))));
    }

    /** Pads only for the core settlement buildings. */
    private static List<BuildingCatalog.Stub> coreStubs() {
        // Only these ids get pads. An id here with no matching catalog entry simply produces no
        // pad.
        Set<String> core = Set.of("basic_house_1", "basic_house_2", "basic_house_3",
            "dlinnodom", "saloon_bar", "shop", "barak");
        // Filtering the full catalog keeps its order, so core pads are laid out in the same
        // relative order as in the full run.
        return BuildingCatalog.ALL.stream().filter(s -> core.contains(s.id())).toList();
    }

    /**
     * Lays out rows of pads: a floor with a marked perimeter, a Structure Block in SAVE
     * mode set to the stub's path and size, and a sign with the id, title and size.
     * Structures that are already saved are placed on their pads.
     */
    private static int cmdBuildStubs(CommandContext<CommandSourceStack> ctx,
                                     java.util.List<BuildingCatalog.Stub> stubs) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // The layout is anchored at the player's block position, and padY is one lower, so each
        // pad floor replaces the layer the player stands on.
        BlockPos base = BlockPos.m_274446_(src.m_81371_());
        int padY = base.m_123342_() - 1;
        // Up to 8 pads per row, with GAP added after each pad's width and again between rows.
        final int PER_ROW = 8, GAP = 7;
        // The first pad starts 4 blocks along +X from the player so the player is not standing
        // inside it.
        int x = base.m_123341_() + 4, z = base.m_123343_();
        // rowMaxL tracks the longest pad in the current row so the next row clears all of them;
        // loaded counts pads that received a saved structure.
        int col = 0, rowMaxL = 0, placed = 0, loaded = 0;
        for (BuildingCatalog.Stub stub : stubs) {
            int w = stub.w(), l = stub.l(), h = stub.h();
            // Floor with a marked perimeter.
            for (int dx = -1; dx <= w; dx++) {
                for (int dz = -1; dz <= l; dz++) {
                    boolean edge = dx == -1 || dz == -1 || dx == w || dz == l;
                    level.m_7731_(new BlockPos(x + dx, padY, z + dz),
                        (edge ? Blocks.f_50387_ : Blocks.f_50470_).m_49966_(), 3);
                }
            }
            // If the structure has already been saved — put it on the pad.
            Optional<StructureTemplate> saved = BuildingStructures.load(level, stub.id());
            // A template that loads but has zero height is treated as not saved, so it is neither
            // placed nor counted.
            if (saved.isPresent() && saved.get().m_163801_().m_123342_() > 0) {
                BlockPos org = new BlockPos(x, padY + 1, z);
                // The saved structure is placed with its corner at (x, padY+1, z), the first block
                // above the inside of the pad. This is the same corner the structure block below
                // saves from, so saving and reloading line up.
                saved.get().m_230328_(level, org, org, new StructurePlaceSettings(), level.f_46441_, 3);
                loaded++;
            }
            // Structure Block just outside the pad corner; offset (1, 0, 1) points into the pad.
            BlockPos sbPos = new BlockPos(x - 1, padY + 1, z - 1);
            // SAVE mode is set on the block state here and on the block entity below, so both
            // agree.
            level.m_7731_(sbPos, Blocks.f_50677_.m_49966_()
                .m_61124_(StructureBlock.f_57110_, StructureMode.SAVE), 3);
            if (level.m_7702_(sbPos) instanceof StructureBlockEntity sbe) {
                sbe.m_59860_(StructureMode.SAVE);
                // Saves under the "alvidor" namespace at buildings/<id>; this is the path
                // BuildingStructures.load reads the next time the pads are built.
                sbe.m_59874_(new ResourceLocation("alvidor", "buildings/" + stub.id()));
                sbe.m_59885_(new BlockPos(1, 0, 1));
                // Vec3i is (x, y, z), so the region is w wide on X, h tall and l long on Z, which
                // matches the pad's inside.
                sbe.m_155797_(new Vec3i(w, h, l));
                sbe.m_59898_(true);
                sbe.m_6596_();
            }
            // Sign — id, title and size.
            BlockPos signPos = new BlockPos(x, padY + 1, z - 1);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);
            if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
                String t = stub.title();
                SignText text =
                    sign.m_277157_(true)
                        .m_276913_(0, Component.m_237113_(stub.id()))
                        .m_276913_(1, Component.m_237113_(t.length() > 15 ? t.substring(0, 15) : t))
                        .m_276913_(2, Component.m_237113_(t.length() > 15 ? t.substring(15, Math.min(30, t.length())) : ""))
                        .m_276913_(3, Component.m_237113_(w + "×" + l + "×" + h));
                sign.m_276956_(text, true);
                sign.m_6596_();
            }
            placed++;
            rowMaxL = Math.max(rowMaxL, l);
            // The next pad's inside starts w+GAP further along X. Borders take one column on each
            // side, so 5 clear columns separate neighbouring pads.
            x += w + GAP;
            // After 8 pads x resets and z moves by the longest pad length plus 10. With rowMaxL =
            // 12 the next row starts 22 blocks further along Z, which leaves at least 8 clear
            // blocks between the rows' borders.
            if (++col >= PER_ROW) { col = 0; x = base.m_123341_() + 4; z += rowMaxL + GAP + 3; rowMaxL = 0; }
        }
        final int n = placed, nl = loaded;
        // The reported count includes pads whose saved structure was placed on them, shown as the
        // second number.
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Pads: §e" + n + "§r (of which §a"
            + nl + "§r already have saved structures). Build inside the frame, then press §eSAVE§r in the structure block — the structure goes to §fgenerated/alvidor/structures/buildings/§r."), false);
        return 1;
    }

    /**
     * Pads for building wall pieces module by module, laid out like the building pads.
     * Build with white concrete (main material) and orange concrete (accent);
     * preview with /kenshi dev wallspawn &lt;id&gt; &lt;faction&gt;.
     */
    private static int cmdWallStubs(CommandContext<CommandSourceStack> ctx) {
        // Same pad layout as cmdBuildStubs, with two differences: the full wall catalog and 5 pads
        // per row, and structure blocks that save under wall/<id> instead of buildings/<id>.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos base = BlockPos.m_274446_(src.m_81371_());
        int padY = base.m_123342_() - 1;
        // Five per row instead of eight, so wall rows stay shorter along X.
        final int PER_ROW = 5, GAP = 7;
        int x = base.m_123341_() + 4, z = base.m_123343_();
        int col = 0, rowMaxL = 0, placed = 0, loaded = 0;
        for (WallCatalog.Stub stub : WallCatalog.ALL) {
            int w = stub.w(), l = stub.l(), h = stub.h();
            // Floor with a marked perimeter.
            for (int dx = -1; dx <= w; dx++) {
                for (int dz = -1; dz <= l; dz++) {
                    boolean edge = dx == -1 || dz == -1 || dx == w || dz == l;
                    level.m_7731_(new BlockPos(x + dx, padY, z + dz),
                        (edge ? Blocks.f_50387_ : Blocks.f_50470_).m_49966_(), 3);
                }
            }
            // If the structure has already been saved — put it on the pad.
            Optional<StructureTemplate> saved = WallStructures.load(level, stub.id());
            // As with buildings, a saved template of zero height is ignored.
            if (saved.isPresent() && saved.get().m_163801_().m_123342_() > 0) {
                BlockPos org = new BlockPos(x, padY + 1, z);
                saved.get().m_230328_(level, org, org, new StructurePlaceSettings(), level.f_46441_, 3);
                loaded++;
            }
            // Structure Block just outside the pad corner; offset (1, 0, 1) points into the pad.
            BlockPos sbPos = new BlockPos(x - 1, padY + 1, z - 1);
            level.m_7731_(sbPos, Blocks.f_50677_.m_49966_()
                .m_61124_(StructureBlock.f_57110_, StructureMode.SAVE), 3);
            if (level.m_7702_(sbPos) instanceof StructureBlockEntity sbe) {
                sbe.m_59860_(StructureMode.SAVE);
                // This path must match what WallStructures.load and wallspawn read, or saved
                // pieces will not reload on their pads.
                sbe.m_59874_(new ResourceLocation("alvidor", "wall/" + stub.id()));
                sbe.m_59885_(new BlockPos(1, 0, 1));
                sbe.m_155797_(new Vec3i(w, h, l));
                sbe.m_59898_(true);
                sbe.m_6596_();
            }
            // Sign — id, title and size.
            BlockPos signPos = new BlockPos(x, padY + 1, z - 1);
            level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);
            if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
                String t = stub.title();
                SignText text =
                    sign.m_277157_(true)
                        .m_276913_(0, Component.m_237113_(stub.id()))
                        .m_276913_(1, Component.m_237113_(t.length() > 15 ? t.substring(0, 15) : t))
                        .m_276913_(2, Component.m_237113_(t.length() > 15 ? t.substring(15, Math.min(30, t.length())) : ""))
                        .m_276913_(3, Component.m_237113_(w + "×" + l + "×" + h));
                sign.m_276956_(text, true);
                sign.m_6596_();
            }
            placed++;
            rowMaxL = Math.max(rowMaxL, l);
            x += w + GAP;
            // Row wrap uses the same rule as the building pads: longest length in the row plus GAP
            // plus 3.
            if (++col >= PER_ROW) { col = 0; x = base.m_123341_() + 4; z += rowMaxL + GAP + 3; rowMaxL = 0; }
        }
        final int n = placed, nl = loaded;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Wall pads: §e" + n + "§r (of which §a"
            + nl + "§r already have saved structures). Build with §fWHITE_CONCRETE§r (main material) / §6ORANGE_CONCRETE§r (accent) — press §eSAVE§r in the structure block. Preview with material applied: §e/kenshi dev wallspawn <id> <faction>§r."), false);
        return 1;
    }

    /**
     * Loads a saved wall piece and places it 3 blocks ahead of the player
     * with the faction's material processor.
     */
    private static int cmdWallSpawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        String id = StringArgumentType.getString(ctx, "id");
        String factionArg = StringArgumentType.getString(ctx, "faction");
        WorldFaction faction;
        try {
            // Upper-casing with Locale.ROOT lets "second_empire"-style input match a constant
            // name; a name with no constant throws, and the error names the faction argument.
            faction = WorldFaction.valueOf(factionArg.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§c[Wall]§r Unknown faction: " + factionArg));
            return 0;
        }
        // Only pieces already saved (via the wall pads or wallharvest) can be spawned; the error
        // points to wallstubs.
        Optional<StructureTemplate> tmpl = WallStructures.load(level, id);
        if (tmpl.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[Wall]§r No saved structure §f" + id
                + "§c — build it via §e/kenshi dev wallstubs§c first."));
            return 0;
        }
        // The origin is the player's block moved 3 blocks in the source player's facing direction.
        // When the source has no player, it is moved north.
        BlockPos origin = BlockPos.m_274446_(src.m_81371_())
            .m_5484_(src.m_230896_() != null ? src.m_230896_().m_6350_() : Direction.NORTH, 3);
        // The faction processor is attached to the placement settings, so block substitution
        // happens while the template is placed and the saved template is left as it is.
        var settings = new StructurePlaceSettings()
            .m_74383_(new FactionMaterialProcessor(faction));
        // Placed with origin and pivot both at the computed point. The flag value here is 2, where
        // the pads use 3.
        tmpl.get().m_230328_(level, origin, origin, settings, level.f_46441_, 2);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Spawned §e" + id
            + "§r with §b" + faction.name() + "§r material at " + origin.m_123344_()), false);
        return 1;
    }

    /** Harvests wall pieces for the player via WallHarvest and reports each result. */
    private static int cmdWallHarvest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Harvesting needs a ServerPlayer; other sources, such as the console, get an error and 0.
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cOnly a player can run this."));
            return 0;
        }
        // Each Result carries ok, id and note, and one chat line is printed per result.
        List<WallHarvest.Result> results = WallHarvest.harvest(level, player);
        int ok = 0;
        for (WallHarvest.Result r : results) {
            // Counts successful pieces for the summary; a failed piece still gets its own line
            // with its note.
            ok += r.ok() ? 1 : 0;
            src.m_288197_(() -> Component.m_237113_(
                (r.ok() ? "§a✔ " : "§c✘ ") + r.id() + "§r — " + r.note()), false);
        }
        // Returns 1 even when every piece failed, since the summary already shows the ratio.
        final int okF = ok, total = results.size();
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Harvested §e" + okF
            + "§r/§e" + total + "§r pieces. Run §e/kenshi dev wallstubs§r again "
            + "to see them loaded, or §e/kenshi dev wallspawn <id> <faction>§r to preview directly."), false);
        return 1;
    }

    /** Exports preview voxel geometry and reports the file path. */
    private static int cmdVoxelDump(CommandContext<CommandSourceStack> ctx) {
        // Any exception from the export, checked or not, is turned into a chat error containing
        // the exception text and a return of 0.
        try {
            Path path = FeatureVoxelExport.export();
            ctx.getSource().m_288197_(
                () -> Component.m_237113_("§6[KenshiVoxel]§r Preview geometry exported: §f" + path),
                false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("§cExport failed: " + e));
            return 0;
        }
    }

    /**
     * Checks the biome source first and then that the source is an entity, because the plot is
     * centred on the source position. The biome name is then resolved the same way as in cmdTp.
     */
    private static int cmdDevBiome(CommandContext<CommandSourceStack> ctx,
                                   boolean sculptTerrain, int radius) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);
        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237113_("Must be an entity (stand where you want the plot)."));
            return 0;
        }
        // Input is upper-cased so it can be compared with enum constant names.
        String input = StringArgumentType.getString(ctx, "biome").toUpperCase(Locale.ROOT);
        KenshiBiomeType target = null;
        for (KenshiBiomeType t : KenshiBiomeType.values()) {
            // Takes the first constant, in enum order, that equals the input or starts with it. A
            // short prefix therefore picks the earliest match: if two constants both start with
            // "DES", the one declared first wins, even when the other matches the input exactly.
            if (t.name().equals(input) || t.name().startsWith(input)) { target = t; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown biome: §e" + input + "§r. Use Tab for suggestions."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        BlockPos center = BlockPos.m_274446_(src.m_81371_());
        // A new random source is created for each call, so repeated runs of the same biome and
        // radius can place features differently.
        RandomSource rand = RandomSource.m_216327_();
        final KenshiBiomeType biome = target;
        final String mode = sculptTerrain ? "full" : "fast";
        // rebuild receives the sculpt flag: "biome" passes true and "biomefast" passes false. The
        // result's placement, feature, chunk and column counts are echoed back.
        BiomeDevSandbox.Result r = BiomeDevSandbox.rebuild(level, rand, bs, biome, center, radius, sculptTerrain);
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[KenshiDev]§r §e%s§r (%s, r=%d): §a%d§r placements from §b%d§r features over §7%d chunks / %d cols§r",
            biome.displayName(), mode, radius, r.placements(), r.features(), r.chunks(), r.columns())), false);
        return 1;
    }

    // ─── Helpers ─────────────────────────────────────────────────────

    private static KenshiBiomeSource getSource(CommandSourceStack src) {
        // Uses the generator's own biome source when it is noise-based and is a Kenshi source.
        // Otherwise it falls back to the instance KenshiBiomeSource keeps as active. Null means
        // neither exists, and every caller answers that with fail.
        ServerLevel level = src.m_81372_();
        ChunkGenerator gen = level.m_7726_().m_8481_();
        if (gen instanceof NoiseBasedChunkGenerator nbcg
                && nbcg.m_62218_() instanceof KenshiBiomeSource kbs) {
            return kbs;
        }
        KenshiBiomeSource cached = KenshiBiomeSource.getActiveInstance();
        if (cached != null) return cached;
        return null;
    }

    /**
     * Returns 0 so callers can report and exit in one statement with "return fail(src)".
     */
    private static int fail(CommandSourceStack src) {
        src.m_81352_(Component.m_237113_(
            "§c[AlviDor]§r This world does not use the Kenshi biome source. Create a world with the '§eKenshi§r' world type."));
        return 0;
    }

    /**
     * Prints the Kenshi biome, the vanilla biome id, the Kenshi cell and the block x/z at the
     * source's position, all taken at that single block.
     */
    private static int cmdBiome(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);

        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        // The Kenshi type is read by block x/z and may differ from the vanilla biome reported next
        // to it.
        KenshiBiomeType kenshi = bs.biomeTypeAt(pos.m_123341_(), pos.m_123343_());

        // cellOf returns a two-element array, cell x first and cell z second, which the format
        // string reads by index.
        int[] cell = bs.cellOf(pos.m_123341_(), pos.m_123343_());
        // Reads the level's biome holder at the position and turns its registry key into a string,
        // or uses "unknown" when the holder has no key.
        String mcBiome = src.m_81372_().m_204166_(pos).m_203543_()
            .map(k -> k.m_135782_().toString()).orElse("unknown");

        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[Kenshi]§r  §eKenshi:§f %s§r  §aMC:§f %s§r  §bCell:§f (%d, %d)§r  §7Block: (%d, %d)",
            kenshi.displayName(), mcBiome, cell[0], cell[1], pos.m_123341_(), pos.m_123343_()
        )), false);
        return 1;
    }

    /**
     * The island scale is shown as the cell size in blocks; the biome count is the number of enum
     * constants, not the number of biomes actually in the world.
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
     * Requires the biome source and an entity. It resolves the biome name by exact or prefix
     * match, searches cells in square rings around the player's cell, and teleports to the first
     * cell whose hashed biome matches.
     */
    private static int cmdTp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        KenshiBiomeSource bs = getSource(src);
        if (bs == null) return fail(src);

        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237113_("Must be an entity to teleport."));
            return 0;
        }

        // Same first-match rule as cmdDevBiome: an exact name or the earliest constant that starts
        // with the input.
        String input = StringArgumentType.getString(ctx, "biome").toUpperCase(Locale.ROOT);
        KenshiBiomeType target = null;
        for (KenshiBiomeType t : KenshiBiomeType.values()) {
            if (t.name().equals(input) || t.name().startsWith(input)) {
                target = t; break;
            }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown biome: §e" + input + "§r. Use Tab for suggestions."));
            return 0;
        }

        BlockPos playerPos = BlockPos.m_274446_(src.m_81371_());
        // The search works in cell coordinates, not blocks, so one ring step moves one cell
        // (island scale blocks) outward.
        int[] startCell = bs.cellOf(playerPos.m_123341_(), playerPos.m_123343_());

        KenshiBiomeType finalTarget = target;
        // The cell size is used only to convert the search limit into blocks in the failure
        // message.
        int cs = bs.getIslandScale();

        // Search outward ring by ring around the starting cell.
        int maxRadius = 128;
        // Radii 0 to 128 cover a 257×257 square of cells, 66,049 cells, before giving up.
        for (int radius = 0; radius <= maxRadius; radius++) {
            // Ring 0 is only the starting cell, so it is checked alone and the ring loops are
            // skipped.
            if (radius == 0) {
                if (bs.hashBiomeAt(startCell[0], startCell[1]) == finalTarget) {
                    return teleportToCell(src, bs, startCell[0], startCell[1], finalTarget);
                }
                continue;
            }

            int r = radius;
            // Checks the two rows of the ring, at cell z - r and z + r, for every x offset from -r
            // to r, corners included, testing the lower-z cell before the higher-z cell at each
            // offset.
            for (int i = -r; i <= r; i++) {
                if (bs.hashBiomeAt(startCell[0] + i, startCell[1] - r) == finalTarget) {
                    return teleportToCell(src, bs, startCell[0] + i, startCell[1] - r, finalTarget);
                }
                if (bs.hashBiomeAt(startCell[0] + i, startCell[1] + r) == finalTarget) {
                    return teleportToCell(src, bs, startCell[0] + i, startCell[1] + r, finalTarget);
                }
            }
            // Checks the two columns at x - r and x + r, leaving out the corners already checked
            // by the rows. The ring therefore holds 2(2r+1) + 2(2r-1) = 8r cells, for example 8
            // cells at r = 1.
            for (int i = -r + 1; i < r; i++) {
                // Matches are tested with hashBiomeAt on cell coordinates, and the first hit
                // returns at once. The result is the first match in this scan order on the nearest
                // ring in Chebyshev distance, not necessarily the closest cell by straight-line
                // distance.
                if (bs.hashBiomeAt(startCell[0] - r, startCell[1] + i) == finalTarget) {
                    return teleportToCell(src, bs, startCell[0] - r, startCell[1] + i, finalTarget);
                }
                if (bs.hashBiomeAt(startCell[0] + r, startCell[1] + i) == finalTarget) {
                    return teleportToCell(src, bs, startCell[0] + r, startCell[1] + i, finalTarget);
                }
            }
        }

        // The block distance is the cell radius times the cell size; with a cell size of 256 the
        // message would say 32,768 blocks.
        src.m_81352_(Component.m_237113_(String.format(
            "§c[AlviDor]§r §e%s§r not found within %d cells (%d blocks).",
            finalTarget.displayName(), maxRadius, maxRadius * cs
        )));
        return 0;
    }

    // ── Tree command ─────────────────────────────────────────────────

    private static int cmdTree(CommandContext<CommandSourceStack> ctx) {
        // Spawns one feature, or a lineup, at the source's column. The category argument matters
        // only for the lineup and is ignored for a single type.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        RandomSource rand = RandomSource.m_216327_();
        String category = StringArgumentType.getString(ctx, "category");
        String type = StringArgumentType.getString(ctx, "type");

        // "lineup" is checked before any type lookup, so it works with any category word,
        // including "all" and unknown ones.
        if (type.equals("lineup")) {
            return cmdTreeLineup(src, level, pos, rand, category);
        }
        int bx = pos.m_123341_(), bz = pos.m_123343_();
        // The feature is placed at the surface height of the player's column, so it lands on the
        // ground even when the player is flying or underground.
        int baseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // false covers both an unknown type and a feature whose own spawnAt refused to place, so
        // one error message serves both.
        boolean placed = spawnFeature(level, rand, type, bx, baseY, bz);
        if (placed) {
            String t = type;
            src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Spawned §e" + t + "§r at " + bx + " " + baseY + " " + bz), false);
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown type or invalid ground. Use Tab to see types."));
            return 0;
        }
    }

    /** Каталог генераторов по типу → «генератор в координаты». Данные, не switch-лестница. */
    private static final java.util.LinkedHashMap<String, SafeGen.SurfaceSpawn> SPAWNERS = new java.util.LinkedHashMap<>();

    /**
     * A later call with the same type replaces the earlier entry, so each type maps to exactly one
     * spawner.
     */
    private static void spawner(String type, SafeGen.SurfaceSpawn fn) { SPAWNERS.put(type, fn); }

    static {
        // This block runs after the CATEGORIES initializer, in source order, and fills the map
        // once at class load. Every key must be spelled exactly as in CATEGORIES and in the lineup
        // entries. "ruined_house" is registered here and listed under "ruins", but has no lineup
        // entry, so it can be placed alone and never as part of a lineup.
        spawner("ruined_house",       (level, rand, bx, baseY, bz) -> RuinedHouseFeature.spawnAt(level, rand, bx, baseY, bz));
        // The three dead-tree types share one feature and differ only in the Size argument.
        spawner("dead_small",         (level, rand, bx, baseY, bz) -> KenshiDeadTreeFeature.spawnAt(level, rand, bx, baseY, bz, KenshiDeadTreeFeature.Size.SMALL));
        spawner("dead_medium",        (level, rand, bx, baseY, bz) -> KenshiDeadTreeFeature.spawnAt(level, rand, bx, baseY, bz, KenshiDeadTreeFeature.Size.MEDIUM));
        spawner("dead_large",         (level, rand, bx, baseY, bz) -> KenshiDeadTreeFeature.spawnAt(level, rand, bx, baseY, bz, KenshiDeadTreeFeature.Size.LARGE));
        // The two coral types share one feature; the boolean is false for the small variant and
        // true for the large one.
        spawner("coral_small",        (level, rand, bx, baseY, bz) -> KenshiCoralFossilTreeFeature.spawnAt(level, rand, bx, baseY, bz, false));
        spawner("coral_large",        (level, rand, bx, baseY, bz) -> KenshiCoralFossilTreeFeature.spawnAt(level, rand, bx, baseY, bz, true));
        spawner("baobab",             (level, rand, bx, baseY, bz) -> KenshiBaobabTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("canopy",             (level, rand, bx, baseY, bz) -> KenshiMushroomCanopyTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("mega_coral",         (level, rand, bx, baseY, bz) -> KenshiMegaCoralFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("mega_dead",          (level, rand, bx, baseY, bz) -> KenshiMegaDeadTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("bone_arch",          (level, rand, bx, baseY, bz) -> KenshiBoneArchFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("spore_giant",        (level, rand, bx, baseY, bz) -> KenshiSporeGiantFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("giant_cactus",       (level, rand, bx, baseY, bz) -> KenshiGiantCactusFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("crystal_spire",      (level, rand, bx, baseY, bz) -> KenshiCrystalSpireClusterFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("giant_frond",        (level, rand, bx, baseY, bz) -> KenshiGiantFrondTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("obsidian_tree",      (level, rand, bx, baseY, bz) -> KenshiObsidianTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("deepslate_monument", (level, rand, bx, baseY, bz) -> KenshiDeepslateMonumentFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("terracotta_twist",   (level, rand, bx, baseY, bz) -> KenshiTerracottaTwistFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("iron_web",           (level, rand, bx, baseY, bz) -> KenshiIronWebTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("swamp_thicket",      (level, rand, bx, baseY, bz) -> KenshiSwampThicketFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("stilt_mangrove",     (level, rand, bx, baseY, bz) -> KenshiStiltMangroveFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("stilt_tree",         (level, rand, bx, baseY, bz) -> KenshiStiltTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("giant_fern",         (level, rand, bx, baseY, bz) -> KenshiGiantFernFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("giant_willow",       (level, rand, bx, baseY, bz) -> KenshiGiantWillowFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("swamp_ruins",        (level, rand, bx, baseY, bz) -> KenshiSwampMegaStructureFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("crashed_saucer",     (level, rand, bx, baseY, bz) -> KenshiCrashedSaucerFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ruined_antenna",     (level, rand, bx, baseY, bz) -> KenshiRuinedAntennaFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("empire_spire",       (level, rand, bx, baseY, bz) -> KenshiAncientEmpireSpireFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("rocket_fragment",    (level, rand, bx, baseY, bz) -> KenshiRocketFragmentFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("robot_limb",         (level, rand, bx, baseY, bz) -> KenshiGiantRobotLimbFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("iron_tree_poor",     (level, rand, bx, baseY, bz) -> KenshiIronTreePoorFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("iron_tree_medium",   (level, rand, bx, baseY, bz) -> KenshiIronTreeMediumFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("swamp_roots",        (level, rand, bx, baseY, bz) -> KenshiSwampEntangledRootsFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("swamp_mega_tree",    (level, rand, bx, baseY, bz) -> KenshiSwampMegaTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("pale_coastal",       (level, rand, bx, baseY, bz) -> KenshiPaleCoastalTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("half_dead_tree",     (level, rand, bx, baseY, bz) -> KenshiHalfDeadTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ruined_bunker",      (level, rand, bx, baseY, bz) -> KenshiRuinedBunkerFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ruined_reactor",     (level, rand, bx, baseY, bz) -> KenshiRuinedReactorFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ruined_warehouse",   (level, rand, bx, baseY, bz) -> KenshiRuinedWarehouseFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("skeleton_factory",   (level, rand, bx, baseY, bz) -> KenshiSkeletonFactoryFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("mega_arch",          (level, rand, bx, baseY, bz) -> KenshiMegaArchFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("coral_plateau",      (level, rand, bx, baseY, bz) -> KenshiCoralPlateauFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("salt_crystal",       (level, rand, bx, baseY, bz) -> KenshiSaltCrystalFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ruined_pipe",        (level, rand, bx, baseY, bz) -> KenshiRuinedPipeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("space_station_wall", (level, rand, bx, baseY, bz) -> KenshiSpaceStationWallFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ancient_skeleton",   (level, rand, bx, baseY, bz) -> KenshiAncientSkeletonFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("geometric_monolith", (level, rand, bx, baseY, bz) -> KenshiGeometricMonolithFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("terrain_plateau",    (level, rand, bx, baseY, bz) -> KenshiPlateauFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("terrain_fissure",    (level, rand, bx, baseY, bz) -> KenshiFissureFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("terrain_crater",     (level, rand, bx, baseY, bz) -> KenshiCraterFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("floating_island",    (level, rand, bx, baseY, bz) -> KenshiFloatingIslandFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("arach_spire",        (level, rand, bx, baseY, bz) -> KenshiArachSpireFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("deadlands_mega",     (level, rand, bx, baseY, bz) -> DeadlandsMegaStructureFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("ashlands_mega",      (level, rand, bx, baseY, bz) -> AshlandsMegaStructureFeature.spawnAt(level, rand, bx, baseY, bz));
        // Оригинальные фичи.
        spawner("orig_willow",        (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.WILLOW));
        spawner("orig_leafy",         (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.LEAFY));
        spawner("orig_multilimb",     (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.MULTILIMB));
        spawner("orig_thin_dead",     (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.THIN_DEAD));
        spawner("orig_cascader",      (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.CASCADER));
        spawner("orig_gunge",         (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.GUNGE));
        spawner("orig_foliage_tree",  (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.FOLIAGE_TREE));
        spawner("orig_bush_tree",     (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.BUSH_TREE));
        spawner("orig_craggy_dead",   (level, rand, bx, baseY, bz) -> OrigTreeFeature.spawnAt(level, rand, bx, baseY, bz, OrigTreeFeature.Kind.CRAGGY_DEAD));
        // The fallen tree and the swamp branch take no variant argument, unlike the other original
        // tree types, which pass an OrigTreeFeature.Kind.
        spawner("orig_tree_fall",     (level, rand, bx, baseY, bz) -> OrigFallenTreeFeature.spawnAt(level, rand, bx, baseY, bz));
        spawner("orig_swamp_branch",  (level, rand, bx, baseY, bz) -> OrigSwampBranchFeature.spawnAt(level, rand, bx, baseY, bz));
        // The five cactus types share OrigCactusFeature and differ only in the Kind constant.
        spawner("orig_cactus_columnar",  (level, rand, bx, baseY, bz) -> OrigCactusFeature.spawnAt(level, rand, bx, baseY, bz, OrigCactusFeature.Kind.COLUMNAR));
        spawner("orig_cactus_branching", (level, rand, bx, baseY, bz) -> OrigCactusFeature.spawnAt(level, rand, bx, baseY, bz, OrigCactusFeature.Kind.BRANCHING));
        spawner("orig_cactus_trumpet",   (level, rand, bx, baseY, bz) -> OrigCactusFeature.spawnAt(level, rand, bx, baseY, bz, OrigCactusFeature.Kind.TRUMPET));
        spawner("orig_cactus_tall",      (level, rand, bx, baseY, bz) -> OrigCactusFeature.spawnAt(level, rand, bx, baseY, bz, OrigCactusFeature.Kind.TALL));
        spawner("orig_cactus_crop",      (level, rand, bx, baseY, bz) -> OrigCactusFeature.spawnAt(level, rand, bx, baseY, bz, OrigCactusFeature.Kind.CROP));
        spawner("orig_fan_palm",      (level, rand, bx, baseY, bz) -> OrigPalmFeature.spawnAt(level, rand, bx, baseY, bz));
        // Thirteen plant types share OrigPlantFeature, each selecting a Kind constant.
        spawner("orig_thorny",        (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.THORNY));
        spawner("orig_sponge",        (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.SPONGE));
        spawner("orig_fern",          (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.FERN));
        spawner("orig_grass_clump",   (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.GRASS_CLUMP));
        spawner("orig_swamp_leaf",    (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.SWAMP_LEAF));
        spawner("orig_lucky_leaf",    (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.LUCKY_LEAF));
        spawner("orig_shoot_cluster", (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.SHOOT_CLUSTER));
        spawner("orig_lily",          (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.LILY));
        spawner("orig_banana",        (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.BANANA));
        spawner("orig_floating_seed", (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.FLOATING_SEED));
        spawner("orig_swamp_beards",  (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.SWAMP_BEARDS));
        spawner("orig_lichen_tower",  (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.LICHEN_TOWER));
        spawner("orig_foliage_rocks", (level, rand, bx, baseY, bz) -> OrigPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigPlantFeature.Kind.FOLIAGE_ROCKS));
        // The two monster-plant types map to the BRANCHES and BODY kinds of the same feature.
        spawner("orig_monster_branches", (level, rand, bx, baseY, bz) -> OrigMonsterPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigMonsterPlantFeature.Kind.BRANCHES));
        spawner("orig_monster_plant",    (level, rand, bx, baseY, bz) -> OrigMonsterPlantFeature.spawnAt(level, rand, bx, baseY, bz, OrigMonsterPlantFeature.Kind.BODY));
        // The ten rock types share OrigRockFeature and differ only in the Kind passed.
        spawner("orig_black_rock",    (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.BLACK_ROCK));
        spawner("orig_boulder",       (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.BOULDER));
        spawner("orig_akakus_nodule", (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.AKAKUS_NODULE));
        spawner("orig_akakus_rock",   (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.AKAKUS_ROCK));
        spawner("orig_cliffnail",     (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.CLIFFNAIL));
        spawner("orig_desert_rock",   (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.DESERT_ROCK));
        spawner("orig_rock_outcrop",  (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.ROCK_OUTCROP));
        spawner("orig_iron_rock",     (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.IRON_ROCK));
        spawner("orig_monu_rock",     (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.MONU_ROCK));
        spawner("orig_pitrock",       (level, rand, bx, baseY, bz) -> OrigRockFeature.spawnAt(level, rand, bx, baseY, bz, OrigRockFeature.Kind.PITROCK));
        // The four bone types select CLUSTER, TOWN_RIBS, WALL_RIBS or SINGLE of OrigBonesFeature.
        spawner("orig_bones_cluster", (level, rand, bx, baseY, bz) -> OrigBonesFeature.spawnAt(level, rand, bx, baseY, bz, OrigBonesFeature.Kind.CLUSTER));
        spawner("orig_town_ribs",     (level, rand, bx, baseY, bz) -> OrigBonesFeature.spawnAt(level, rand, bx, baseY, bz, OrigBonesFeature.Kind.TOWN_RIBS));
        spawner("orig_wall_ribs",     (level, rand, bx, baseY, bz) -> OrigBonesFeature.spawnAt(level, rand, bx, baseY, bz, OrigBonesFeature.Kind.WALL_RIBS));
        spawner("orig_bone_single",   (level, rand, bx, baseY, bz) -> OrigBonesFeature.spawnAt(level, rand, bx, baseY, bz, OrigBonesFeature.Kind.SINGLE));
    }

    /** Роутер по типу через каталог. null-фабрика → неизвестный тип. */
    private static boolean spawnFeature(ServerLevel level, RandomSource rand,
                                        String type, int bx, int baseY, int bz) {
        SafeGen.SurfaceSpawn fn = SPAWNERS.get(type);
        // The null check short-circuits, so spawn is called only for a registered type, and its
        // boolean becomes the result.
        return fn != null && fn.spawn(level, rand, bx, baseY, bz);
    }

    /**
     * Lays features out in a row along +X at the origin's z, each on its own column's surface. The
     * list order here, not the CATEGORIES order, decides the sequence. The filter keeps only
     * entries whose categoryOf equals the given category, or every entry for "all".
     */
    private static int cmdTreeLineup(CommandSourceStack src, ServerLevel level,
                                      BlockPos origin, RandomSource rand, String categoryFilter) {
        // half = половина ширины места под фичу вдоль X.
        record Entry(String type, int half) {}
        // Each half is the space given on each side of a feature's centre. The order and halves
        // are independent of the spawner map, so a new type needs an entry here to appear in
        // lineups.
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
            // Оригинальные фичи: деревья шире, растения и камни компактнее.
            new Entry("orig_willow", 14), new Entry("orig_leafy", 14),
            new Entry("orig_multilimb", 12), new Entry("orig_thin_dead", 10),
            new Entry("orig_cascader", 12), new Entry("orig_gunge", 12),
            new Entry("orig_foliage_tree", 12), new Entry("orig_bush_tree", 10),
            new Entry("orig_craggy_dead", 10), new Entry("orig_tree_fall", 16),
            new Entry("orig_swamp_branch", 12),
            new Entry("orig_cactus_columnar", 8), new Entry("orig_cactus_branching", 8),
            new Entry("orig_cactus_trumpet", 8), new Entry("orig_cactus_tall", 10),
            new Entry("orig_cactus_crop", 6), new Entry("orig_fan_palm", 10),
            new Entry("orig_thorny", 6), new Entry("orig_sponge", 6),
            new Entry("orig_fern", 7), new Entry("orig_grass_clump", 6),
            new Entry("orig_swamp_leaf", 6), new Entry("orig_lucky_leaf", 5),
            new Entry("orig_shoot_cluster", 7), new Entry("orig_lily", 6),
            new Entry("orig_banana", 8), new Entry("orig_floating_seed", 8),
            new Entry("orig_swamp_beards", 8), new Entry("orig_lichen_tower", 7),
            new Entry("orig_foliage_rocks", 9), new Entry("orig_monster_branches", 9),
            new Entry("orig_monster_plant", 10), new Entry("orig_black_rock", 8),
            new Entry("orig_boulder", 8),
            new Entry("orig_akakus_nodule", 8), new Entry("orig_akakus_rock", 10),
            new Entry("orig_cliffnail", 8), new Entry("orig_desert_rock", 8),
            new Entry("orig_rock_outcrop", 12), new Entry("orig_iron_rock", 10),
            new Entry("orig_monu_rock", 10), new Entry("orig_pitrock", 8),
            new Entry("orig_bones_cluster", 12), new Entry("orig_town_ribs", 18),
            new Entry("orig_wall_ribs", 16), new Entry("orig_bone_single", 6));

        boolean all = categoryFilter.equals("all");
        int offsetX = 0;
        int placed = 0, count = 0;
        int bz = origin.m_123343_();
        for (Entry e : entries) {
            // Unknown categories match no entry, so count stays 0 and nothing is placed.
            if (!all && !categoryOf(e.type()).equals(categoryFilter)) continue;
            count++;
            // The offset grows by half before placing and again after, so each feature sits at the
            // centre of a 2×half slot. For dead_small (12) then dead_medium (15), the centres are
            // at +12 and +39 and the span after both is 54.
            offsetX += e.half();
            int fx = origin.m_123341_() + offsetX;
            // The height is taken per feature column, so each feature sits on its own ground level
            // along the line.
            int fy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, fx, bz);
            // Entries whose spawner refuses still use their slot, so spacing does not depend on
            // success.
            if (spawnFeature(level, rand, e.type(), fx, fy, bz)) placed++;
            offsetX += e.half();
        }

        // span is the total X length of every slot visited, as shown in the summary.
        final int total = placed, shown = count, span = offsetX;
        final String label = all ? "all" : categoryFilter;
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Placed §e" + total + "§r/§e" + shown + "§r §7" + label + "§r features in line  §7(+" + span + " X)§r"), false);
        // Returns 0 when nothing was placed, which also covers a filter that matched no entries.
        return total > 0 ? 1 : 0;
    }
    // ─── Dev-city: test settlement for territories/squads ────────────

    /**
     * Your test settlement 2 blocks east: beacon, a 6-bed house, a cage and squads
     * "Garrison" (GUARD) and "Daily" (DAILY).
     */
    private static int cmdDevMyCity(CommandContext<CommandSourceStack> ctx) {
        // Builds the test city for the calling player and syncs the new squads to that player.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        // Sources that are not players make the player lookup throw; the handler then returns 0
        // without any message.
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // The beacon goes on the surface column 2 blocks east of the player, using the
        // motion-blocking heightmap that ignores leaves.
        BlockPos beacon = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            player.m_20183_().m_122030_(2));
        Territories.BeaconResult res = buildCityAt(level, player.m_20148_(), beacon);
        // Sends the player's squad data after buildCityAt has added both squads, so the client's
        // view includes them.
        SquadSyncHelper.syncToPlayer(player);
        // The radius is read after activation, and the area is shown as a (2r+1)-sided square; r =
        // 16 would be reported as 33×33.
        int r = Territories.beaconRadius(level, player.m_20148_());
        // A failed activation is shown in the message, but the handler still returns 1 because the
        // house, cage and squads were built.
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Your test city: beacon ("
            + (r * 2 + 1) + "×" + (r * 2 + 1)
            + (res == Territories.BeaconResult.OK ? "" : ", NOT activated: " + res)
            + "), 6-bed house, squads «Garrison»/«Daily»."), false);
        return 1;
    }

    /** Test foreign city: the beacon belongs to a random owner, 24 blocks east. */
    private static int cmdDevEnemyCity(CommandContext<CommandSourceStack> ctx) {
        // Same construction as cmdDevMyCity, but owned by a random UUID and placed 24 blocks east,
        // with no squad sync to the caller since the squads are not theirs.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // The random owner belongs to no player; only its first 8 characters are shown, enough to
        // tell cities apart.
        UUID fake = UUID.randomUUID();
        BlockPos beacon = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            player.m_20183_().m_122030_(24));
        Territories.BeaconResult res = buildCityAt(level, fake, beacon);
        // The radius is looked up for the fake owner, since that is who the beacon was activated
        // for.
        int r = Territories.beaconRadius(level, fake);
        src.m_288197_(() -> Component.m_237113_("§c[AlviDor]§r Foreign test city "
            + "24 blocks east: beacon (" + (r * 2 + 1) + "×" + (r * 2 + 1)
            + (res == Territories.BeaconResult.OK ? "" : ", NOT activated: " + res) + "), "
            + "the guard garrison attacks you when weapons are drawn. Fake owner "
            + fake.toString().substring(0, 8) + "."), false);
        return 1;
    }

    /**
     * Applies up to 5 siege hits of strength 5 to the block the player looks at
     * (within 20 blocks), stopping once it breaks.
     */
    private static int cmdDevSiege(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        // Casts a ray of up to 20 blocks from the player's view; anything other than a block hit,
        // including a miss, ends the command with a hint.
        HitResult hit = player.m_19907_(20.0, 0.0F, false);
        if (!(hit instanceof BlockHitResult bhr)) {
            src.m_288197_(() -> Component.m_237113_("§eAim at a block within 20."), false);
            return 0;
        }
        BlockPos pos = bhr.m_82425_();
        boolean broke = false;
        // Hits go through the level's SiegeDamageData, the same store used for siege damage
        // elsewhere.
        var siege = SiegeDamageData.get(level);
        // Applies at most 5 hits of 5.0 each, up to 25 in total, and stops as soon as a hit
        // reports the block broken.
        for (int i = 0; i < 5 && !broke; i++) broke = siege.hit(level, pos, 5.0f);
        final boolean fin = broke;
        // The message says whether the block broke within those hits or is only damaged.
        src.m_288197_(() -> Component.m_237113_("§6[Siege]§r block " + pos.m_123344_()
            + (fin ? " §cdestroyed§r" : " §7cracking§r")), false);
        return 1;
    }

    /** Осада города, в котором стоит игрок: mobs бойцов и engines орудий Второй Империи. */
    private static int cmdDevSiegeCity(CommandContext<CommandSourceStack> ctx) {
        // Deploys a siege on the city under the player's feet with the requested fighter and
        // engine counts, for the SECOND_EMPIRE faction.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81372_();
        int mobs = IntegerArgumentType.getInteger(ctx, "mobs");
        int engines = IntegerArgumentType.getInteger(ctx, "engines");
        // Цель — город под ногами игрока, не точка взгляда.
        CitySites.City city =
            Territories.cityAt(level, player.m_146903_(), player.m_146907_());
        // Without a city at the player's x/z there is nothing to target, and the handler returns 0
        // after telling the player.
        if (city == null) {
            src.m_288197_(() -> Component.m_237113_(
                "§cВстань В ГОРОДЕ — осаждать нечего."), false);
            return 0;
        }
        // The siege centre is the city centre at its flat ground height, and the city's radius
        // bounds the operation.
        BlockPos center = new BlockPos(city.cx(), city.flatY(), city.cz());
        int radius = city.radius();
        var op = SiegeDirector.deploy(level, center, radius,
            FactionId.SECOND_EMPIRE, mobs, engines);
        // The counts shown come from the deployed operation's pending engines and troops, which
        // may differ from the requested numbers.
        src.m_288197_(() -> Component.m_237113_("§6[Осада]§r " + city.name() + ": §e"
            + op.pending.size() + "§r орудий на постройке, §e" + op.troops.size()
            + "§r бойцов Древних."), false);
        return 1;
    }

    /**
     * Places and activates the beacon, builds the test house and a cage, and spawns
     * the two city squads. Returns the beacon activation result.
     */
    private static Territories.BeaconResult buildCityAt(ServerLevel level, UUID owner, BlockPos beacon) {
        // The beacon block is written before tryActivateBeacon runs; the activation result is
        // returned, but the rest of the city is built whatever it is.
        level.m_7731_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
        Territories.BeaconResult res = Territories.tryActivateBeacon(level, owner, beacon);
        // The house's corner is offset from the beacon on two axes, and buildTestHouse snaps that
        // corner to the surface itself.
        buildTestHouse(level, beacon.m_122030_(4).m_122013_(3));
        // The cage stands on the surface 3 blocks from the beacon; both halves of the two-block
        // cage are set explicitly, the lower half on the surface and the upper half one block
        // above.
        BlockPos cage = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, beacon.m_122025_(3));
        level.m_7731_(cage, KenshiBlocks.CAGE.get().m_49966_()
            .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(cage.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
            .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
        // Four GUARD members and two DAILY members, each group started at its own distance from
        // the beacon so the groups do not overlap.
        spawnCitySquad(level, owner, beacon.m_122020_(3), "Garrison", 4, Squad.CityRole.GUARD);
        spawnCitySquad(level, owner, beacon.m_122020_(5), "Daily", 2, Squad.CityRole.DAILY);
        return res;
    }

    /** 9×7 plank house with a doorway in the west wall, six beds and a few furnishings. */
    private static void buildTestHouse(ServerLevel level, BlockPos nw) {
        // The corner is snapped to the surface, and every later block is placed relative to it, so
        // the house follows the ground height at the corner only.
        BlockState planks = Blocks.f_50705_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos corner = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nw);
        // For each of the 9×7 columns it lays a floor below the corner level, fills three layers
        // with wall or air (walls on the outer ring only), and caps them with a roof one layer
        // higher.
        for (int dx = 0; dx < 9; dx++) {
            for (int dz = 0; dz < 7; dz++) {
                level.m_7731_(corner.m_7918_(dx, -1, dz), planks, 3); // floor
                // dx 0 and 8, and dz 0 and 6, are the outer ring; the inside 7×5 is cleared to air
                // for three blocks of height.
                boolean wall = dx == 0 || dx == 8 || dz == 0 || dz == 6;
                for (int dy = 0; dy <= 2; dy++) {
                    level.m_7731_(corner.m_7918_(dx, dy, dz), wall ? planks : air, 3);
                }
                level.m_7731_(corner.m_7918_(dx, 3, dz), planks, 3); // roof
            }
        }
        // The opening is at dz 3, the middle of the 7-block west wall, and is two blocks high so
        // mobs and players can pass.
        level.m_7731_(corner.m_7918_(0, 0, 3), air, 3); // doorway in the west wall
        level.m_7731_(corner.m_7918_(0, 1, 3), air, 3);
        // Six beds in a row along the north wall, heads facing north.
        BlockState bed = Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.NORTH);
        // Six two-block beds at dx 1 to 6; each has its head at dz 1 and its foot at dz 2, and
        // both halves must be written for a whole bed.
        for (int i = 0; i < 6; i++) {
            level.m_7731_(corner.m_7918_(1 + i, 0, 2), bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            level.m_7731_(corner.m_7918_(1 + i, 0, 1), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        }
        // Three single furnishing blocks inside the free space: one in the far corner, one near
        // the door side and one near the middle.
        level.m_7731_(corner.m_7918_(7, 0, 5), Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(corner.m_7918_(1, 0, 5), Blocks.f_50081_.m_49966_(), 3);
        level.m_7731_(corner.m_7918_(4, 0, 4), Blocks.f_50081_.m_49966_(), 3);
    }

    /**
     * Creates a city squad for the owner, then spawns up to count recruits beside each other and
     * links each one to the owner and the squad.
     */
    private static void spawnCitySquad(ServerLevel level, UUID owner, BlockPos around,
                                       String name, int count, Squad.CityRole role) {
        PlayerSquadData psd = PlayerSquadData.get(level);
        Squad squad = new Squad(UUID.randomUUID(), name);
        // Category and role are set before the squad is registered with the owner.
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(role);
        psd.addSquad(owner, squad);
        for (int i = 0; i < count; i++) {
            // A null from the entity factory skips that member, so the squad can end up with fewer
            // than count members.
            RecruitSkEntity mob = KenshiEntities.RECRUIT_SK.get().m_20615_(level);
            if (mob == null) continue;
            // Member i stands on the surface i blocks east of the starting point, so members form
            // a line.
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, around.m_122030_(i));
            // Centred on the block with a random yaw from 0 to 360 degrees and zero pitch.
            mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                       level.f_46441_.m_188501_() * 360f, 0f);
            // The mob is initialised for the local difficulty at p with spawn type COMMAND before
            // it is added to the level.
            mob.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            // Owner and squad id are set on the mob after it is added; its UUID is then stored in
            // the squad's member list.
            mob.setOwnerUUID(owner);
            mob.setSquadId(squad.getId());
            squad.getMembers().add(mob.m_20148_());
        }
        // Called once at the end, after the squad and all its members are registered.
        psd.m_77762_();
    }

    private static int teleportToCell(CommandSourceStack src, KenshiBiomeSource bs,
                                      int cx, int cz, KenshiBiomeType biome) {
        // cellCenter returns block x and z as doubles, which are used both for the chunk load and
        // for the teleport target.
        double[] center = bs.cellCenter(cx, cz);
        ServerLevel level = src.m_81372_();
        // Load the chunk so the heightmap is valid.
        level.m_6325_((int) center[0] >> 4, (int) center[1] >> 4);
        // The surface is found on the ignore-leaves motion-blocking heightmap at the centre
        // column; the y of 0.0 passed in is replaced by the heightmap.
        BlockPos surfacePos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274561_(center[0], 0.0, center[1]));
        // Adds half a block so the entity is placed just above the surface block rather than
        // inside it.
        double safeY = surfacePos.m_123342_() + 0.5;
        // Teleports the source entity to the exact cell centre; cmdTp has already checked that the
        // entity is not null.
        src.m_81373_().m_6021_(center[0], safeY, center[1]);
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[Kenshi]§r → §e%s§r  §7cell (%d, %d) → block (%.0f, %.0f, %.0f)§r",
            biome.displayName(), cx, cz, center[0], safeY, center[1]
        )), false);
        return 1;
    }

}
