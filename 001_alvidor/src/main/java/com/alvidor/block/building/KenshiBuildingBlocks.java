/*
 * Builds a palette of plain full blocks from the DEFS table, turning each row's id, sound and
 * hardness into one Block registration and one BlockItem under the same id. registerBlocks fills
 * BLOCKS at call time, and each item supplier later looks its block up there by id, so
 * registerBlocks must be called before the item suppliers are resolved. BLOCKS is a LinkedHashMap,
 * so it keeps DEFS order. Adding a block takes one more Def row, and the variant class then picks
 * it up as well.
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
 * Grand lot de blocs de construction « à la Kenshi » (béton, pierre, métal rouillé, bois).
 *
 * Tout est généré automatiquement à partir d’une liste [DEFS] : pour ajouter un bloc, une ligne.
 */
public final class KenshiBuildingBlocks {

    /**
     * In DEFS, rows that share a sound also share a hardness: 1.6, 3.5 or 2.0. registerBlocks
     * doubles the hardness for the second strength value.
     */
    public record Def(String id, SoundType sound, float hardness) { }

    /** Toute la palette : id de registre, son et dureté de chaque bloc. */
    public static final List<Def> DEFS = List.of(
            new Def("kenshi_concrete", SoundType.f_56742_, 1.6F),
            new Def("kenshi_stained_concrete", SoundType.f_56742_, 1.6F),
            new Def("kenshi_stone_courses", SoundType.f_56742_, 1.6F),
            new Def("kenshi_rusted_iron", SoundType.f_56743_, 3.5F),
            new Def("kenshi_ashlar", SoundType.f_56742_, 1.6F),
            new Def("kenshi_riveted_iron", SoundType.f_56743_, 3.5F),
            new Def("kenshi_concrete_panel", SoundType.f_56742_, 1.6F),
            new Def("kenshi_patina_metal", SoundType.f_56743_, 3.5F),
            new Def("kenshi_rust_plate", SoundType.f_56743_, 3.5F),
            new Def("kenshi_grey_brick", SoundType.f_56742_, 1.6F),
            new Def("kenshi_pale_concrete", SoundType.f_56742_, 1.6F),
            new Def("kenshi_iron_sheet", SoundType.f_56743_, 3.5F),
            new Def("kenshi_smooth_concrete", SoundType.f_56742_, 1.6F),
            new Def("kenshi_grey_wall", SoundType.f_56742_, 1.6F),
            new Def("kenshi_dark_wall", SoundType.f_56742_, 1.6F),
            new Def("kenshi_sandstone", SoundType.f_56742_, 1.6F),
            new Def("kenshi_sandstone_wall", SoundType.f_56742_, 1.6F),
            new Def("kenshi_stone_tiles", SoundType.f_56742_, 1.6F),
            new Def("kenshi_metal_plating", SoundType.f_56743_, 3.5F),
            new Def("kenshi_diamond_plate", SoundType.f_56743_, 3.5F),
            new Def("kenshi_corrugated_metal", SoundType.f_56743_, 3.5F),
            new Def("kenshi_red_rust", SoundType.f_56743_, 3.5F),
            new Def("kenshi_corroded_metal", SoundType.f_56743_, 3.5F),
            new Def("kenshi_worn_planks", SoundType.f_56736_, 2.0F),
            new Def("kenshi_old_timber", SoundType.f_56736_, 2.0F),
            new Def("kenshi_board_planks", SoundType.f_56736_, 2.0F),
            new Def("kenshi_burnt_wood", SoundType.f_56736_, 2.0F),
            new Def("kenshi_bark", SoundType.f_56736_, 2.0F),
            new Def("kenshi_concrete_floor", SoundType.f_56742_, 1.6F),
            new Def("kenshi_floor_panels", SoundType.f_56743_, 3.5F),
            new Def("kenshi_metal_floor", SoundType.f_56743_, 3.5F),
            new Def("kenshi_rusted_floor", SoundType.f_56743_, 3.5F),
            new Def("kenshi_stone_slats", SoundType.f_56742_, 1.6F),
            new Def("kenshi_concrete_plates", SoundType.f_56742_, 1.6F),
            new Def("kenshi_bunker_concrete", SoundType.f_56742_, 1.6F),
            new Def("kenshi_dark_stone_floor", SoundType.f_56742_, 1.6F),
            new Def("kenshi_white_stone_floor", SoundType.f_56742_, 1.6F),
            new Def("kenshi_desert_floor", SoundType.f_56742_, 1.6F));

    /**
     * Filled by registerBlocks in DEFS order. A duplicate id in DEFS would leave only the last
     * handle under that key. The values are RegistryObject handles, so get() on them only succeeds
     * once the block registry has been populated.
     */
    public static final Map<String, RegistryObject<Block>> BLOCKS = new LinkedHashMap<>();

    public static void registerBlocks(DeferredRegister<Block> reg) {
        for (Def d : DEFS) {
            // The second strength value is twice the hardness, so 3.5 becomes 7.0 and 1.6 becomes
            // 3.2. The lambda captures the loop variable d of the enhanced for, so each supplier
            // keeps its own Def. m_60999_ is applied to every block here, while the variants apply
            // it only when needsTool is set.
            BLOCKS.put(d.id(), reg.register(d.id(), () -> new Block(BlockBehaviour.Properties
                    .m_284310_()
                    .m_60918_(d.sound())
                    .m_60913_(d.hardness(), d.hardness() * 2)
                    .m_60999_())));
        }
    }

    public static void registerItems(DeferredRegister<Item> reg) {
        for (Def d : DEFS) {
            // The block is fetched inside the supplier, so the lookup waits until the item is
            // created. By then BLOCKS must already hold the id, or get returns null and the
            // chained get() throws.
            reg.register(d.id(), () -> new BlockItem(BLOCKS.get(d.id()).get(), new Item.Properties()));
        }
    }

    /**
     * Holder of static tables and methods only, so it cannot be instantiated.
     */
    private KenshiBuildingBlocks() {
    }
}
