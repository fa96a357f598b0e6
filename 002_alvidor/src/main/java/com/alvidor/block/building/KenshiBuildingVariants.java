/*
 * Derives slab, stair and optional wall blocks from each KenshiBuildingBlocks entry plus five
 * plank types, registers a separate list of decorative blocks, and gives each block a BlockItem.
 * Both register methods walk the cached defs() list and DECOR_DEFS in the same order and build ids
 * from prefix plus suffix the same way. registerBlocks fills SLABS, STAIRS, WALLS and DECOR, which
 * registerItems later reads inside its item suppliers, so blocks must be registered first. hasWall
 * is consulted by both methods, and props supplies every block's properties.
 */
package com.alvidor.block.building;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.wood.KenshiWoodBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every Kenshi building material and several plank types get a paired
 * SlabBlock + StairBlock (+ WallBlock where no wall block with that id
 * already exists). Also registers standalone decorative blocks, with the
 * glow panel emitting light level 13.
 */
public final class KenshiBuildingVariants {

    /**
     * prefix starts each variant id; base supplies the block whose state the stair receives;
     * needsTool is true for every entry taken from KenshiBuildingBlocks and false for the plank
     * types.
     */
    private record VDef(String prefix, Supplier<Block> base, SoundType sound,
                        float hardness, boolean needsTool) { }

    /**
     * light is returned for every state when above zero; zero means no light function is set.
     * These ids get no slab, stair or wall.
     */
    public record DecorDef(String id, SoundType sound, float hardness,
                           boolean needsTool, int light) { }

    public static final List<DecorDef> DECOR_DEFS = List.of(
        new DecorDef("kenshi_hazard_stripes", SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_vent_grille",    SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_pipe_panel",     SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_cable_panel",    SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_brass_plate",    SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_steel_girder",   SoundType.f_56743_,      3.5f, true,  0),
        new DecorDef("kenshi_woven_reed",     SoundType.f_56740_,      0.8f, false, 0),
        new DecorDef("kenshi_canvas",         SoundType.f_56745_,      0.8f, false, 0),
        new DecorDef("kenshi_stone_mosaic",   SoundType.f_56742_,      1.6f, true,  0),
        new DecorDef("kenshi_rice_paper",     SoundType.f_56736_,      0.5f, false, 0),
        new DecorDef("kenshi_lacquered_wood", SoundType.f_56736_,      2.0f, false, 0),
        new DecorDef("kenshi_glow_panel",     SoundType.f_56744_,      0.5f, false, 13)
    );

    /**
     * Keys are full ids such as "kenshi_adobe_slab"; registerItems looks them up with the same
     * strings, so key and registered name must stay identical.
     */
    public static final Map<String, RegistryObject<SlabBlock>>  SLABS  = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<StairBlock>> STAIRS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<WallBlock>>  WALLS  = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Block>>      DECOR  = new LinkedHashMap<>();

    private static List<VDef> defs;

    /** Built lazily and cached; base block suppliers are resolved only
     *  when the stair block is constructed. */
    private static List<VDef> defs() {
        // Later calls return this same list, so registerBlocks and registerItems iterate identical
        // entries in identical order.
        if (defs != null) return defs;
        List<VDef> out = new ArrayList<>();
        for (KenshiBuildingBlocks.Def d : KenshiBuildingBlocks.DEFS) {
            // The base supplier looks up BLOCKS only when called, so this list can be built before
            // any base block exists, but KenshiBuildingBlocks.registerBlocks must have run by
            // then.
            out.add(new VDef(d.id(), () -> KenshiBuildingBlocks.BLOCKS.get(d.id()).get(),
                d.sound(), d.hardness(), true));
        }
        // Plank bases come from other classes' registry handles and share one sound, hardness 2
        // and no tool requirement. With the 56 building entries, the list holds 61.
        out.add(new VDef("ashwood",    () -> KenshiBlocks.ASHWOOD_PLANKS.get(),    SoundType.f_56736_, 2f, false));
        out.add(new VDef("copperwood", () -> KenshiBlocks.COPPERWOOD_PLANKS.get(), SoundType.f_56736_, 2f, false));
        out.add(new VDef("dustwood",   () -> KenshiBlocks.DUSTWOOD_PLANKS.get(),   SoundType.f_56736_, 2f, false));
        out.add(new VDef("ironwood",   () -> KenshiBlocks.IRONWOOD_PLANKS.get(),   SoundType.f_56736_, 2f, false));
        out.add(new VDef("varnished",  () -> KenshiWoodBlocks.VARNISHED_PLANKS.get(), SoundType.f_56736_, 2f, false));
        defs = out;
        return out;
    }

    private static BlockBehaviour.Properties props(SoundType sound, float hardness, boolean needsTool) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_()
            .m_60918_(sound).m_60913_(hardness, hardness * 2f);
        // Example: hardness 0.8 gives 1.6 as the second argument; m_60999_ is added only when
        // needsTool is true.
        return needsTool ? p.m_60999_() : p;
    }

