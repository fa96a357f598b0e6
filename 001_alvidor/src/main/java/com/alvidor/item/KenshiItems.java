/*
 * Declares every item of the mod on one Forge DeferredRegister and exposes each one as a public
 * RegistryObject handle, which other code resolves with get() once the item registry has fired.
 * Each register call stores only a supplier. The item constructors, and the KenshiBlocks,
 * KenshiEntities and KenshiSounds lookups inside them, therefore run during registration, not when
 * this class loads. Most entries are fixed fields. The crafted weapons are generated from
 * WeaponSpec.all() into a map keyed by weapon id, and the building-system items are added by a
 * static block at the end. All of this happens in static initialization, so the class must be
 * loaded, and ITEMS attached to the mod event bus, before Forge fires the item registry event.
 */
package com.alvidor.item;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.building.KenshiBuildingBlocks;
import com.alvidor.block.building.KenshiBuildingVariants;
import com.alvidor.block.door.KenshiBarnDoorItem;
import com.alvidor.block.door.KenshiWideDoorItem;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.amputation.SeveredLimbItem;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.lock.LockTier;
import com.alvidor.sound.KenshiSounds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.RecordItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Item registry for AlviDor.
 */
public final class KenshiItems {

    /**
     * The private constructor leaves the class as a holder of static fields and helpers, with no
     * instances created from outside.
     */
    private KenshiItems() {}

    /**
     * ITEMS must stay the first static field. Java runs static initializers in textual order, so
     * every register call below would find ITEMS still null if this line moved lower, including
     * registerKenshiWeapons and the trailing static block. The namespace string prefixes every id
     * here, so "kenshi_door" is registered as alvidor:kenshi_door.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "alvidor");

    /**
     * KenshiBlocks.KENSHI_DOOR.get() sits inside the supplier because the block exists only after
     * the block registry has fired. A get() evaluated at class load would throw, since a Forge
     * RegistryObject has no value before its registry event.
     */
    public static final RegistryObject<BlockItem> KENSHI_DOOR = ITEMS.register("kenshi_door",
            () -> new BlockItem(KenshiBlocks.KENSHI_DOOR.get(), new Item.Properties()));

    /**
     * The barn door and the four wide doors use their own BlockItem subclasses instead of a plain
     * BlockItem, but each still receives its block through a deferred get().
     */
    public static final RegistryObject<KenshiBarnDoorItem> KENSHI_BARN_DOOR = ITEMS.register("kenshi_barn_door",
            () -> new KenshiBarnDoorItem(KenshiBlocks.KENSHI_BARN_DOOR.get(), new Item.Properties()));

