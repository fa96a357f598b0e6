/*
 * Registers the mod's one creative tab through a deferred register and fills it with the mod's
 * items and blocks when the tab's contents are built. Nothing here is read at class load: TABS
 * holds a supplier that builds the tab, and the tab's display callback calls get() on the item and
 * block holders later on. Building blocks come from the KenshiBuildingBlocks map, and
 * acceptVariants looks up an optional slab and stairs for each prefix in the
 * KenshiBuildingVariants maps. Each item shows in the tab in the order of these calls.
 */
package com.alvidor.item;

import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the mod's single creative tab. TABS must be registered on the mod event bus, or
 * ALVIDOR_TAB never resolves.
 */
public final class KenshiCreativeTab {

    /**
     * Only static registry holders live here, so the class is never instantiated.
     */
    private KenshiCreativeTab() {}

    /**
     * The namespace must match the mod id. Together with the name below, the tab's id becomes
     * "alvidor:alvidor".
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "alvidor");

    /**
     * The builder supplier runs when TABS fires its registration, and the display callback runs
     * after that, each time the tab's contents are built. Every holder it reads must be registered
     * by then, because get() on a RegistryObject with no value throws and the tab's contents would
     * not be built.
     */
    public static final RegistryObject<CreativeModeTab> ALVIDOR_TAB = TABS.register("alvidor",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.alvidor"))
                    .m_257737_(() -> new ItemStack((ItemLike) KenshiItems.SKELETON_KENSHI_SPAWN_EGG.get()))
                    .m_257501_((params, output) -> {
                        // Spawn eggs
                        output.m_246326_((ItemLike) KenshiItems.SHEK_MALE_SPAWN_EGG.get());
                        // The casts only narrow each holder's value to the ItemLike parameter; an
                        // Item and a Block are both accepted, and a block enters the tab as its
                        // item form.
                        output.m_246326_((ItemLike) KenshiItems.SHEK_FEMALE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.HUMAN_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.CANNIBAL_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.FISHMAN_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.CANNIBAL_SKAV_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.DEADHIVE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.DEADHIVE_WARRIOR_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.DEADHIVE_PRINCE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SOUTHERN_HIVE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SOUTHERN_HIVE_WARRIOR_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SOUTHERN_HIVE_PRINCE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SKELETON_KENSHI_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SKELETON_MK2_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SCREAMER_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.SOLDIER_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_WARRIOR_SPAWN_EGG.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_PRINCE_SPAWN_EGG.get());

                        // Items
                        output.m_246326_((ItemLike) KenshiItems.KAT.get());
                        output.m_246326_((ItemLike) KenshiItems.KAT_POUCH.get());
                        // Weapons are read from a map, so their order in the tab is that map's
                        // iteration order. Adding a weapon to KENSHI_WEAPONS puts it here without
                        // touching this file.
                        for (RegistryObject<KenshiSwordItem> ro : KenshiItems.KENSHI_WEAPONS.values())
                            output.m_246326_((ItemLike) ro.get());
                        output.m_246326_((ItemLike) KenshiItems.BASIC_FIRST_AID_KIT.get());
                        output.m_246326_((ItemLike) KenshiItems.STANDARD_FIRST_AID_KIT.get());
                        output.m_246326_((ItemLike) KenshiItems.ADVANCED_FIRST_AID_KIT.get());
                        output.m_246326_((ItemLike) KenshiItems.SPLINT_KIT.get());
                        output.m_246326_((ItemLike) KenshiItems.ADVANCED_SPLINT_KIT.get());
                        output.m_246326_((ItemLike) KenshiItems.REPAIR_KIT.get());
                        // The limb entries follow one pattern per kind: right arm, left arm, right
                        // leg, left leg. A limb registered elsewhere shows in the tab only once it
                        // is listed here too.
                        output.m_246326_((ItemLike) KenshiItems.SK_RIGHT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SK_LEFT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SK_RIGHT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.SK_LEFT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.SMK_RIGHT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SMK_LEFT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SMK_RIGHT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.SMK_LEFT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_RIGHT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_LEFT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_RIGHT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.HIVE_LEFT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.HUMAN_RIGHT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.HUMAN_LEFT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.HUMAN_RIGHT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.HUMAN_LEFT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.SHEK_RIGHT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SHEK_LEFT_ARM.get());
                        output.m_246326_((ItemLike) KenshiItems.SHEK_RIGHT_LEG.get());
                        output.m_246326_((ItemLike) KenshiItems.SHEK_LEFT_LEG.get());

                        // Terrain, doors, tools and workstations
                        output.m_246326_((ItemLike) KenshiItems.DUSTWOOD_LOG.get());
                        output.m_246326_((ItemLike) KenshiItems.DUSTWOOD_PLANKS.get());
                        output.m_246326_((ItemLike) KenshiItems.DUSTWOOD_LEAVES.get());
                        output.m_246326_((ItemLike) KenshiItems.IRONWOOD_LOG.get());
                        output.m_246326_((ItemLike) KenshiItems.IRONWOOD_PLANKS.get());
                        output.m_246326_((ItemLike) KenshiItems.IRONWOOD_LEAVES.get());
                        output.m_246326_((ItemLike) KenshiItems.ASHWOOD_LOG.get());
                        output.m_246326_((ItemLike) KenshiItems.ASHWOOD_PLANKS.get());
                        output.m_246326_((ItemLike) KenshiItems.ASHWOOD_LEAVES.get());
                        output.m_246326_((ItemLike) KenshiItems.COPPERWOOD_LOG.get());
                        output.m_246326_((ItemLike) KenshiItems.COPPERWOOD_PLANKS.get());
                        output.m_246326_((ItemLike) KenshiItems.COPPERWOOD_LEAVES.get());
                        output.m_246326_((ItemLike) KenshiItems.BLACK_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.WHITE_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.RED_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.GOLDEN_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.GREY_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.ASH_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.RUST_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.PINK_SAND.get());
                        output.m_246326_((ItemLike) KenshiItems.PINK_SANDSTONE.get());
                        output.m_246326_((ItemLike) KenshiItems.DRY_DIRT.get());
                        output.m_246326_((ItemLike) KenshiItems.RED_DRY_DIRT.get());
                        output.m_246326_((ItemLike) KenshiItems.DUSTY_DIRT.get());
                        output.m_246326_((ItemLike) KenshiItems.GREY_DIRT.get());
                        output.m_246326_((ItemLike) KenshiItems.DARK_MUD.get());
                        output.m_246326_((ItemLike) KenshiItems.DRY_GRASS.get());
                        // Doors, keys and the lockpick are listed one by one, so a new door size
                        // or key tier needs its own line here to appear in the tab.
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_DOOR.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_BARN_DOOR.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_DOOR_3X2.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_DOOR_3X3.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_DOOR_4X2.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_DOOR_4X3.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_WRENCH.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_KEY.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_KEY_COMPLEX.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_KEY_VERY_COMPLEX.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_KEY_MASTER.get());
                        output.m_246326_((ItemLike) KenshiItems.KENSHI_LOCKPICK.get());
                        output.m_246326_((ItemLike) KenshiItems.MED_BED.get());
                        output.m_246326_((ItemLike) KenshiItems.REPAIR_BED.get());
                        output.m_246326_((ItemLike) KenshiItems.CAGE.get());
                        output.m_246326_((ItemLike) KenshiItems.PEELER.get());
                        /* Building blocks, each followed by its slab + stairs */
                        for (Map.Entry<String, RegistryObject<Block>> e : KenshiBuildingBlocks.BLOCKS.entrySet()) {
                            // Each map key also serves as the variant prefix, so a block sits
                            // directly before its own slab and stairs. A key of "ashwood", for
                            // example, would look up "ashwood_slab" and "ashwood_stairs".
                            output.m_246326_((ItemLike) e.getValue().get());
                            acceptVariants(output, e.getKey());
                        }
                        /* Wood slab + stairs variants */
                        acceptVariants(output, "ashwood");
                        // These prefixes are passed by hand rather than taken from BLOCKS. A
                        // prefix with neither variant registered adds nothing and raises no error.
                        acceptVariants(output, "copperwood");
                        acceptVariants(output, "dustwood");
                        acceptVariants(output, "ironwood");
                        for (RegistryObject<Block> ro : KenshiBuildingVariants.DECOR.values())
                            output.m_246326_((ItemLike) ro.get());
                        // Decor blocks come after every slab and stair variant. From here on, each
                        // remaining entry is a single item in a fixed place.
                        output.m_246326_((ItemLike) KenshiItems.SPAWN_POINT.get());
                        output.m_246326_((ItemLike) KenshiItems.PATROL_POINT.get());
                        output.m_246326_((ItemLike) KenshiItems.IDLE_POINT.get());
                        output.m_246326_((ItemLike) KenshiItems.GUARD_POST.get());
                        output.m_246326_((ItemLike) KenshiItems.SLEEP_POINT.get());
                        output.m_246326_((ItemLike) KenshiItems.ZONE_CORNER.get());
                        output.m_246326_((ItemLike) KenshiItems.CITY_BEACON.get());
                        output.m_246326_((ItemLike) KenshiItems.STANDARD.get());
                        output.m_246326_((ItemLike) KenshiItems.SIEGE_FRAME.get());
                        output.m_246326_((ItemLike) KenshiItems.SIEGE_MECHANISM.get());
                        output.m_246326_((ItemLike) KenshiItems.CATAPULT.get());
                        output.m_246326_((ItemLike) KenshiItems.CATAPULT_MEDIUM.get());
                        output.m_246326_((ItemLike) KenshiItems.CATAPULT_HEAVY.get());
                        output.m_246326_((ItemLike) KenshiItems.SALE_SIGN.get());
                        output.m_246326_((ItemLike) KenshiItems.TRADE_POINT.get());
                        // The discs close the list, so an entry added after the last line lands at
                        // the end of the tab.
                        output.m_246326_((ItemLike) KenshiItems.DISC_DUEL.get());
                        output.m_246326_((ItemLike) KenshiItems.DISC_ERROR_CODE.get());
                        output.m_246326_((ItemLike) KenshiItems.DISC_FALL_EMPIRE.get());
                        output.m_246326_((ItemLike) KenshiItems.DISC_FERTILE_REMIX.get());
                        output.m_246326_((ItemLike) KenshiItems.DISC_NENAVIST.get());
                        output.m_246326_((ItemLike) KenshiItems.DISC_TOUGHNESS.get());
                    })
                    .m_257652_());

    /* Add slab + stairs if they exist in the registry for this prefix. */
    private static void acceptVariants(CreativeModeTab.Output output, String prefix) {
        // Variant keys are the prefix plus "_slab" or "_stairs"; "dustwood", for example, gives
        // "dustwood_slab". A variant registered under any other key is not found.
        RegistryObject<SlabBlock> slab =
                KenshiBuildingVariants.SLABS.get(prefix + "_slab");
        // Map.get returns null for a prefix that has no slab, and that case is skipped rather than
        // failing, so a block without variants is listed alone.
        if (slab != null) output.m_246326_((ItemLike) slab.get());
        RegistryObject<StairBlock> stairs =
                KenshiBuildingVariants.STAIRS.get(prefix + "_stairs");
        // Stairs are checked apart from the slab, so a prefix with only one of the two still lists
        // that one. When both exist, the slab comes first.
        if (stairs != null) output.m_246326_((ItemLike) stairs.get());
    }
}
