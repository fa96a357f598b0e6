/*
 * Declares every entity type of the alvidor namespace on one Forge DeferredRegister, each as a
 * supplier that runs only when the registry event fires, so the static fields hold RegistryObject
 * handles rather than types. Each supplier passes a factory and MobCategory through the
 * SrgSafeVanilla builder helpers for of, sized, client tracking range and build, and hands the
 * registry id to the build step. Several ids share one Java class: eight pet types all construct
 * PetEntity and four catapult types all construct CatapultEntity with a fixed tier, so only the
 * registered type tells them apart. petType and petKindOf convert between a PetKind and its type.
 * Field initialisers and the trailing static block run in textual order when the class loads, and
 * that is when every register call, animal types included, takes place.
 */
package com.alvidor.entity;

import com.alvidor.animal.KenshiAnimals;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.entity.projectile.SiegeBoltEntity;
import com.alvidor.entity.projectile.ThrownLimbEntity;
import com.alvidor.entity.projectile.ThrownWeaponEntity;
import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.pet.PetEntity;
import com.alvidor.pet.PetKind;
import com.alvidor.slot.SlotMachineEntity;
import com.alvidor.wood.KenshiBoat;
import com.alvidor.wood.KenshiChestBoat;
import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. Loading the class is what queues every registration, so it has to be
 * loaded before the register event fires, and ENTITIES has to be registered on the mod event bus
 * for any of these entries to take effect.
 */
public final class KenshiEntities {

    /**
     * Must stay the first static field, because every initialiser below calls ENTITIES.register
     * during class initialisation, and an initialiser placed above it would run before it is
     * assigned. The "alvidor" string is the namespace of each id here, so "shek_male" becomes
     * alvidor:shek_male.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "alvidor");

    /**
     * The builder steps nest from the inside out: the factory and CREATURE category go in first,
     * then the 0.6 width and 1.95 height, then tracking range 8, and build receives the same id as
     * register. The lambda defers all of it, so no EntityType exists until Forge invokes the
     * supplier during registration.
     */
    public static final RegistryObject<EntityType<ShekMaleEntity>> SHEK_MALE = ENTITIES.register("shek_male",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(ShekMaleEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "shek_male"));

    /**
     * Same box, category and range as SHEK_MALE, with only the factory and id changed, so the two
     * are separate types rather than one type with a flag.
     */
    public static final RegistryObject<EntityType<ShekFemaleEntity>> SHEK_FEMALE = ENTITIES.register("shek_female",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(ShekFemaleEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "shek_female"));

    // One generic PetEntity registered under a separate type per PetKind.
    public static final RegistryObject<EntityType<PetEntity>> PET_HIVE = petType("pet_hive");
    /**
     * Each call registers a distinct EntityType built from the same PetEntity factory, so pet
     * instances differ only by their type. petKindOf relies on these types being different
     * objects.
     */
    public static final RegistryObject<EntityType<PetEntity>> PET_HIVE_PRINCE = petType("pet_hive_prince");
    public static final RegistryObject<EntityType<PetEntity>> PET_SHEK_FEMALE = petType("pet_shek_female");
    public static final RegistryObject<EntityType<PetEntity>> PET_SKELETON_MK2 = petType("pet_skeleton_mk2");
    public static final RegistryObject<EntityType<PetEntity>> PET_AGNU = petType("pet_agnu");
    public static final RegistryObject<EntityType<PetEntity>> PET_HIVE_WARRIOR = petType("pet_hive_warrior");
    public static final RegistryObject<EntityType<PetEntity>> PET_SKELETON = petType("pet_skeleton");
    /**
     * A new PetKind needs a field here and a case in petType(PetKind). If it gets no check in
     * petKindOf, its type maps back to FLY_BEETLE through the fallback.
     */
    public static final RegistryObject<EntityType<PetEntity>> PET_FISHMAN = petType("pet_fishman");

