/*
 * Entry point of the mod, built once by the loader. The constructor binds the content registers,
 * the attribute and setup listeners, the packet channel and the game-bus handlers. Common setup
 * then gives each open-world creature a ground spawn rule. Most of them share one predicate that
 * rejects peaceful difficulty, low sky light, nearby players and settlement areas. The settlement
 * test keeps a terrain density function in two static volatile fields, shared by all calls and
 * rebuilt only when the active biome source's offset or scale changes.
 */
package com.alvidor;

import com.alvidor.entity.CannibalEntity;
import com.alvidor.entity.CannibalSkavEntity;
import com.alvidor.entity.CavalryEntity;
import com.alvidor.entity.CrossbowCavalryEntity;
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
import com.alvidor.entity.RecruitHiveEntity;
import com.alvidor.entity.RecruitHumanEntity;
import com.alvidor.entity.RecruitShekFemaleEntity;
import com.alvidor.entity.RecruitShekMaleEntity;
import com.alvidor.entity.RecruitSkEntity;
import com.alvidor.entity.RecruitSmkEntity;
import com.alvidor.entity.ScreamerEntity;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.SoldierEntity;
import com.alvidor.entity.SouthernHiveEntity;
import com.alvidor.entity.SouthernHivePrinceEntity;
import com.alvidor.entity.SouthernHiveWarriorEntity;
import com.alvidor.entity.siege.SiegeChunkKeeper;
import com.alvidor.event.ModEvents;
import com.alvidor.network.KenshiPackets;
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
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The loader creates this class because of the annotation, so the constructor below is where all
 * mod-bus wiring has to happen.
 */
@Mod(AlviDor.MOD_ID)
public class AlviDor {

    public static final String MOD_ID = "alvidor";
    /**
     * Shared facade instance. Its info and debug calls print only when verbose mode is on, so the
     * initialisation message at the end of the constructor is silent on a normal launch.
     */
    public static final KenshiLog LOGGER = KenshiLog.INSTANCE;

    public AlviDor() {
        // Lifecycle and registry events such as attribute creation and common setup are posted on
        // this mod bus, not on the global Forge bus used further down.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Binds the deferred registers before any listener is added. The entity types that the
        // attribute and spawn-rule listeners fetch with get() come from KenshiEntities.ENTITIES,
        // which is bound inside this call.
        ModRegistry.register(modBus);
        // Forge reads each listener's event type from the parameter of the referenced method, so
        // these three need no explicit event class.
        modBus.addListener(AlviDor::onEntityAttributes);
        modBus.addListener(AlviDor::onModifyAttributes);
        modBus.addListener(AlviDor::onCommonSetup);

        KenshiPackets.register();

        // Passing a class rather than an instance subscribes that class's static handler methods
        // to the game event bus.
        MinecraftForge.EVENT_BUS.register(ModEvents.class);

        LOGGER.info("[AlviDor] Initialised.");
    }

    /** Terrain density function cached for the settlement check, rebuilt when the biome source changes. */
    private static volatile KenshiTerrainDensityFunction spawnTdf;

    /** Key of the cached {@link #spawnTdf}; starts at Long.MIN_VALUE so the first call always builds one. */
    private static volatile long spawnTdfKey = Long.MIN_VALUE;

