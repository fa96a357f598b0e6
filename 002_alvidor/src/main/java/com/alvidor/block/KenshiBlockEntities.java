/*
 * Registers the mod's block entity types in one Forge DeferredRegister under the "alvidor"
 * namespace. Each entry is a supplier that builds its type through the SrgSafeVanilla helpers,
 * pairing a constructor reference with the blocks allowed to host it. Those blocks come from
 * KenshiBlocks registry objects or maps, so every supplier calls get() on blocks and needs them
 * registered first. DeferredRegister runs the suppliers during block entity registration, which
 * Forge fires after blocks, and only once BLOCK_ENTITIES has been attached to the mod event bus.
 */
package com.alvidor.block;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.door.KenshiBarnDoorBlockEntity;
import com.alvidor.block.door.KenshiDoorBlockEntity;
import com.alvidor.block.door.KenshiWideDoorBlockEntity;
import com.alvidor.block.peeler.PeelerBlockEntity;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.production.PropBlock;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StorageBlockEntity;
import com.alvidor.trade.TradeChestBlockEntity;
import com.alvidor.wood.KenshiSigns;
import com.alvidor.wood.KenshiWoodBlocks;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's {@link BlockEntityType}s. */
public final class KenshiBlockEntities {

	/**
	 * Holder of static registry fields only; never instantiated.
	 */
	private KenshiBlockEntities() {
	}

