/*
 * Builds each of the mod's world generation features once and adds it to the game's built-in
 * feature registry under the "alvidor" namespace. register() first resolves one
 * NoneFeatureConfiguration codec and the registry object through SrgSafeVanilla. It then hands
 * both, with an id and a new feature instance, to the private helper for each feature. The helper
 * registers the feature and, for surface painters, also turns the id into a KenshiBiomeType and
 * stores the feature in the static KenshiSurfaceFeature.PAINTERS table, which is state shared with
 * the surface feature classes. Until register() has run, PAINTERS holds none of these entries.
 */
package com.alvidor.worldgen;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.feature.ArachSlateFinFeature;
import com.alvidor.worldgen.feature.ArachSurfaceFeature;
import com.alvidor.worldgen.feature.ArmOfOkranSurfaceFeature;
import com.alvidor.worldgen.feature.AshlandObsidianRiverFeature;
import com.alvidor.worldgen.feature.AshlandSnowFeature;
import com.alvidor.worldgen.feature.AshlandsMegaStructureFeature;
import com.alvidor.worldgen.feature.AshlandsSurfaceFeature;
import com.alvidor.worldgen.feature.AshlandsWreckageFeature;
import com.alvidor.worldgen.feature.BanditCampFeature;
import com.alvidor.worldgen.feature.BastRuinFeature;
import com.alvidor.worldgen.feature.BastSurfaceFeature;
import com.alvidor.worldgen.feature.BerserkCountrySurfaceFeature;
import com.alvidor.worldgen.feature.BonefieldsSkeletonRuinFeature;
import com.alvidor.worldgen.feature.BonefieldsSurfaceFeature;
import com.alvidor.worldgen.feature.BorderZoneRuinFeature;
import com.alvidor.worldgen.feature.BorderZoneSurfaceFeature;
import com.alvidor.worldgen.feature.BurningForestSurfaceFeature;
import com.alvidor.worldgen.feature.CannibalPlainsSurfaceFeature;
import com.alvidor.worldgen.feature.CheaterRunSurfaceFeature;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import com.alvidor.worldgen.feature.CityCleanupFeature;
import com.alvidor.worldgen.feature.CityPlatformFeature;
import com.alvidor.worldgen.feature.CityWallFeature;
import com.alvidor.worldgen.feature.CraterSurfaceFeature;
import com.alvidor.worldgen.feature.DarkfingerSurfaceFeature;
import com.alvidor.worldgen.feature.DeadlandsBoneSpireFeature;
import com.alvidor.worldgen.feature.DeadlandsLakeFeature;
import com.alvidor.worldgen.feature.DeadlandsMegaStructureFeature;
import com.alvidor.worldgen.feature.DeadlandsObsidianRuinFeature;
import com.alvidor.worldgen.feature.DeadlandsSurfaceFeature;
import com.alvidor.worldgen.feature.DesertMonolithFeature;
import com.alvidor.worldgen.feature.DregSurfaceFeature;
import com.alvidor.worldgen.feature.FishmanIslandSurfaceFeature;
import com.alvidor.worldgen.feature.FlatLagoonSurfaceFeature;
import com.alvidor.worldgen.feature.FlatLagoonWaterFeature;
import com.alvidor.worldgen.feature.FloodlandsSurfaceFeature;
import com.alvidor.worldgen.feature.FloodlandsWaterFeature;
import com.alvidor.worldgen.feature.FogIslandsSurfaceFeature;
import com.alvidor.worldgen.feature.GlobalSurfaceFeature;
import com.alvidor.worldgen.feature.GrassCoverFeature;
import com.alvidor.worldgen.feature.GreatDesertSurfaceFeature;
import com.alvidor.worldgen.feature.GreenbeachShipwreckFeature;
import com.alvidor.worldgen.feature.GreenbeachSurfaceFeature;
import com.alvidor.worldgen.feature.GreyDesertSurfaceFeature;
import com.alvidor.worldgen.feature.GreyshelfSurfaceFeature;
import com.alvidor.worldgen.feature.HengSurfaceFeature;
import com.alvidor.worldgen.feature.HiddenForestSurfaceFeature;
import com.alvidor.worldgen.feature.HighBonefieldsSurfaceFeature;
import com.alvidor.worldgen.feature.HowlerMazeSurfaceFeature;
import com.alvidor.worldgen.feature.HowlerMazeWallFeature;
import com.alvidor.worldgen.feature.IronValleysSurfaceFeature;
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
import com.alvidor.worldgen.feature.KenshiRiverFeature;
import com.alvidor.worldgen.feature.KenshiRocketFragmentFeature;
import com.alvidor.worldgen.feature.KenshiRuinedAntennaFeature;
import com.alvidor.worldgen.feature.KenshiRuinedBunkerFeature;
import com.alvidor.worldgen.feature.KenshiRuinedPipeFeature;
import com.alvidor.worldgen.feature.KenshiRuinedReactorFeature;
import com.alvidor.worldgen.feature.KenshiRuinedWarehouseFeature;
import com.alvidor.worldgen.feature.KenshiSaltCrystalFeature;
import com.alvidor.worldgen.feature.KenshiSkeletonFactoryFeature;
import com.alvidor.worldgen.feature.KenshiSlopeRocksFeature;
import com.alvidor.worldgen.feature.KenshiSpaceStationWallFeature;
import com.alvidor.worldgen.feature.KenshiSporeGiantFeature;
import com.alvidor.worldgen.feature.KenshiStiltMangroveFeature;
import com.alvidor.worldgen.feature.KenshiStiltTreeFeature;
import com.alvidor.worldgen.feature.KenshiSurfaceFeature;
import com.alvidor.worldgen.feature.KenshiSwampEntangledRootsFeature;
import com.alvidor.worldgen.feature.KenshiSwampMegaStructureFeature;
import com.alvidor.worldgen.feature.KenshiSwampMegaTreeFeature;
import com.alvidor.worldgen.feature.KenshiSwampThicketFeature;
import com.alvidor.worldgen.feature.KenshiTerracottaTwistFeature;
import com.alvidor.worldgen.feature.KirigiriIsleSurfaceFeature;
import com.alvidor.worldgen.feature.LeviathanCoastSeaStackFeature;
import com.alvidor.worldgen.feature.LeviathanCoastSurfaceFeature;
import com.alvidor.worldgen.feature.NorthernCoastSurfaceFeature;
import com.alvidor.worldgen.feature.ObedienceSurfaceFeature;
import com.alvidor.worldgen.feature.OkransGulfSurfaceFeature;
import com.alvidor.worldgen.feature.OkransPrideSurfaceFeature;
import com.alvidor.worldgen.feature.OkransValleySurfaceFeature;
import com.alvidor.worldgen.feature.OrigScatterFeature;
import com.alvidor.worldgen.feature.PurpleSandsSurfaceFeature;
import com.alvidor.worldgen.feature.RaptorIslandSurfaceFeature;
import com.alvidor.worldgen.feature.RebirthSurfaceFeature;
import com.alvidor.worldgen.feature.RelictCaveFeature;
import com.alvidor.worldgen.feature.RelictFloraFeature;
import com.alvidor.worldgen.feature.RoadFeature;
import com.alvidor.worldgen.feature.RoyalValleySurfaceFeature;
import com.alvidor.worldgen.feature.RuinedHouseFeature;
import com.alvidor.worldgen.feature.ShemSurfaceFeature;
import com.alvidor.worldgen.feature.ShunSurfaceFeature;
import com.alvidor.worldgen.feature.SinkuunSurfaceFeature;
import com.alvidor.worldgen.feature.SkimsandsSurfaceFeature;
import com.alvidor.worldgen.feature.SkinnersRoamSurfaceFeature;
import com.alvidor.worldgen.feature.SniperValleySurfaceFeature;
import com.alvidor.worldgen.feature.SonorousDarkSurfaceFeature;
import com.alvidor.worldgen.feature.SouthWetlandsSurfaceFeature;
import com.alvidor.worldgen.feature.SpiderPlainsSurfaceFeature;
import com.alvidor.worldgen.feature.SpineCanyonSurfaceFeature;
import com.alvidor.worldgen.feature.StennDesertSurfaceFeature;
import com.alvidor.worldgen.feature.StobesGambleSurfaceFeature;
import com.alvidor.worldgen.feature.StobesGardenSurfaceFeature;
import com.alvidor.worldgen.feature.StormgapCoastSurfaceFeature;
import com.alvidor.worldgen.feature.SurfaceRepairFeature;
import com.alvidor.worldgen.feature.SwampSurfaceFeature;
import com.alvidor.worldgen.feature.TectonicFaultFeature;
import com.alvidor.worldgen.feature.TheBlackDesertSurfaceFeature;
import com.alvidor.worldgen.feature.TheCragsSurfaceFeature;
import com.alvidor.worldgen.feature.TheEyeSurfaceFeature;
import com.alvidor.worldgen.feature.TheGridSurfaceFeature;
import com.alvidor.worldgen.feature.TheHookSurfaceFeature;
import com.alvidor.worldgen.feature.TheIronTrailSurfaceFeature;
import com.alvidor.worldgen.feature.TheOutlandsSurfaceFeature;
import com.alvidor.worldgen.feature.ThePitsEastSurfaceFeature;
import com.alvidor.worldgen.feature.ThePitsSurfaceFeature;
import com.alvidor.worldgen.feature.TheShriekingForestSurfaceFeature;
import com.alvidor.worldgen.feature.TheUnwantedZoneSurfaceFeature;
import com.alvidor.worldgen.feature.VainSurfaceFeature;
import com.alvidor.worldgen.feature.VengeSpireFeature;
import com.alvidor.worldgen.feature.VengeSurfaceFeature;
import com.alvidor.worldgen.feature.WatchersRimSurfaceFeature;
import com.alvidor.worldgen.feature.WendSurfaceFeature;
import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Registers all AlviDor world generation features using SRG-safe reflection.
 */
