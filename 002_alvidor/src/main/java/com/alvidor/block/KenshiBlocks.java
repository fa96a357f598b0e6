/*
 * Declares the mod's block registrations in the alvidor namespace through one shared
 * DeferredRegister. Single blocks are plain static fields. The turret, power, siege engine,
 * station, storage, crop and prop families are built by loops that register one entry per constant
 * they iterate and expose the results as read-only EnumMaps keyed by that constant. Class
 * initialisation runs the field initialisers top to bottom, then the static block, which hands the
 * same register to three other classes so their blocks join it. Only suppliers are stored during
 * that pass; the accessor methods call get() and so belong after the registry is filled.
 */
package com.alvidor.block;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.door.KenshiBarnDoorBlock;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.KenshiWideDoorBlock;
import com.alvidor.block.peeler.PeelerBlock;
import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretType;
import com.alvidor.entity.ai.sapper.SapperScaffoldBlock;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.production.KCrop;
import com.alvidor.production.KenshiCropBlock;
import com.alvidor.production.PropBlock;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationType;
import com.alvidor.production.StorageBlock;
import com.alvidor.production.StorageType;
import com.alvidor.trade.TradeChestBlock;
import com.alvidor.wood.KenshiWoodBlocks;
import com.alvidor.worldgen.SrgSafeVanilla;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static fields initialise in textual order, so BLOCKS must stay above every field that registers
 * through it; a registration placed before it would read a null register and fail class
 * initialisation. The same order rule governs HARPOON_AUTOTURRET, which reads TURRETS.
 */
public final class KenshiBlocks {