	/**
	 * Every id string here becomes a "alvidor:" name that is saved with each block entity, so
	 * renaming an entry leaves the ones already in worlds without a type.
	 */
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
			.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "alvidor");

	/**
	 * One type is shared by all seven marker blocks. The builder accepts only the listed blocks as
	 * hosts, so a new marker block that needs this entity must also be added to this argument
	 * list.
	 */
	public static final RegistryObject<BlockEntityType<CityMarkerBlockEntity>> CITY_MARKER = BLOCK_ENTITIES.register(
			"city_marker",
			() -> SrgSafeVanilla
					.blockEntityTypeBuilderBuild(
							SrgSafeVanilla.blockEntityTypeBuilderOf(CityMarkerBlockEntity::new,
									KenshiBlocks.SPAWN_POINT.get(), KenshiBlocks.PATROL_POINT.get(),
									KenshiBlocks.IDLE_POINT.get(), KenshiBlocks.GUARD_POST.get(),
									KenshiBlocks.SLEEP_POINT.get(), KenshiBlocks.ZONE_CORNER.get(),
									KenshiBlocks.TRADE_POINT.get())));

	/**
	 * Tied to the single STANDARD block; no other block may host it.
	 */
	public static final RegistryObject<BlockEntityType<StandardBlockEntity>> STANDARD = BLOCK_ENTITIES.register(
			"standard",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(StandardBlockEntity::new, KenshiBlocks.STANDARD.get())));

	/** one type for the whole power family. */
	public static final RegistryObject<BlockEntityType<PowerBlockEntity>> POWER = BLOCK_ENTITIES.register("power",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(SrgSafeVanilla.blockEntityTypeBuilderOf(PowerBlockEntity::new,
					KenshiBlocks.POWER.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/** one type for every prop block. */
	public static final RegistryObject<BlockEntityType<PropBlock.Entity>> PROP = BLOCK_ENTITIES.register("kenshi_prop",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(SrgSafeVanilla.blockEntityTypeBuilderOf(PropBlock.Entity::new,
					KenshiBlocks.PROPS.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/** one type for every storage block. */
	public static final RegistryObject<BlockEntityType<StorageBlockEntity>> STORAGE = BLOCK_ENTITIES.register("kenshi_storage",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(StorageBlockEntity::new,
							KenshiBlocks.STORAGES.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/** one shared sign block entity for every wood set; hanging signs get their own type below. */
	public static final RegistryObject<BlockEntityType<KenshiSigns.SignBE>> SIGN = BLOCK_ENTITIES.register("kenshi_sign",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiSigns.SignBE::new, KenshiWoodBlocks.signs())));

	/**
	 * Its valid blocks come from KenshiWoodBlocks.hangingSigns(), kept apart from the plain signs'
	 * list so the two sign kinds never share a type.
	 */
	public static final RegistryObject<BlockEntityType<KenshiSigns.HangingBE>> HANGING_SIGN = BLOCK_ENTITIES.register("kenshi_hanging_sign",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiSigns.HangingBE::new, KenshiWoodBlocks.hangingSigns())));

	/** one type for every production station. */
	public static final RegistryObject<BlockEntityType<StationBlockEntity>> STATION = BLOCK_ENTITIES.register("station",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(StationBlockEntity::new,
							KenshiBlocks.STATIONS.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/**
	 * The block array is collected from SIEGE_ENGINES only when the supplier runs. A siege engine
	 * added to that map after this type is built is not a valid host, so every entry must be in
	 * the map before block entity registration.
	 */
	public static final RegistryObject<BlockEntityType<SiegeEngineBlockEntity>> SIEGE_ENGINE = BLOCK_ENTITIES.register("siege_engine",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(SiegeEngineBlockEntity::new,
							KenshiBlocks.SIEGE_ENGINES.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/**
	 * Built the same way as the siege engine type. Every block in TURRETS at supplier time can
	 * host a TurretBlockEntity.
	 */
	public static final RegistryObject<BlockEntityType<TurretBlockEntity>> TURRET = BLOCK_ENTITIES.register("turret",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(TurretBlockEntity::new,
							KenshiBlocks.TURRETS.values().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/**
	 * Limited to the one KENSHI_DOOR block; the barn and wide doors below use separate entity
	 * classes and types.
	 */
	public static final RegistryObject<BlockEntityType<KenshiDoorBlockEntity>> KENSHI_DOOR = BLOCK_ENTITIES.register("kenshi_door",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiDoorBlockEntity::new,
			KenshiBlocks.KENSHI_DOOR.get())));

	/**
	 * Limited to the single barn door block. Its saved name "kenshi_barn_door" differs from the
	 * plain door's, so the two kinds stay apart in saves.
	 */
	public static final RegistryObject<BlockEntityType<KenshiBarnDoorBlockEntity>> KENSHI_BARN_DOOR = BLOCK_ENTITIES.register(
			"kenshi_barn_door",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiBarnDoorBlockEntity::new,
			KenshiBlocks.KENSHI_BARN_DOOR.get())));

	/**
	 * All four wide door sizes (3x2, 3x3, 4x2, 4x3) share one KenshiWideDoorBlockEntity type. A
	 * new size must be listed here, or placing it cannot create its entity.
	 */
	public static final RegistryObject<BlockEntityType<KenshiWideDoorBlockEntity>> KENSHI_WIDE_DOOR = BLOCK_ENTITIES.register(
			"kenshi_wide_door",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(KenshiWideDoorBlockEntity::new,
							KenshiBlocks.KENSHI_DOOR_3X2.get(), KenshiBlocks.KENSHI_DOOR_3X3.get(),
							KenshiBlocks.KENSHI_DOOR_4X2.get(), KenshiBlocks.KENSHI_DOOR_4X3.get())));

	/**
	 * Hosted only by TRADE_CHEST; the entity class comes from the trade package rather than the
	 * block packages.
	 */
	public static final RegistryObject<BlockEntityType<TradeChestBlockEntity>> TRADE_CHEST = BLOCK_ENTITIES.register(
			"trade_chest",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(TradeChestBlockEntity::new, KenshiBlocks.TRADE_CHEST.get())));

	/** one type for every tier of cage. */
	public static final RegistryObject<BlockEntityType<CageBlockEntity>> CAGE = BLOCK_ENTITIES.register("kenshi_cage",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(CageBlockEntity::new,
							KenshiBlocks.cages().stream().map(RegistryObject::get).toArray(Block[]::new))));

	/**
	 * Hosted only by the PEELER block. The saved name "kenshi_peeler" must stay fixed, or peelers
	 * already placed in worlds lose their type.
	 */
	public static final RegistryObject<BlockEntityType<PeelerBlockEntity>> PEELER = BLOCK_ENTITIES.register("kenshi_peeler",
			() -> SrgSafeVanilla.blockEntityTypeBuilderBuild(
					SrgSafeVanilla.blockEntityTypeBuilderOf(PeelerBlockEntity::new, KenshiBlocks.PEELER.get())));
}
