/*
 * Declares a fixed table of building blocks and registers one plain Block and one BlockItem per
 * entry through Forge deferred registers. registerBlocks walks DEFS in order, queues a block
 * supplier under each id and stores the returned RegistryObject in BLOCKS. registerItems walks the
 * same table and queues an item supplier that looks its block up in BLOCKS by the same id. BLOCKS
 * is the state the two methods share, so registerBlocks must run before any item supplier is
 * invoked; KenshiBuildingVariants also reads DEFS and BLOCKS to derive its variants.
 */
package com.alvidor.block.building;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Plain {@link Block} building materials, each with a matching block item.
 * Every block requires the correct tool to drop.
 */
public final class KenshiBuildingBlocks {

    /** id + SoundType + hardness (resistance = 2×hardness). */
    public record Def(String id, SoundType sound, float hardness) { }

    /**
     * KenshiBuildingVariants builds from this list too, so each entry added here also gains a
     * slab, a stair and, unless its id plus "_wall" is already an id in this list, a wall. Ids
     * must be unique, since a repeat would overwrite the earlier entry in BLOCKS. Each sound
     * constant here is always paired with the same hardness: 1.6, 3.5 or 2.0.
     */
    public static final List<Def> DEFS = List.of(
        new Def("kenshi_concrete",          SoundType.f_56742_,      1.6f),
        new Def("kenshi_stained_concrete",  SoundType.f_56742_,      1.6f),
        new Def("kenshi_stone_courses",     SoundType.f_56742_,      1.6f),
        new Def("kenshi_rusted_iron",       SoundType.f_56743_,      3.5f),
        new Def("kenshi_ashlar",            SoundType.f_56742_,      1.6f),
        new Def("kenshi_riveted_iron",      SoundType.f_56743_,      3.5f),
        new Def("kenshi_concrete_panel",    SoundType.f_56742_,      1.6f),
        new Def("kenshi_patina_metal",      SoundType.f_56743_,      3.5f),
        new Def("kenshi_rust_plate",        SoundType.f_56743_,      3.5f),
        new Def("kenshi_grey_brick",        SoundType.f_56742_,      1.6f),
        new Def("kenshi_pale_concrete",     SoundType.f_56742_,      1.6f),
        new Def("kenshi_iron_sheet",        SoundType.f_56743_,      3.5f),
        new Def("kenshi_smooth_concrete",   SoundType.f_56742_,      1.6f),
        new Def("kenshi_grey_wall",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_dark_wall",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_sandstone",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_sandstone_wall",    SoundType.f_56742_,      1.6f),
        new Def("kenshi_stone_tiles",       SoundType.f_56742_,      1.6f),
        new Def("kenshi_metal_plating",     SoundType.f_56743_,      3.5f),
        new Def("kenshi_diamond_plate",     SoundType.f_56743_,      3.5f),
        new Def("kenshi_corrugated_metal",  SoundType.f_56743_,      3.5f),
        new Def("kenshi_red_rust",          SoundType.f_56743_,      3.5f),
        new Def("kenshi_corroded_metal",    SoundType.f_56743_,      3.5f),
        new Def("kenshi_worn_planks",       SoundType.f_56736_,      2.0f),
        new Def("kenshi_old_timber",        SoundType.f_56736_,      2.0f),
        new Def("kenshi_board_planks",      SoundType.f_56736_,      2.0f),
        new Def("kenshi_burnt_wood",        SoundType.f_56736_,      2.0f),
        new Def("kenshi_bark",              SoundType.f_56736_,      2.0f),
        new Def("kenshi_concrete_floor",    SoundType.f_56742_,      1.6f),
        new Def("kenshi_floor_panels",      SoundType.f_56743_,      3.5f),
        new Def("kenshi_metal_floor",       SoundType.f_56743_,      3.5f),
        new Def("kenshi_rusted_floor",      SoundType.f_56743_,      3.5f),
        new Def("kenshi_stone_slats",       SoundType.f_56742_,      1.6f),
        new Def("kenshi_concrete_plates",   SoundType.f_56742_,      1.6f),
        new Def("kenshi_bunker_concrete",   SoundType.f_56742_,      1.6f),
        new Def("kenshi_dark_stone_floor",  SoundType.f_56742_,      1.6f),
        new Def("kenshi_white_stone_floor", SoundType.f_56742_,      1.6f),
        new Def("kenshi_desert_floor",      SoundType.f_56742_,      1.6f),
        new Def("kenshi_rust_sheet",        SoundType.f_56743_,      3.5f),
        new Def("kenshi_rust_corrugated",   SoundType.f_56743_,      3.5f),
        new Def("kenshi_rust_rivets",       SoundType.f_56743_,      3.5f),
        new Def("kenshi_scrap_patchwork",   SoundType.f_56743_,      3.5f),
        new Def("kenshi_rust_grate",        SoundType.f_56743_,      3.5f),
        new Def("kenshi_hub_brick",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_adobe",             SoundType.f_56742_,      1.6f),
        new Def("kenshi_plaster",           SoundType.f_56742_,      1.6f),
        new Def("kenshi_sandbags",          SoundType.f_56742_,      1.6f),
        new Def("kenshi_reed_weave",        SoundType.f_56736_,      2.0f),
        new Def("kenshi_heavy_corrosion",   SoundType.f_56743_,      3.5f),
        new Def("kenshi_damaged_concrete",  SoundType.f_56742_,      1.6f),
        new Def("kenshi_ruin_wall",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_town_wall",         SoundType.f_56742_,      1.6f),
        new Def("kenshi_boulder",           SoundType.f_56742_,      1.6f),
        new Def("kenshi_hive_wattle",       SoundType.f_56736_,      2.0f),
        new Def("kenshi_canvas_cloth",      SoundType.f_56736_,      2.0f),
        new Def("kenshi_hide_leather",      SoundType.f_56736_,      2.0f)
    );

    /**
     * Filled only by registerBlocks, keyed by Def id in DEFS order; read by registerItems and by
     * the base-block suppliers in KenshiBuildingVariants.
     */
    public static final Map<String, RegistryObject<Block>> BLOCKS = new LinkedHashMap<>();

    public static void registerBlocks(DeferredRegister<Block> reg) {
        for (Def d : DEFS) {
            // The supplier is not run here; the deferred register calls it later, and because it
            // captures d each block takes its own sound and hardness. The second argument to
            // m_60913_ is twice the hardness, so 3.5 gives 7.0 and 1.6 gives 3.2; m_60999_ is
            // applied to every entry, with no per-entry switch as in KenshiBuildingVariants.props.
            BLOCKS.put(d.id(), reg.register(d.id(),
                () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_60918_(d.sound()).m_60913_(d.hardness(), d.hardness() * 2f)
                    .m_60999_())));
        }
    }

    public static void registerItems(DeferredRegister<Item> reg) {
        for (Def d : DEFS) {
            // The BLOCKS lookup runs inside the supplier, so registerBlocks must already have
            // stored this id; otherwise get returns null and the supplier throws
            // NullPointerException. The item reuses the block id, so block and item share one
            // name.
            reg.register(d.id(), () -> new BlockItem(BLOCKS.get(d.id()).get(),
                new Item.Properties()));
        }
    }

    private KenshiBuildingBlocks() {}
}
