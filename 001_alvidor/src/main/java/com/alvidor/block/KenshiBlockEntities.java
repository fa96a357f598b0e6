/*
 * Registers the mod's block entity types in a Forge deferred register under the alvidor namespace.
 * Each entry is a supplier that builds its type from a constructor reference and the blocks
 * allowed to host it. The supplier reads those blocks from KenshiBlocks only when it runs, so the
 * blocks have to be registered by then. A block entity attaches only to blocks listed in its type,
 * so any new block that should carry one of these entities must be added to the matching list.
 */
package com.alvidor.block;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.door.KenshiBarnDoorBlockEntity;
import com.alvidor.block.door.KenshiDoorBlockEntity;
import com.alvidor.block.door.KenshiWideDoorBlockEntity;
import com.alvidor.block.machine.OreDrillBlockEntity;
import com.alvidor.block.machine.QuarryBlockEntity;
import com.alvidor.block.peeler.PeelerBlockEntity;
import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class KenshiBlockEntities {

    /**
     * The registry names below are joined with this namespace, so city_marker becomes
     * alvidor:city_marker.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "alvidor");

    /**
     * Seven marker blocks share one type, and a marker block left out of this list can't host a
     * CityMarkerBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<CityMarkerBlockEntity>> CITY_MARKER = BLOCK_ENTITIES.register("city_marker",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(CityMarkerBlockEntity::new,
                (Block) KenshiBlocks.SPAWN_POINT.get(),
                (Block) KenshiBlocks.PATROL_POINT.get(),
                (Block) KenshiBlocks.IDLE_POINT.get(),
                (Block) KenshiBlocks.GUARD_POST.get(),
                (Block) KenshiBlocks.SLEEP_POINT.get(),
                (Block) KenshiBlocks.ZONE_CORNER.get(),
                (Block) KenshiBlocks.TRADE_POINT.get()
            )
        )
    );

    public static final RegistryObject<BlockEntityType<StandardBlockEntity>> STANDARD = BLOCK_ENTITIES.register("standard",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(StandardBlockEntity::new,
                (Block) KenshiBlocks.STANDARD.get()
            )
        )
    );

    /**
     * Most entries from here on pair one entity class with exactly one block.
     */
    public static final RegistryObject<BlockEntityType<BallistaTurretBlockEntity>> BALLISTA_TURRET = BLOCK_ENTITIES.register("ballista_turret",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(BallistaTurretBlockEntity::new,
                (Block) KenshiBlocks.BALLISTA_TURRET.get()
            )
        )
    );

    public static final RegistryObject<BlockEntityType<TraderChestBlockEntity>> TRADER_CHEST = BLOCK_ENTITIES.register("trader_chest",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(TraderChestBlockEntity::new,
                (Block) KenshiBlocks.TRADER_CHEST.get()
            )
        )
    );

    public static final RegistryObject<BlockEntityType<LootChestBlockEntity>> LOOT_CHEST = BLOCK_ENTITIES.register("loot_chest",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(LootChestBlockEntity::new,
                (Block) KenshiBlocks.LOOT_CHEST.get()
            )
        )
    );

    public static final RegistryObject<BlockEntityType<KenshiDoorBlockEntity>> KENSHI_DOOR = BLOCK_ENTITIES.register("kenshi_door",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiDoorBlockEntity::new,
                (Block) KenshiBlocks.KENSHI_DOOR.get()
            )
        )
    );

    public static final RegistryObject<BlockEntityType<KenshiBarnDoorBlockEntity>> KENSHI_BARN_DOOR = BLOCK_ENTITIES.register("kenshi_barn_door",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiBarnDoorBlockEntity::new,
                (Block) KenshiBlocks.KENSHI_BARN_DOOR.get()
            )
        )
    );

    /**
     * Four wide door blocks share one type, so checking the type alone can't tell these doors
     * apart.
     */
    public static final RegistryObject<BlockEntityType<KenshiWideDoorBlockEntity>> KENSHI_WIDE_DOOR = BLOCK_ENTITIES.register("kenshi_wide_door",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiWideDoorBlockEntity::new,
                (Block) KenshiBlocks.KENSHI_DOOR_3X2.get(),
                (Block) KenshiBlocks.KENSHI_DOOR_3X3.get(),
                (Block) KenshiBlocks.KENSHI_DOOR_4X2.get(),
                (Block) KenshiBlocks.KENSHI_DOOR_4X3.get()
            )
        )
    );

    /**
     * The id kenshi_cage differs from the field name, and the id is what saved block entities are
     * stored under, so renaming it would stop existing cages' data from loading.
     */
    public static final RegistryObject<BlockEntityType<CageBlockEntity>> CAGE = BLOCK_ENTITIES.register("kenshi_cage",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(CageBlockEntity::new,
                (Block) KenshiBlocks.CAGE.get()
            )
        )
    );

    /**
     * This id carries the same kenshi_ prefix as the cage and needs to stay stable for saved
     * worlds.
     */
    public static final RegistryObject<BlockEntityType<PeelerBlockEntity>> PEELER = BLOCK_ENTITIES.register("kenshi_peeler",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(PeelerBlockEntity::new, (Block) KenshiBlocks.PEELER.get())));

    public static final RegistryObject<BlockEntityType<QuarryBlockEntity>> QUARRY = BLOCK_ENTITIES.register("quarry",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(QuarryBlockEntity::new, (Block) KenshiBlocks.QUARRY.get())));

    public static final RegistryObject<BlockEntityType<OreDrillBlockEntity>> ORE_DRILL = BLOCK_ENTITIES.register("ore_drill",
        () -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
            SrgSafeVanilla.blockEntityTypeBuilderOf(OreDrillBlockEntity::new, (Block) KenshiBlocks.ORE_DRILL.get())));

    /**
     * The class only holds static registry fields and is never instantiated.
     */
    private KenshiBlockEntities() {}
}
