/*
 * Derives a slab and a stair block from every row of the building-block DEFS plus four plank
 * blocks, and also registers a separate list of decorative full blocks. defs() assembles the base
 * list once and caches it. registerBlocks fills SLABS, STAIRS and DECOR with registry handles.
 * registerItems then builds one BlockItem per handle by looking it up by id, so registerBlocks
 * must run first. Ids are the base prefix plus _slab or _stairs, so kenshi_concrete yields
 * kenshi_concrete_slab and kenshi_concrete_stairs.
 */
package com.alvidor.block.building;

import com.alvidor.block.KenshiBlocks;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Variantes des blocs de construction « à la Kenshi » : slab et escalier pour chaque bloc
 * de [KenshiBuildingBlocks] et les 4 planches de bois, plus une poignée de blocs déco
 * (métal, textiles, mosaïque, lumière…).
 *
 * Génération automatique — ajouter un bloc à [KenshiBuildingBlocks] l’inclut dans les variantes.
 */
public final class KenshiBuildingVariants {

    /** Source d’un bloc de base : préfixe d’id + bloc + son + dureté + outil requis. */
    private record VDef(String prefix, Supplier<Block> base, SoundType sound, float hardness, boolean needsTool) { }

    /** Bloc déco. */
    public record DecorDef(String id, SoundType sound, float hardness, boolean needsTool, int light) { }

    /**
     * Only kenshi_glow_panel has a light value above 0, so it is the only entry that gets a light
     * function. needsTool is false for five entries: the reed, canvas, both papers and woods, and
     * the glow panel.
     */
    public static final List<DecorDef> DECOR_DEFS = List.of(
            // métal
            new DecorDef("kenshi_hazard_stripes", SoundType.f_56743_, 3.5F, true, 0),
            new DecorDef("kenshi_vent_grille", SoundType.f_56743_, 3.5F, true, 0),
            new DecorDef("kenshi_pipe_panel", SoundType.f_56743_, 3.5F, true, 0),
            new DecorDef("kenshi_cable_panel", SoundType.f_56743_, 3.5F, true, 0),
            new DecorDef("kenshi_brass_plate", SoundType.f_56743_, 3.5F, true, 0),
            new DecorDef("kenshi_steel_girder", SoundType.f_56743_, 3.5F, true, 0),
            // désert / organique / souple
            new DecorDef("kenshi_woven_reed", SoundType.f_56740_, 0.8F, false, 0),
            new DecorDef("kenshi_canvas", SoundType.f_56745_, 0.8F, false, 0),
            new DecorDef("kenshi_stone_mosaic", SoundType.f_56742_, 1.6F, true, 0),
            // classe haute
            new DecorDef("kenshi_rice_paper", SoundType.f_56736_, 0.5F, false, 0),
            new DecorDef("kenshi_lacquered_wood", SoundType.f_56736_, 2.0F, false, 0),
            // ambiance
            new DecorDef("kenshi_glow_panel", SoundType.f_56744_, 0.5F, false, 13));

    /**
     * Each of these three maps is keyed by the full registered id with its suffix, in the order
     * defs() and DECOR_DEFS list the entries.
     */
    public static final Map<String, RegistryObject<SlabBlock>> SLABS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<StairBlock>> STAIRS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Block>> DECOR = new LinkedHashMap<>();

    /**
     * Null until the first defs() call, which fills it.
     */
    private static List<VDef> defs;

    /** Sources = les blocs de [KenshiBuildingBlocks] + les 4 planches (calculées une seule fois, à la demande). */
    private static List<VDef> defs() {
        if (defs != null) return defs;
        List<VDef> out = new ArrayList<>();
        for (KenshiBuildingBlocks.Def d : KenshiBuildingBlocks.DEFS) {
            // The base block is read from BLOCKS only when the supplier runs, so BLOCKS needs the
            // id by then. Every variant of a building block is built with needsTool true, whatever
            // its base.
            out.add(new VDef(d.id(), () -> KenshiBuildingBlocks.BLOCKS.get(d.id()).get(),
                    d.sound(), d.hardness(), true));
        }
        // Plank bases use a fixed 2.0 hardness with needsTool false, and their prefixes give ids
        // such as ashwood_slab.
        out.add(new VDef("ashwood", () -> KenshiBlocks.ASHWOOD_PLANKS.get(), SoundType.f_56736_, 2.0F, false));
        out.add(new VDef("copperwood", () -> KenshiBlocks.COPPERWOOD_PLANKS.get(), SoundType.f_56736_, 2.0F, false));
        out.add(new VDef("dustwood", () -> KenshiBlocks.DUSTWOOD_PLANKS.get(), SoundType.f_56736_, 2.0F, false));
        out.add(new VDef("ironwood", () -> KenshiBlocks.IRONWOOD_PLANKS.get(), SoundType.f_56736_, 2.0F, false));
        defs = out;
        return out;
    }

    /**
     * The second strength value is twice the hardness, so 0.8 gives 1.6. m_60999_ is added only
     * when needsTool is true.
     */
    private static BlockBehaviour.Properties props(SoundType sound, float hardness, boolean needsTool) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties
                .m_284310_().m_60918_(sound).m_60913_(hardness, hardness * 2);
        return needsTool ? p.m_60999_() : p;
    }

    public static void registerBlocks(DeferredRegister<Block> reg) {
        for (VDef d : defs()) {
            // A slab receives only properties, not its base block, so its sound and hardness come
            // straight from the VDef.
            SLABS.put(d.prefix() + "_slab", reg.register(d.prefix() + "_slab",
                    () -> new SlabBlock(props(d.sound(), d.hardness(), d.needsTool()))));
            // The base state is wrapped in a supplier, so m_49966_ on the base block is called
            // when the stair asks for it, not at registration.
            STAIRS.put(d.prefix() + "_stairs", reg.register(d.prefix() + "_stairs",
                    () -> new StairBlock(() -> d.base().get().m_49966_(),
                            props(d.sound(), d.hardness(), d.needsTool()))));
        }
        for (DecorDef d : DECOR_DEFS) {
            BlockBehaviour.Properties p = props(d.sound(), d.hardness(), d.needsTool());
            // The light function ignores the state s, so every state gets the same level, for
            // example 13 for the glow panel. A value of zero leaves the properties unchanged.
            if (d.light() > 0) p = p.m_60953_(s -> d.light());
            // p is reassigned above, so it is copied into a final local that the supplier lambda
            // can capture.
            final BlockBehaviour.Properties fp = p;
            DECOR.put(d.id(), reg.register(d.id(), () -> new Block(fp)));
        }
    }

    public static void registerItems(DeferredRegister<Item> reg) {
        for (VDef d : defs()) {
            // The key is rebuilt exactly as in registerBlocks, and a mismatch would make get
            // return null inside the supplier.
            reg.register(d.prefix() + "_slab", () -> new BlockItem(SLABS.get(d.prefix() + "_slab").get(),
                    new Item.Properties()));
            reg.register(d.prefix() + "_stairs", () -> new BlockItem(STAIRS.get(d.prefix() + "_stairs").get(),
                    new Item.Properties()));
        }
        for (DecorDef d : DECOR_DEFS) {
            // Decor items use the bare DecorDef id, with no suffix, matching the DECOR keys.
            reg.register(d.id(), () -> new BlockItem(DECOR.get(d.id()).get(), new Item.Properties()));
        }
    }

    private KenshiBuildingVariants() {
    }
}