    public static void registerBlocks(DeferredRegister<Block> reg) {
        for (VDef d : defs()) {
            SLABS.put(d.prefix() + "_slab",
                reg.register(d.prefix() + "_slab",
                    () -> new SlabBlock(props(d.sound(), d.hardness(), d.needsTool()))));
            STAIRS.put(d.prefix() + "_stairs",
                reg.register(d.prefix() + "_stairs",
                    () -> new StairBlock(() -> d.base().get().m_49966_(),
                        props(d.sound(), d.hardness(), d.needsTool()))));
            // Example: prefix kenshi_sandstone would give kenshi_sandstone_wall, already a base
            // id, so that entry gets no wall; it is the only such clash in these tables, giving 60
            // walls for 61 entries.
            if (hasWall(d.prefix())) {
                WALLS.put(d.prefix() + "_wall",
                    reg.register(d.prefix() + "_wall",
                        () -> new WallBlock(props(d.sound(), d.hardness(), d.needsTool()))));
            }
        }
        for (DecorDef d : DECOR_DEFS) {
            BlockBehaviour.Properties p = props(d.sound(), d.hardness(), d.needsTool());
            // Only kenshi_glow_panel has a nonzero light, 13, so it alone gets a light function.
            if (d.light() > 0) p = p.m_60953_(state -> d.light());
            // Needed because p may be reassigned above and so cannot be captured by the lambda;
            // each decor entry gets its own properties built once here.
            final BlockBehaviour.Properties fp = p;
            DECOR.put(d.id(), reg.register(d.id(), () -> new Block(fp)));
        }
    }

    public static void registerItems(DeferredRegister<Item> reg) {
        for (VDef d : defs()) {
            // Ids are rebuilt with the same suffixes registerBlocks used; a missing key returns
            // null and the supplier throws.
            reg.register(d.prefix() + "_slab",
                () -> new BlockItem(SLABS.get(d.prefix() + "_slab").get(), new Item.Properties()));
            reg.register(d.prefix() + "_stairs",
                () -> new BlockItem(STAIRS.get(d.prefix() + "_stairs").get(), new Item.Properties()));
            // Same hasWall test as registerBlocks, so an item is queued exactly where a wall block
            // was.
            if (hasWall(d.prefix())) {
                reg.register(d.prefix() + "_wall",
                    () -> new BlockItem(WALLS.get(d.prefix() + "_wall").get(), new Item.Properties()));
            }
        }
        for (DecorDef d : DECOR_DEFS) {
            reg.register(d.id(),
                () -> new BlockItem(DECOR.get(d.id()).get(), new Item.Properties()));
        }
    }

    /** True when prefix + "_wall" is not already the id of a base
     *  building block, so a wall variant can be registered under it. */
    public static boolean hasWall(String prefix) {
        // Only base building ids are checked, by a linear scan of DEFS on each call.
        String id = prefix + "_wall";
        for (KenshiBuildingBlocks.Def d : KenshiBuildingBlocks.DEFS) {
            if (d.id().equals(id)) return false;
        }
        return true;
    }

    private KenshiBuildingVariants() {}
}
