/*
 * Declares the mod's entity types through one Forge deferred register under the alvidor namespace,
 * and holds a public handle to each one. Each entry pairs a registry name with a supplier. Forge
 * calls that supplier during registration, and it runs the same SrgSafeVanilla helper chain every
 * time: it starts a builder from a constructor and a mob category, passes a size pair, passes a
 * tracking-range value, and then builds with the same name. Other code reads the types through the
 * RegistryObject fields. Calling get() on one before registration has fired throws, and the
 * entries exist only once ENTITIES is attached to the mod event bus. No mutable state is held
 * here; the order that matters is static field initialisation, covered on ENTITIES.
 */
package com.alvidor.entity;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.entity.projectile.BallistaBoltEntity;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.entity.projectile.ThrownLimbEntity;
import com.alvidor.entity.projectile.ThrownWeaponEntity;
import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static fields. Loading the class runs each register call in declaration order. Those
 * calls queue suppliers on ENTITIES but construct no EntityType until Forge fires registration, so
 * nothing heavy happens at class load.
 */
public final class KenshiEntities {
    /**
     * Private and empty so the class serves only as a holder of static registry handles and is
     * never instantiated.
     */
    private KenshiEntities() {
    }

    /**
     * This field must stay above every entry. Static fields initialise top to bottom, so a
     * register call placed before it would run against a null ENTITIES and fail while the class
     * loads. The "alvidor" namespace turns each name below into alvidor:<name>, the id
     * saved with each entity. Renaming an entry leaves already saved entities under the old id
     * unable to load as that type.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "alvidor");

    /**
     * Forge stores the constructor reference ShekMaleEntity::new, and the built type uses it to
     * create each instance. The entry uses CREATURE with the 0.6, 1.95 size pair and a range value
     * of 8, the settings most humanoid entries here share. The name appears twice, once in
     * register and once in the build call. Every entry keeps the two strings identical, and a new
     * entry should do the same.
     */
    public static final RegistryObject<EntityType<ShekMaleEntity>> SHEK_MALE = ENTITIES.register("shek_male",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(ShekMaleEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "shek_male"));

    /**
     * Matches SHEK_MALE in category, size and range, differing only in class and name. Editing the
     * numbers here changes this type alone, because each entry builds its own EntityType.
     */
    public static final RegistryObject<EntityType<ShekFemaleEntity>> SHEK_FEMALE = ENTITIES.register("shek_female",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(ShekFemaleEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "shek_female"));

    /**
     * Shares its settings with RECRUIT_HUMAN further down. The two are still separate classes and
     * separate registry ids, so each keeps its own saved id and its own constructor.
     */
    public static final RegistryObject<EntityType<HumanEntity>> HUMAN = ENTITIES.register("human",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(HumanEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "human"));

    /**
     * Registered as CREATURE like most mobs here, not as MONSTER. The category decides which
     * vanilla spawn cap a natural spawn of this type is counted against.
     */
    public static final RegistryObject<EntityType<CannibalEntity>> CANNIBAL = ENTITIES.register("cannibal",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(CannibalEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "cannibal"));