    /**
     * Pets use the MISC category, a 0.3 by 0.6 box and tracking range 10, far smaller than the 0.6
     * by 1.95 humanoid types even for kinds like SHEK_FEMALE. The id goes to both register and
     * build, so the two stay equal by construction.
     */
    private static RegistryObject<EntityType<PetEntity>> petType(String id) {
        // The lambda captures id, so each supplier builds its own type when run. Calling petType
        // twice with one id would register that name twice, and DeferredRegister rejects a
        // duplicate name.
        return ENTITIES.register(id, () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(PetEntity::new, MobCategory.MISC), 0.3F, 0.6F), 10), id));
    }

    /** The spawnable entity type backing a pet kind. */
    public static net.minecraft.world.entity.EntityType<PetEntity> petType(com.alvidor.pet.PetKind kind) {
        // A switch expression with no default compiles only because every PetKind constant has a
        // case, so adding a constant breaks the build until it is mapped here. Each get() resolves
        // the registered type and throws if called before entity registration has run.
        return switch (kind) {
            case HIVE_PRINCE -> PET_HIVE_PRINCE.get();
            case SHEK_FEMALE -> PET_SHEK_FEMALE.get();
            case SKELETON_MK2 -> PET_SKELETON_MK2.get();
            case AGNU -> PET_AGNU.get();
            case HIVE_WARRIOR -> PET_HIVE_WARRIOR.get();
            case SKELETON -> PET_SKELETON.get();
            case FISHMAN -> PET_FISHMAN.get();
            // FLY_BEETLE is served by the type registered as pet_hive, and petKindOf maps that
            // type back through its fallback branch instead of an explicit check.
            case FLY_BEETLE -> PET_HIVE.get();
        };
    }

    /** The pet kind a spawnable entity type represents — the inverse of {@link #petType}.
     *  Unknown types fall back to FLY_BEETLE. */
    public static com.alvidor.pet.PetKind petKindOf(net.minecraft.world.entity.EntityType<?> type) {
        // Compares by reference, which works because the registry keeps one EntityType per id. The
        // checks run in order and the first match wins, and because the types are distinct the
        // order does not change the result. Example: petKindOf(PET_FISHMAN.get()) fails six
        // comparisons and returns FISHMAN on the seventh.
        if (type == PET_HIVE_PRINCE.get()) return com.alvidor.pet.PetKind.HIVE_PRINCE;
        if (type == PET_SHEK_FEMALE.get()) return com.alvidor.pet.PetKind.SHEK_FEMALE;
        if (type == PET_SKELETON_MK2.get()) return com.alvidor.pet.PetKind.SKELETON_MK2;
        if (type == PET_AGNU.get()) return com.alvidor.pet.PetKind.AGNU;
        if (type == PET_HIVE_WARRIOR.get()) return com.alvidor.pet.PetKind.HIVE_WARRIOR;
        if (type == PET_SKELETON.get()) return com.alvidor.pet.PetKind.SKELETON;
        if (type == PET_FISHMAN.get()) return com.alvidor.pet.PetKind.FISHMAN;
        // Reached for PET_HIVE, which has no explicit check, and also for any non-pet type such as
        // SHEK_FEMALE.get(), so a FLY_BEETLE result does not prove the type was a pet.
        // petKindOf(petType(k)) still returns k for every kind, FLY_BEETLE included.
        return com.alvidor.pet.PetKind.FLY_BEETLE;
    }

    /**
     * Human, like the cannibal, fishman and skav types below, shares the 0.6 by 1.95 box, CREATURE
     * category and range 8 of the Shek types; only the factory and id change.
     */
    public static final RegistryObject<EntityType<HumanEntity>> HUMAN = ENTITIES.register("human",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HumanEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "human"));

    public static final RegistryObject<EntityType<CannibalEntity>> CANNIBAL = ENTITIES.register("cannibal",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(CannibalEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "cannibal"));

    /**
     * The registered id is cannibal_skinny while the field is SKINNY_CANNIBAL. Anything that looks
     * the type up by string must use the id.
     */
    public static final RegistryObject<EntityType<SkinnyCannibalEntity>> SKINNY_CANNIBAL = ENTITIES.register("cannibal_skinny",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SkinnyCannibalEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "cannibal_skinny"));

    /**
     * This is the fishman mob type built from FishmanEntity. PET_FISHMAN is a separate type built
     * from PetEntity, so the two never compare equal.
     */
    public static final RegistryObject<EntityType<FishmanEntity>> FISHMAN = ENTITIES.register("fishman",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(FishmanEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "fishman"));

    public static final RegistryObject<EntityType<CannibalSkavEntity>> CANNIBAL_SKAV = ENTITIES.register("cannibal_skav",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(CannibalSkavEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "cannibal_skav"));

    /**
     * Hive-family bodies use a 0.7 by 2.1 box, wider and taller than the humanoids. The Deadhive,
     * Southern Hive and Hive lines all repeat it for their base, warrior and prince ranks.
     */
    public static final RegistryObject<EntityType<DeadhiveEntity>> DEADHIVE = ENTITIES.register("deadhive",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DeadhiveEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "deadhive"));

    // Deadhive lower tiers.
    public static final RegistryObject<EntityType<DeadhiveWarriorEntity>> DEADHIVE_WARRIOR = ENTITIES.register("deadhive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DeadhiveWarriorEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "deadhive_warrior"));
    /**
     * The prince rank keeps the same box as the base and warrior types, so rank does not change
     * collision size.
     */
    public static final RegistryObject<EntityType<DeadhivePrinceEntity>> DEADHIVE_PRINCE = ENTITIES.register("deadhive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DeadhivePrinceEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "deadhive_prince"));

    public static final RegistryObject<EntityType<SouthernHiveEntity>> SOUTHERN_HIVE = ENTITIES.register("southern_hive",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SouthernHiveEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "southern_hive"));

    // Southern Hive lower tiers.
    public static final RegistryObject<EntityType<SouthernHiveWarriorEntity>> SOUTHERN_HIVE_WARRIOR = ENTITIES.register("southern_hive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SouthernHiveWarriorEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "southern_hive_warrior"));
    /**
     * Same 0.7 by 2.1 box, CREATURE category and range 8 as the Deadhive prince; only the factory
     * and id differ.
     */
    public static final RegistryObject<EntityType<SouthernHivePrinceEntity>> SOUTHERN_HIVE_PRINCE = ENTITIES.register("southern_hive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SouthernHivePrinceEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "southern_hive_prince"));

    /**
     * Shares the humanoid box with SKELETON_MK2 below, but the two are separate types with their
     * own factories.
     */
    public static final RegistryObject<EntityType<SkeletonKenshiEntity>> SKELETON_KENSHI = ENTITIES.register("skeleton_kenshi",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SkeletonKenshiEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "skeleton_kenshi"));

    /**
     * The only MONSTER category type in this class; every other living type uses CREATURE or MISC.
     */
    public static final RegistryObject<EntityType<MadnessEntity>> MADNESS = ENTITIES.register("madness",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(MadnessEntity::new, MobCategory.MONSTER), 0.6F, 1.95F), 8), "madness"));

    /**
     * Registered under MISC even though it has the humanoid 0.6 by 1.95 box, so category alone
     * does not separate humanoid types from props here.
     */
    public static final RegistryObject<EntityType<M3098Entity>> M3098 = ENTITIES.register("m3098",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(M3098Entity::new, MobCategory.MISC), 0.6F, 1.95F), 8), "m3098"));

    /**
     * P4_UNIT keeps the 0.6 width but is 1.7 high instead of the humanoid 1.95.
     */
    public static final RegistryObject<EntityType<P4UnitEntity>> P4_UNIT = ENTITIES.register("p4_unit",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(P4UnitEntity::new, MobCategory.CREATURE), 0.6F, 1.7F), 8), "p4_unit"));

    /**
     * Distinct from PET_SKELETON_MK2, whose instances are PetEntity objects and not
     * SkeletonMk2Entity.
     */
    public static final RegistryObject<EntityType<SkeletonMk2Entity>> SKELETON_MK2 = ENTITIES.register("skeleton_mk2",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SkeletonMk2Entity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "skeleton_mk2"));

    // A static world entity; MISC category.
    public static final RegistryObject<EntityType<SlotMachineEntity>> SLOT_MACHINE = ENTITIES.register("slot_machine",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SlotMachineEntity::new, MobCategory.MISC), 1.2F, 2.4F), 10), "slot_machine"));

    public static final RegistryObject<EntityType<ScreamerEntity>> SCREAMER = ENTITIES.register("screamer",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(ScreamerEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "screamer"));

    public static final RegistryObject<EntityType<SoldierEntity>> SOLDIER = ENTITIES.register("soldier",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SoldierEntity::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "soldier"));

    /**
     * HIVE is the base rank of the family whose warrior and prince types are declared at the end
     * of the class.
     */
    public static final RegistryObject<EntityType<HiveEntity>> HIVE = ENTITIES.register("hive",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HiveEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "hive"));

    /** Severed limb entity. */
    public static final RegistryObject<EntityType<SeveredLimbEntity>> SEVERED_LIMB = ENTITIES.register("severed_limb",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SeveredLimbEntity::new, MobCategory.MISC), 0.5F, 0.5F), 6), "severed_limb"));

    // Custom Kenshi boats.
    public static final RegistryObject<EntityType<KenshiBoat>> KENSHI_BOAT = ENTITIES.register("kenshi_boat",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(KenshiBoat::new, MobCategory.MISC), 1.375F, 0.5625F), 10), "kenshi_boat"));

    /**
     * Shares the 1.375 by 0.5625 box and range 10 with KENSHI_BOAT; these are the same figures the
     * vanilla boat types use.
     */
    public static final RegistryObject<EntityType<KenshiChestBoat>> KENSHI_CHEST_BOAT = ENTITIES.register("kenshi_chest_boat",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(KenshiChestBoat::new, MobCategory.MISC), 1.375F, 0.5625F), 10), "kenshi_chest_boat"));

    // Siege crossbow projectile.
    public static final RegistryObject<EntityType<SiegeBoltEntity>> SIEGE_BOLT = ENTITIES.register("siege_bolt",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(SiegeBoltEntity::new, MobCategory.MISC), 0.5F, 0.5F), 96), "siege_bolt"));

    /**
     * The harpoon uses the same 0.5 cube as the siege bolt but a tracking range of 64 instead of
     * 96.
     */
    public static final RegistryObject<EntityType<HarpoonEntity>> HARPOON = ENTITIES.register("harpoon",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HarpoonEntity::new, MobCategory.MISC), 0.5F, 0.5F), 64), "harpoon"));

    /**
     * Same 0.5 cube as the other bolts but range 8, the short value the humanoid mobs use.
     */
    public static final RegistryObject<EntityType<HandBoltEntity>> HAND_BOLT = ENTITIES.register("hand_bolt",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HandBoltEntity::new, MobCategory.MISC), 0.5F, 0.5F), 8), "hand_bolt"));
    // The seat pseudo-entity a crewed turret mounts.
    public static final RegistryObject<EntityType<StationSeatEntity>> TURRET_SEAT = ENTITIES.register("turret_seat",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(StationSeatEntity::new, MobCategory.MISC), 0.1F, 0.1F), 64), "turret_seat"));

    // One catapult type per tier, each with its own size and tracking range.
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT = ENTITIES.register("catapult",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf((t, l) -> new CatapultEntity(t, l, CatapultTier.LIGHT), MobCategory.MISC), 2.2F, 2.0F), 96), "catapult"));
    /**
     * The factory lambda passes through the type and level the builder supplies and fixes the
     * tier, so an entity's tier comes from the type that spawned it. Medium is 2.6 by 2.3 with
     * range 112, between LIGHT at 2.2 by 2.0 and 96 and HEAVY at 3.2 by 2.8 and 128.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_MEDIUM = ENTITIES.register("catapult_medium",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf((t, l) -> new CatapultEntity(t, l, CatapultTier.MEDIUM), MobCategory.MISC), 2.6F, 2.3F), 112), "catapult_medium"));
    /**
     * Heavy has the largest catapult box and a range of 128, the same as DEATH_RAY.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_HEAVY = ENTITIES.register("catapult_heavy",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf((t, l) -> new CatapultEntity(t, l, CatapultTier.HEAVY), MobCategory.MISC), 3.2F, 2.8F), 128), "catapult_heavy"));
    /**
     * RAM is 2.4 by 2.2, between LIGHT and MEDIUM in size, but tracks at 96 like LIGHT. Code that
     * must tell catapults apart has to check the type or tier, since all four are CatapultEntity.
     */
    public static final RegistryObject<EntityType<CatapultEntity>> CATAPULT_RAM = ENTITIES.register("catapult_ram",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf((t, l) -> new CatapultEntity(t, l, CatapultTier.RAM), MobCategory.MISC), 2.4F, 2.2F), 96), "catapult_ram"));

    /**
     * Stones use a 0.6 cube and range 64, below the 96 to 128 of the catapult types.
     */
    public static final RegistryObject<EntityType<CatapultStoneEntity>> CATAPULT_STONE = ENTITIES.register("catapult_stone",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(CatapultStoneEntity::new, MobCategory.MISC), 0.6F, 0.6F), 64), "catapult_stone"));

    /**
     * A 1.0 cube with range 128, tied with the heavy catapult for the second longest range here.
     */
    public static final RegistryObject<EntityType<DeathRayEntity>> DEATH_RAY = ENTITIES.register("death_ray",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DeathRayEntity::new, MobCategory.MISC), 1.0F, 1.0F), 128), "death_ray"));

    /**
     * Dust storm and gas cloud share a 1.0 cube and range 96 and differ only in factory and id.
     */
    public static final RegistryObject<EntityType<DustStormEntity>> DUST_STORM = ENTITIES.register("dust_storm",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DustStormEntity::new, MobCategory.MISC), 1.0F, 1.0F), 96), "dust_storm"));
    public static final RegistryObject<EntityType<GasCloudEntity>> GAS_CLOUD = ENTITIES.register("gas_cloud",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(GasCloudEntity::new, MobCategory.MISC), 1.0F, 1.0F), 96), "gas_cloud"));

    /**
     * Has the largest box in the class, 4.0 by 3.0, and the longest tracking range, 160.
     */
    public static final RegistryObject<EntityType<RaidMarchEntity>> RAID_MARCH = ENTITIES.register("raid_march",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(RaidMarchEntity::new, MobCategory.MISC), 4.0F, 3.0F), 160), "raid_march"));

    /**
     * Thrown limbs and thrown weapons share a 0.4 cube and range 8, smaller than the 0.5 cube of
     * SEVERED_LIMB.
     */
    public static final RegistryObject<EntityType<ThrownLimbEntity>> THROWN_LIMB = ENTITIES.register("thrown_limb",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(ThrownLimbEntity::new, MobCategory.MISC), 0.4F, 0.4F), 8), "thrown_limb"));
    public static final RegistryObject<EntityType<ThrownWeaponEntity>> THROWN_WEAPON = ENTITIES.register("thrown_weapon",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(ThrownWeaponEntity::new, MobCategory.MISC), 0.4F, 0.4F), 8), "thrown_weapon"));
    /**
     * Registered as a CREATURE with the humanoid 0.6 by 1.95 box and range 8, like the other
     * humanoid types.
     */
    public static final RegistryObject<EntityType<DialogTestNpc>> DIALOG_TEST_NPC = ENTITIES.register("dialog_test_npc",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(DialogTestNpc::new, MobCategory.CREATURE), 0.6F, 1.95F), 8), "dialog_test_npc"));
    // Hive family ranks.
    public static final RegistryObject<EntityType<HiveWarriorEntity>> HIVE_WARRIOR = ENTITIES.register("hive_warrior",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HiveWarriorEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "hive_warrior"));
    /**
     * The hive prince shares the 0.7 by 2.1 family box with HIVE and HIVE_WARRIOR.
     */
    public static final RegistryObject<EntityType<HivePrinceEntity>> HIVE_PRINCE = ENTITIES.register("hive_prince",
            () -> SrgSafeVanilla.entityBuilderBuild(SrgSafeVanilla.entityBuilderClientTrackingRange(
                    SrgSafeVanilla.entityBuilderSized(SrgSafeVanilla.entityTypeBuilderOf(HivePrinceEntity::new, MobCategory.CREATURE), 0.7F, 2.1F), 8), "hive_prince"));

    static {
        // Animal types register on the same DeferredRegister.
        KenshiAnimals.registerTypes(ENTITIES);
    }
    /**
     * Blocks instantiation; everything is reached through the static fields and the public
     * lookups. The static block above runs after every field initialiser, so the animal types are
     * queued last on ENTITIES, and their ids must not repeat any id registered here.
     */
    private KenshiEntities() {}
}