    /**
     * Suppliers passed to this register run later, when the block registry is populated, not when
     * these fields initialise. Calling get() on any of these objects before then fails. Every id
     * here and in the static block below shares the "alvidor" namespace. Registering the same
     * id twice throws at registration time.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "alvidor");

    // ---- Sands (falling blocks with their dust colors) ----
    public static final RegistryObject<SandBlock> BLACK_SAND = BLOCKS.register("black_sand",
            () -> new SandBlock(0x201E1C, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283818_)));
    /**
     * The eight sand entries share one base block in the properties chain and differ only in id,
     * the leading integer and the MapColor. Adding a sand means copying that shape and picking
     * those three values.
     */
    public static final RegistryObject<SandBlock> WHITE_SAND = BLOCKS.register("white_sand",
            () -> new SandBlock(0xE4DED2, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283942_)));
    public static final RegistryObject<SandBlock> RED_SAND = BLOCKS.register("red_sand",
            () -> new SandBlock(0xBA5628, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283895_)));
    public static final RegistryObject<SandBlock> GOLDEN_SAND = BLOCKS.register("golden_sand",
            () -> new SandBlock(0xC49E48, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283757_)));
    public static final RegistryObject<SandBlock> GREY_SAND = BLOCKS.register("grey_sand",
            () -> new SandBlock(0x848078, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283947_)));
    public static final RegistryObject<SandBlock> ASH_SAND = BLOCKS.register("ash_sand",
            () -> new SandBlock(0xC6BEB2, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283930_)));
    public static final RegistryObject<SandBlock> RUST_SAND = BLOCKS.register("rust_sand",
            () -> new SandBlock(0x964628, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283798_)));
    public static final RegistryObject<SandBlock> PINK_SAND = BLOCKS.register("pink_sand",
            () -> new SandBlock(0xEA9797, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_).m_284180_(MapColor.f_283765_)));
    /**
     * Unlike the sands this is a plain Block, so it does not fall. It reuses PINK_SAND's MapColor
     * constant, so both show the same map colour.
     */
    public static final RegistryObject<Block> PINK_SANDSTONE = BLOCKS.register("pink_sandstone", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50062_).m_284180_(MapColor.f_283765_)));

    // ---- Soils ----
    public static final RegistryObject<Block> DRY_DIRT = BLOCKS.register("dry_dirt", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50493_).m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56739_)));
    /**
     * All four dirts copy the same base block and differ in MapColor and SoundType. DUSTY_DIRT is
     * the only one given a different SoundType constant.
     */
    public static final RegistryObject<Block> RED_DRY_DIRT = BLOCKS.register("red_dry_dirt", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50493_).m_284180_(MapColor.f_283798_).m_60918_(SoundType.f_56739_)));
    public static final RegistryObject<Block> DUSTY_DIRT = BLOCKS.register("dusty_dirt", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50493_).m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56746_)));
    public static final RegistryObject<Block> GREY_DIRT = BLOCKS.register("grey_dirt", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_50493_).m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56739_)));
    /**
     * No SoundType override is applied, so this block keeps whatever sound its base block's
     * properties carry.
     */
    public static final RegistryObject<Block> DARK_MUD = BLOCKS.register("dark_mud", () -> new Block(
            BlockBehaviour.Properties.m_60926_(Blocks.f_220864_).m_284180_(MapColor.f_283856_)));

    // ---- Grasses / woods ----
    public static final RegistryObject<Block> DRY_GRASS = BLOCKS.register("dry_grass",
            () -> new DryGrassBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50034_)));

    /**
     * Each wood below is a log, planks and leaves triple. Log and planks share one MapColor per
     * wood, for example the ironwood pair both use the same constant as BLACK_SAND. Leaves get no
     * MapColor override.
     */
    public static final RegistryObject<RotatedPillarBlock> DUSTWOOD_LOG = BLOCKS.register("dustwood_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_).m_284180_(MapColor.f_283761_)));
    public static final RegistryObject<Block> DUSTWOOD_PLANKS = BLOCKS.register("dustwood_planks",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_284180_(MapColor.f_283761_)));
    public static final RegistryObject<LeavesBlock> DUSTWOOD_LEAVES = BLOCKS.register("dustwood_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)));

    public static final RegistryObject<RotatedPillarBlock> IRONWOOD_LOG = BLOCKS.register("ironwood_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_).m_284180_(MapColor.f_283818_)));
    public static final RegistryObject<Block> IRONWOOD_PLANKS = BLOCKS.register("ironwood_planks",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_284180_(MapColor.f_283818_)));
    public static final RegistryObject<LeavesBlock> IRONWOOD_LEAVES = BLOCKS.register("ironwood_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)));

    public static final RegistryObject<RotatedPillarBlock> ASHWOOD_LOG = BLOCKS.register("ashwood_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_).m_284180_(MapColor.f_283947_)));
    public static final RegistryObject<Block> ASHWOOD_PLANKS = BLOCKS.register("ashwood_planks",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_284180_(MapColor.f_283947_)));
    public static final RegistryObject<LeavesBlock> ASHWOOD_LEAVES = BLOCKS.register("ashwood_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)));

    public static final RegistryObject<RotatedPillarBlock> COPPERWOOD_LOG = BLOCKS.register("copperwood_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_).m_284180_(MapColor.f_283895_)));
    public static final RegistryObject<Block> COPPERWOOD_PLANKS = BLOCKS.register("copperwood_planks",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_284180_(MapColor.f_283895_)));
    public static final RegistryObject<LeavesBlock> COPPERWOOD_LEAVES = BLOCKS.register("copperwood_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)));

    // ---- Doors ----
    public static final RegistryObject<KenshiDoorBlock> KENSHI_DOOR = BLOCKS.register("kenshi_door",
            () -> new KenshiDoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50154_)
                    .m_60955_()
                    .m_60918_(SoundType.f_56736_)));

    /**
     * Same properties chain as KENSHI_DOOR; only the block class differs, so behaviour differences
     * live in KenshiBarnDoorBlock.
     */
    public static final RegistryObject<KenshiBarnDoorBlock> KENSHI_BARN_DOOR = BLOCKS.register("kenshi_barn_door",
            () -> new KenshiBarnDoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50154_)
                    .m_60955_()
                    .m_60918_(SoundType.f_56736_)));

    // ---- Wide Kenshi doors (width x height) ----
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_3X2 = BLOCKS.register("kenshi_door_3x2",
            () -> new KenshiWideDoorBlock(3, 2, "kenshi_door_3x2",
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50166_).m_60955_().m_60918_(SoundType.f_56743_)));
    /**
     * All four wide doors share one properties chain and differ in the two integers and the id
     * string. That string appears twice, as registry id and as constructor argument; the existing
     * entries keep both equal, for example "kenshi_door_4x3" with 4 then 3.
     */
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_3X3 = BLOCKS.register("kenshi_door_3x3",
            () -> new KenshiWideDoorBlock(3, 3, "kenshi_door_3x3",
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50166_).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_4X2 = BLOCKS.register("kenshi_door_4x2",
            () -> new KenshiWideDoorBlock(4, 2, "kenshi_door_4x2",
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50166_).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_4X3 = BLOCKS.register("kenshi_door_4x3",
            () -> new KenshiWideDoorBlock(4, 3, "kenshi_door_4x3",
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50166_).m_60955_().m_60918_(SoundType.f_56743_)));

    // ---- Beds / medbeds ----
    public static final RegistryObject<MedBedBlock> MED_BED = BLOCKS.register("med_bed",
            () -> new MedBedBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50109_).m_60978_(0.6F).m_60955_()));

    /**
     * Differs from MED_BED in base block, uses 1.0F where MED_BED uses 0.6F, and sets its own
     * SoundType.
     */
    public static final RegistryObject<RepairBedBlock> REPAIR_BED = BLOCKS.register("repair_bed",
            () -> new RepairBedBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60978_(1.0F)
                    .m_60955_().m_60918_(SoundType.f_56743_)));

    // ---- Gameplay utility ----
    public static final RegistryObject<TradeChestBlock> TRADE_CHEST = BLOCKS.register("trade_chest",
            TradeChestBlock::new);

    /**
     * Registers one restraint block of the given kind. It starts from a fresh properties chain
     * rather than copying a block, with a fixed MapColor and 3.0F, so only the id, kind and sound
     * vary per call. The id must be unused in BLOCKS.
     */
    private static RegistryObject<CageBlock> cage(String id, CageBlock.Kind kind, SoundType sound) {
        return BLOCKS.register(id, () -> new CageBlock(kind, BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_).m_60978_(3.0F).m_60918_(sound).m_60955_()));
    }

    /**
     * Built inline, not through cage(), because it uses the CageBlock constructor without a Kind
     * and a different MapColor. Routing it through the helper would change both.
     */
    public static final RegistryObject<CageBlock> CAGE = BLOCKS.register("kenshi_cage",
            () -> new CageBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(3.0F)
                    .m_60918_(SoundType.f_56743_).m_60955_()));
    /**
     * The four kinded restraints all pass the same SoundType, so they sound alike and differ only
     * in kind and id.
     */
    public static final RegistryObject<CageBlock> CAGE_SPIKED = cage("kenshi_cage_spiked", CageBlock.Kind.SPIKED, SoundType.f_56736_);
    public static final RegistryObject<CageBlock> CAGE_CANNIBAL = cage("kenshi_cage_cannibal", CageBlock.Kind.CANNIBAL, SoundType.f_56736_);
    public static final RegistryObject<CageBlock> PRISONER_POLE = cage("prisoner_pole", CageBlock.Kind.POLE, SoundType.f_56736_);
    public static final RegistryObject<CageBlock> PRISONER_STOCKS = cage("prisoner_stocks", CageBlock.Kind.STOCKS, SoundType.f_56736_);

    /** All cage and restraint blocks. */
    public static List<RegistryObject<CageBlock>> cages() {
        // Builds a new immutable list on each call holding the RegistryObjects themselves, not
        // blocks. It does not call get(), so it works before the registry is populated.
        return List.of(CAGE, CAGE_SPIKED, CAGE_CANNIBAL, PRISONER_POLE, PRISONER_STOCKS);
    }

    // ---- Defense / automation / city planning ----
    public static final Map<TurretType, RegistryObject<TurretBlock>> TURRETS = registerTurrets();
    /**
     * Loops over every TurretType, so each constant gets exactly one entry and turret() never
     * finds a missing key. Each t.id must be unique within the whole register: a type whose id
     * equalled "power_frame" would collide with MULTIBLOCK_FRAME.
     */
    private static Map<TurretType, RegistryObject<TurretBlock>> registerTurrets() {
        EnumMap<TurretType, RegistryObject<TurretBlock>> map = new EnumMap<>(TurretType.class);
        for (TurretType t : TurretType.values()) {
            // The loop variable is effectively final, so each supplier captures its own constant
            // even though the supplier runs later. The light lambda ignores the state: a type with
            // light true yields 13 in every state, others 0.
            map.put(t, BLOCKS.register(t.id, () -> new TurretBlock(t,
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60913_(6.0F, 60.0F)
                            .m_60955_().m_60953_(s -> t.light ? 13 : 0))));
        }
        // The unmodifiable view stops callers adding or replacing entries after class
        // initialisation. The EnumMap keeps iteration in enum declaration order.
        return Collections.unmodifiableMap(map);
    }
    /**
     * A null argument makes the EnumMap lookup return null, and the following get() then throws
     * NullPointerException.
     */
    public static TurretBlock turret(TurretType t) { return TURRETS.get(t).get(); }

    // Types without a lit cell emit their light only while powered.
    public static final Map<PowerType, RegistryObject<PowerBlock>> POWER = registerPower();
    private static Map<PowerType, RegistryObject<PowerBlock>> registerPower() {
        EnumMap<PowerType, RegistryObject<PowerBlock>> map = new EnumMap<>(PowerType.class);
        for (PowerType t : PowerType.values()) {
            // The light lambda reads POWERED from the state. It returns t.light only when litCell
            // is 0 and POWERED is true. A type with nonzero litCell gets 0 from this function in
            // every state, and an unpowered type with litCell 0 also gets 0.
            map.put(t, BLOCKS.register(t.id, () -> new PowerBlock(t,
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60913_(4.0F, 30.0F)
                            .m_60955_().m_60953_(s -> (t.litCell == 0
                                    && s.m_61143_(PowerBlock.POWERED)) ? t.light : 0))));
        }
        // Every PowerType constant is registered, so lookups by any non-null type find an entry.
        return Collections.unmodifiableMap(map);
    }

    /** Multiblock frame; emits light while lit. */
    public static final RegistryObject<MultiblockFrameBlock> MULTIBLOCK_FRAME = BLOCKS.register("power_frame",
            () -> new MultiblockFrameBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_)
                    .m_60913_(4.0F, 30.0F).m_60955_().m_222994_()
                    .m_60953_(s -> s.m_61143_(MultiblockFrameBlock.LIT) ? 15 : 0)));
    /**
     * Unlike the other families, this map covers only the three tiers listed in the loop, not
     * CatapultTier.values().
     */
    public static final Map<CatapultTier, RegistryObject<SiegeEngineBlock>> SIEGE_ENGINES = registerSiegeEngines();
    private static Map<CatapultTier, RegistryObject<SiegeEngineBlock>> registerSiegeEngines() {
        EnumMap<CatapultTier, RegistryObject<SiegeEngineBlock>> map = new EnumMap<>(CatapultTier.class);
        for (CatapultTier t : new CatapultTier[]{CatapultTier.LIGHT, CatapultTier.MEDIUM, CatapultTier.HEAVY}) {
            // The switch maps tiers to ids: MEDIUM gives "catapult_medium", HEAVY gives
            // "catapult_heavy", and LIGHT falls to default, giving "catapult". A new tier added to
            // the array would also get "catapult" unless given a case, and that would collide with
            // LIGHT's id.
            final String id = switch (t) { case MEDIUM -> "catapult_medium"; case HEAVY -> "catapult_heavy"; default -> "catapult"; };
            map.put(t, BLOCKS.register(id, () -> new SiegeEngineBlock(t,
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60913_(5.0F, 10.0F).m_60955_())));
        }
        return Collections.unmodifiableMap(map);
    }
    /**
     * Only LIGHT, MEDIUM and HEAVY have entries. For any other key the lookup returns null and the
     * get() call throws.
     */
    public static SiegeEngineBlock siegeEngine(CatapultTier t) { return SIEGE_ENGINES.get(t).get(); }

    // ---- Production buildings: work stations + storage containers ----
    public static final Map<StationType, RegistryObject<StationBlock>> STATIONS = registerStations();
    /**
     * One StationBlock per StationType constant, all with identical properties; differences come
     * from the type passed to the constructor.
     */
    private static Map<StationType, RegistryObject<StationBlock>> registerStations() {
        EnumMap<StationType, RegistryObject<StationBlock>> map = new EnumMap<>(StationType.class);
        for (StationType t : StationType.values()) {
            // The supplier captures t, so the StationBlock is built with its own type when the
            // registry fills, not during this loop.
            map.put(t, BLOCKS.register(t.id, () -> new StationBlock(t, BlockBehaviour.Properties.m_60926_(Blocks.f_50075_)
                    .m_60913_(3.5F, 12.0F).m_60955_())));
        }
        return Collections.unmodifiableMap(map);
    }
    public static final Map<StorageType, RegistryObject<StorageBlock>> STORAGES = registerStorages();
    /**
     * Storage blocks all share the same two numbers. They differ only in the copied base block,
     * chosen per type on the next lines.
     */
    private static Map<StorageType, RegistryObject<StorageBlock>> registerStorages() {
        EnumMap<StorageType, RegistryObject<StorageBlock>> map = new EnumMap<>(StorageType.class);
        for (StorageType t : StorageType.values()) {
            // METAL_CHEST and STRONGBOX copy one base block; every other StorageType copies
            // f_50705_, the same base the planks use.
            map.put(t, BLOCKS.register(t.id, () -> new StorageBlock(t, BlockBehaviour.Properties
                    .m_60926_(t == StorageType.METAL_CHEST || t == StorageType.STRONGBOX ? Blocks.f_50075_ : Blocks.f_50705_)
                    .m_60913_(2.5F, 6.0F).m_60955_())));
        }
        return Collections.unmodifiableMap(map);
    }

    // ---- Crops ----
    public static final Map<KCrop, RegistryObject<KenshiCropBlock>> CROPS = registerCrops();
    /**
     * The registry id comes from blockId() rather than a field. Construction goes through
     * KenshiCropBlock.create, so the block subclass chosen per crop is decided there.
     */
    private static Map<KCrop, RegistryObject<KenshiCropBlock>> registerCrops() {
        EnumMap<KCrop, RegistryObject<KenshiCropBlock>> map = new EnumMap<>(KCrop.class);
        for (KCrop c : KCrop.values()) {
            // Every crop copies the same base block, so crop-specific differences come only from
            // the KCrop passed to create.
            map.put(c, BLOCKS.register(c.blockId(), () -> KenshiCropBlock.create(c, BlockBehaviour.Properties.m_60926_(Blocks.f_50092_))));
        }
        return Collections.unmodifiableMap(map);
    }

    // ---- Environment props and barriers ----
    public static final Map<PropBlock.Type, RegistryObject<PropBlock>> PROPS = registerProps();
    /**
     * Props use the t.id() accessor, unlike the other enums' id field. CONCRETE_BARRIER is the
     * only type copying a different base block; all others copy f_50705_.
     */
    private static Map<PropBlock.Type, RegistryObject<PropBlock>> registerProps() {
        EnumMap<PropBlock.Type, RegistryObject<PropBlock>> map = new EnumMap<>(PropBlock.Type.class);
        for (PropBlock.Type t : PropBlock.Type.values()) {
            map.put(t, BLOCKS.register(t.id(), () -> new PropBlock(t, BlockBehaviour.Properties
                    .m_60926_(t == PropBlock.Type.CONCRETE_BARRIER ? Blocks.f_50069_ : Blocks.f_50705_)
                    .m_60913_(2.0F, 6.0F).m_60955_())));
        }
        // Every PropBlock.Type constant gets an entry, in enum declaration order.
        return Collections.unmodifiableMap(map);
    }
    /**
     * Shares MultiblockFrameBlock with MULTIBLOCK_FRAME but adds no light function and copies the
     * planks base. It therefore gets none of that frame's light-while-lit behaviour from here.
     */
    public static final RegistryObject<MultiblockFrameBlock> SIEGE_ENGINE_FRAME = BLOCKS.register("siege_engine_frame",
            () -> new MultiblockFrameBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_)
                    .m_60913_(5.0F, 10.0F).m_60955_().m_222994_()));
    public static final RegistryObject<TurretBlock> HARPOON_AUTOTURRET = TURRETS.get(TurretType.HARPOON_AUTO);
    /**
     * Copies the same base block as the turrets and power blocks, with a 3.5F value and no sound
     * override.
     */
    public static final RegistryObject<PeelerBlock> PEELER = BLOCKS.register("kenshi_peeler",
            () -> new PeelerBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60978_(3.5F).m_60955_()));

    /**
     * Each marker passes only its MarkerType; no properties chain is built here. Every id matches
     * the enum constant's name in lower case, for example PATROL_POINT registers as
     * "patrol_point".
     */
    public static final RegistryObject<CityMarkerBlock> SPAWN_POINT = BLOCKS.register("spawn_point",
            () -> new CityMarkerBlock(MarkerType.SPAWN_POINT));
    public static final RegistryObject<CityMarkerBlock> PATROL_POINT = BLOCKS.register("patrol_point",
            () -> new CityMarkerBlock(MarkerType.PATROL_POINT));
    public static final RegistryObject<CityMarkerBlock> IDLE_POINT = BLOCKS.register("idle_point",
            () -> new CityMarkerBlock(MarkerType.IDLE_POINT));
    public static final RegistryObject<CityMarkerBlock> GUARD_POST = BLOCKS.register("guard_post",
            () -> new CityMarkerBlock(MarkerType.GUARD_POST));
    public static final RegistryObject<CityMarkerBlock> SLEEP_POINT = BLOCKS.register("sleep_point",
            () -> new CityMarkerBlock(MarkerType.SLEEP_POINT));
    public static final RegistryObject<CityMarkerBlock> ZONE_CORNER = BLOCKS.register("zone_corner",
            () -> new CityMarkerBlock(MarkerType.ZONE_CORNER));
    public static final RegistryObject<CityMarkerBlock> TRADE_POINT = BLOCKS.register("trade_point",
            () -> new CityMarkerBlock(MarkerType.TRADE_POINT));
    /**
     * Unlike the markers, the beacon gets its properties from this file, copied from a base block
     * with no overrides.
     */
    public static final RegistryObject<CityBeaconBlock> CITY_BEACON = BLOCKS.register("city_beacon",
            () -> new CityBeaconBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50080_)));

    // ---- House standards ----
    public static final RegistryObject<StandardBlock> STANDARD = BLOCKS.register("standard",
            () -> new StandardBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50132_).m_60978_(2.5F).m_60955_()));
    /**
     * Copies the planks base block with 1.0F and m_60955_, the same trailing call most
     * custom-shaped blocks in this file use.
     */
    public static final RegistryObject<SaleSignBlock> SALE_SIGN = BLOCKS.register("sale_sign",
            () -> new SaleSignBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50705_).m_60978_(1.0F).m_60955_()));

    // ---- Sapper scaffold (drops nothing) ----
    public static final RegistryObject<Block> SAPPER_SCAFFOLD = BLOCKS.register("sapper_scaffold",
            () -> new SapperScaffoldBlock(SrgSafeVanilla.blockPropertiesNoLootTable(BlockBehaviour.Properties.m_60926_(Blocks.f_220843_))));

    // Building, wood and variant blocks share this register.
    static {
        // These three calls run once, after every static field above has been initialised, and add
        // their blocks to this same register. Any id they register must not repeat one used above
        // or in each other.
        KenshiBuildingBlocks.registerBlocks(BLOCKS);
        // Runs after the building blocks and before the building variants, so the register
        // receives them in that order.
        KenshiWoodBlocks.registerBlocks(BLOCKS);
        // Receives the same register instance, so its entries are created by the same supplier
        // pass when the registry fills.
        KenshiBuildingVariants.registerBlocks(BLOCKS);
    }

    /**
     * The private constructor prevents instances. All access goes through the static fields and
     * methods, and class loading triggers the whole registration pass.
     */
    private KenshiBlocks() {
    }
}
