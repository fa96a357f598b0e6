/*
 * Sets up the mod when Forge constructs it. It registers content, six common config files with
 * their listeners, network packets, game-bus handlers and client-only menu setup, then attaches
 * three mod-bus listeners of its own. During attribute creation it gives every custom living type
 * its attribute set, and during common setup it attaches natural-spawn placement rules to the
 * spawnable types. Those rules reject peaceful difficulty and nearby players, and for every type
 * except Madness they also reject dark spots and settlement footprints. The settlement test
 * rebuilds a cached terrain density function whenever the active biome source's seed offset or
 * island scale changes, then checks named cities and nearby villages.
 */
package com.alvidor;

import com.alvidor.client.menu.KenshiMenuEvents;
import com.alvidor.diag.prof.ProfConfig;
import com.alvidor.entity.CannibalEntity;
import com.alvidor.entity.CannibalSkavEntity;
import com.alvidor.entity.DeadhiveEntity;
import com.alvidor.entity.DeadhivePrinceEntity;
import com.alvidor.entity.DeadhiveWarriorEntity;
import com.alvidor.entity.DialogTestNpc;
import com.alvidor.entity.FishmanEntity;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HivePrinceEntity;
import com.alvidor.entity.HiveWarriorEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.MadnessEntity;
import com.alvidor.entity.ScreamerEntity;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.SoldierEntity;
import com.alvidor.entity.SouthernHiveEntity;
import com.alvidor.entity.SouthernHivePrinceEntity;
import com.alvidor.entity.SouthernHiveWarriorEntity;
import com.alvidor.event.ModEvents;
import com.alvidor.hell.HellConfig;
import com.alvidor.network.KenshiPackets;
import com.alvidor.pet.PetEntity;
import com.alvidor.pet.PetKind;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.slot.SlotMachineEntity;
import com.alvidor.trade.TradeConfig;
import com.alvidor.war.LegacyWarMigration;
import com.alvidor.war.WarConfig;
import com.alvidor.world.FrozenWorldConfig;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * AlviDor mod entry point.
 */
@Mod(AlviDor.MOD_ID)
public class AlviDor {

    /**
     * Namespace for every id this mod registers; LegacyIds also uses it to build bare-path ids and
     * to pick out this mod's missing mappings.
     */
    public static final String MOD_ID = "alvidor";

    public static final KenshiLog LOGGER = KenshiLog.INSTANCE;