    /**
     * The registry name cannibal_skinny reverses the word order of the field SKINNY_CANNIBAL. The
     * string, not the field name, is what ends up in saved data and commands, so the type is found
     * as alvidor:cannibal_skinny.
     */
    public static final RegistryObject<EntityType<SkinnyCannibalEntity>> SKINNY_CANNIBAL = ENTITIES.register("cannibal_skinny",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SkinnyCannibalEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "cannibal_skinny"));

    /**
     * Uses the humanoid 0.6, 1.95 pair and range 8, not the larger 0.7, 2.1 pair given to the hive
     * entries.
     */
    public static final RegistryObject<EntityType<FishmanEntity>> FISHMAN = ENTITIES.register("fishman",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(FishmanEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "fishman"));

    /**
     * Copies the cannibal settings, CREATURE with 0.6, 1.95 and 8, under its own class and the id
     * cannibal_skav.
     */
    public static final RegistryObject<EntityType<CannibalSkavEntity>> CANNIBAL_SKAV = ENTITIES.register("cannibal_skav",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(CannibalSkavEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "cannibal_skav"));

    /**
     * Opens the hive-sized group, which passes 0.7, 2.1 instead of 0.6, 1.95. Every hive, warrior
     * and prince entry in this class, plus RECRUIT_HIVE, passes this same larger pair with range
     * 8.
     */
    public static final RegistryObject<EntityType<DeadhiveEntity>> DEADHIVE = ENTITIES.register("deadhive",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DeadhiveEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "deadhive"));

    /**
     * Same 0.7, 2.1 pair and range 8 as DEADHIVE, with its own class and id.
     */
    public static final RegistryObject<EntityType<DeadhiveWarriorEntity>> DEADHIVE_WARRIOR = ENTITIES.register("deadhive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DeadhiveWarriorEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "deadhive_warrior"));

    /**
     * Completes the deadhive trio with the same hive-sized settings. Only the constructor
     * reference and the name differ from the two entries above.
     */
    public static final RegistryObject<EntityType<DeadhivePrinceEntity>> DEADHIVE_PRINCE = ENTITIES.register("deadhive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DeadhivePrinceEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "deadhive_prince"));

    /**
     * Starts the southern hive trio with the 0.7, 2.1 pair, CREATURE and range 8, identical to the
     * deadhive entries apart from class and name.
     */
    public static final RegistryObject<EntityType<SouthernHiveEntity>> SOUTHERN_HIVE = ENTITIES.register("southern_hive",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SouthernHiveEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "southern_hive"));

    /**
     * Same hive-sized settings as SOUTHERN_HIVE.
     */
    public static final RegistryObject<EntityType<SouthernHiveWarriorEntity>> SOUTHERN_HIVE_WARRIOR = ENTITIES.register("southern_hive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SouthernHiveWarriorEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "southern_hive_warrior"));

    /**
     * Last of the southern hive trio, again 0.7, 2.1 at range 8.
     */
    public static final RegistryObject<EntityType<SouthernHivePrinceEntity>> SOUTHERN_HIVE_PRINCE = ENTITIES.register("southern_hive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SouthernHivePrinceEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "southern_hive_prince"));

    /**
     * Uses the humanoid pair 0.6, 1.95 and CREATURE, not a hive-sized box.
     */
    public static final RegistryObject<EntityType<SkeletonKenshiEntity>> SKELETON_KENSHI = ENTITIES.register("skeleton_kenshi",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SkeletonKenshiEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "skeleton_kenshi"));

    /**
     * The only entry registered as MONSTER. It alone is counted against the hostile spawn cap,
     * while every other mob-sized entry uses CREATURE or MISC.
     */
    public static final RegistryObject<EntityType<MadnessEntity>> MADNESS = ENTITIES.register("madness",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(MadnessEntity::new, MobCategory.MONSTER),
                                    0.6f, 1.95f), 8),
                    "madness"));

    /**
     * Uses MISC. Among the entries with the 0.6, 1.95 pair, all others use CREATURE except
     * MADNESS, which uses MONSTER. MISC types are not counted by the natural spawn caps of the
     * other categories.
     */
    public static final RegistryObject<EntityType<M3098Entity>> M3098 = ENTITIES.register("m3098",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(M3098Entity::new, MobCategory.MISC),
                                    0.6f, 1.95f), 8),
                    "m3098"));

    /**
     * The one entry with the pair 0.6, 1.7. The first value matches the humanoids and the second
     * is 0.25 lower than their 1.95.
     */
    public static final RegistryObject<EntityType<P4UnitEntity>> P4_UNIT = ENTITIES.register("p4_unit",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(P4UnitEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.7f), 8),
                    "p4_unit"));

    /**
     * Uses the humanoid settings: CREATURE, 0.6, 1.95, range 8.
     */
    public static final RegistryObject<EntityType<SkeletonMk2Entity>> SKELETON_MK2 = ENTITIES.register("skeleton_mk2",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SkeletonMk2Entity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "skeleton_mk2"));

    /**
     * Uses the humanoid settings with its own class and id.
     */
    public static final RegistryObject<EntityType<ScreamerEntity>> SCREAMER = ENTITIES.register("screamer",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(ScreamerEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "screamer"));

    /**
     * Uses the humanoid settings: CREATURE, 0.6, 1.95, range 8.
     */
    public static final RegistryObject<EntityType<SoldierEntity>> SOLDIER = ENTITIES.register("soldier",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SoldierEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "soldier"));

    /**
     * The base hive entry, declared apart from HIVE_WARRIOR and HIVE_PRINCE at the end of the
     * class. Declaration order only sets the order in which suppliers are queued. Ids come from
     * the name strings, so moving an entry does not change what saved entities refer to.
     */
    public static final RegistryObject<EntityType<HiveEntity>> HIVE = ENTITIES.register("hive",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(HiveEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "hive"));

    /**
     * Uses the humanoid 0.6, 1.95 pair and range 8, the same values as the foot mobs.
     */
    public static final RegistryObject<EntityType<CavalryEntity>> CAVALRY = ENTITIES.register("cavalry",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(CavalryEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "cavalry"));

    /**
     * Same values as CAVALRY, with a separate class and id.
     */
    public static final RegistryObject<EntityType<CrossbowCavalryEntity>> CROSSBOW_CAVALRY = ENTITIES.register("crossbow_cavalry",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(CrossbowCavalryEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "crossbow_cavalry"));

    /**
     * Comes from the combat amputation package. It uses a 0.5, 0.5 pair and passes 6, the smallest
     * range value in this class, below the 8 used by the mobs and thrown entries.
     */
    public static final RegistryObject<EntityType<SeveredLimbEntity>> SEVERED_LIMB = ENTITIES.register("severed_limb",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(SeveredLimbEntity::new, MobCategory.MISC),
                                    0.5f, 0.5f), 6),
                    "severed_limb"));

    /**
     * Projectile entry in MISC with a 0.5, 0.5 pair. It passes 64 as the range, eight times the
     * mobs' 8.
     */
    public static final RegistryObject<EntityType<BallistaBoltEntity>> BALLISTA_BOLT = ENTITIES.register("ballista_bolt",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(BallistaBoltEntity::new, MobCategory.MISC),
                                    0.5f, 0.5f), 64),
                    "ballista_bolt"));

    /**
     * Light catapult. A lambda is used instead of a method reference because the CatapultEntity
     * constructor takes a third argument. This type's factory fixes CatapultTier.LIGHT for each
     * instance it creates. Size 2.2, 2.0, range 96.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT = ENTITIES.register("catapult",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf((type, level) -> new CatapultEntity(type, level, CatapultTier.LIGHT), MobCategory.MISC),
                                    2.2f, 2.0f), 96),
                    "catapult"));

    /**
     * The same class with CatapultTier.MEDIUM. Size and range grow step by step across the tiered
     * entries: light 2.2, 2.0 at 96; medium 2.6, 2.3 at 112; heavy 3.2, 2.8 at 128.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_MEDIUM = ENTITIES.register("catapult_medium",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf((type, level) -> new CatapultEntity(type, level, CatapultTier.MEDIUM), MobCategory.MISC),
                                    2.6f, 2.3f), 112),
                    "catapult_medium"));

    /**
     * Heavy tier, with the largest catapult values. All four catapult fields share the generic
     * type EntityType<CatapultEntity>, so the Java type cannot tell them apart. The tier comes
     * only from which registered type's factory built the instance.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_HEAVY = ENTITIES.register("catapult_heavy",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf((type, level) -> new CatapultEntity(type, level, CatapultTier.HEAVY), MobCategory.MISC),
                                    3.2f, 2.8f), 128),
                    "catapult_heavy"));

    /**
     * Ram tier. Its size, 2.4, 2.2, falls between light and medium, yet it passes the light tier's
     * range of 96 rather than medium's 112.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_RAM = ENTITIES.register("catapult_ram",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf((type, level) -> new CatapultEntity(type, level, CatapultTier.RAM), MobCategory.MISC),
                                    2.4f, 2.2f), 96),
                    "catapult_ram"));

    /**
     * Projectile in MISC with a 0.6, 0.6 pair. It passes the same range of 64 as BALLISTA_BOLT.
     */
    public static final RegistryObject<EntityType<CatapultStoneEntity>> CATAPULT_STONE = ENTITIES.register("catapult_stone",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(CatapultStoneEntity::new, MobCategory.MISC),
                                    0.6f, 0.6f), 64),
                    "catapult_stone"));

    /**
     * A 1.0, 1.0 pair at range 128. It ties HEAVY catapult for the second-largest range after
     * RAID_MARCH's 160.
     */
    public static final RegistryObject<EntityType<DeathRayEntity>> DEATH_RAY = ENTITIES.register("death_ray",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DeathRayEntity::new, MobCategory.MISC),
                                    1.0f, 1.0f), 128),
                    "death_ray"));

    /**
     * MISC, 1.0, 1.0 at range 96, identical in every built value to GAS_CLOUD below.
     */
    public static final RegistryObject<EntityType<DustStormEntity>> DUST_STORM = ENTITIES.register("dust_storm",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DustStormEntity::new, MobCategory.MISC),
                                    1.0f, 1.0f), 96),
                    "dust_storm"));

    /**
     * Same 1.0, 1.0 pair and range 96 as DUST_STORM, with its own class and id.
     */
    public static final RegistryObject<EntityType<GasCloudEntity>> GAS_CLOUD = ENTITIES.register("gas_cloud",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(GasCloudEntity::new, MobCategory.MISC),
                                    1.0f, 1.0f), 96),
                    "gas_cloud"));

    /**
     * Has the largest size pair, 4.0, 3.0, and the largest range value, 160, of any entry in this
     * class.
     */
    public static final RegistryObject<EntityType<RaidMarchEntity>> RAID_MARCH = ENTITIES.register("raid_march",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RaidMarchEntity::new, MobCategory.MISC),
                                    4.0f, 3.0f), 160),
                    "raid_march"));

    /**
     * Projectile with a 0.4, 0.4 pair at range 8. It is a distinct type from SEVERED_LIMB (0.5,
     * range 6), with its own class in the projectile package and its own id.
     */
    public static final RegistryObject<EntityType<ThrownLimbEntity>> THROWN_LIMB = ENTITIES.register("thrown_limb",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(ThrownLimbEntity::new, MobCategory.MISC),
                                    0.4f, 0.4f), 8),
                    "thrown_limb"));

    /**
     * Same 0.4, 0.4 pair, MISC category and range 8 as THROWN_LIMB, but built from a separate
     * class.
     */
    public static final RegistryObject<EntityType<ThrownWeaponEntity>> THROWN_WEAPON = ENTITIES.register("thrown_weapon",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(ThrownWeaponEntity::new, MobCategory.MISC),
                                    0.4f, 0.4f), 8),
                    "thrown_weapon"));

    /**
     * Registered with the humanoid CREATURE settings. It receives a full alvidor:dialog_test_npc
     * id like each other entry, so it is saved and loaded the same way.
     */
    public static final RegistryObject<EntityType<DialogTestNpc>> DIALOG_TEST_NPC = ENTITIES.register("dialog_test_npc",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(DialogTestNpc::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "dialog_test_npc"));

    /**
     * Recruit entry with its own class, using the humanoid settings 0.6, 1.95 and range 8.
     */
    public static final RegistryObject<EntityType<RecruitSkEntity>> RECRUIT_SK = ENTITIES.register("recruit_sk",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitSkEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "recruit_sk"));

    /**
     * Recruit entry with its own class and the same humanoid settings as RECRUIT_SK.
     */
    public static final RegistryObject<EntityType<RecruitSmkEntity>> RECRUIT_SMK = ENTITIES.register("recruit_smk",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitSmkEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "recruit_smk"));

    /**
     * The only recruit with the hive-sized pair 0.7, 2.1. The other recruit entries all pass 0.6,
     * 1.95.
     */
    public static final RegistryObject<EntityType<RecruitHiveEntity>> RECRUIT_HIVE = ENTITIES.register("recruit_hive",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitHiveEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "recruit_hive"));

    /**
     * Same settings as HUMAN but a different class and id, so a saved recruit human reloads as
     * this type, not as HUMAN.
     */
    public static final RegistryObject<EntityType<RecruitHumanEntity>> RECRUIT_HUMAN = ENTITIES.register("recruit_human",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitHumanEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "recruit_human"));

    /**
     * Recruit counterpart of SHEK_MALE, with the same humanoid values under a separate id.
     */
    public static final RegistryObject<EntityType<RecruitShekMaleEntity>> RECRUIT_SHEK_MALE = ENTITIES.register("recruit_shek_male",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitShekMaleEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "recruit_shek_male"));

    /**
     * Recruit counterpart of SHEK_FEMALE, with the same humanoid values under a separate id.
     */
    public static final RegistryObject<EntityType<RecruitShekFemaleEntity>> RECRUIT_SHEK_FEMALE = ENTITIES.register("recruit_shek_female",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(RecruitShekFemaleEntity::new, MobCategory.CREATURE),
                                    0.6f, 1.95f), 8),
                    "recruit_shek_female"));

    /**
     * Declared after the recruits rather than beside HIVE. Together with HIVE and HIVE_PRINCE it
     * forms the hive trio, all three at 0.7, 2.1 with CREATURE and range 8.
     */
    public static final RegistryObject<EntityType<HiveWarriorEntity>> HIVE_WARRIOR = ENTITIES.register("hive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(HiveWarriorEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "hive_warrior"));

    /**
     * Last entry, again hive-sized. New entries can go anywhere below ENTITIES, but each needs a
     * name not already used here, since the name string becomes the saved alvidor id.
     */
    public static final RegistryObject<EntityType<HivePrinceEntity>> HIVE_PRINCE = ENTITIES.register("hive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(
                    SrgSafeVanilla.entityBuilderClientTrackingRange(
                            SrgSafeVanilla.entityBuilderSized(
                                    SrgSafeVanilla.entityTypeBuilderOf(HivePrinceEntity::new, MobCategory.CREATURE),
                                    0.7f, 2.1f), 8),
                    "hive_prince"));
}