public final class KenshiFeatures {

    /**
     * Each call below registers the feature under "alvidor:<name>". Names ending in "_surface"
     * or "_surface_cover" also decide which biome type the feature paints through PAINTERS, so
     * renaming one can quietly detach it from its biome.
     */
    public static void register() {
        // This message and the one at the end bracket the whole registration. If an exception
        // propagates out of any step below, the log shows this line without the closing one.
        AlviDor.LOGGER.info("[KenshiFeatures] Resolving NoneFeatureConfiguration.CODEC...");
        // A single codec instance is shared by every feature built below. None of them takes a
        // configuration, so the same NoneFeatureConfiguration codec serves all of them.
        Codec<NoneFeatureConfiguration> codec = SrgSafeVanilla.getNoneFeatureConfigurationCodec();

        // The registry is looked up by field name, with both a readable name and an SRG-style
        // field name handed to SrgSafeVanilla. It is kept as a plain Object and passed unchanged
        // into every register call, so this method never depends on its generic type.
        Object reg = SrgSafeVanilla.getBuiltInField("FEATURE", "f_256810_");
        // Ids without a "_surface" or "_surface_cover" ending, like this one, are only registered.
        // The helper skips the PAINTERS step for them whatever class the feature has.
        register(reg, "relict_flora", new RelictFloraFeature(codec));
        register(reg, "relict_cave", new RelictCaveFeature(codec));
        // The two "ashland_" ids here end in "_snow" and "_rivers", so neither becomes a painter.
        // Only "ashlands_surface" further down can map to a biome type.
        register(reg, "ashland_snow", new AshlandSnowFeature(codec));
        register(reg, "ashland_obsidian_rivers", new AshlandObsidianRiverFeature(codec));
        register(reg, "desert_monolith", new DesertMonolithFeature(codec));
        register(reg, "border_zone_ruin", new BorderZoneRuinFeature(codec));
        register(reg, "ruined_house", new RuinedHouseFeature(codec));
        // First painter candidate: "border_zone_surface" loses its 8-character suffix, leaving
        // "border_zone", which is upper-cased to the key "BORDER_ZONE". It only lands in PAINTERS
        // if BorderZoneSurfaceFeature is a KenshiSurfaceFeature and KenshiBiomeType has that
        // constant.
        register(reg, "border_zone_surface", new BorderZoneSurfaceFeature(codec));
        // The only id with the "_surface_cover" suffix. "deadlands_surface_cover" has 23
        // characters; removing the 14-character suffix leaves substring(0, 9), "deadlands", which
        // is looked up as "DEADLANDS".
        register(reg, "deadlands_surface_cover", new DeadlandsSurfaceFeature(codec));
        register(reg, "arach_surface", new ArachSurfaceFeature(codec));
        // Worked trace: "kirigiri_isle_surface" has 21 characters. Cutting the last 8 leaves
        // "kirigiri_isle", and the enum lookup uses "KIRIGIRI_ISLE".
        register(reg, "kirigiri_isle_surface", new KirigiriIsleSurfaceFeature(codec));
        register(reg, "the_eye_surface", new TheEyeSurfaceFeature(codec));
        register(reg, "swamp_surface", new SwampSurfaceFeature(codec));
        register(reg, "shem_surface", new ShemSurfaceFeature(codec));
        register(reg, "arm_of_okran_surface", new ArmOfOkranSurfaceFeature(codec));
        register(reg, "ashlands_surface", new AshlandsSurfaceFeature(codec));
        register(reg, "deadlands_bone_spire", new DeadlandsBoneSpireFeature(codec));
        // This id ends in "_stack", so the sea stack feature never enters PAINTERS even though its
        // name mentions a coast.
        register(reg, "leviathan_sea_stack", new LeviathanCoastSeaStackFeature(codec));
        register(reg, "great_desert_surface", new GreatDesertSurfaceFeature(codec));
        // The id "deadlands_black_lake" differs from the class name DeadlandsLakeFeature. The
        // string given here, not the class name, becomes the registry path.
        register(reg, "deadlands_black_lake", new DeadlandsLakeFeature(codec));
        register(reg, "deadlands_obsidian_ruin", new DeadlandsObsidianRuinFeature(codec));
        register(reg, "bast_surface", new BastSurfaceFeature(codec));
        register(reg, "bast_ruin", new BastRuinFeature(codec));
        // "crater_surface" strips to "crater" and is upper-cased to "CRATER". The helper then
        // rewrites that to "THE_CRATER" before the enum lookup, so renaming this id changes which
        // rule applies.
        register(reg, "crater_surface", new CraterSurfaceFeature(codec));
        // The city, road and camp ids that follow have no surface suffix and are registered only.
        register(reg, "city_platform", new CityPlatformFeature(codec));
        register(reg, "city_cleanup", new CityCleanupFeature(codec));
        register(reg, "road", new RoadFeature(codec));
        register(reg, "city_buildings", new CityBuildingsFeature(codec));
        register(reg, "city_wall", new CityWallFeature(codec));
        register(reg, "bandit_camp", new BanditCampFeature(codec));
        register(reg, "purple_sands_surface", new PurpleSandsSurfaceFeature(codec));
        register(reg, "the_shrieking_forest_surface", new TheShriekingForestSurfaceFeature(codec));
        register(reg, "hidden_forest_surface", new HiddenForestSurfaceFeature(codec));
        register(reg, "heng_surface", new HengSurfaceFeature(codec));
        register(reg, "obedience_surface", new ObedienceSurfaceFeature(codec));
        register(reg, "the_unwanted_zone_surface", new TheUnwantedZoneSurfaceFeature(codec));
        register(reg, "watchers_rim_surface", new WatchersRimSurfaceFeature(codec));
        // The lookup key comes from the id, not the class name. "berserker_country_surface" gives
        // "BERSERKER_COUNTRY", so the enum constant must be spelled that way for
        // BerserkCountrySurfaceFeature to be mapped.
        register(reg, "berserker_country_surface", new BerserkCountrySurfaceFeature(codec));
        register(reg, "bonefields_surface", new BonefieldsSurfaceFeature(codec));
        register(reg, "bonefields_skeleton_ruin", new BonefieldsSkeletonRuinFeature(codec));
        register(reg, "burning_forest_surface", new BurningForestSurfaceFeature(codec));
        register(reg, "cannibal_plains_surface", new CannibalPlainsSurfaceFeature(codec));
        // "flat_lagoon_water" and "floodlands_water" end in "_water", so they are registered only.
        // Their "_surface" partners near the end are the painter candidates for those names.
        register(reg, "flat_lagoon_water", new FlatLagoonWaterFeature(codec));
        register(reg, "floodlands_water", new FloodlandsWaterFeature(codec));
        register(reg, "greenbeach_shipwreck", new GreenbeachShipwreckFeature(codec));
        register(reg, "slope_rocks", new KenshiSlopeRocksFeature(codec));
        register(reg, "river_fill", new KenshiRiverFeature(codec));
        // "surface_repair" and "surface_global" start with "surface" rather than end with
        // "_surface". endsWith fails for both, so neither goes into PAINTERS whatever its class.
        register(reg, "surface_repair", new SurfaceRepairFeature(codec));
        register(reg, "surface_global", new GlobalSurfaceFeature(codec));
        register(reg, "ashlands_mega_structure", new AshlandsMegaStructureFeature(codec));
        register(reg, "ashlands_wreckage", new AshlandsWreckageFeature(codec));
        register(reg, "deadlands_mega_structure", new DeadlandsMegaStructureFeature(codec));
        register(reg, "tectonic_fault", new TectonicFaultFeature(codec));
        register(reg, "venge_surface", new VengeSurfaceFeature(codec));
        register(reg, "venge_spire", new VengeSpireFeature(codec));
        register(reg, "howler_maze_surface", new HowlerMazeSurfaceFeature(codec));
        register(reg, "howler_maze_wall", new HowlerMazeWallFeature(codec));
        // The three dead tree ids share one class and differ only in the Size constant. Each call
        // builds a separate instance, so the registry holds three distinct feature objects.
        register(reg, "dead_tree_small", new KenshiDeadTreeFeature(codec, KenshiDeadTreeFeature.Size.SMALL));
        register(reg, "dead_tree_medium", new KenshiDeadTreeFeature(codec, KenshiDeadTreeFeature.Size.MEDIUM));
        register(reg, "dead_tree_large", new KenshiDeadTreeFeature(codec, KenshiDeadTreeFeature.Size.LARGE));
        // The two coral fossil ids likewise share one class, and the boolean argument is the only
        // difference: false for the small id, true for the large id.
        register(reg, "coral_fossil_small", new KenshiCoralFossilTreeFeature(codec, false));
        register(reg, "coral_fossil_large", new KenshiCoralFossilTreeFeature(codec, true));
        register(reg, "iron_baobab", new KenshiBaobabTreeFeature(codec));
        register(reg, "alien_canopy_tree", new KenshiMushroomCanopyTreeFeature(codec));
        register(reg, "mega_coral_tree", new KenshiMegaCoralFeature(codec));
        register(reg, "mega_dead_tree", new KenshiMegaDeadTreeFeature(codec));
        register(reg, "bone_arch", new KenshiBoneArchFeature(codec));
        register(reg, "spore_giant", new KenshiSporeGiantFeature(codec));
        register(reg, "giant_cactus", new KenshiGiantCactusFeature(codec));
        register(reg, "crystal_spire_cluster", new KenshiCrystalSpireClusterFeature(codec));
        register(reg, "giant_frond_tree", new KenshiGiantFrondTreeFeature(codec));
        register(reg, "obsidian_tree", new KenshiObsidianTreeFeature(codec));
        register(reg, "deepslate_monument", new KenshiDeepslateMonumentFeature(codec));
        register(reg, "terracotta_twist", new KenshiTerracottaTwistFeature(codec));
        register(reg, "orig_scatter", new OrigScatterFeature(codec));
        register(reg, "grass_cover", new GrassCoverFeature(codec));
        register(reg, "iron_web_tree", new KenshiIronWebTreeFeature(codec));
        register(reg, "swamp_thicket", new KenshiSwampThicketFeature(codec));
        register(reg, "stilt_mangrove", new KenshiStiltMangroveFeature(codec));
        register(reg, "stilt_tree", new KenshiStiltTreeFeature(codec));
        register(reg, "giant_fern", new KenshiGiantFernFeature(codec));
        register(reg, "giant_willow", new KenshiGiantWillowFeature(codec));
        register(reg, "swamp_ruins", new KenshiSwampMegaStructureFeature(codec));
        register(reg, "crashed_saucer", new KenshiCrashedSaucerFeature(codec));
        register(reg, "ruined_antenna", new KenshiRuinedAntennaFeature(codec));
        register(reg, "ancient_empire_spire", new KenshiAncientEmpireSpireFeature(codec));
        register(reg, "rocket_fragment", new KenshiRocketFragmentFeature(codec));
        register(reg, "robot_limb", new KenshiGiantRobotLimbFeature(codec));
        register(reg, "iron_tree_poor", new KenshiIronTreePoorFeature(codec));
        register(reg, "iron_tree_medium", new KenshiIronTreeMediumFeature(codec));
        register(reg, "swamp_roots", new KenshiSwampEntangledRootsFeature(codec));
        register(reg, "swamp_mega_tree", new KenshiSwampMegaTreeFeature(codec));
        register(reg, "pale_coastal_tree", new KenshiPaleCoastalTreeFeature(codec));
        register(reg, "half_dead_tree", new KenshiHalfDeadTreeFeature(codec));
        register(reg, "ruined_bunker", new KenshiRuinedBunkerFeature(codec));
        register(reg, "ruined_reactor", new KenshiRuinedReactorFeature(codec));
        register(reg, "ruined_warehouse", new KenshiRuinedWarehouseFeature(codec));
        register(reg, "skeleton_factory", new KenshiSkeletonFactoryFeature(codec));
        register(reg, "mega_arch", new KenshiMegaArchFeature(codec));
        register(reg, "coral_plateau", new KenshiCoralPlateauFeature(codec));
        register(reg, "salt_crystal", new KenshiSaltCrystalFeature(codec));
        register(reg, "ruined_pipe", new KenshiRuinedPipeFeature(codec));
        register(reg, "space_station_wall", new KenshiSpaceStationWallFeature(codec));
        register(reg, "ancient_skeleton", new KenshiAncientSkeletonFeature(codec));
        register(reg, "geometric_monolith", new KenshiGeometricMonolithFeature(codec));
        // The "terrain_" ids, like the tree and ruin ids above, carry no surface suffix and are
        // registered only.
        register(reg, "terrain_plateau", new KenshiPlateauFeature(codec));
        register(reg, "terrain_fissure", new KenshiFissureFeature(codec));
        register(reg, "terrain_crater", new KenshiCraterFeature(codec));
        register(reg, "floating_island", new KenshiFloatingIslandFeature(codec));
        // "arach_spire" and "arach_slate_fin" are registered only. "arach_surface", registered
        // earlier, is the only "arach" id that can reach PAINTERS.
        register(reg, "arach_spire", new KenshiArachSpireFeature(codec));
        register(reg, "arach_slate_fin", new ArachSlateFinFeature(codec));
        // Every id from here to the end ends in "_surface", so each is a painter candidate. Any
        // "the_" prefix is kept: "the_black_desert_surface" is looked up as "THE_BLACK_DESERT".
        register(reg, "grey_desert_surface", new GreyDesertSurfaceFeature(codec));
        register(reg, "stenn_desert_surface", new StennDesertSurfaceFeature(codec));
        register(reg, "the_black_desert_surface", new TheBlackDesertSurfaceFeature(codec));
        register(reg, "iron_valleys_surface", new IronValleysSurfaceFeature(codec));
        register(reg, "leviathan_coast_surface", new LeviathanCoastSurfaceFeature(codec));
        register(reg, "fog_islands_surface", new FogIslandsSurfaceFeature(codec));
        register(reg, "high_bonefields_surface", new HighBonefieldsSurfaceFeature(codec));
        register(reg, "spine_canyon_surface", new SpineCanyonSurfaceFeature(codec));
        register(reg, "wend_surface", new WendSurfaceFeature(codec));
        register(reg, "greyshelf_surface", new GreyshelfSurfaceFeature(codec));
        register(reg, "rebirth_surface", new RebirthSurfaceFeature(codec));
        register(reg, "royal_valley_surface", new RoyalValleySurfaceFeature(codec));
        register(reg, "okrans_valley_surface", new OkransValleySurfaceFeature(codec));
        register(reg, "skimsands_surface", new SkimsandsSurfaceFeature(codec));
        register(reg, "skinners_roam_surface", new SkinnersRoamSurfaceFeature(codec));
        register(reg, "okrans_gulf_surface", new OkransGulfSurfaceFeature(codec));
        register(reg, "okrans_pride_surface", new OkransPrideSurfaceFeature(codec));
        register(reg, "the_hook_surface", new TheHookSurfaceFeature(codec));
        register(reg, "the_crags_surface", new TheCragsSurfaceFeature(codec));
        register(reg, "the_grid_surface", new TheGridSurfaceFeature(codec));
        // "the_pits_surface" and "the_pits_east_surface" produce separate keys, "THE_PITS" and
        // "THE_PITS_EAST", because only the suffix is cut.
        register(reg, "the_pits_surface", new ThePitsSurfaceFeature(codec));
        register(reg, "the_pits_east_surface", new ThePitsEastSurfaceFeature(codec));
        register(reg, "the_iron_trail_surface", new TheIronTrailSurfaceFeature(codec));
        register(reg, "vain_surface", new VainSurfaceFeature(codec));
        register(reg, "dreg_surface", new DregSurfaceFeature(codec));
        register(reg, "darkfinger_surface", new DarkfingerSurfaceFeature(codec));
        register(reg, "northern_coast_surface", new NorthernCoastSurfaceFeature(codec));
        register(reg, "stormgap_coast_surface", new StormgapCoastSurfaceFeature(codec));
        register(reg, "shun_surface", new ShunSurfaceFeature(codec));
        register(reg, "sinkuun_surface", new SinkuunSurfaceFeature(codec));
        register(reg, "sonorous_dark_surface", new SonorousDarkSurfaceFeature(codec));
        register(reg, "stobes_gamble_surface", new StobesGambleSurfaceFeature(codec));
        register(reg, "stobes_garden_surface", new StobesGardenSurfaceFeature(codec));
        register(reg, "spider_plains_surface", new SpiderPlainsSurfaceFeature(codec));
        register(reg, "sniper_valley_surface", new SniperValleySurfaceFeature(codec));
        register(reg, "the_outlands_surface", new TheOutlandsSurfaceFeature(codec));
        // "cheaters_run_surface" gives the key "CHEATERS_RUN", which differs from the
        // CheaterRunSurfaceFeature class name. The enum constant has to match the id.
        register(reg, "cheaters_run_surface", new CheaterRunSurfaceFeature(codec));
        register(reg, "greenbeach_surface", new GreenbeachSurfaceFeature(codec));
        register(reg, "flat_lagoon_surface", new FlatLagoonSurfaceFeature(codec));
        register(reg, "floodlands_surface", new FloodlandsSurfaceFeature(codec));
        register(reg, "south_wetlands_surface", new SouthWetlandsSurfaceFeature(codec));
        register(reg, "fishman_island_surface", new FishmanIslandSurfaceFeature(codec));
        register(reg, "raptor_island_surface", new RaptorIslandSurfaceFeature(codec));
        // This line is reached only if no call above threw, so a missing line in the log points to
        // a failure during registration.
        AlviDor.LOGGER.info("[AlviDor] Registered biome features.");
    }