    public AlviDor() {
        // The mod bus carries lifecycle and registry events, so every listener added to it below
        // has to be attached during this constructor, before those events fire.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModRegistry.register(modBus);
        // Each config spec is registered as a COMMON file and is followed at once by its onConfig
        // listener on the mod bus, so adding a config means adding both lines.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PvpConfig.SPEC, "alvidor-pvp.toml");
        modBus.addListener(PvpConfig::onConfig);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HellConfig.SPEC, "alvidor-hell.toml");
        modBus.addListener(HellConfig::onConfig);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FrozenWorldConfig.SPEC,
                "alvidor-frozen-world.toml");
        modBus.addListener(FrozenWorldConfig::onConfig);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, WarConfig.SPEC, "alvidor-war.toml");
        modBus.addListener(WarConfig::onConfig);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TradeConfig.SPEC, "alvidor-trade.toml");
        modBus.addListener(TradeConfig::onConfig);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ProfConfig.SPEC, "alvidor-prof.toml");
        modBus.addListener(ProfConfig::onConfig);
        // These three handlers are the private static methods below; addListener picks the event
        // type from each method's single parameter.
        modBus.addListener(AlviDor::onEntityAttributes);
        modBus.addListener(AlviDor::onModifyAttributes);
        modBus.addListener(AlviDor::onCommonSetup);
        KenshiPackets.register();
        // ModEvents is registered as a class, so only its static subscriber methods receive
        // game-bus events.
        MinecraftForge.EVENT_BUS.register(ModEvents.class);
        // Client menu setup runs only on a physical client, and the nested supplier keeps the
        // client class from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> KenshiMenuEvents::clientInit);
        LOGGER.info("[AlviDor] Initialised.");
    }

    // Terrain density function cached for settlement checks, rebuilt when the biome source's key changes.
    private static volatile KenshiTerrainDensityFunction spawnTdf;
    /**
     * Long.MIN_VALUE together with the null check forces a build on the first call. Both fields
     * are volatile so that a spawn check on another thread sees the rebuilt function and its key.
     */
    private static volatile long spawnTdfKey = Long.MIN_VALUE;

    /**
     * Surface spawn rule: not on peaceful, sky light of at least 9, at least 48 blocks from
     * every player, and never on a settlement/village footprint.
     */
    public static boolean kenshiSurfaceSpawn(EntityType<? extends Mob> type, ServerLevelAccessor level,
                                             MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The difficulty gate comes first because it needs no position work at all.
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        if (level.m_45517_(LightLayer.SKY, pos) < 9) return false;
        // Distances are compared squared, so 48 blocks becomes 2304: a player 30 blocks away gives
        // 900 and blocks the spawn, while one 50 blocks away gives 2500 and does not.
        for (ServerPlayer p : level.m_6018_().m_6907_())
            if (p.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < 48.0 * 48.0) return false;
        // The settlement lookup walks city and village lists, so it runs only after the light and
        // player checks pass. The level value passed first is what insideSettlement uses as its
        // world seed.
        return !insideSettlement(level.m_6018_().m_7328_(), pos.m_123341_(), pos.m_123343_());
    }

    /** Madness spawn rule: overworld only, solid block below, two air cells, at least 32 blocks from
     *  every player. Unlike {@link #kenshiSurfaceSpawn} it has no light or settlement check. */
    private static boolean madnessSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level,
                                             MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The checks are ordered so that a failing difficulty, dimension or block test returns
        // before the player loop runs.
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) return false;
        if (!level.m_8055_(pos.m_7495_()).m_60804_(level.m_6018_(), pos.m_7495_())) return false;
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return false;
        // Don't spawn close to a player.
        for (ServerPlayer p : level.m_6018_().m_6907_())
            if (p.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < 32.0 * 32.0) return false;
        return true;
    }

    /** True when the position lies within a named city or a nearby village (continents mode only). */
    public static boolean insideSettlement(long seed, int x, int z) {
        // Returns false outright when no Kenshi biome source is active or the world isn't in
        // continents mode, so settlements block no spawns in any other mode.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || !KenshiBiomeComputer.isContinents()) return false;
        // The key XORs the seed offset with the raw bits of the island scale. When that key
        // differs, the density function is rebuilt from the current pair before any city lookup
        // uses it.
        long tdfKey = bs.getSeedOffset() ^ Double.doubleToLongBits(bs.getIslandScale());
        if (spawnTdf == null || spawnTdfKey != tdfKey) {
            spawnTdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            spawnTdfKey = tdfKey;
        }
        // The volatile field is read once into a local, so both loops below use one instance even
        // if another call swaps the cache meanwhile.
        KenshiTerrainDensityFunction tdf = spawnTdf;
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            // Each footprint is widened by 6 blocks. For a city at (100, 200) with radius 40, rr
            // is 46, so (140, 200) gives 1600 < 2116 and counts as inside, while (150, 200) gives
            // 2500 and does not.
            double dx = x - c.cx(), dz = z - c.cz(), rr = c.radius() + 6.0;
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        // Villages are listed per 1500-block grid cell. floorDiv keeps negative coordinates in the
        // right cell, so x = -1 maps to gx = -1 rather than 0, x = 1499 maps to 0 and x = 1500
        // maps to 1.
        int gx = Math.floorDiv(x, 1500), gz = Math.floorDiv(z, 1500);
        // Scans the 3 by 3 block of cells around the position, so a village listed under a
        // neighbouring cell is still tested when the point lies near a cell edge.
        for (int ox = -1; ox <= 1; ox++)
            for (int oz = -1; oz <= 1; oz++)
                for (CitySites.City c : CitySites.villagesIn(seed, gx + ox, gz + oz, tdf)) {
                    double dx = x - c.cx(), dz = z - c.cz(), rr = c.radius() + 6.0;
                    if (dx * dx + dz * dz < rr * rr) return true;
                }
        // Reached only when no named city and no village in the nine cells covers the point.
        return false;
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers these registrations to the main thread instead of running them on the
        // parallel loading threads that dispatch this event.
        event.enqueueWork(() -> {
            LegacyWarMigration.registerChunkValidation();
            // Each call gives one entity type ground placement, a heightmap and a spawn predicate.
            // Types left out of this list, such as M3098, SLOT_MACHINE, DIALOG_TEST_NPC and the
            // pets, get no placement rule here.
            SpawnPlacements.m_21754_(KenshiEntities.HUMAN.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SHEK_MALE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SHEK_FEMALE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.CANNIBAL.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.CANNIBAL_SKAV.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SKINNY_CANNIBAL.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.FISHMAN.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SKELETON_KENSHI.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            // Madness uses its own rule and the MOTION_BLOCKING_NO_LEAVES heightmap.
            SpawnPlacements.m_21754_(KenshiEntities.MADNESS.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AlviDor::madnessSpawnRules);
            // SKELETON_MK2 and the types after it go back to the shared surface rule and the
            // WORLD_SURFACE heightmap.
            SpawnPlacements.m_21754_(KenshiEntities.SKELETON_MK2.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.P4_UNIT.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SCREAMER.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SOLDIER.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.HIVE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.HIVE_WARRIOR.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.HIVE_PRINCE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.DEADHIVE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.DEADHIVE_WARRIOR.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.DEADHIVE_PRINCE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SOUTHERN_HIVE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SOUTHERN_HIVE_WARRIOR.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.SOUTHERN_HIVE_PRINCE.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
        });
    }

    private static void onModifyAttributes(EntityAttributeModificationEvent event) {
        // Adds Forge's step-height attribute to the existing vanilla type f_20532_, so that type
        // can carry a value for it.
        event.add(EntityType.f_20532_, ForgeMod.STEP_HEIGHT_ADDITION.get());
    }

    private static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Every PetKind value gets a type and an attribute set built for that kind, so adding a
        // kind needs no edit here.
        for (PetKind k : PetKind.values()) event.put(KenshiEntities.petType(k), PetEntity.createAttributes(k).m_22265_());
        // Each custom living type needs an entry in this method. The event stores the finished
        // supplier built from each createAttributes result.
        event.put(KenshiEntities.SHEK_MALE.get(), ShekMaleEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SHEK_FEMALE.get(), ShekFemaleEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HUMAN.get(), HumanEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.FISHMAN.get(), FishmanEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CANNIBAL_SKAV.get(), CannibalSkavEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE.get(), DeadhiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE_WARRIOR.get(), DeadhiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE_PRINCE.get(), DeadhivePrinceEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE.get(), SouthernHiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE_WARRIOR.get(), SouthernHiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE_PRINCE.get(), SouthernHivePrinceEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CANNIBAL.get(), CannibalEntity.createAttributes().m_22265_());
        // SKINNY_CANNIBAL shares CannibalEntity's attributes, so changing those changes both
        // types.
        event.put(KenshiEntities.SKINNY_CANNIBAL.get(), CannibalEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SKELETON_KENSHI.get(), SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.MADNESS.get(), MadnessEntity.createAttributes().m_22265_());
        // M3098 and P4 reuse the SkeletonKenshiEntity attributes.
        event.put(KenshiEntities.M3098.get(), SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.P4_UNIT.get(), SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SKELETON_MK2.get(), SkeletonMk2Entity.createAttributes().m_22265_());
        event.put(KenshiEntities.SLOT_MACHINE.get(), SlotMachineEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SCREAMER.get(), ScreamerEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOLDIER.get(), SoldierEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HIVE.get(), HiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DIALOG_TEST_NPC.get(), DialogTestNpc.createAttributes().m_22265_());
        event.put(KenshiEntities.HIVE_WARRIOR.get(), HiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HIVE_PRINCE.get(), HivePrinceEntity.createAttributes().m_22265_());
    }
}
