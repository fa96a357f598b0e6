/*
 * Collects the mod's block registrations into one DeferredRegister in the alvidor namespace, each
 * as a supplier that builds its block only when block registration runs, not when this class
 * loads. The public fields are RegistryObject handles that other code resolves with get() once
 * registration has run. Most groups start from one shared base block and differ only in a chained
 * argument, so a new variant is usually a copy with its own id and that argument changed.
 * bloodBlockFor picks one of the four splatter handles by colour, and the static block at the end
 * hands the same register to the two building classes.
 */
package com.alvidor.block;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.door.KenshiBarnDoorBlock;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.KenshiWideDoorBlock;
import com.alvidor.block.machine.OreDrillBlock;
import com.alvidor.block.machine.QuarryBlock;
import com.alvidor.block.peeler.PeelerBlock;
import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's block registry. */
public final class KenshiBlocks {
    /**
     * The private constructor blocks instantiation; all state is static. The first access to any
     * field here initializes the class, which runs every register call below, including the static
     * block at the end.
     */
    private KenshiBlocks() {}
    /**
     * Every entry below goes into the alvidor namespace. A RegistryObject resolves only after
     * this register is on the mod event bus and block registration has run, and calling get()
     * earlier throws.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "alvidor");

    /** Blood splatter: no occlusion, breaks instantly, no loot table. */
    private static BlockBehaviour.Properties bloodProps() {
        // The calls nest, so they apply from the inside out: blockPropertiesOf() starts the chain,
        // then blockPropertiesNoOcclusion, then blockPropertiesStrength with 0f and 0f, and
        // blockPropertiesNoLootTable last, each taking the Properties produced by the call inside
        // it. bloodProps() is called once inside each of the four blood suppliers, so it runs at
        // registration time.
        return SrgSafeVanilla.blockPropertiesNoLootTable(SrgSafeVanilla.blockPropertiesStrength(
                SrgSafeVanilla.blockPropertiesNoOcclusion(SrgSafeVanilla.blockPropertiesOf()), 0f, 0f));
    }

    /**
     * The four blood entries build the same BloodBlock class from the same bloodProps() chain and
     * differ only in their registry id. This plain "blood" id is the one bloodBlockFor returns for
     * RED, so the red splatter alone carries no colour suffix.
     */
    public static final RegistryObject<Block> BLOOD =
            BLOCKS.register("blood", () -> new com.alvidor.combat.blood.BloodBlock(bloodProps()));
    /**
     * Returned by bloodBlockFor for BLACK.
     */
    public static final RegistryObject<Block> BLOOD_BLACK =
            BLOCKS.register("blood_black", () -> new com.alvidor.combat.blood.BloodBlock(bloodProps()));
    /**
     * Returned by bloodBlockFor for GREEN.
     */
    public static final RegistryObject<Block> BLOOD_GREEN =
            BLOCKS.register("blood_green", () -> new com.alvidor.combat.blood.BloodBlock(bloodProps()));
    /**
     * Returned by bloodBlockFor for WHITE.
     */
    public static final RegistryObject<Block> BLOOD_WHITE =
            BLOCKS.register("blood_white", () -> new com.alvidor.combat.blood.BloodBlock(bloodProps()));

    /** The blood-splatter block matching a {@link com.alvidor.combat.blood.BloodColor}. */
    public static RegistryObject<Block> bloodBlockFor(com.alvidor.combat.blood.BloodColor color) {
        // A switch expression over an enum must cover every constant, so a colour added to
        // BloodColor without a case here stops this class from compiling, and a null color throws
        // NullPointerException. The result is a handle, not a Block, so callers still need get()
        // after registration. Example: bloodBlockFor(BloodColor.GREEN) returns BLOOD_GREEN, id
        // alvidor:blood_green.
        return switch (color) {
            case BLACK -> BLOOD_BLACK;
            case GREEN -> BLOOD_GREEN;
            case WHITE -> BLOOD_WHITE;
            // RED is the only case whose field name and id have no colour in them.
            case RED -> BLOOD;
        };
    }