    /**
     * The size suffix in each id matches the KenshiBlocks field of the same suffix, e.g.
     * kenshi_door_3x2 wraps KENSHI_DOOR_3X2. All four share KenshiWideDoorItem and differ only in
     * the block passed in, so adding a size means adding both a block field and an entry here.
     */
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_3X2 = ITEMS.register("kenshi_door_3x2",
            () -> new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_3X2.get(), new Item.Properties()));
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_3X3 = ITEMS.register("kenshi_door_3x3",
            () -> new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_3X3.get(), new Item.Properties()));
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_4X2 = ITEMS.register("kenshi_door_4x2",
            () -> new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_4X2.get(), new Item.Properties()));
    public static final RegistryObject<KenshiWideDoorItem> KENSHI_DOOR_4X3 = ITEMS.register("kenshi_door_4x3",
            () -> new KenshiWideDoorItem(KenshiBlocks.KENSHI_DOOR_4X3.get(), new Item.Properties()));

    /**
     * Unlike the default-property block items, the wrench builds its own Properties with the extra
     * m_41487_(1) call, which the three catapults and every music disc below also apply.
     */
    public static final RegistryObject<KenshiWrenchItem> KENSHI_WRENCH = ITEMS.register("kenshi_wrench",
            () -> new KenshiWrenchItem(new Item.Properties().m_41487_(1)));

    /**
     * The city beacon, standard, sale sign and ballista turret are plain BlockItems with default
     * Properties, so any behaviour they have on placement or use comes from the wrapped block.
     */
    public static final RegistryObject<BlockItem> CITY_BEACON =
            ITEMS.register("city_beacon", () -> new BlockItem(KenshiBlocks.CITY_BEACON.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> STANDARD =
            ITEMS.register("standard", () -> new BlockItem(KenshiBlocks.STANDARD.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> SALE_SIGN =
            ITEMS.register("sale_sign", () -> new BlockItem(KenshiBlocks.SALE_SIGN.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> BALLISTA_TURRET =
            ITEMS.register("ballista_turret", () -> new BlockItem(KenshiBlocks.BALLISTA_TURRET.get(), new Item.Properties()));

    /* ==================== siege materials ==================== */

    public static final RegistryObject<Item> SIEGE_FRAME =
            ITEMS.register("siege_frame", () -> new Item(new Item.Properties()));

    /**
     * The siege frame and mechanism are bare Item instances with default Properties and no
     * subclass, so they carry no behaviour of their own beyond existing as stackable items.
     */
    public static final RegistryObject<Item> SIEGE_MECHANISM =
            ITEMS.register("siege_mechanism", () -> new Item(new Item.Properties()));

    /* ==================== catapulty ==================== */

    public static final RegistryObject<CatapultItem> CATAPULT =
            ITEMS.register("catapult", () -> new CatapultItem(
                    new Item.Properties().m_41487_(1), CatapultTier.LIGHT, KenshiEntities.CATAPULT));

    /**
     * Each catapult pairs a CatapultTier constant with the matching KenshiEntities handle. The
     * handle is passed unresolved, so CatapultItem can read the entity type after the entity
     * registry exists instead of during item construction. A further tier therefore needs a tier
     * constant, an entity entry and an item entry kept in step.
     */
    public static final RegistryObject<CatapultItem> CATAPULT_MEDIUM =
            ITEMS.register("catapult_medium", () -> new CatapultItem(
                    new Item.Properties().m_41487_(1), CatapultTier.MEDIUM, KenshiEntities.CATAPULT_MEDIUM));

    public static final RegistryObject<CatapultItem> CATAPULT_HEAVY =
            ITEMS.register("catapult_heavy", () -> new CatapultItem(
                    new Item.Properties().m_41487_(1), CatapultTier.HEAVY, KenshiEntities.CATAPULT_HEAVY));

    /* ==================== klucze / lockpick ==================== */

    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY = ITEMS.register("kenshi_key",
            () -> new KenshiKeyItem(LockTier.SIMPLE));
    /**
     * The four key items differ only in the LockTier handed to KenshiKeyItem, declared here in the
     * order SIMPLE, COMPLEX, VERY_COMPLEX, MASTER. No Properties are passed, so the key class
     * builds its own.
     */
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_COMPLEX = ITEMS.register("kenshi_key_complex",
            () -> new KenshiKeyItem(LockTier.COMPLEX));
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_VERY_COMPLEX = ITEMS.register("kenshi_key_very_complex",
            () -> new KenshiKeyItem(LockTier.VERY_COMPLEX));
    public static final RegistryObject<KenshiKeyItem> KENSHI_KEY_MASTER = ITEMS.register("kenshi_key_master",
            () -> new KenshiKeyItem(LockTier.MASTER));

    /**
     * The constructor reference works as the registry Supplier because KenshiLockpickItem has a
     * no-argument constructor, which also means its Properties are set inside that class.
     */
    public static final RegistryObject<KenshiLockpickItem> KENSHI_LOCKPICK =
            ITEMS.register("kenshi_lockpick", KenshiLockpickItem::new);

    /* ==================== muzyka (music discs) ==================== */

    private static RegistryObject<RecordItem> disc(String id, Supplier<SoundEvent> snd, int secs) {
        // Every disc goes through this helper. It registers a RecordItem with comparator output 8,
        // the same m_41487_(1) call and Rarity.RARE, and secs as the playing length. snd.get()
        // runs inside the lambda, so each KenshiSounds entry only has to be registered by the time
        // items are built. The empty braces create a separate anonymous RecordItem subclass for
        // each disc.
        return ITEMS.register(id, () -> new RecordItem(8, snd.get(),
                new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), secs) {});
    }

    /**
     * The last argument is the track length in seconds, e.g. 159 for this disc and 205 for
     * DISC_TOUGHNESS. The jukebox uses that length to decide when playback has ended, so replacing
     * a track's audio means updating its number here too.
     */
    public static final RegistryObject<RecordItem> DISC_DUEL =
            disc("music_disc_duel", KenshiSounds.DISC_DUEL, 159);
    public static final RegistryObject<RecordItem> DISC_ERROR_CODE =
            disc("music_disc_error_code", KenshiSounds.DISC_ERROR_CODE, 162);
    public static final RegistryObject<RecordItem> DISC_FALL_EMPIRE =
            disc("music_disc_fall_empire", KenshiSounds.DISC_FALL_EMPIRE, 155);
    public static final RegistryObject<RecordItem> DISC_FERTILE_REMIX =
            disc("music_disc_fertile_remix", KenshiSounds.DISC_FERTILE_REMIX, 144);
    public static final RegistryObject<RecordItem> DISC_NENAVIST =
            disc("music_disc_nenavist", KenshiSounds.DISC_NENAVIST, 129);
    /**
     * All six discs share one comparator value of 8, so a comparator reading a jukebox cannot tell
     * them apart. Only their sounds and lengths differ.
     */
    public static final RegistryObject<RecordItem> DISC_TOUGHNESS =
            disc("music_disc_toughness", KenshiSounds.DISC_TOUGHNESS, 205);

    /**
     * The med bed, repair bed, cage, peeler, quarry and ore drill items are plain BlockItems with
     * default Properties. Each only places its KenshiBlocks entry, resolved lazily in the
     * supplier.
     */
    public static final RegistryObject<BlockItem> MED_BED =
            ITEMS.register("med_bed", () -> new BlockItem(KenshiBlocks.MED_BED.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> REPAIR_BED =
            ITEMS.register("repair_bed",
                    () -> new BlockItem(KenshiBlocks.REPAIR_BED.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> CAGE =
            ITEMS.register("kenshi_cage", () -> new BlockItem(KenshiBlocks.CAGE.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> PEELER =
            ITEMS.register("kenshi_peeler", () -> new BlockItem(KenshiBlocks.PEELER.get(), new Item.Properties()));

    /**
     * The quarry and ore drill follow the same block-item pattern. Their ids are the registry
     * names other data refers to, so renaming either string changes the item's identity in saved
     * worlds and recipes.
     */
    public static final RegistryObject<BlockItem> QUARRY =
            ITEMS.register("quarry", () -> new BlockItem(KenshiBlocks.QUARRY.get(), new Item.Properties()));

    public static final RegistryObject<BlockItem> ORE_DRILL =
            ITEMS.register("ore_drill", () -> new BlockItem(KenshiBlocks.ORE_DRILL.get(), new Item.Properties()));


    /**
     * KAT and KAT_POUCH are registered through constructor references, so both classes have
     * no-argument constructors and supply their own Properties.
     */
    public static final RegistryObject<KatItem> KAT =
            ITEMS.register("kat", KatItem::new);

    public static final RegistryObject<KatPouchItem> KAT_POUCH =
            ITEMS.register("kat_pouch", KatPouchItem::new);

    /* ======== Broń rzemieślnicza: miecze i big-weapony, każda z osobnym itemem ======== */

    /** Itemy broni z {@link WeaponSpec#all()}, klucz = id broni. */
    public static final Map<String, RegistryObject<KenshiSwordItem>> KENSHI_WEAPONS = registerKenshiWeapons();

    /**
     * Registers one item per WeaponSpec, named and keyed by spec.id(). It runs exactly once, from
     * the field initializer above, during static initialization. The LinkedHashMap keeps the
     * iteration order of WeaponSpec.all().values(), which is also the order the register calls are
     * made. An empty spec map yields an empty KENSHI_WEAPONS and no weapon items.
     */
    private static Map<String, RegistryObject<KenshiSwordItem>> registerKenshiWeapons() {
        Map<String, RegistryObject<KenshiSwordItem>> out = new LinkedHashMap<>();
        for (WeaponSpec spec : WeaponSpec.all().values()) {
            // Math.round turns the float damage into the int the item constructors take, rounding
            // halves up: 7.5 becomes 8 and 7.4 becomes 7. damage and speed are computed now, at
            // class load, and captured by the lambda. spec.isBig() is only read later, when the
            // supplier runs at registration.
            int damage = Math.round(spec.damage());
            float speed = spec.attackSpeed();
            // Big specs become KenshiBigWeaponItem and the rest become KenshiSwordItem, both on
            // tier HEAVY_STEEL. Because the map and the RegistryObject are typed for
            // KenshiSwordItem, KenshiBigWeaponItem has to stay a subtype of it for this to
            // compile. Two specs with the same id would make ITEMS.register throw, since
            // DeferredRegister rejects a name it already holds.
            out.put(spec.id(), ITEMS.register(spec.id(), () ->
                    spec.isBig()
                            ? new KenshiBigWeaponItem(KenshiWeaponTier.HEAVY_STEEL, damage, speed, new Item.Properties())
                            : new KenshiSwordItem(KenshiWeaponTier.HEAVY_STEEL, damage, speed, new Item.Properties())));
        }
        // The map is filled completely before it is returned, so KENSHI_WEAPONS never holds a
        // partial set once the field is assigned.
        return out;
    }

    /** Helper getter'y - null, gdy danej broni nie ma w specyfikacji. */
    public static Item saber()  { return kenshiWeapon("saber");  }
    /**
     * Each shortcut passes a fixed id to kenshiWeapon. It therefore returns null whenever
     * WeaponSpec.all() has no entry with that id, and throws like kenshiWeapon if called before
     * item registration.
     */
    public static Item cleaver(){ return kenshiWeapon("cleaver");}
    public static Item plank()  { return kenshiWeapon("plank");  }
    public static Item club()   { return kenshiWeapon("club");   }

    /** Generic getter klucza weapon-id, null jeśli nie skonfigurowany. */
    @Nullable
    public static Item kenshiWeapon(String id) {
        // Two steps. The map lookup gives null for an id that was never in WeaponSpec, and that
        // null is returned as is. A present entry is resolved with get(), which in Forge throws if
        // the item registry has not fired yet. So kenshiWeapon("saber") returns the saber item
        // after registration, and null at any time if no "saber" spec exists.
        RegistryObject<KenshiSwordItem> ro = KENSHI_WEAPONS.get(id);
        return ro == null ? null : ro.get();
    }

    /* ===== Spawn eggs ===== */

    public static final RegistryObject<ForgeSpawnEggItem> SHEK_MALE_SPAWN_EGG = ITEMS.register("shek_male_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SHEK_MALE, 0xC8956C, 0x4A2D14, new Item.Properties()));
    /**
     * Each egg hands ForgeSpawnEggItem the KenshiEntities handle itself instead of its value,
     * which lets Forge resolve the entity type lazily after entities are registered. The two hex
     * ints are the egg's base and spot colours, as that constructor defines them.
     */
    public static final RegistryObject<ForgeSpawnEggItem> SHEK_FEMALE_SPAWN_EGG = ITEMS.register("shek_female_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SHEK_FEMALE, 0xC8956C, 0x8B5A2B, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HUMAN_SPAWN_EGG = ITEMS.register("human_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.HUMAN, 0xD4A87A, 0x8B7355, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> CANNIBAL_SPAWN_EGG = ITEMS.register("cannibal_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.CANNIBAL, 0x8A7060, 0x6A2020, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> FISHMAN_SPAWN_EGG = ITEMS.register("fishman_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.FISHMAN, 0x4A7A6A, 0x28A0FF, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> CANNIBAL_SKAV_SPAWN_EGG = ITEMS.register("cannibal_skav_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.CANNIBAL_SKAV, 0x7A6050, 0xC02828, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_SPAWN_EGG = ITEMS.register("deadhive_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.DEADHIVE, 0xB5CFDF, 0x749FBF, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_WARRIOR_SPAWN_EGG = ITEMS.register("deadhive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.DEADHIVE_WARRIOR, 0x9FCFC4, 0x5FA090, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> DEADHIVE_PRINCE_SPAWN_EGG = ITEMS.register("deadhive_prince_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.DEADHIVE_PRINCE, 0xC4E5DD, 0x6FB0A0, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_SPAWN_EGG = ITEMS.register("southern_hive_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SOUTHERN_HIVE, 0xE0356B, 0x1A0810, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_WARRIOR_SPAWN_EGG = ITEMS.register("southern_hive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SOUTHERN_HIVE_WARRIOR, 0xC01840, 0x100008, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOUTHERN_HIVE_PRINCE_SPAWN_EGG = ITEMS.register("southern_hive_prince_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SOUTHERN_HIVE_PRINCE, 0xF080A8, 0x2A0818, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_KENSHI_SPAWN_EGG = ITEMS.register("skeleton_kenshi_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SKELETON_KENSHI, 0xC0B0A0, 0x8A7060, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SKELETON_MK2_SPAWN_EGG = ITEMS.register("skeleton_mk2_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SKELETON_MK2, 0x706050, 0x3A2A20, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SCREAMER_SPAWN_EGG = ITEMS.register("screamer_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SCREAMER, 0x4A4030, 0xC0A050, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> SOLDIER_SPAWN_EGG = ITEMS.register("soldier_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.SOLDIER, 0x505050, 0x909090, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_SPAWN_EGG = ITEMS.register("hive_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.HIVE, 0x4A3020, 0x8B6040, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_HIVE_SPAWN_EGG = ITEMS.register("recruit_hive_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_HIVE, 0x5A3A20, 0xA07040, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_WARRIOR_SPAWN_EGG = ITEMS.register("hive_warrior_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.HIVE_WARRIOR, 0x3A2010, 0xC04020, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> HIVE_PRINCE_SPAWN_EGG = ITEMS.register("hive_prince_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.HIVE_PRINCE, 0x2A1A08, 0xE8B800, new Item.Properties()));
    /**
     * The five recruit eggs from here down share the spot colour 0xB04030 and differ only in base
     * colour. RECRUIT_HIVE_SPAWN_EGG above uses its own pair of colours.
     */
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_SK_SPAWN_EGG = ITEMS.register("recruit_sk_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_SK, 0xC0B0A0, 0xB04030, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_SMK_SPAWN_EGG = ITEMS.register("recruit_smk_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_SMK, 0x706050, 0xB04030, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_HUMAN_SPAWN_EGG = ITEMS.register("recruit_human_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_HUMAN, 0xC8A878, 0xB04030, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_SHEK_MALE_SPAWN_EGG = ITEMS.register("recruit_shek_male_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_SHEK_MALE, 0x8A6858, 0xB04030, new Item.Properties()));
    public static final RegistryObject<ForgeSpawnEggItem> RECRUIT_SHEK_FEMALE_SPAWN_EGG = ITEMS.register("recruit_shek_female_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.RECRUIT_SHEK_FEMALE, 0x9A7868, 0xB04030, new Item.Properties()));

    /* ===== Cavalry ===== */
    public static final RegistryObject<ForgeSpawnEggItem> CAVALRY_SPAWN_EGG = ITEMS.register("cavalry_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.CAVALRY, 0x8A6040, 0x4A3020, new Item.Properties()));
    /**
     * The cavalry eggs are built the same way as the eggs above. Each depends on a KenshiEntities
     * handle of the same name being registered before an egg is used.
     */
    public static final RegistryObject<ForgeSpawnEggItem> CROSSBOW_CAVALRY_SPAWN_EGG = ITEMS.register("crossbow_cavalry_spawn_egg", () -> new ForgeSpawnEggItem(KenshiEntities.CROSSBOW_CAVALRY, 0x6A5030, 0x302010, new Item.Properties()));

    /* ===== Severed limbs - itemy odciętych kończyn, po jednym na rasę i kończynę. ===== */
    public static final RegistryObject<SeveredLimbItem> SK_RIGHT_ARM = ITEMS.register("sk_right_arm", SeveredLimbItem::new);
    /**
     * Limb items use a constructor reference, so SeveredLimbItem sets its own Properties and
     * receives no race or side argument here. Only the registry name tells the twenty items apart:
     * five prefixes (sk, smk, hive, human, shek), each with right and left arm and leg.
     */
    public static final RegistryObject<SeveredLimbItem> SK_LEFT_ARM = ITEMS.register("sk_left_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SK_RIGHT_LEG = ITEMS.register("sk_right_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SK_LEFT_LEG = ITEMS.register("sk_left_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SMK_RIGHT_ARM = ITEMS.register("smk_right_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SMK_LEFT_ARM = ITEMS.register("smk_left_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SMK_RIGHT_LEG = ITEMS.register("smk_right_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SMK_LEFT_LEG = ITEMS.register("smk_left_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HIVE_RIGHT_ARM = ITEMS.register("hive_right_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HIVE_LEFT_ARM = ITEMS.register("hive_left_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HIVE_RIGHT_LEG = ITEMS.register("hive_right_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HIVE_LEFT_LEG = ITEMS.register("hive_left_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HUMAN_RIGHT_ARM = ITEMS.register("human_right_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HUMAN_LEFT_ARM = ITEMS.register("human_left_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HUMAN_RIGHT_LEG = ITEMS.register("human_right_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> HUMAN_LEFT_LEG = ITEMS.register("human_left_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SHEK_RIGHT_ARM = ITEMS.register("shek_right_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SHEK_LEFT_ARM = ITEMS.register("shek_left_arm", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SHEK_RIGHT_LEG = ITEMS.register("shek_right_leg", SeveredLimbItem::new);
    public static final RegistryObject<SeveredLimbItem> SHEK_LEFT_LEG = ITEMS.register("shek_left_leg", SeveredLimbItem::new);

    /* ===== Dustwood ===== */
    public static final RegistryObject<BlockItem> DUSTWOOD_LOG = ITEMS.register("dustwood_log",
            () -> new BlockItem(KenshiBlocks.DUSTWOOD_LOG.get(), new Item.Properties()));
    /**
     * Each wood set registers a log, planks and leaves item for the matching KenshiBlocks entries.
     * All are plain BlockItems with default Properties, and the same three-entry pattern repeats
     * for ironwood, ashwood and copperwood.
     */
    public static final RegistryObject<BlockItem> DUSTWOOD_PLANKS = ITEMS.register("dustwood_planks",
            () -> new BlockItem(KenshiBlocks.DUSTWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DUSTWOOD_LEAVES = ITEMS.register("dustwood_leaves",
            () -> new BlockItem(KenshiBlocks.DUSTWOOD_LEAVES.get(), new Item.Properties()));

    /* ===== Ironwood ===== */
    public static final RegistryObject<BlockItem> IRONWOOD_LOG = ITEMS.register("ironwood_log",
            () -> new BlockItem(KenshiBlocks.IRONWOOD_LOG.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> IRONWOOD_PLANKS = ITEMS.register("ironwood_planks",
            () -> new BlockItem(KenshiBlocks.IRONWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> IRONWOOD_LEAVES = ITEMS.register("ironwood_leaves",
            () -> new BlockItem(KenshiBlocks.IRONWOOD_LEAVES.get(), new Item.Properties()));

    /* ===== Ashwood ===== */
    public static final RegistryObject<BlockItem> ASHWOOD_LOG = ITEMS.register("ashwood_log",
            () -> new BlockItem(KenshiBlocks.ASHWOOD_LOG.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ASHWOOD_PLANKS = ITEMS.register("ashwood_planks",
            () -> new BlockItem(KenshiBlocks.ASHWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ASHWOOD_LEAVES = ITEMS.register("ashwood_leaves",
            () -> new BlockItem(KenshiBlocks.ASHWOOD_LEAVES.get(), new Item.Properties()));

    /* ===== Copperwood ===== */
    public static final RegistryObject<BlockItem> COPPERWOOD_LOG = ITEMS.register("copperwood_log",
            () -> new BlockItem(KenshiBlocks.COPPERWOOD_LOG.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> COPPERWOOD_PLANKS = ITEMS.register("copperwood_planks",
            () -> new BlockItem(KenshiBlocks.COPPERWOOD_PLANKS.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> COPPERWOOD_LEAVES = ITEMS.register("copperwood_leaves",
            () -> new BlockItem(KenshiBlocks.COPPERWOOD_LEAVES.get(), new Item.Properties()));

    /* ===== Terrain palette ===== */
    public static final RegistryObject<BlockItem> BLACK_SAND =
            ITEMS.register("black_sand", () -> new BlockItem(KenshiBlocks.BLACK_SAND.get(), new Item.Properties()));
    /**
     * The terrain palette is eight sand blocks plus pink sandstone, each a plain BlockItem. The id
     * string and the KenshiBlocks field name match in every entry, and keeping them matched keeps
     * lookups by name predictable.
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
    public static final RegistryObject<BlockItem> PINK_SANDSTONE =
            ITEMS.register("pink_sandstone", () -> new BlockItem(KenshiBlocks.PINK_SANDSTONE.get(), new Item.Properties()));

    /* ===== terrain palette: dirt, mud, grass ===== */
    public static final RegistryObject<BlockItem> DRY_DIRT =
            ITEMS.register("dry_dirt", () -> new BlockItem(KenshiBlocks.DRY_DIRT.get(), new Item.Properties()));
    /**
     * The dirt, mud and grass group repeats the same plain block-item pattern for six more terrain
     * blocks.
     */
    public static final RegistryObject<BlockItem> RED_DRY_DIRT =
            ITEMS.register("red_dry_dirt", () -> new BlockItem(KenshiBlocks.RED_DRY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DUSTY_DIRT =
            ITEMS.register("dusty_dirt", () -> new BlockItem(KenshiBlocks.DUSTY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> GREY_DIRT =
            ITEMS.register("grey_dirt", () -> new BlockItem(KenshiBlocks.GREY_DIRT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DARK_MUD =
            ITEMS.register("dark_mud", () -> new BlockItem(KenshiBlocks.DARK_MUD.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> DRY_GRASS =
            ITEMS.register("dry_grass", () -> new BlockItem(KenshiBlocks.DRY_GRASS.get(), new Item.Properties()));

    /* ===== first-aid kits ===== */

    public static final RegistryObject<MedicalKitItem> BASIC_FIRST_AID_KIT = ITEMS.register("basic_first_aid_kit",
            () -> new MedicalKitItem(200, 1.0F));

    /**
     * The three first-aid kits differ only in their two constructor arguments, which rise together
     * from basic to advanced: 200 and 1.0, then 600 and 1.5, then 1200 and 2.5. No Properties are
     * passed, so MedicalKitItem builds its own.
     */
    public static final RegistryObject<MedicalKitItem> STANDARD_FIRST_AID_KIT = ITEMS.register("standard_first_aid_kit",
            () -> new MedicalKitItem(600, 1.5F));

    public static final RegistryObject<MedicalKitItem> ADVANCED_FIRST_AID_KIT = ITEMS.register("advanced_first_aid_kit",
            () -> new MedicalKitItem(1200, 2.5F));

    /* ===== repair kit ===== */

    public static final RegistryObject<RepairKitItem> REPAIR_KIT = ITEMS.register("repair_kit",
            () -> new RepairKitItem(900));

    /* ===== splint kits ===== */

    public static final RegistryObject<SplintKitItem> SPLINT_KIT = ITEMS.register("splint_kit",
            () -> new SplintKitItem(60, 5.0f, 25.0f));

    /**
     * Like REPAIR_KIT with its single argument 900, the splint kits are configured purely by
     * constructor values. The basic kit takes 60, 5.0 and 25.0, and the advanced kit takes 180,
     * 8.0 and 50.0.
     */
    public static final RegistryObject<SplintKitItem> ADVANCED_SPLINT_KIT = ITEMS.register("advanced_splint_kit",
            () -> new SplintKitItem(180, 8.0f, 50.0f));

    /* ===== prosthetic items ===== */

    public static final RegistryObject<ProstheticItem> PROSTHETIC_ARM = ITEMS.register("prosthetic_arm",
            () -> new ProstheticItem(ProstheticItem.Kind.ARM, new Item.Properties().m_41503_(100)));
    /**
     * Both prosthetics apply the same m_41503_(100) call to their Properties and differ only in
     * the ProstheticItem.Kind constant, ARM or LEG.
     */
    public static final RegistryObject<ProstheticItem> PROSTHETIC_LEG = ITEMS.register("prosthetic_leg",
            () -> new ProstheticItem(ProstheticItem.Kind.LEG, new Item.Properties().m_41503_(100)));

    /* ===== AI waypoint blocks ===== */
    public static final RegistryObject<BlockItem> SPAWN_POINT = ITEMS.register("spawn_point",
            () -> new BlockItem(KenshiBlocks.SPAWN_POINT.get(),new Item.Properties()));
    /**
     * The patrol, idle, guard, sleep and trade points, the trader and loot chests and the zone
     * corner all wrap their KenshiBlocks entry with default Properties. Any placement behaviour
     * therefore comes from the blocks themselves.
     */
    public static final RegistryObject<BlockItem> PATROL_POINT = ITEMS.register("patrol_point",
            () -> new BlockItem(KenshiBlocks.PATROL_POINT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> IDLE_POINT = ITEMS.register("idle_point",
            () -> new BlockItem(KenshiBlocks.IDLE_POINT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> GUARD_POST = ITEMS.register("guard_post",
            () -> new BlockItem(KenshiBlocks.GUARD_POST.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> SLEEP_POINT = ITEMS.register("sleep_point",
            () -> new BlockItem(KenshiBlocks.SLEEP_POINT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> TRADE_POINT = ITEMS.register("trade_point",
            () -> new BlockItem(KenshiBlocks.TRADE_POINT.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> TRADER_CHEST = ITEMS.register("trader_chest",
            () -> new BlockItem(KenshiBlocks.TRADER_CHEST.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> LOOT_CHEST = ITEMS.register("loot_chest",
            () -> new BlockItem(KenshiBlocks.LOOT_CHEST.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> ZONE_CORNER = ITEMS.register("zone_corner",
            () -> new BlockItem(KenshiBlocks.ZONE_CORNER.get(), new Item.Properties()));

    // Kenshi building system: itemy generowanych bloków rejestrowane w ITEMS
    // podczas inicjalizacji statycznej tej klasy.
    static {
        // This static block runs after every field initializer above, so the generated building
        // items are registered after all the hand-written ones. Both calls add to the same ITEMS,
        // so no generated id may repeat an id above or another generated id, or DeferredRegister
        // throws on the duplicate name.
        KenshiBuildingBlocks.registerItems(ITEMS);
        KenshiBuildingVariants.registerItems(ITEMS);
    }
}
