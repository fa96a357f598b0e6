/*
 * Registers the per-kind wood blocks and their items through Forge deferred registers, and keeps
 * the registry objects in EnumMaps keyed by KWood for other classes to read. registerBlocks must
 * be called before registerItems, because the item suppliers read the block maps and
 * VARNISHED_PLANKS. If a map were still empty, the lookup would give null when the items are
 * built. Item ids equal block ids, so each block item pairs with its block by name; wall and wall
 * hanging signs get no item of their own. signs() and hangingSigns() flatten the sign maps into
 * arrays once the registries are filled.
 */
package com.alvidor.wood;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class KenshiWoodBlocks {
    private KenshiWoodBlocks() {}

    /**
     * Only tree kinds get entries here and in SAPLING; every other block map below holds all five
     * kinds.
     */
    public static final Map<KWood, RegistryObject<Block>> STRIPPED_LOG = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> SAPLING = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> DOOR = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> TRAPDOOR = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> FENCE = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> FENCE_GATE = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> BUTTON = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> PRESSURE_PLATE = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> SIGN = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> WALL_SIGN = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> HANGING_SIGN = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Block>> WALL_HANGING_SIGN = new EnumMap<>(KWood.class);

    /**
     * Filled by registerItems and read by KenshiBoat and KenshiChestBoat to find the item for a
     * boat's kind.
     */
    public static final Map<KWood, RegistryObject<Item>> BOAT_ITEMS = new EnumMap<>(KWood.class);
    public static final Map<KWood, RegistryObject<Item>> CHEST_BOAT_ITEMS = new EnumMap<>(KWood.class);

    /**
     * Holds every item registered here, in registration order: varnished planks first, then twelve
     * per tree kind and ten for VARNISHED, with the iron door last, 60 in all.
     */
    public static final List<RegistryObject<? extends Item>> ITEMS = new ArrayList<>();

    /**
     * Set by registerBlocks and read by KWood.planks() for VARNISHED; it is null until then.
     */
    public static RegistryObject<Block> VARNISHED_PLANKS;
    public static RegistryObject<Block> IRON_DOOR;

    /**
     * Copies a base block's properties and then sets the kind's map color, so every block of one
     * kind shares that color.
     */
    private static BlockBehaviour.Properties copy(Block b, KWood w) {
        return BlockBehaviour.Properties.m_60926_(b).m_284180_(w.color);
    }

    public static void registerBlocks(DeferredRegister<Block> reg) {
        // Only the varnished planks are registered here; KWood.planks() takes the tree kinds'
        // planks from KenshiBlocks.
        VARNISHED_PLANKS = reg.register("varnished_planks",
                () -> new Block(copy(Blocks.f_50705_, KWood.VARNISHED)));

        // Uses the shared IRON_SET rather than a per-kind set type, and copies its base properties
        // without any color change.
        IRON_DOOR = reg.register("kenshi_iron_door",
                () -> new DoorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50166_), KWood.IRON_SET));

        // Each supplier captures w, so each lambda builds the block for its own kind when the
        // supplier runs, not when this loop runs.
        for (KWood w : KWood.values()) {
            String id = w.id;
            if (w.tree) {
                STRIPPED_LOG.put(w, reg.register("stripped_" + id + "_log",
                        () -> new RotatedPillarBlock(copy(Blocks.f_50010_, w))));
                SAPLING.put(w, reg.register(id + "_sapling",
                        () -> new KenshiSapling(w, BlockBehaviour.Properties.m_60926_(Blocks.f_50746_))));
            }
            // Doors, trapdoors, buttons and pressure plates take the kind's BlockSetType; fence
            // gates and all four sign blocks take its WoodType.
            DOOR.put(w, reg.register(id + "_door",
                    () -> new DoorBlock(copy(Blocks.f_50154_, w), w.setType)));
            TRAPDOOR.put(w, reg.register(id + "_trapdoor",
                    () -> new TrapDoorBlock(copy(Blocks.f_50216_, w), w.setType)));
            FENCE.put(w, reg.register(id + "_fence",
                    () -> new FenceBlock(copy(Blocks.f_50132_, w))));
            FENCE_GATE.put(w, reg.register(id + "_fence_gate",
                    () -> new FenceGateBlock(copy(Blocks.f_50192_, w), w.woodType)));
            BUTTON.put(w, reg.register(id + "_button",
                    () -> new ButtonBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50251_), w.setType, 30, true)));
            PRESSURE_PLATE.put(w, reg.register(id + "_pressure_plate",
                    () -> new PressurePlateBlock(PressurePlateBlock.Sensitivity.EVERYTHING,
                            copy(Blocks.f_50167_, w), w.setType)));
            SIGN.put(w, reg.register(id + "_sign",
                    () -> new KenshiSigns.Standing(copy(Blocks.f_50095_, w), w.woodType)));
            // lootFrom points the wall sign at the standing sign of the same kind; that lookup is
            // itself a supplier, so the SIGN map is read only when it runs.
            WALL_SIGN.put(w, reg.register(id + "_wall_sign",
                    () -> new KenshiSigns.Wall(copy(Blocks.f_50158_, w)
                            .lootFrom(() -> SIGN.get(w).get()), w.woodType)));
            HANGING_SIGN.put(w, reg.register(id + "_hanging_sign",
                    () -> new KenshiSigns.Hanging(copy(Blocks.f_244319_, w), w.woodType)));
            WALL_HANGING_SIGN.put(w, reg.register(id + "_wall_hanging_sign",
                    () -> new KenshiSigns.WallHanging(copy(Blocks.f_244093_, w)
                            .lootFrom(() -> HANGING_SIGN.get(w).get()), w.woodType)));
        }
    }

    public static void registerItems(DeferredRegister<Item> reg) {
        ITEMS.add(block(reg, "varnished_planks", () -> VARNISHED_PLANKS.get()));
        for (KWood w : KWood.values()) {
            String id = w.id;
            if (w.tree) {
                ITEMS.add(block(reg, "stripped_" + id + "_log", () -> STRIPPED_LOG.get(w).get()));
                ITEMS.add(block(reg, id + "_sapling", () -> SAPLING.get(w).get()));
            }
            // Doors use DoubleHighBlockItem instead of block(), as the iron door does at the end.
            ITEMS.add(reg.register(id + "_door",
                    () -> new DoubleHighBlockItem(DOOR.get(w).get(), new Item.Properties())));
            ITEMS.add(block(reg, id + "_trapdoor", () -> TRAPDOOR.get(w).get()));
            ITEMS.add(block(reg, id + "_fence", () -> FENCE.get(w).get()));
            ITEMS.add(block(reg, id + "_fence_gate", () -> FENCE_GATE.get(w).get()));
            ITEMS.add(block(reg, id + "_button", () -> BUTTON.get(w).get()));
            ITEMS.add(block(reg, id + "_pressure_plate", () -> PRESSURE_PLATE.get(w).get()));

            // Sign items stack to 16 and place either the standing or the wall block of the kind;
            // the boat items below stack to 1.
            ITEMS.add(reg.register(id + "_sign",
                    () -> new SignItem(new Item.Properties().m_41487_(16),
                            SIGN.get(w).get(), WALL_SIGN.get(w).get())));
            ITEMS.add(reg.register(id + "_hanging_sign",
                    () -> new HangingSignItem(HANGING_SIGN.get(w).get(),
                            WALL_HANGING_SIGN.get(w).get(), new Item.Properties().m_41487_(16))));

            // Both boat items are kept in local variables, so the same registry objects go into
            // the boat maps and into ITEMS.
            RegistryObject<Item> boat = reg.register(id + "_boat",
                    () -> new KenshiBoatItem(w, false, new Item.Properties().m_41487_(1)));
            RegistryObject<Item> chest = reg.register(id + "_chest_boat",
                    () -> new KenshiBoatItem(w, true, new Item.Properties().m_41487_(1)));
            BOAT_ITEMS.put(w, boat);
            CHEST_BOAT_ITEMS.put(w, chest);
            ITEMS.add(boat);
            ITEMS.add(chest);
        }
        ITEMS.add(reg.register("kenshi_iron_door",
                () -> new DoubleHighBlockItem(IRON_DOOR.get(), new Item.Properties())));
    }

    /**
     * Wraps a block supplier in a plain BlockItem; b.get() runs only when the item itself is
     * built.
     */
    private static RegistryObject<Item> block(DeferredRegister<Item> reg, String id, Supplier<Block> b) {
        return reg.register(id, () -> new BlockItem(b.get(), new Item.Properties()));
    }

    /**
     * Returns two blocks per kind, standing then wall, ten in all in kind order; each registry
     * object must already hold its block.
     */
    public static Block[] signs() {
        List<Block> out = new ArrayList<>();
        for (KWood w : KWood.values()) { out.add(SIGN.get(w).get()); out.add(WALL_SIGN.get(w).get()); }
        return out.toArray(new Block[0]);
    }
    /**
     * Same layout as signs(): the ceiling and then the wall hanging sign for each kind, ten blocks
     * in all.
     */
    public static Block[] hangingSigns() {
        List<Block> out = new ArrayList<>();
        for (KWood w : KWood.values()) { out.add(HANGING_SIGN.get(w).get()); out.add(WALL_HANGING_SIGN.get(w).get()); }
        return out.toArray(new Block[0]);
    }
}
