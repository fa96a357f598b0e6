/*
 * Creates every item of the alvidor namespace as a deferred entry on one Forge DeferredRegister,
 * ITEMS, which only builds the items once it is attached to the mod event bus and the item
 * registry event fires. Single items sit in RegistryObject fields. Families keyed by an enum get
 * one entry per constant from registerX helpers, which loop over values() and return read-only
 * EnumMaps. Crossbows, bolts, prosthetics, AI point blocks, crates and the block items of four
 * other classes are added in the static block at the end. Each supplier resolves its block, sound
 * or entity only when it is called, so those registries have to be filled first, and no get() here
 * may run before items exist. Helpers such as siegeEngine, kenshiWeapon, crossbow and bolt turn a
 * key into the registered item for callers.
 */
package com.alvidor.item;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.door.KenshiBarnDoorItem;
import com.alvidor.block.door.KenshiWideDoorItem;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.turret.TurretType;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.lock.LockTier;
import com.alvidor.production.BackpackItem;
import com.alvidor.production.BackpackType;
import com.alvidor.production.KCrop;
import com.alvidor.production.KFood;
import com.alvidor.production.KFoodItem;
import com.alvidor.production.KMaterial;
import com.alvidor.production.KSeedItem;
import com.alvidor.production.PropBlock;
import com.alvidor.production.StationType;
import com.alvidor.production.StorageType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.RecordItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All AlviDor items. */
public final class KenshiItems {

    /**
     * Every entry below is added to this register. It has to come before any other static field,
     * because Java runs static initializers in text order and every later field and the static
     * block call ITEMS.register, which would fail on a null. The "alvidor" namespace is joined to
     * each id, so "kenshi_door" becomes alvidor:kenshi_door.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "alvidor");

    /** The door item. */
    public static final RegistryObject<BlockItem> KENSHI_DOOR = ITEMS.register("kenshi_door",
            () -> new BlockItem(KenshiBlocks.KENSHI_DOOR.get(), new Item.Properties()));

    /** The barn door. */
    public static final RegistryObject<KenshiBarnDoorItem> KENSHI_BARN_DOOR =
            ITEMS.register("kenshi_barn_door", () ->
                    new KenshiBarnDoorItem(KenshiBlocks.KENSHI_BARN_DOOR.get(), new Item.Properties()));