    /**
     * Surface spawn rule: never on peaceful, only under open sky (sky light at
     * least 9), at least 48 blocks from every player in the level and outside
     * settlements.
     */
    private static boolean kenshiSurfaceSpawn(EntityType<? extends Mob> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The cheapest test runs first, so spawn attempts on peaceful stop before any light,
        // player or settlement work.
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        if (level.m_45517_(LightLayer.SKY, pos) < 9) return false; // not at night / indoors
        // Keep 48 blocks (2304 blocks squared) clear of every player in this level.
        for (ServerPlayer p : level.m_6018_().m_6907_()) {
            // Squared distances are compared, so no square root is taken. Any single player inside
            // the radius vetoes the spawn, and a level with no players skips this step and goes
            // straight to the settlement test.
            if (p.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < 2304.0) return false;
        }
        // No spawns inside settlements.
        return !insideSettlement(level.m_6018_().m_7328_(), pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Madness spawn rule: never on peaceful, overworld only, needs a supporting
     * block below and two air blocks to stand in, and at least 32 blocks from
     * every player in the level.
     */
    private static boolean madnessSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Same peaceful veto as the surface rule, checked before the dimension and block lookups.
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        // Compares the level's dimension key with the overworld key, so other dimensions reject
        // Madness no matter the terrain.
        if (!level.m_6018_().m_46472_().equals(Level.f_46429_)) return false; // overworld only
        // Supporting floor and enough headroom to stand in.
        if (!level.m_8055_(pos.m_7495_()).m_60804_(level.m_6018_(), pos.m_7495_())) return false;
        // Only real air counts here. Any non-air block at foot or head height rejects the
        // position, even one a mob could walk through.
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return false;
        // ~32 m (1024 blocks squared) clear of any player.
        for (ServerPlayer p : level.m_6018_().m_6907_()) {
            // 32 blocks squared is 1024, so a player at 31 blocks blocks the spawn and one at 33
            // does not.
            if (p.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < 1024.0) return false;
        }
        // Unlike the surface rule, this rule has no sky-light test and no settlement test.
        return true;
    }

    /** True if (x,z) lies inside any named city or nearby village from
     *  {@link CitySites}, plus a 6-block margin. Only applies to continent
     *  worlds with an active {@link KenshiBiomeSource}. */
    public static boolean insideSettlement(long seed, int x, int z) {
        // Returns false at once when no biome source is active or the world is not the continents
        // kind. Every position then counts as outside a settlement, and the surface rule depends
        // only on difficulty, light and player distance.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || !KenshiBiomeComputer.isContinents()) return false;
        // The terrain density function is cached across calls, keyed by seedOffset ^ scale bits.
        long tdfKey = bs.getSeedOffset() ^ Double.doubleToLongBits(bs.getIslandScale());
        // The key mixes the seed offset with the raw bits of the island scale, so a change in
        // either one normally gives a new key. A null function covers the very first call, when
        // the stored key is still Long.MIN_VALUE.
        if (spawnTdf == null || spawnTdfKey != tdfKey) {
            spawnTdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            // The key is stored only after the new function has been assigned, so a matching key
            // is never seen alongside a missing function.
            spawnTdfKey = tdfKey;
        }
        // The field is read once into a local, so every city and village lookup in this call uses
        // the same function even if another call replaces the cached one meanwhile.
        KenshiTerrainDensityFunction tdf = spawnTdf;
        // Named cities are tested first, and the first hit returns early, so village lookups run
        // only for positions outside every city.
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            // The radius is widened by 6 blocks. Example: radius 40 gives rr 46 and a limit of
            // 2116. A point with dx 30 and dz 35 has 900 + 1225 = 2125, so it counts as outside.
            double dx = x - c.cx(), dz = z - c.cz(); double rr = c.radius() + 6;
            // The comparison is strict, so a point exactly on the widened edge is outside.
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        // Villages are looked up in the 3x3 block of 1500-block grid cells around the position.
        int gx = Math.floorDiv(x, 1500), gz = Math.floorDiv(z, 1500);
        // floorDiv keeps negative coordinates in the right cell: x = -1 maps to cell -1, not 0,
        // and x = 3100 maps to cell 2, so cells 1 to 3 are scanned. Scanning the neighbours as
        // well tests villages listed under an adjacent cell.
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++)
            for (CitySites.City c : CitySites.villagesIn(seed, gx + ox, gz + oz, tdf)) {
                double dx = x - c.cx(), dz = z - c.cz(); double rr = c.radius() + 6;
                if (dx * dx + dz * dz < rr * rr) return true;
            }
        // Reached only when no named city and no village within the nine cells contains the point.
        return false;
    }