    // ── Biome sands — vanilla sand properties with their own map colour ──
    /** The biome sands; the int passed to {@link net.minecraft.world.level.block.SandBlock SandBlock} is its falling-dust colour. */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> BLACK_SAND =
            BLOCKS.register("black_sand", () -> new net.minecraft.world.level.block.SandBlock(2104860,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283818_)));
    /**
     * All eight sands share the base block Blocks.f_49992_ and change only the id, the int
     * argument and the MapColor field. The handles are typed SandBlock rather than Block, so get()
     * yields a SandBlock without a cast.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> WHITE_SAND =
            BLOCKS.register("white_sand", () -> new net.minecraft.world.level.block.SandBlock(14999250,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283942_)));
    /**
     * This id is in the alvidor namespace, so it does not collide with the vanilla red sand
     * id.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> RED_SAND =
            BLOCKS.register("red_sand", () -> new net.minecraft.world.level.block.SandBlock(12211752,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283895_)));
    /**
     * The int goes straight to the SandBlock constructor, while the MapColor goes into the
     * properties chain. The two are set independently, so changing one leaves the other as it was.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> GOLDEN_SAND =
            BLOCKS.register("golden_sand", () -> new net.minecraft.world.level.block.SandBlock(12885576,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283757_)));
    /**
     * MapColor.f_283947_ is also used by GREY_DIRT and the ashwood log and planks.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> GREY_SAND =
            BLOCKS.register("grey_sand", () -> new net.minecraft.world.level.block.SandBlock(8683640,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283947_)));
    /**
     * Registry ids must be lowercase resource-location paths, so a new id with capitals or spaces
     * would be rejected when it is turned into a ResourceLocation.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> ASH_SAND =
            BLOCKS.register("ash_sand", () -> new net.minecraft.world.level.block.SandBlock(13024946,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283930_)));
    /**
     * MapColor.f_283798_ is shared with RED_DRY_DIRT; the two stay separate blocks because their
     * ids differ.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> RUST_SAND =
            BLOCKS.register("rust_sand", () -> new net.minecraft.world.level.block.SandBlock(9848360,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283798_)));
    /**
     * The same MapColor field, f_283765_, is passed to PINK_SANDSTONE below.
     */
    public static final RegistryObject<net.minecraft.world.level.block.SandBlock> PINK_SAND =
            BLOCKS.register("pink_sand", () -> new net.minecraft.world.level.block.SandBlock(15374231,
                    BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49992_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283765_)));

    // ── Biome variants ──
    public static final RegistryObject<net.minecraft.world.level.block.Block> PINK_SANDSTONE =
            BLOCKS.register("pink_sandstone", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50062_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283765_)));
    /**
     * DRY_DIRT, RED_DRY_DIRT, DUSTY_DIRT and GREY_DIRT all start from Blocks.f_50493_ and add an
     * m_60918_ call with a SoundType after the MapColor. Three of them pass SoundType.f_56739_;
     * DUSTY_DIRT alone passes f_56746_.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DRY_DIRT =
            BLOCKS.register("dry_dirt", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50493_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283762_)
                            .m_60918_(net.minecraft.world.level.block.SoundType.f_56739_)));
    /**
     * Uses the same MapColor field as RUST_SAND.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> RED_DRY_DIRT =
            BLOCKS.register("red_dry_dirt", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50493_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283798_)
                            .m_60918_(net.minecraft.world.level.block.SoundType.f_56739_)));
    /**
     * Only dirt with SoundType.f_56746_. Its MapColor, f_283761_, is also the one on the dustwood
     * log and planks.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DUSTY_DIRT =
            BLOCKS.register("dusty_dirt", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50493_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283761_)
                            .m_60918_(net.minecraft.world.level.block.SoundType.f_56746_)));
    /**
     * Shares MapColor.f_283947_ with GREY_SAND and the ashwood log and planks.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> GREY_DIRT =
            BLOCKS.register("grey_dirt", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50493_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283947_)
                            .m_60918_(net.minecraft.world.level.block.SoundType.f_56739_)));
    /**
     * Starts from a different base block, f_220864_, and has no SoundType call, unlike the dirt
     * entries above.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DARK_MUD =
            BLOCKS.register("dark_mud", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_220864_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283856_)));
    /**
     * The only entry in this group built from the mod's own DryGrassBlock class. It also has no
     * call chained after m_60926_, so it sets no MapColor of its own.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DRY_GRASS =
            BLOCKS.register("dry_grass", () -> new com.alvidor.block.DryGrassBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(
                            net.minecraft.world.level.block.Blocks.f_50034_)));

    // ── Trees — each wood is a log + planks + leaves set, named <wood>_log / _planks / _leaves ──
    public static final RegistryObject<net.minecraft.world.level.block.RotatedPillarBlock> DUSTWOOD_LOG =
            BLOCKS.register("dustwood_log", () -> new net.minecraft.world.level.block.RotatedPillarBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49999_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283761_)));
    /**
     * A wood's log and planks pass the same MapColor field, while its leaves have none. For
     * dustwood that field is f_283761_ on both.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> DUSTWOOD_PLANKS =
            BLOCKS.register("dustwood_planks", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50705_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283761_)));
    /**
     * The four leaves entries are identical apart from their id: each is a LeavesBlock built from
     * Blocks.f_50050_ with nothing chained.
     */
    public static final RegistryObject<net.minecraft.world.level.block.LeavesBlock> DUSTWOOD_LEAVES =
            BLOCKS.register("dustwood_leaves", () -> new net.minecraft.world.level.block.LeavesBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50050_)));

    /**
     * All four logs are typed RotatedPillarBlock and start from Blocks.f_49999_. Ironwood's
     * MapColor.f_283818_ is also the one on BLACK_SAND.
     */
    public static final RegistryObject<net.minecraft.world.level.block.RotatedPillarBlock> IRONWOOD_LOG =
            BLOCKS.register("ironwood_log", () -> new net.minecraft.world.level.block.RotatedPillarBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49999_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283818_)));
    /**
     * All four planks start from Blocks.f_50705_, the same base block SALE_SIGN uses.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> IRONWOOD_PLANKS =
            BLOCKS.register("ironwood_planks", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50705_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283818_)));
    /**
     * Same pattern as the other leaves; only the id differs.
     */
    public static final RegistryObject<net.minecraft.world.level.block.LeavesBlock> IRONWOOD_LEAVES =
            BLOCKS.register("ironwood_leaves", () -> new net.minecraft.world.level.block.LeavesBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50050_)));

    /**
     * Ashwood reuses MapColor.f_283947_, the field on GREY_SAND and GREY_DIRT.
     */
    public static final RegistryObject<net.minecraft.world.level.block.RotatedPillarBlock> ASHWOOD_LOG =
            BLOCKS.register("ashwood_log", () -> new net.minecraft.world.level.block.RotatedPillarBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49999_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283947_)));
    /**
     * Same MapColor field as ASHWOOD_LOG, keeping the set matched.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> ASHWOOD_PLANKS =
            BLOCKS.register("ashwood_planks", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50705_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283947_)));
    /**
     * Same pattern as the other leaves; only the id differs.
     */
    public static final RegistryObject<net.minecraft.world.level.block.LeavesBlock> ASHWOOD_LEAVES =
            BLOCKS.register("ashwood_leaves", () -> new net.minecraft.world.level.block.LeavesBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50050_)));

    /**
     * Copperwood reuses MapColor.f_283895_, the field on RED_SAND.
     */
    public static final RegistryObject<net.minecraft.world.level.block.RotatedPillarBlock> COPPERWOOD_LOG =
            BLOCKS.register("copperwood_log", () -> new net.minecraft.world.level.block.RotatedPillarBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49999_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283895_)));
    /**
     * Same MapColor field as COPPERWOOD_LOG.
     */
    public static final RegistryObject<net.minecraft.world.level.block.Block> COPPERWOOD_PLANKS =
            BLOCKS.register("copperwood_planks", () -> new net.minecraft.world.level.block.Block(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50705_)
                            .m_284180_(net.minecraft.world.level.material.MapColor.f_283895_)));
    /**
     * Same pattern as the other leaves; only the id differs.
     */
    public static final RegistryObject<net.minecraft.world.level.block.LeavesBlock> COPPERWOOD_LEAVES =
            BLOCKS.register("copperwood_leaves", () -> new net.minecraft.world.level.block.LeavesBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50050_)));

    // ── Doors ──
    public static final RegistryObject<KenshiDoorBlock> KENSHI_DOOR =
            BLOCKS.register("kenshi_door", () -> new KenshiDoorBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50154_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56736_)));
    /**
     * Uses the same base block f_50154_, m_60955_ call and SoundType.f_56736_ as KENSHI_DOOR. Only
     * the class and the id differ.
     */
    public static final RegistryObject<KenshiBarnDoorBlock> KENSHI_BARN_DOOR =
            BLOCKS.register("kenshi_barn_door", () -> new KenshiBarnDoorBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50154_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56736_)));

    // ── Wide doors — ids kenshi_door_<W>x<H> (width × height) ──
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_3X2 = BLOCKS.register("kenshi_door_3x2",
            () -> new KenshiWideDoorBlock(3, 2, "kenshi_door_3x2",
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50166_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)));
    /**
     * KenshiWideDoorBlock takes width, height, then a string that repeats the registry id.
     * Renaming one without the other leaves them unequal. Here it is 3, 3 and "kenshi_door_3x3".
     */
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_3X3 = BLOCKS.register("kenshi_door_3x3",
            () -> new KenshiWideDoorBlock(3, 3, "kenshi_door_3x3",
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50166_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)));
    /**
     * Following the <W>x<H> id pattern, kenshi_door_4x2 passes width 4 and height 2.
     */
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_4X2 = BLOCKS.register("kenshi_door_4x2",
            () -> new KenshiWideDoorBlock(4, 2, "kenshi_door_4x2",
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50166_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)));
    /**
     * All four wide doors share base block f_50166_, the m_60955_ call and SoundType.f_56743_, and
     * differ only in size and id.
     */
    public static final RegistryObject<KenshiWideDoorBlock> KENSHI_DOOR_4X3 = BLOCKS.register("kenshi_door_4x3",
            () -> new KenshiWideDoorBlock(4, 3, "kenshi_door_4x3",
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50166_)
                            .m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)));

    // ── Furniture and machines — ids med_bed / repair_bed / kenshi_cage / ballista_turret / kenshi_peeler / quarry / ore_drill ──
    public static final RegistryObject<MedBedBlock> MED_BED = BLOCKS.register("med_bed", () -> new MedBedBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50109_)
                    .m_60978_(0.6f).m_60955_()));
    /**
     * REPAIR_BED, BALLISTA_TURRET, PEELER, QUARRY and ORE_DRILL all start from Blocks.f_50075_.
     * SoundType.f_56743_ here is the same one the wide doors and LOOT_CHEST use.
     */
    public static final RegistryObject<RepairBedBlock> REPAIR_BED = BLOCKS.register("repair_bed", () -> new RepairBedBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50075_)
                    .m_60978_(1.0f).m_60955_().m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)));
    /**
     * The cage alone starts from Blocks.f_50183_. Its field is CAGE, but its id is kenshi_cage, so
     * lookups by id need the prefix.
     */
    public static final RegistryObject<CageBlock> CAGE = BLOCKS.register("kenshi_cage", () -> new CageBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50183_)
                    .m_60978_(3.0f).m_60955_()));
    /**
     * The only entry that passes two floats to m_60913_, here 6.0f and 60.0f, instead of one float
     * to m_60978_.
     */
    public static final RegistryObject<BallistaTurretBlock> BALLISTA_TURRET = BLOCKS.register("ballista_turret",
            () -> new BallistaTurretBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50075_)
                    .m_60913_(6.0f, 60.0f).m_60955_()));
    /**
     * Field PEELER maps to id kenshi_peeler; as with the cage, the field name is not the id.
     */
    public static final RegistryObject<PeelerBlock> PEELER = BLOCKS.register("kenshi_peeler", () -> new PeelerBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50075_)
                    .m_60978_(3.5f).m_60955_()));
    /**
     * Same base block as the other f_50075_ machines, with m_60978_ set to 4.0f.
     */
    public static final RegistryObject<QuarryBlock> QUARRY = BLOCKS.register("quarry", () -> new QuarryBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50075_)
                    .m_60978_(4.0f).m_60955_()));
    /**
     * Among the f_50075_ entries, the m_60978_ value is 1.0f for the repair bed, 3.5f for the
     * peeler, 4.0f for the quarry and 5.0f here.
     */
    public static final RegistryObject<OreDrillBlock> ORE_DRILL = BLOCKS.register("ore_drill", () -> new OreDrillBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50075_)
                    .m_60978_(5.0f).m_60955_()));

    // ── City-builder markers ──
    public static final RegistryObject<CityMarkerBlock> SPAWN_POINT = BLOCKS.register("spawn_point", () ->
            new CityMarkerBlock(MarkerType.SPAWN_POINT));
    /**
     * Each marker entry passes the MarkerType constant with the same name as its field, and its id
     * is that name in lowercase. The CityMarkerBlock constructor takes only the marker type, so no
     * Properties are built here.
     */
    public static final RegistryObject<CityMarkerBlock> PATROL_POINT = BLOCKS.register("patrol_point", () ->
            new CityMarkerBlock(MarkerType.PATROL_POINT));
    /**
     * Same pattern: IDLE_POINT maps to id idle_point.
     */
    public static final RegistryObject<CityMarkerBlock> IDLE_POINT = BLOCKS.register("idle_point", () ->
            new CityMarkerBlock(MarkerType.IDLE_POINT));
    /**
     * Example of the pattern: GUARD_POST passes MarkerType.GUARD_POST and registers as guard_post.
     */
    public static final RegistryObject<CityMarkerBlock> GUARD_POST = BLOCKS.register("guard_post", () ->
            new CityMarkerBlock(MarkerType.GUARD_POST));
    /**
     * Same pattern with MarkerType.SLEEP_POINT.
     */
    public static final RegistryObject<CityMarkerBlock> SLEEP_POINT = BLOCKS.register("sleep_point", () ->
            new CityMarkerBlock(MarkerType.SLEEP_POINT));
    /**
     * Same pattern with MarkerType.ZONE_CORNER.
     */
    public static final RegistryObject<CityMarkerBlock> ZONE_CORNER = BLOCKS.register("zone_corner", () ->
            new CityMarkerBlock(MarkerType.ZONE_CORNER));
    /**
     * Same pattern with MarkerType.TRADE_POINT.
     */
    public static final RegistryObject<CityMarkerBlock> TRADE_POINT = BLOCKS.register("trade_point", () ->
            new CityMarkerBlock(MarkerType.TRADE_POINT));
    /** The trader chest — unbreakable (strength -1), no occlusion, no loot table. */
    public static final RegistryObject<TraderChestBlock> TRADER_CHEST = BLOCKS.register("trader_chest", () ->
            new TraderChestBlock(SrgSafeVanilla.blockPropertiesNoLootTable(SrgSafeVanilla.blockPropertiesNoOcclusion(
                    SrgSafeVanilla.blockPropertiesStrength(SrgSafeVanilla.blockPropertiesOf(), -1f, 3_600_000f)))));
    /** The loot chest, backed by a {@link LootChestBlockEntity}; its contents drop when it is broken. */
    public static final RegistryObject<LootChestBlock> LOOT_CHEST = BLOCKS.register("loot_chest", () ->
            new LootChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.5f)
                    .m_60918_(SoundType.f_56743_).m_60955_()));

    /**
     * Built from base block f_50080_ with no chained call.
     */
    public static final RegistryObject<CityBeaconBlock> CITY_BEACON = BLOCKS.register("city_beacon", () ->
            new CityBeaconBlock(BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50080_)));

    /**
     * Starts from Blocks.f_50132_ and sets m_60978_ to 2.5f with m_60955_.
     */
    public static final RegistryObject<StandardBlock> STANDARD = BLOCKS.register("standard", () ->
            new StandardBlock(BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50132_)
                    .m_60978_(2.5f).m_60955_()));

    /**
     * Starts from Blocks.f_50705_, the same base block as the four planks.
     */
    public static final RegistryObject<SaleSignBlock> SALE_SIGN = BLOCKS.register("sale_sign", () ->
            new SaleSignBlock(BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_50705_)
                    .m_60978_(1.0f).m_60955_()));

    /** The sapper's scaffold; drops no loot table. */
    public static final RegistryObject<net.minecraft.world.level.block.Block> SAPPER_SCAFFOLD =
            BLOCKS.register("sapper_scaffold", () -> new com.alvidor.entity.ai.sapper.SapperScaffoldBlock(
                    SrgSafeVanilla.blockPropertiesNoLootTable(net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .m_60926_(net.minecraft.world.level.block.Blocks.f_220843_))));

    /** Construction blocks and their variants are registered by {@link KenshiBuildingBlocks} and
     *  {@link KenshiBuildingVariants}. */
    static {
        // Static initializers run in textual order, so this runs only after every field above has
        // been registered. The building entries go into the same BLOCKS register, so they share
        // the alvidor namespace and must not reuse any id here, since DeferredRegister rejects a
        // duplicate name.
        KenshiBuildingBlocks.registerBlocks(BLOCKS);
        // Runs second, so the KenshiBuildingBlocks entries are already in BLOCKS when
        // KenshiBuildingVariants.registerBlocks is called.
        KenshiBuildingVariants.registerBlocks(BLOCKS);
    }
}