    /**
     * Registers the feature with the built-in registry and, if it's a
     * {@link KenshiSurfaceFeature}, maps it to its corresponding
     * {@link KenshiBiomeType} in {@link KenshiSurfaceFeature#PAINTERS}.
     */
    private static void register(Object reg, String name, Feature<NoneFeatureConfiguration> feature) {
        // The feature is added to the registry before any painter mapping. If this call throws,
        // nothing is put into PAINTERS for this name. The id is "alvidor:" followed by the
        // name. ResourceLocation rejects upper-case and other invalid characters in the path, so
        // names passed here must stay lower-case.
        SrgSafeVanilla.register(reg, new ResourceLocation("alvidor", name), feature);
        // surfBase stays null for ids with neither suffix. That null is what later skips the
        // PAINTERS step.
        String surfBase = null;
        // The longer suffix is tested first. An id ending in "_surface_cover" does not also end in
        // "_surface", so each id matches at most one branch.
        if (name.endsWith("_surface_cover")) {
            // Cutting the suffix by its own length keeps everything before it, including inner
            // underscores. Those underscores stay in the key, as enum constant names do.
            surfBase = name.substring(0, name.length() - "_surface_cover".length());
        } else if (name.endsWith("_surface")) {
            surfBase = name.substring(0, name.length() - "_surface".length());
        }
        // Both conditions must hold. A "_surface" id whose feature is not a KenshiSurfaceFeature
        // is registered but never put in PAINTERS. A KenshiSurfaceFeature registered under an id
        // without a suffix is also left out. The pattern variable ksf supplies the typed reference
        // stored in the table.
        if (feature instanceof KenshiSurfaceFeature ksf && surfBase != null) {
            // Locale.ROOT makes the upper-casing independent of the default locale, so ids
            // containing "i" map to the same names on every system. Enum.valueOf matches names
            // exactly and is case-sensitive.
            String b = surfBase.toUpperCase(Locale.ROOT);
            // The only renaming rule: the base "crater" is redirected to THE_CRATER. Any other id
            // whose base should differ from its enum constant would need a similar rule here.
            if (b.equals("CRATER")) {
                b = "THE_CRATER";
            }
            // Enum.valueOf throws IllegalArgumentException when no constant has the given name.
            // Catching it lets a suffixed id that names no biome type pass silently, after its
            // registry entry has already been made.
            try {
                KenshiBiomeType bt = KenshiBiomeType.valueOf(b);
                // PAINTERS is keyed by biome type, so the feature whose id produced a type's name
                // is the one stored for that type.
                KenshiSurfaceFeature.PAINTERS.put(bt, ksf);
            } catch (IllegalArgumentException ignored) {
                // Name doesn't match any biome type; that's fine.
            }
        }
    }

    /**
     * The private constructor stops other classes from creating instances; every member here is
     * static.
     */
    private KenshiFeatures() {}
}