    /**
     * enqueueWork defers the runnable so it runs on the main thread after the parallel setup
     * dispatch. The spawn placement registrations happen there, not on a worker thread.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            SiegeChunkKeeper.registerValidation();
            // Open-world spawn rules.
            SpawnPlacements.m_21754_(KenshiEntities.HUMAN.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            // Each surface creature uses the same pattern: ground placement, the world-surface
            // heightmap and kenshiSurfaceSpawn. Types that only get attributes further down
            // (M3098, the dialog test NPC and the recruit types other than hive warrior and
            // prince) get no placement entry in this method.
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
            // Madness uses its own rule and the no-leaves motion-blocking heightmap.
            SpawnPlacements.m_21754_(KenshiEntities.MADNESS.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AlviDor::madnessSpawnRules);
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
            // Both cavalry types use the ordinary surface rule, so they need the same sky light,
            // player distance and settlement clearance as foot units.
            SpawnPlacements.m_21754_(KenshiEntities.CAVALRY.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
            SpawnPlacements.m_21754_(KenshiEntities.CROSSBOW_CAVALRY.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn);
        });
    }

    /**
     * Player attributes are defined by the game itself, so an extra attribute for them must go
     * through the modification event; the creation event only accepts this mod's own types.
     */
    private static void onModifyAttributes(EntityAttributeModificationEvent event) {
        // Give players the step-height attribute.
        event.add(EntityType.f_20532_, ForgeMod.STEP_HEIGHT_ADDITION.get());
    }

    /**
     * Each custom entity type from KenshiEntities gets its built attribute set here, so any new
     * type added there needs an entry as well. Several types reuse another class's builder instead
     * of having their own.
     */
    private static void onEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(KenshiEntities.SHEK_MALE.get(),         ShekMaleEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SHEK_FEMALE.get(),       ShekFemaleEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HUMAN.get(),             HumanEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.FISHMAN.get(),           FishmanEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CANNIBAL_SKAV.get(),     CannibalSkavEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE.get(),          DeadhiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE_WARRIOR.get(),  DeadhiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.DEADHIVE_PRINCE.get(),   DeadhivePrinceEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE.get(),     SouthernHiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE_WARRIOR.get(), SouthernHiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOUTHERN_HIVE_PRINCE.get(),  SouthernHivePrinceEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CANNIBAL.get(),          CannibalEntity.createAttributes().m_22265_());
        // The skinny cannibal takes the regular cannibal's attributes, so changing
        // CannibalEntity.createAttributes affects both.
        event.put(KenshiEntities.SKINNY_CANNIBAL.get(),   CannibalEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SKELETON_KENSHI.get(),   SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.MADNESS.get(),           MadnessEntity.createAttributes().m_22265_());
        // M3098 and P4_UNIT both reuse the Kenshi skeleton builder, so they share its stats with
        // SKELETON_KENSHI.
        event.put(KenshiEntities.M3098.get(),             SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.P4_UNIT.get(),           SkeletonKenshiEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SKELETON_MK2.get(),      SkeletonMk2Entity.createAttributes().m_22265_());
        event.put(KenshiEntities.SCREAMER.get(),          ScreamerEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.SOLDIER.get(),          SoldierEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HIVE.get(),             HiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CAVALRY.get(),         CavalryEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.CROSSBOW_CAVALRY.get(), CrossbowCavalryEntity.createAttributes().m_22265_());
        // The dialog test NPC gets attributes but has no spawn placement entry in onCommonSetup.
        event.put(KenshiEntities.DIALOG_TEST_NPC.get(), DialogTestNpc.createAttributes().m_22265_());
        // Recruit entities.
        event.put(KenshiEntities.RECRUIT_SK.get(),         RecruitSkEntity.createAttributes().m_22265_());
        // The recruit types are given attributes here but are absent from the spawn placement list
        // in onCommonSetup.
        event.put(KenshiEntities.RECRUIT_SMK.get(),        RecruitSmkEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.RECRUIT_HIVE.get(),       RecruitHiveEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.RECRUIT_HUMAN.get(),      RecruitHumanEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.RECRUIT_SHEK_MALE.get(),  RecruitShekMaleEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.RECRUIT_SHEK_FEMALE.get(), RecruitShekFemaleEntity.createAttributes().m_22265_());
        // Although listed after the recruits, the hive warrior and hive prince also have surface
        // spawn rules in onCommonSetup.
        event.put(KenshiEntities.HIVE_WARRIOR.get(),       HiveWarriorEntity.createAttributes().m_22265_());
        event.put(KenshiEntities.HIVE_PRINCE.get(),       HivePrinceEntity.createAttributes().m_22265_());
    }
}