    /** The wide doors. */
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_3X2 =
            ITEMS.register("kenshi_door_3x2", () ->
                    new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_3X2.get(), new Item.Properties()));
    /**
     * The wide doors share KenshiWideDoorItem and differ only in the block passed in. The supplier
     * calls KenshiBlocks...get() only when the item registry runs, so the door block must already
     * be registered by then; calling get() at class load would throw.
     */
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_3X3 =
            ITEMS.register("kenshi_door_3x3", () ->
                    new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_3X3.get(), new Item.Properties()));
    /**
     * Same pattern as the 3x2 and 3x3 doors: one item class, one block per size.
     */
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_4X2 =
            ITEMS.register("kenshi_door_4x2", () ->
                    new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_4X2.get(), new Item.Properties()));
    /**
     * Like every entry here, this id must be unique within ITEMS, because DeferredRegister rejects
     * a second registration under the same name.
     */
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_4X3 =
            ITEMS.register("kenshi_door_4x3", () ->
                    new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_4X3.get(), new Item.Properties()));

    /** The wrench, stack 1. */
    public static final RegistryObject<KenshiWrenchItem> KENSHI_WRENCH =
            ITEMS.register("kenshi_wrench", () -> new KenshiWrenchItem(new Item.Properties().m_41487_(1)));

    /** The City Beacon. */
    public static final RegistryObject<BlockItem> CITY_BEACON = ITEMS.register("city_beacon",
            () -> new BlockItem(KenshiBlocks.CITY_BEACON.get(), new Item.Properties()));

    /** Standard and sale sign. */
    public static final RegistryObject<BlockItem> STANDARD = ITEMS.register("standard",
            () -> new BlockItem(KenshiBlocks.STANDARD.get(), new Item.Properties()));
    /**
     * A plain BlockItem; placing it puts KenshiBlocks.SALE_SIGN in the world.
     */
    public static final RegistryObject<BlockItem> SALE_SIGN = ITEMS.register("sale_sign",
            () -> new BlockItem(KenshiBlocks.SALE_SIGN.get(), new Item.Properties()));

    /** One item per turret type. */
    public static final Map<TurretType, RegistryObject<BlockItem>> TURRETS = registerTurrets();

    /**
     * Walks TurretType.values() in declaration order and registers one BlockItem per type under
     * t.id. The block comes from KenshiBlocks.turret(t), which is only called when the supplier
     * runs. Two types sharing an id would make DeferredRegister reject the second registration.
     */
    private static Map<TurretType, RegistryObject<BlockItem>> registerTurrets() {
        EnumMap<TurretType, RegistryObject<BlockItem>> m = new EnumMap<>(TurretType.class);
        for (TurretType t : TurretType.values()) {
            // Each loop pass gets its own effectively final t, so each lambda builds the block for
            // its own type and not for the last value of the loop.
            m.put(t, ITEMS.register(t.id,
                    () -> new BlockItem(KenshiBlocks.turret(t), new Item.Properties())));
        }
        // The map is wrapped read-only, so callers of TURRETS cannot add or replace entries. It is
        // also assigned before HARPOON_AUTOTURRET reads TURRETS.get(HARPOON_AUTO); if that field
        // were moved above TURRETS, it would read null and class initialization would fail with a
        // NullPointerException.
        return Collections.unmodifiableMap(m);
    }

    /** One item per power block type. */
    public static final Map<PowerType, RegistryObject<BlockItem>> POWER = registerPower();

    /**
     * Same loop as registerTurrets, but the block is looked up in the KenshiBlocks.POWER map. If
     * that map has no entry for a type, get(t) yields null, and the NullPointerException surfaces
     * when the supplier runs during registration, not when this class loads.
     */
    private static Map<PowerType, RegistryObject<BlockItem>> registerPower() {
        EnumMap<PowerType, RegistryObject<BlockItem>> m = new EnumMap<>(PowerType.class);
        for (PowerType t : PowerType.values()) {
            m.put(t, ITEMS.register(t.id,
                    () -> new BlockItem(KenshiBlocks.POWER.get(t).get(), new Item.Properties())));
        }
        // Read-only, like every map returned by the registerX helpers.
        return Collections.unmodifiableMap(m);
    }

    /** The harpoon auto-turret's item. */
    public static final RegistryObject<BlockItem> HARPOON_AUTOTURRET =
            TURRETS.get(TurretType.HARPOON_AUTO);

    /** Siege engine parts. */
    public static final RegistryObject<Item> SIEGE_FRAME =
            ITEMS.register("siege_frame", () -> new Item(new Item.Properties()));
    /**
     * Siege parts are plain items with no block and default properties.
     */
    public static final RegistryObject<Item> SIEGE_MECHANISM =
            ITEMS.register("siege_mechanism", () -> new Item(new Item.Properties()));

    /** The base catapults, stack 1. */
    public static final RegistryObject<BlockItem> CATAPULT = ITEMS.register("catapult",
            () -> new BlockItem(KenshiBlocks.siegeEngine(CatapultTier.LIGHT), new Item.Properties().m_41487_(1)));
    /**
     * The three base catapults place KenshiBlocks.siegeEngine(tier). That method is called inside
     * the supplier, so it runs at registration time. The base items are plain BlockItems that
     * carry no mark.
     */
    public static final RegistryObject<BlockItem> CATAPULT_MEDIUM = ITEMS.register("catapult_medium",
            () -> new BlockItem(KenshiBlocks.siegeEngine(CatapultTier.MEDIUM), new Item.Properties().m_41487_(1)));
    /**
     * Together with CATAPULT and CATAPULT_MEDIUM, this covers the three tiers siegeEngine returns
     * for a mark below 2.
     */
    public static final RegistryObject<BlockItem> CATAPULT_HEAVY = ITEMS.register("catapult_heavy",
            () -> new BlockItem(KenshiBlocks.siegeEngine(CatapultTier.HEAVY), new Item.Properties().m_41487_(1)));

    /** Marked catapults: a tier at mark 2 or 3. */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_MK2 =
            siegeMark("catapult_mk2", CatapultTier.LIGHT, 2);
    /**
     * Every marked item is built by siegeMark, so the mark number travels in the item while the
     * block stays the tier's block.
     */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_MK3 =
            siegeMark("catapult_mk3", CatapultTier.LIGHT, 3);
    /**
     * Medium tier at mark 2; siegeEngine(MEDIUM, 2) returns this item.
     */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_MEDIUM_MK2 =
            siegeMark("catapult_medium_mk2", CatapultTier.MEDIUM, 2);
    /**
     * Medium tier at mark 3; siegeEngine(MEDIUM, 3) and any higher mark return this item.
     */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_MEDIUM_MK3 =
            siegeMark("catapult_medium_mk3", CatapultTier.MEDIUM, 3);
    /**
     * Heavy tier at mark 2.
     */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_HEAVY_MK2 =
            siegeMark("catapult_heavy_mk2", CatapultTier.HEAVY, 2);
    /**
     * Heavy tier at mark 3 and above.
     */
    public static final RegistryObject<SiegeEngineItem> CATAPULT_HEAVY_MK3 =
            siegeMark("catapult_heavy_mk3", CatapultTier.HEAVY, 3);

    /**
     * Registers a SiegeEngineItem that places the same KenshiBlocks.siegeEngine(t) block as the
     * base item of that tier and also holds the mark. So a LIGHT mark-2 item and the LIGHT base
     * item place one block type and differ only in the item. Stack limit is 1, as for the base
     * catapults.
     */
    private static RegistryObject<SiegeEngineItem> siegeMark(String id, CatapultTier t, int mark) {
        return ITEMS.register(id, () -> new SiegeEngineItem(KenshiBlocks.siegeEngine(t), mark,
                new Item.Properties().m_41487_(1)));
    }

    /** The catapult item of a tier at a mark. */
    public static net.minecraft.world.item.Item siegeEngine(CatapultTier t, int mark) {
        // Picks among the nine catapult fields. The default branch handles LIGHT and any tier not
        // named here, so a new tier would silently map to the light items. A null tier makes the
        // switch throw a NullPointerException, and the get() calls throw if items are not
        // registered yet.
        return switch (t) {
            // The mark ladder: 3 or more gives MK3, exactly 2 gives MK2, and anything else,
            // including 0, 1 or a negative mark, gives the base item. For example, (LIGHT, 7)
            // returns CATAPULT_MK3 and (LIGHT, -1) returns CATAPULT.
            default -> mark >= 3 ? CATAPULT_MK3.get()
                    : mark == 2 ? CATAPULT_MK2.get() : CATAPULT.get();
            // Same ladder for MEDIUM: (MEDIUM, 2) returns CATAPULT_MEDIUM_MK2, and (MEDIUM, 1)
            // returns CATAPULT_MEDIUM.
            case MEDIUM -> mark >= 3 ? CATAPULT_MEDIUM_MK3.get()
                    : mark == 2 ? CATAPULT_MEDIUM_MK2.get() : CATAPULT_MEDIUM.get();
            // Same ladder for HEAVY: (HEAVY, 4) returns CATAPULT_HEAVY_MK3.
            case HEAVY -> mark >= 3 ? CATAPULT_HEAVY_MK3.get()
                    : mark == 2 ? CATAPULT_HEAVY_MK2.get() : CATAPULT_HEAVY.get();
        };
    }

    /** One item per prop block type. */
    public static final Map<PropBlock.Type, RegistryObject<BlockItem>> PROPS = registerProps();

    /**
     * Same per-constant loop as the turrets. The id comes from the t.id() method, and the block
     * from KenshiBlocks.PROPS, resolved when the supplier runs.
     */
    private static Map<PropBlock.Type, RegistryObject<BlockItem>> registerProps() {
        EnumMap<PropBlock.Type, RegistryObject<BlockItem>> m = new EnumMap<>(PropBlock.Type.class);
        for (PropBlock.Type t : PropBlock.Type.values()) {
            // A PropBlock.Type with no entry in KenshiBlocks.PROPS fails with a
            // NullPointerException at registration time.
            m.put(t, ITEMS.register(t.id(),
                    () -> new BlockItem(KenshiBlocks.PROPS.get(t).get(), new Item.Properties())));
        }
        return Collections.unmodifiableMap(m);
    }

    /** One item per storage block type. */
    public static final Map<StorageType, RegistryObject<BlockItem>> STORAGES = registerStorages();

    /**
     * One BlockItem per StorageType, with the block taken from KenshiBlocks.STORAGES by the same
     * key.
     */
    private static Map<StorageType, RegistryObject<BlockItem>> registerStorages() {
        EnumMap<StorageType, RegistryObject<BlockItem>> m = new EnumMap<>(StorageType.class);
        for (StorageType t : StorageType.values()) {
            // Registered under t.id, so storage ids share the namespace with every other item here
            // and must not collide with them.
            m.put(t, ITEMS.register(t.id,
                    () -> new BlockItem(KenshiBlocks.STORAGES.get(t).get(), new Item.Properties())));
        }
        return Collections.unmodifiableMap(m);
    }

    /** The backpacks. */
    public static final Map<BackpackType, RegistryObject<Item>> BACKPACKS = registerBackpacks();

    /**
     * Backpacks have no block. Each BackpackItem is given its BackpackType and fresh default
     * properties, so behaviour per type lives in BackpackItem.
     */
    private static Map<BackpackType, RegistryObject<Item>> registerBackpacks() {
        EnumMap<BackpackType, RegistryObject<Item>> m = new EnumMap<>(BackpackType.class);
        for (BackpackType t : BackpackType.values()) {
            // t is captured per pass, so each supplier builds the backpack for its own type.
            m.put(t, ITEMS.register(t.id,
                    () -> new BackpackItem(t, new Item.Properties())));
        }
        return Collections.unmodifiableMap(m);
    }

    /** One item per station block type. */
    public static final Map<StationType, RegistryObject<BlockItem>> STATIONS = registerStations();

    /**
     * One BlockItem per StationType, with the block from KenshiBlocks.STATIONS; the same rules on
     * missing blocks and duplicate ids apply as for the other loops.
     */
    private static Map<StationType, RegistryObject<BlockItem>> registerStations() {
        EnumMap<StationType, RegistryObject<BlockItem>> m = new EnumMap<>(StationType.class);
        for (StationType t : StationType.values()) {
            m.put(t, ITEMS.register(t.id,
                    () -> new BlockItem(KenshiBlocks.STATIONS.get(t).get(), new Item.Properties())));
        }
        return Collections.unmodifiableMap(m);
    }

    /** Materials; those with food properties are edible. */
    public static final Map<KMaterial, RegistryObject<Item>> MATERIALS = registerMaterials();

    /**
     * Whether a material is edible is decided inside the supplier, at registration time. If
     * mat.food() is non-null it becomes a KFoodItem built from the id and that food value; if it
     * is null it becomes a plain Item. For example, a material whose food() returns null ends up
     * as new Item(new Item.Properties()).
     */
    private static Map<KMaterial, RegistryObject<Item>> registerMaterials() {
        EnumMap<KMaterial, RegistryObject<Item>> m = new EnumMap<>(KMaterial.class);
        for (KMaterial mat : KMaterial.values()) {
            // mat.id is used twice, as the registry name and as the first argument of KFoodItem,
            // so both stay in step.
            m.put(mat, ITEMS.register(mat.id,
                    () -> mat.food() != null
                            ? new KFoodItem(mat.id, mat.food())
                            : new Item(new Item.Properties())));
        }
        // Like the other maps, keyed by every KMaterial constant and read-only.
        return Collections.unmodifiableMap(m);
    }

    /** The foods. */
    public static final Map<KFood, RegistryObject<Item>> FOODS = registerFoods();

    /**
     * Every food is a KFoodItem built from its id and f.props; no Properties object is created
     * here, unlike for most items.
     */
    private static Map<KFood, RegistryObject<Item>> registerFoods() {
        EnumMap<KFood, RegistryObject<Item>> m = new EnumMap<>(KFood.class);
        for (KFood f : KFood.values()) {
            // KFood ids share ITEMS with the material ids, so a food and a material with the same
            // id would be rejected as a duplicate.
            m.put(f, ITEMS.register(f.id,
                    () -> new KFoodItem(f.id, f.props)));
        }
        return Collections.unmodifiableMap(m);
    }

    /** One seed item per crop. */
    public static final Map<KCrop, RegistryObject<Item>> SEEDS = registerSeeds();

    /**
     * One seed per crop, registered under c.seedsId(). Each KSeedItem receives its crop and the
     * crop block from KenshiBlocks.CROPS, which is looked up when the supplier runs.
     */
    private static Map<KCrop, RegistryObject<Item>> registerSeeds() {
        EnumMap<KCrop, RegistryObject<Item>> m = new EnumMap<>(KCrop.class);
        for (KCrop c : KCrop.values()) {
            // A crop missing from KenshiBlocks.CROPS fails with a NullPointerException during
            // registration.
            m.put(c, ITEMS.register(c.seedsId(), () -> new KSeedItem(
                    c, KenshiBlocks.CROPS.get(c).get())));
        }
        return Collections.unmodifiableMap(m);
    }

    /** Siege ammunition. */
    public static final RegistryObject<Item> SIEGE_BOLT = ITEMS.register("siege_bolt",
            () -> new Item(new Item.Properties().m_41487_(16)));
    /**
     * Going by the file's own "stack 1" notes on m_41487_, siege bolts stack to 16 while onager
     * shot and trebuchet shrapnel stack to 4.
     */
    public static final RegistryObject<Item> ONAGER_SHOT = ITEMS.register("onager_shot",
            () -> new Item(new Item.Properties().m_41487_(4)));
    /**
     * Plain items with no behaviour of their own; any use as ammunition has to look for these
     * registered items.
     */
    public static final RegistryObject<Item> TREBUCHET_SHRAPNEL = ITEMS.register("trebuchet_shrapnel",
            () -> new Item(new Item.Properties().m_41487_(4)));

    /** Keys by lock tier, and the lockpick. */
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY =
            ITEMS.register("kenshi_key", () -> new KenshiKeyItem(LockTier.SIMPLE));
    /**
     * The keys differ only in the LockTier given to KenshiKeyItem's constructor; no Properties are
     * passed from here.
     */
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_COMPLEX =
            ITEMS.register("kenshi_key_complex", () -> new KenshiKeyItem(LockTier.COMPLEX));
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_VERY_COMPLEX =
            ITEMS.register("kenshi_key_very_complex", () -> new KenshiKeyItem(LockTier.VERY_COMPLEX));
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_MASTER =
            ITEMS.register("kenshi_key_master", () -> new KenshiKeyItem(LockTier.MASTER));
    /**
     * A no-argument constructor reference serves as the supplier, so the registry gets a new
     * KenshiLockpickItem when it calls it.
     */
    public static final RegistryObject<KenshiLockpickItem> KENSHI_LOCKPICK =
            ITEMS.register("kenshi_lockpick", KenshiLockpickItem::new);

    /* The music discs: stack 1, rare, each with its length in seconds. */
    private static RegistryObject<RecordItem> disc(
            String id, java.util.function.Supplier<net.minecraft.sounds.SoundEvent> snd, int secs) {
        // snd.get() runs inside the supplier, so each disc's sound event must already be
        // registered when items are created. Every disc passes the same 8 as the first argument
        // and its own length as secs. The empty body after the constructor creates an anonymous
        // subclass of RecordItem for each disc.
        return ITEMS.register(id, () -> new RecordItem(8, snd.get(),
                new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.RARE),
                secs) {});
    }

    /**
     * 159 seconds is 2 minutes 39 seconds; each disc's number is its own length in seconds.
     */
    public static final RegistryObject<RecordItem> DISC_DUEL =
            disc("music_disc_duel", com.alvidor.sound.KenshiSounds.DISC_DUEL, 159);
    /**
     * Length 162 seconds, or 2 minutes 42 seconds.
     */
    public static final RegistryObject<RecordItem> DISC_ERROR_CODE =
            disc("music_disc_error_code", com.alvidor.sound.KenshiSounds.DISC_ERROR_CODE, 162);
    /**
     * Length 155 seconds.
     */
    public static final RegistryObject<RecordItem> DISC_FALL_EMPIRE =
            disc("music_disc_fall_empire", com.alvidor.sound.KenshiSounds.DISC_FALL_EMPIRE, 155);
    /**
     * Length 144 seconds, exactly 2 minutes 24 seconds.
     */
    public static final RegistryObject<RecordItem> DISC_FERTILE_REMIX =
            disc("music_disc_fertile_remix", com.alvidor.sound.KenshiSounds.DISC_FERTILE_REMIX, 144);
    /**
     * Length 129 seconds, the shortest of the six discs.
     */
    public static final RegistryObject<RecordItem> DISC_NENAVIST =
            disc("music_disc_nenavist", com.alvidor.sound.KenshiSounds.DISC_NENAVIST, 129);
    /**
     * Length 205 seconds, or 3 minutes 25 seconds, the longest of the six discs.
     */
    public static final RegistryObject<RecordItem> DISC_TOUGHNESS =
            disc("music_disc_toughness", com.alvidor.sound.KenshiSounds.DISC_TOUGHNESS, 205);

    /** Medical and repair beds. */
    public static final RegistryObject<BlockItem> MED_BED =
            ITEMS.register("med_bed", () -> new BlockItem(KenshiBlocks.MED_BED.get(), new Item.Properties()));
    /**
     * Plain BlockItem for the repair bed, paired with MED_BED above.
     */
    public static final RegistryObject<BlockItem> REPAIR_BED =
            ITEMS.register("repair_bed", () -> new BlockItem(KenshiBlocks.REPAIR_BED.get(), new Item.Properties()));

    /** Trade chest, cages and prisoner props. */
    public static final RegistryObject<BlockItem> TRADE_CHEST =
            ITEMS.register("trade_chest",
                    () -> new com.alvidor.trade.TradeChestItem(KenshiBlocks.TRADE_CHEST.get(), new Item.Properties()));
    /**
     * TRADE_CHEST above is declared as BlockItem although its supplier builds a TradeChestItem, so
     * code that needs TradeChestItem methods must cast the result of get().
     */
    public static final RegistryObject<BlockItem> CAGE =
            ITEMS.register("kenshi_cage", () -> new BlockItem(KenshiBlocks.CAGE.get(), new Item.Properties()));
    /**
     * Each cage is a separate block in KenshiBlocks and gets its own plain BlockItem.
     */
    public static final RegistryObject<BlockItem> CAGE_SPIKED =
            ITEMS.register("kenshi_cage_spiked", () -> new BlockItem(KenshiBlocks.CAGE_SPIKED.get(), new Item.Properties()));
    /**
     * Registered as kenshi_cage_cannibal, which is not the same as the field name.
     */
    public static final RegistryObject<BlockItem> CAGE_CANNIBAL =
            ITEMS.register("kenshi_cage_cannibal", () -> new BlockItem(KenshiBlocks.CAGE_CANNIBAL.get(), new Item.Properties()));
    /**
     * Prisoner props are plain BlockItems with default properties.
     */
    public static final RegistryObject<BlockItem> PRISONER_POLE =
            ITEMS.register("prisoner_pole", () -> new BlockItem(KenshiBlocks.PRISONER_POLE.get(), new Item.Properties()));
    /**
     * Plain BlockItem for the stocks block.
     */
    public static final RegistryObject<BlockItem> PRISONER_STOCKS =
            ITEMS.register("prisoner_stocks", () -> new BlockItem(KenshiBlocks.PRISONER_STOCKS.get(), new Item.Properties()));



    /** The peeler. */
    public static final RegistryObject<BlockItem> PEELER =
            ITEMS.register("kenshi_peeler", () -> new BlockItem(KenshiBlocks.PEELER.get(), new Item.Properties()));
    /** The terrain scanner, stack 1. */
    public static final RegistryObject<Item> TERRAIN_SCANNER =
            ITEMS.register("terrain_scanner", () -> new com.alvidor.production.TerrainScannerItem(new Item.Properties().m_41487_(1)));

    /** Kat and kat pouch. */
    public static final RegistryObject<KatItem> KAT =
            ITEMS.register("kat", KatItem::new);
    /**
     * Built from the no-argument constructor, like KAT above.
     */
    public static final RegistryObject<KatPouchItem> KAT_POUCH =
            ITEMS.register("kat_pouch", KatPouchItem::new);

    /** One weapon item per WeaponSpec, keyed by id. */
    public static final Map<String, RegistryObject<KenshiSwordItem>> KENSHI_WEAPONS =
            registerKenshiWeapons();

    /** Registers every WeaponSpec at the Heavy Steel tier; big specs become big weapons. */
    private static Map<String, RegistryObject<KenshiSwordItem>> registerKenshiWeapons() {
        // A LinkedHashMap is used because the keys are string ids, not enum constants. It keeps
        // the iteration order of WeaponSpec.all(), so KENSHI_WEAPONS and the registration order
        // follow it. Unlike the enum maps, this map is returned without a read-only wrapper.
        Map<String, RegistryObject<KenshiSwordItem>> out = new java.util.LinkedHashMap<>();
        // If WeaponSpec.all() is empty, no weapons are registered and every accessor below returns
        // null.
        for (com.alvidor.combat.WeaponSpec spec : com.alvidor.combat.WeaponSpec.all().values()) {
            // The float damage is rounded to the nearest int: 7.5f becomes 8 and 7.4f becomes 7.
            // Both values are computed outside the lambda so the supplier captures fixed numbers.
            int dmg = Math.round(spec.damage());
            float speed = spec.attackSpeed();
            // spec.isBig() is checked only when the supplier runs. Both branches are stored as
            // RegistryObject<KenshiSwordItem>, so a KenshiBigWeaponItem must be usable as a
            // KenshiSwordItem. Every spec gets the HEAVY_STEEL tier. A repeated id would overwrite
            // the map entry, but DeferredRegister rejects the second registration.
            out.put(spec.id(), ITEMS.register(spec.id(), () -> spec.isBig()
                    ? new KenshiBigWeaponItem(
                            KenshiWeaponTier.HEAVY_STEEL, dmg, speed,
                            new Item.Properties())
                    : new KenshiSwordItem(
                            KenshiWeaponTier.HEAVY_STEEL, dmg, speed,
                            new Item.Properties())));
        }
        // Callers get the same map instance this method filled.
        return out;
    }

    /** Per-weapon accessors. */
    public static net.minecraft.world.item.Item saber() { return kenshiWeapon("saber"); }
    /**
     * Each accessor looks up a fixed id through kenshiWeapon, so it returns null when
     * WeaponSpec.all() has no such id.
     */
    public static net.minecraft.world.item.Item cleaver() { return kenshiWeapon("cleaver"); }
    /**
     * Looks up the id "plank".
     */
    public static net.minecraft.world.item.Item plank() { return kenshiWeapon("plank"); }
    /**
     * Looks up the id "club".
     */
    public static net.minecraft.world.item.Item club() { return kenshiWeapon("club"); }

    /**
     * Returns null for an unknown id rather than throwing. For a known id, ro.get() throws if the
     * item registry has not run yet.
     */
    @javax.annotation.Nullable
    public static net.minecraft.world.item.Item kenshiWeapon(String id) {
        var ro = KENSHI_WEAPONS.get(id);
        return ro == null ? null : ro.get();
    }

    /** Spawn eggs. */
    public static final RegistryObject<ForgeSpawnEggItem> SHEK_MALE_SPAWN_EGG =
            ITEMS.register("shek_male_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SHEK_MALE, 0xC8956C, 0x4A2D14, new Item.Properties()));
    /**
     * Spawn eggs receive the entity-type RegistryObject itself, so the entity type is only
     * resolved when the egg needs it. The two hex ints are the egg's base and spot colours; the
     * male and female Shek eggs share the base 0xC8956C and differ only in spots.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SHEK_FEMALE_SPAWN_EGG =
            ITEMS.register("shek_female_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SHEK_FEMALE, 0xC8956C, 0x8B5A2B, new Item.Properties()));
    /**
     * Same pattern: an entity supplier from KenshiEntities, base colour, spot colour, default
     * properties.
     */
    public static final RegistryObject<ForgeSpawnEggItem> HUMAN_SPAWN_EGG =
            ITEMS.register("human_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.HUMAN, 0xD4A87A, 0x8B7355, new Item.Properties()));
    /**
     * The cannibal and cannibal skav eggs are separate entries with separate entity types.
     */
    public static final RegistryObject<ForgeSpawnEggItem> CANNIBAL_SPAWN_EGG =
            ITEMS.register("cannibal_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.CANNIBAL, 0x8A7060, 0x6A2020, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> FISHMAN_SPAWN_EGG =
            ITEMS.register("fishman_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.FISHMAN, 0x4A7A6A, 0x28A0FF, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> CANNIBAL_SKAV_SPAWN_EGG =
            ITEMS.register("cannibal_skav_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.CANNIBAL_SKAV, 0x7A6050, 0xC02828, new Item.Properties()));
    /**
     * The deadhive, its warrior and its prince each get their own egg and entity type; the
     * southern hive and hive families below follow the same three-way split.
     */
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_SPAWN_EGG =
            ITEMS.register("deadhive_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.DEADHIVE, 0xB5CFDF, 0x749FBF, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_WARRIOR_SPAWN_EGG =
            ITEMS.register("deadhive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.DEADHIVE_WARRIOR, 0x9FCFC4, 0x5FA090, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_PRINCE_SPAWN_EGG =
            ITEMS.register("deadhive_prince_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.DEADHIVE_PRINCE, 0xC4E5DD, 0x6FB0A0, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_SPAWN_EGG =
            ITEMS.register("southern_hive_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SOUTHERN_HIVE, 0xE0356B, 0x1A0810, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_WARRIOR_SPAWN_EGG =
            ITEMS.register("southern_hive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SOUTHERN_HIVE_WARRIOR, 0xC01840, 0x100008, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_PRINCE_SPAWN_EGG =
            ITEMS.register("southern_hive_prince_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SOUTHERN_HIVE_PRINCE, 0xF080A8, 0x2A0818, new Item.Properties()));
    /**
     * Skeleton eggs point at their own entity types in KenshiEntities.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_KENSHI_SPAWN_EGG =
            ITEMS.register("skeleton_kenshi_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SKELETON_KENSHI, 0xC0B0A0, 0x8A7060, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_MK2_SPAWN_EGG =
            ITEMS.register("skeleton_mk2_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SKELETON_MK2, 0x706050, 0x3A2A20, new Item.Properties()));
    /**
     * Same pattern as the other eggs, with its own entity type P4_UNIT.
     */
    public static final RegistryObject<ForgeSpawnEggItem> P4_UNIT_SPAWN_EGG =
            ITEMS.register("p4_unit_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.P4_UNIT, 0xC0A050, 0x5A4A30, new Item.Properties()));
    /** Skeleton MK2 eggs with a chosen head. */
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_MK2_SCREAMER_SPAWN_EGG =
            ITEMS.register("skeleton_mk2_screamer_spawn_egg", () -> new SkeletonHeadEggItem(
                    com.alvidor.entity.SkeletonHead.SCREAMER, 0x3A2A20, 0xC0A050, new Item.Properties()));
    /**
     * These head eggs are declared as ForgeSpawnEggItem, so SkeletonHeadEggItem is a subclass of
     * it. Unlike the other eggs, they receive a SkeletonHead constant instead of an entity
     * supplier; all three use 0x3A2A20 as the base colour and differ only in spots.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_MK2_LOG_SPAWN_EGG =
            ITEMS.register("skeleton_mk2_log_spawn_egg", () -> new SkeletonHeadEggItem(
                    com.alvidor.entity.SkeletonHead.LOG, 0x3A2A20, 0x8A7A60, new Item.Properties()));
    /** Thrall: no head. */
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_MK2_THRALL_SPAWN_EGG =
            ITEMS.register("skeleton_mk2_thrall_spawn_egg", () -> new SkeletonHeadEggItem(
                    com.alvidor.entity.SkeletonHead.NONE, 0x3A2A20, 0x141414, new Item.Properties()));
    /**
     * Back to plain ForgeSpawnEggItem with an entity supplier.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SCREAMER_SPAWN_EGG =
            ITEMS.register("screamer_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SCREAMER, 0x4A4030, 0xC0A050, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOLDIER_SPAWN_EGG =
            ITEMS.register("soldier_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.SOLDIER, 0x505050, 0x909090, new Item.Properties()));
    /**
     * The hive, warrior and prince eggs each carry their own colour pair.
     */
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_SPAWN_EGG =
            ITEMS.register("hive_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.HIVE, 0x4A3020, 0x8B6040, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_WARRIOR_SPAWN_EGG =
            ITEMS.register("hive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.HIVE_WARRIOR, 0x3A2010, 0xC04020, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_PRINCE_SPAWN_EGG =
            ITEMS.register("hive_prince_spawn_egg", () -> new ForgeSpawnEggItem(
                    com.alvidor.entity.KenshiEntities.HIVE_PRINCE, 0x2A1A08, 0xE8B800, new Item.Properties()));
    /** Severed limb items. */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SK_RIGHT_ARM =
            ITEMS.register("sk_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * Every limb is built by the same no-argument constructor, so nothing passed here tells one
     * limb from another; only the registered item and its id differ. Code that maps a body part to
     * its item has to use these fields or ids.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SK_LEFT_ARM =
            ITEMS.register("sk_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SK_RIGHT_LEG =
            ITEMS.register("sk_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SK_LEFT_LEG =
            ITEMS.register("sk_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SMK_RIGHT_ARM =
            ITEMS.register("smk_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SMK_LEFT_ARM =
            ITEMS.register("smk_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SMK_RIGHT_LEG =
            ITEMS.register("smk_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SMK_LEFT_LEG =
            ITEMS.register("smk_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);

    /** Hive limbs: arms and legs. */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HIVE_RIGHT_ARM =
            ITEMS.register("hive_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * The four hive limbs follow the same pattern.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HIVE_LEFT_ARM =
            ITEMS.register("hive_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HIVE_RIGHT_LEG =
            ITEMS.register("hive_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HIVE_LEFT_LEG =
            ITEMS.register("hive_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);

    /** Limbs of the other races. */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HUMAN_RIGHT_ARM =
            ITEMS.register("human_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * The human limbs are registered in the order right arm, left arm, right leg, left leg.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HUMAN_LEFT_ARM =
            ITEMS.register("human_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HUMAN_RIGHT_LEG =
            ITEMS.register("human_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> HUMAN_LEFT_LEG =
            ITEMS.register("human_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * Shek limbs use the same order as the human limbs.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SHEK_RIGHT_ARM =
            ITEMS.register("shek_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SHEK_LEFT_ARM =
            ITEMS.register("shek_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SHEK_RIGHT_LEG =
            ITEMS.register("shek_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SHEK_LEFT_LEG =
            ITEMS.register("shek_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * The cannibal, fishman, soldier and screamer limbs are registered right arm, right leg, left
     * arm, left leg; the order only changes the sequence inside ITEMS.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> CANNIBAL_RIGHT_ARM =
            ITEMS.register("cannibal_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> CANNIBAL_RIGHT_LEG =
            ITEMS.register("cannibal_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> CANNIBAL_LEFT_ARM =
            ITEMS.register("cannibal_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> CANNIBAL_LEFT_LEG =
            ITEMS.register("cannibal_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * Same per-race block of four as the cannibal limbs.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> FISHMAN_RIGHT_ARM =
            ITEMS.register("fishman_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> FISHMAN_RIGHT_LEG =
            ITEMS.register("fishman_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> FISHMAN_LEFT_ARM =
            ITEMS.register("fishman_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> FISHMAN_LEFT_LEG =
            ITEMS.register("fishman_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * Soldier limbs, in the same order as the cannibal limbs.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SOLDIER_RIGHT_ARM =
            ITEMS.register("soldier_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SOLDIER_RIGHT_LEG =
            ITEMS.register("soldier_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SOLDIER_LEFT_ARM =
            ITEMS.register("soldier_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SOLDIER_LEFT_LEG =
            ITEMS.register("soldier_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    /**
     * Screamer limbs, again one item per arm and leg.
     */
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SCREAMER_RIGHT_ARM =
            ITEMS.register("screamer_right_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SCREAMER_RIGHT_LEG =
            ITEMS.register("screamer_right_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SCREAMER_LEFT_ARM =
            ITEMS.register("screamer_left_arm", com.alvidor.combat.amputation.SeveredLimbItem::new);
    public static final RegistryObject<com.alvidor.combat.amputation.SeveredLimbItem> SCREAMER_LEFT_LEG =
            ITEMS.register("screamer_left_leg", com.alvidor.combat.amputation.SeveredLimbItem::new);

    /** The woods: log, planks, leaves. */
    public static final RegistryObject<BlockItem> DUSTWOOD_LOG =
            ITEMS.register("dustwood_log", () -> new BlockItem(KenshiBlocks.DUSTWOOD_LOG.get(), new Item.Properties()));
    /**
     * Each wood has a log, planks and leaves, all plain BlockItems for KenshiBlocks fields. The
     * static block also hands ITEMS to KenshiWoodBlocks.registerItems, and any id added there must
     * differ from these or DeferredRegister rejects it.
     */
    public static final RegistryObject<BlockItem> DUSTWOOD_PLANKS =
            ITEMS.register("dustwood_planks", () -> new BlockItem(KenshiBlocks.DUSTWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DUSTWOOD_LEAVES =
            ITEMS.register("dustwood_leaves", () -> new BlockItem(KenshiBlocks.DUSTWOOD_LEAVES.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> IRONWOOD_LOG =
            ITEMS.register("ironwood_log", () -> new BlockItem(KenshiBlocks.IRONWOOD_LOG.get(), new Item.Properties()));
    /**
     * Ironwood follows the same three-item layout as dustwood.
     */
    public static final RegistryObject<BlockItem> IRONWOOD_PLANKS =
            ITEMS.register("ironwood_planks", () -> new BlockItem(KenshiBlocks.IRONWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> IRONWOOD_LEAVES =
            ITEMS.register("ironwood_leaves", () -> new BlockItem(KenshiBlocks.IRONWOOD_LEAVES.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ASHWOOD_LOG =
            ITEMS.register("ashwood_log", () -> new BlockItem(KenshiBlocks.ASHWOOD_LOG.get(), new Item.Properties()));
    /**
     * Ashwood, the same three items.
     */
    public static final RegistryObject<BlockItem> ASHWOOD_PLANKS =
            ITEMS.register("ashwood_planks", () -> new BlockItem(KenshiBlocks.ASHWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ASHWOOD_LEAVES =
            ITEMS.register("ashwood_leaves", () -> new BlockItem(KenshiBlocks.ASHWOOD_LEAVES.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> COPPERWOOD_LOG =
            ITEMS.register("copperwood_log", () -> new BlockItem(KenshiBlocks.COPPERWOOD_LOG.get(), new Item.Properties()));
    /**
     * Copperwood, the same three items.
     */
    public static final RegistryObject<BlockItem> COPPERWOOD_PLANKS =
            ITEMS.register("copperwood_planks", () -> new BlockItem(KenshiBlocks.COPPERWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> COPPERWOOD_LEAVES =
            ITEMS.register("copperwood_leaves", () -> new BlockItem(KenshiBlocks.COPPERWOOD_LEAVES.get(), new Item.Properties()));

    /** Sands. */
    public static final RegistryObject<BlockItem> BLACK_SAND =
            ITEMS.register("black_sand", () -> new BlockItem(KenshiBlocks.BLACK_SAND.get(), new Item.Properties()));
    /**
     * Every sand is a plain BlockItem with default properties; only the block differs.
     */
    public static final RegistryObject<BlockItem> WHITE_SAND =
            ITEMS.register("white_sand", () -> new BlockItem(KenshiBlocks.WHITE_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> RED_SAND =
            ITEMS.register("red_sand", () -> new BlockItem(KenshiBlocks.RED_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> GOLDEN_SAND =
            ITEMS.register("golden_sand", () -> new BlockItem(KenshiBlocks.GOLDEN_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> GREY_SAND =
            ITEMS.register("grey_sand", () -> new BlockItem(KenshiBlocks.GREY_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ASH_SAND =
            ITEMS.register("ash_sand", () -> new BlockItem(KenshiBlocks.ASH_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> RUST_SAND =
            ITEMS.register("rust_sand", () -> new BlockItem(KenshiBlocks.RUST_SAND.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> PINK_SAND =
            ITEMS.register("pink_sand", () -> new BlockItem(KenshiBlocks.PINK_SAND.get(), new Item.Properties()));
    /**
     * Pink sandstone sits with the sands here but is a separate block.
     */
    public static final RegistryObject<BlockItem> PINK_SANDSTONE =
            ITEMS.register("pink_sandstone", () -> new BlockItem(KenshiBlocks.PINK_SANDSTONE.get(), new Item.Properties()));
    /** Dirts, mud and grass. */
    public static final RegistryObject<BlockItem> DRY_DIRT =
            ITEMS.register("dry_dirt", () -> new BlockItem(KenshiBlocks.DRY_DIRT.get(), new Item.Properties()));
    /**
     * The dirts, mud and grass follow the same BlockItem pattern.
     */
    public static final RegistryObject<BlockItem> RED_DRY_DIRT =
            ITEMS.register("red_dry_dirt", () -> new BlockItem(KenshiBlocks.RED_DRY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DUSTY_DIRT =
            ITEMS.register("dusty_dirt", () -> new BlockItem(KenshiBlocks.DUSTY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> GREY_DIRT =
            ITEMS.register("grey_dirt", () -> new BlockItem(KenshiBlocks.GREY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DARK_MUD =
            ITEMS.register("dark_mud", () -> new BlockItem(KenshiBlocks.DARK_MUD.get(), new Item.Properties()));
    /**
     * Dry grass is the last of the ground blocks registered here.
     */
    public static final RegistryObject<BlockItem> DRY_GRASS =
            ITEMS.register("dry_grass", () -> new BlockItem(KenshiBlocks.DRY_GRASS.get(), new Item.Properties()));

    /** First aid kits. */
    public static final RegistryObject<MedicalKitItem> BASIC_FIRST_AID_KIT =
            ITEMS.register("basic_first_aid_kit", () -> new MedicalKitItem(200, 1.0f));
    /**
     * The kit arguments rise by tier: the first goes 200, 600, 1200 and the second 1.0, 1.5, 2.5
     * from basic to advanced. What each means is decided in MedicalKitItem.
     */
    public static final RegistryObject<MedicalKitItem> STANDARD_FIRST_AID_KIT =
            ITEMS.register("standard_first_aid_kit", () -> new MedicalKitItem(600, 1.5f));
    /**
     * The advanced kit has six times the basic kit's first argument and 2.5 times its second.
     */
    public static final RegistryObject<MedicalKitItem> ADVANCED_FIRST_AID_KIT =
            ITEMS.register("advanced_first_aid_kit", () -> new MedicalKitItem(1200, 2.5f));

    /** Repair kits. */
    public static final RegistryObject<RepairKitItem> REPAIR_KIT =
            ITEMS.register("repair_kit", () -> new RepairKitItem(900));
    /**
     * The authentic skeleton kit passes 300, a third of the 900 given to REPAIR_KIT.
     */
    public static final RegistryObject<RepairKitItem> AUTHENTIC_SKELETON_REPAIR_KIT =
            ITEMS.register("authentic_skeleton_repair_kit", () -> new RepairKitItem(300));

    /** The old map. */
    public static final RegistryObject<OldMapItem> OLD_MAP =
            ITEMS.register("old_map", OldMapItem::new);

    /** Splint kits. */
    public static final RegistryObject<SplintKitItem> SPLINT_KIT =
            ITEMS.register("splint_kit", () -> new SplintKitItem(60, 5f, 25f));
    /**
     * Against SPLINT_KIT, the advanced kit triples the first argument (60 to 180), raises the
     * second from 5 to 8 and doubles the third (25 to 50).
     */
    public static final RegistryObject<SplintKitItem> ADVANCED_SPLINT_KIT =
            ITEMS.register("advanced_splint_kit", () -> new SplintKitItem(180, 8f, 50f));

    /** The whetstone. */
    public static final RegistryObject<WhetstoneItem> WHETSTONE =
            ITEMS.register("whetstone", () -> new WhetstoneItem(4));

    /** One crossbow per model, filled in the static block. */
    public static final Map<KenshiCrossbow, RegistryObject<KenshiCrossbowItem>> CROSSBOWS =
            new EnumMap<>(KenshiCrossbow.class);
    /** One bolt per kind, filled in the static block. */
    public static final Map<com.alvidor.item.crossbow.BoltKind, RegistryObject<com.alvidor.item.crossbow.BoltItem>>
            BOLTS = new EnumMap<>(com.alvidor.item.crossbow.BoltKind.class);
    /** The armour-piercing bolts, one per kind. */
    public static final Map<com.alvidor.item.crossbow.BoltKind, RegistryObject<com.alvidor.item.crossbow.BoltItem>>
            BOLTS_AP = new EnumMap<>(com.alvidor.item.crossbow.BoltKind.class);

    /**
     * CROSSBOWS is filled in the static block, which Java runs after every field initializer above
     * it. After class initialization each KenshiCrossbow constant has an entry, so only a null key
     * returns null.
     */
    public static RegistryObject<KenshiCrossbowItem> crossbow(KenshiCrossbow b) { return CROSSBOWS.get(b); }
    /**
     * Same as bolt(k, false): the regular, non-armour-piercing bolt of that kind.
     */
    public static RegistryObject<com.alvidor.item.crossbow.BoltItem> bolt(
            com.alvidor.item.crossbow.BoltKind k) { return BOLTS.get(k); }
    /**
     * ap chooses the map: true reads BOLTS_AP and false reads BOLTS. Both maps hold every BoltKind
     * once the static block has run, so (k, true) gives k's armour-piercing item.
     */
    public static RegistryObject<com.alvidor.item.crossbow.BoltItem> bolt(
            com.alvidor.item.crossbow.BoltKind k, boolean ap) {
        return (ap ? BOLTS_AP : BOLTS).get(k);
    }

    /** Prosthetic arms and legs. */
    public static final RegistryObject<ProstheticItem> ECONOMY_ARM;
    /**
     * These finals have no initializer, so Java requires the static block to assign each of them
     * exactly once; leaving one out or assigning it twice does not compile.
     */
    public static final RegistryObject<ProstheticItem> ECONOMY_LEG;
    public static final RegistryObject<ProstheticItem> SKELETON_ARM;
    public static final RegistryObject<ProstheticItem> SKELETON_LEG;
    public static final RegistryObject<ProstheticItem> KLR_ARM;
    public static final RegistryObject<ProstheticItem> KLR_LEG;
    public static final RegistryObject<ProstheticItem> INDUSTRIAL_LIFTER_ARM;
    public static final RegistryObject<ProstheticItem> SCOUT_LEG;
    public static final RegistryObject<ProstheticItem> STEALTH_LEG;
    public static final RegistryObject<ProstheticItem> STEADY_ARM;
    public static final RegistryObject<ProstheticItem> THIEF_ARM;
    /**
     * Returns an immutable list of the 11 prosthetics in fixed order. List.of rejects null
     * elements, so calling this while the class is still initializing, before the static block has
     * assigned the fields, throws a NullPointerException.
     */
    public static java.util.List<RegistryObject<ProstheticItem>> prosthetics() {
        return java.util.List.of(ECONOMY_ARM, ECONOMY_LEG, SKELETON_ARM, SKELETON_LEG,
                KLR_ARM, KLR_LEG, INDUSTRIAL_LIFTER_ARM, SCOUT_LEG, STEALTH_LEG,
                STEADY_ARM, THIEF_ARM);
    }
    /**
     * Series and kind are passed independently, so each call in the static block must pair them
     * itself, for example ECONOMY with ARM. The id must also be unique within ITEMS.
     */
    private static RegistryObject<ProstheticItem> prosthetic(
            String id, com.alvidor.combat.limb.ProstheticSeries s,
            ProstheticItem.Kind k) {
        // Prosthetics are damageable, durability 100.
        return ITEMS.register(id, () -> new ProstheticItem(
                s, k, new Item.Properties().m_41503_(100)));
    }

    // AI point blocks; registered in the static block below.
    public static final RegistryObject<BlockItem> SPAWN_POINT;
    /**
     * Assigned in the static block after the prosthetics.
     */
    public static final RegistryObject<BlockItem> PATROL_POINT;
    public static final RegistryObject<BlockItem> IDLE_POINT;
    public static final RegistryObject<BlockItem> GUARD_POST;

    /** The sleep point. */
    public static final RegistryObject<BlockItem> SLEEP_POINT;

    /** The trade point. */
    public static final RegistryObject<BlockItem> TRADE_POINT;

    /** The zone corner. */
    public static final RegistryObject<BlockItem> ZONE_CORNER;

    /** Animal crates, one per stock. */
    public static final Map<com.alvidor.animal.AnimalCrateItem.Stock,
            RegistryObject<com.alvidor.animal.AnimalCrateItem>> ANIMAL_CRATES;

    /**
     * Called from the static block, not from a field initializer. It registers one AnimalCrateItem
     * per Stock under s.itemId(), handing each its stock and fresh properties, and returns a
     * read-only map.
     */
    private static Map<com.alvidor.animal.AnimalCrateItem.Stock,
            RegistryObject<com.alvidor.animal.AnimalCrateItem>> registerCrates() {
        EnumMap<com.alvidor.animal.AnimalCrateItem.Stock,
                RegistryObject<com.alvidor.animal.AnimalCrateItem>> m = new EnumMap<>(
                com.alvidor.animal.AnimalCrateItem.Stock.class);
        // The loop has no braces, so its body is only the put call.
        for (var s : com.alvidor.animal.AnimalCrateItem.Stock.values())
            m.put(s, ITEMS.register(s.itemId(),
                    () -> new com.alvidor.animal.AnimalCrateItem(s, new Item.Properties())));
        return java.util.Collections.unmodifiableMap(m);
    }

    /** Horse crates, one per breed. */
    public static final Map<com.alvidor.animal.HorseBreed,
            RegistryObject<com.alvidor.animal.HorseCrateItem>> HORSE_CRATES;

    /**
     * Same shape as registerCrates, but the id comes from the static HorseCrateItem.itemId(b)
     * rather than a method on the breed.
     */
    private static Map<com.alvidor.animal.HorseBreed,
            RegistryObject<com.alvidor.animal.HorseCrateItem>> registerHorseCrates() {
        EnumMap<com.alvidor.animal.HorseBreed,
                RegistryObject<com.alvidor.animal.HorseCrateItem>> m = new EnumMap<>(
                com.alvidor.animal.HorseBreed.class);
        // One crate per HorseBreed constant, in declaration order.
        for (var b : com.alvidor.animal.HorseBreed.values())
            m.put(b, ITEMS.register(com.alvidor.animal.HorseCrateItem.itemId(b),
                    () -> new com.alvidor.animal.HorseCrateItem(b, new Item.Properties())));
        return java.util.Collections.unmodifiableMap(m);
    }

    /**
     * Private so the class, which only holds static fields and helpers, cannot be instantiated.
     */
    private KenshiItems() {}

    static {
        // One crossbow per model: stack 1, durability 465.
        for (var b : KenshiCrossbow.values())
            CROSSBOWS.put(b, ITEMS.register(b.id,
                    () -> new KenshiCrossbowItem(b,
                            new net.minecraft.world.item.Item.Properties().m_41487_(1).m_41503_(465))));
        // One bolt per kind.
        for (var k : com.alvidor.item.crossbow.BoltKind.values())
            BOLTS.put(k, ITEMS.register(k.itemId(),
                    () -> new com.alvidor.item.crossbow.BoltItem(k, false,
                            new net.minecraft.world.item.Item.Properties())));
        // The armour-piercing bolts.
        for (var k : com.alvidor.item.crossbow.BoltKind.values())
            BOLTS_AP.put(k, ITEMS.register(k.apItemId(),
                    () -> new com.alvidor.item.crossbow.BoltItem(k, true,
                            new net.minecraft.world.item.Item.Properties())));
        // The prosthetics.
        ECONOMY_ARM = prosthetic("economy_arm", com.alvidor.combat.limb.ProstheticSeries.ECONOMY, ProstheticItem.Kind.ARM);
        // Each leg or arm is given its own series constant; ECONOMY_ARM above uses ECONOMY while
        // this uses ECONOMY_LEG.
        ECONOMY_LEG = prosthetic("economy_leg", com.alvidor.combat.limb.ProstheticSeries.ECONOMY_LEG, ProstheticItem.Kind.LEG);
        // The skeleton arm and leg each have their own series, like the KLR pair below.
        SKELETON_ARM = prosthetic("skeleton_arm", com.alvidor.combat.limb.ProstheticSeries.SKELETON_ARM, ProstheticItem.Kind.ARM);
        SKELETON_LEG = prosthetic("skeleton_leg", com.alvidor.combat.limb.ProstheticSeries.SKELETON_LEG, ProstheticItem.Kind.LEG);
        KLR_ARM = prosthetic("klr_arm", com.alvidor.combat.limb.ProstheticSeries.KLR_ARM, ProstheticItem.Kind.ARM);
        KLR_LEG = prosthetic("klr_leg", com.alvidor.combat.limb.ProstheticSeries.KLR_LEG, ProstheticItem.Kind.LEG);
        // The remaining five prosthetics exist only as an arm or only as a leg.
        INDUSTRIAL_LIFTER_ARM = prosthetic("industrial_lifter_arm", com.alvidor.combat.limb.ProstheticSeries.INDUSTRIAL, ProstheticItem.Kind.ARM);
        SCOUT_LEG = prosthetic("scout_leg", com.alvidor.combat.limb.ProstheticSeries.SCOUT, ProstheticItem.Kind.LEG);
        STEALTH_LEG = prosthetic("stealth_leg", com.alvidor.combat.limb.ProstheticSeries.STEALTH, ProstheticItem.Kind.LEG);
        STEADY_ARM = prosthetic("steady_arm", com.alvidor.combat.limb.ProstheticSeries.STEADY, ProstheticItem.Kind.ARM);
        THIEF_ARM = prosthetic("thief_arm", com.alvidor.combat.limb.ProstheticSeries.THIEF, ProstheticItem.Kind.ARM);
        // AI point blocks.
        SPAWN_POINT = ITEMS.register("spawn_point",
                () -> new BlockItem(KenshiBlocks.SPAWN_POINT.get(), new Item.Properties()));
        // The AI point blocks are registered in this fixed order, after the prosthetics.
        PATROL_POINT = ITEMS.register("patrol_point",
                () -> new BlockItem(KenshiBlocks.PATROL_POINT.get(), new Item.Properties()));
        IDLE_POINT = ITEMS.register("idle_point",
                () -> new BlockItem(KenshiBlocks.IDLE_POINT.get(), new Item.Properties()));
        GUARD_POST = ITEMS.register("guard_post",
                () -> new BlockItem(KenshiBlocks.GUARD_POST.get(), new Item.Properties()));
        // The sleep, trade and zone-corner items are assigned here like the other blank finals.
        SLEEP_POINT = ITEMS.register("sleep_point",
                () -> new BlockItem(KenshiBlocks.SLEEP_POINT.get(), new Item.Properties()));
        TRADE_POINT = ITEMS.register("trade_point",
                () -> new BlockItem(KenshiBlocks.TRADE_POINT.get(), new Item.Properties()));
        // Last of the AI point block items.
        ZONE_CORNER = ITEMS.register("zone_corner",
                () -> new BlockItem(KenshiBlocks.ZONE_CORNER.get(), new Item.Properties()));
        // Animal and horse crates.
        ANIMAL_CRATES = registerCrates();
        // Horse crates are registered right after the animal crates, so ANIMAL_CRATES entries come
        // first in ITEMS.
        HORSE_CRATES = registerHorseCrates();
        // Block items of the other block registries.
        com.alvidor.block.building.KenshiBuildingBlocks.registerItems(ITEMS);
        // These classes add their own entries to the same ITEMS, after everything above. They run
        // only when KenshiItems is initialized, which has to happen before the item registry
        // event, because DeferredRegister refuses entries added after it.
        com.alvidor.wood.KenshiWoodBlocks.registerItems(ITEMS);
        // KenshiAnimals contributes its block items through the same register.
        com.alvidor.animal.KenshiAnimals.registerItems(ITEMS);
        // Building variants are the last entries added to ITEMS.
        com.alvidor.block.building.KenshiBuildingVariants.registerItems(ITEMS);
    }
}
