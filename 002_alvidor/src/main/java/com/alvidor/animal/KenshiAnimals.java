/*
 * Registers an entity type and a spawn egg for every AnimalSpecies whose ownEntity() is true, and
 * sets up attributes and spawn placement for those types when the mod bus events fire.
 * registerTypes must run first, because TYPES is the lookup that isAnimal, speciesOf, type and
 * both event handlers read. Species with the HERD kind become KenshiHerdAnimal creatures, and all
 * other species become KenshiBeast monsters. The hitbox size, tracking range and attribute values
 * all come from the species' width, height and scaleMax.
 */
package com.alvidor.animal;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.SrgSafeVanilla;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Регистрация всех Кенши-зверей: типы сущностей, предметы-спавн-яйца,
 * базовые атрибуты и правила спавна.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KenshiAnimals
{
    private KenshiAnimals() {}

    /**
     * Filled only by registerTypes, and only for species with ownEntity(). Entries are deferred
     * registry handles, so their get() works only after the registry has fired.
     */
    public static final Map<AnimalSpecies, RegistryObject<EntityType<? extends Mob>>> TYPES =
            new EnumMap<>(AnimalSpecies.class);
    public static final Map<AnimalSpecies, RegistryObject<Item>> EGGS =
            new EnumMap<>(AnimalSpecies.class);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerTypes(DeferredRegister<EntityType<?>> reg)
    {
        // The raw RegistryObject lets both branches store into one map, which is why unchecked and
        // raw warnings are suppressed.
        for (AnimalSpecies s : AnimalSpecies.values())
        {
            if (!s.ownEntity()) continue;
            RegistryObject t;
            if (s.kind == AnimalSpecies.Kind.HERD)
            {
                // The hitbox is the species size at its largest scale, and the tracking range is
                // 16 when that height exceeds 5, else 10. For example, height 2.5 with scaleMax
                // 2.5 gives 6.25, so the range is 16.
                t = reg.register(s.id, () -> SrgSafeVanilla.entityBuilderBuild(
                        SrgSafeVanilla.entityBuilderClientTrackingRange(SrgSafeVanilla.entityBuilderSized(
                                SrgSafeVanilla.<KenshiHerdAnimal>entityTypeBuilderOf((type, level) ->
                                        new KenshiHerdAnimal(type, level, s), MobCategory.CREATURE),
                                s.width * s.scaleMax, s.height * s.scaleMax),
                                s.height * s.scaleMax > 5f ? 16 : 10),
                        s.id));
            }
            else
            {
                t = reg.register(s.id, () -> SrgSafeVanilla.entityBuilderBuild(
                        SrgSafeVanilla.entityBuilderClientTrackingRange(SrgSafeVanilla.entityBuilderSized(
                                SrgSafeVanilla.<KenshiBeast>entityTypeBuilderOf((type, level) ->
                                        new KenshiBeast(type, level, s), MobCategory.MONSTER),
                                s.width * s.scaleMax, s.height * s.scaleMax),
                                s.height * s.scaleMax > 5f ? 16 : 10),
                        s.id));
            }
            TYPES.put(s, t);
        }
    }

    public static void registerItems(DeferredRegister<Item> reg)
    {
        for (AnimalSpecies s : AnimalSpecies.values())
        {
            if (!s.ownEntity()) continue;
            // цвета яйца подобраны под окрас
            int base = switch (s)
            {
                case GARRU ->           0xC9A096;
                case GOAT ->            0x8A6E4E;
                case BULL ->            0x5E4532;
                case SWAMP_TURTLE ->    0x56603E;
                case LEVIATHAN ->       0x6E6A60;
                case BONEDOG ->         0x4A5550;
                case BONEYARD_WOLF ->   0x6B6656;
                case BEAK_THING ->      0x6B4E3E;
                case CRAB ->            0x9A6040;
                case MEGACRAB ->        0x6E3A24;
                case BLOOD_SPIDER ->    0x8E5A4A;
                case SKIN_SPIDER ->     0xB06450;
                case GORILLO ->         0x7C7466;
                case BLACK_GORILLO ->   0x2E3440;
                case LAND_BAT ->        0x5C4A44;
                case RAPTOR ->          0x5E6A3E;
                case SKIMMER ->         0x8E8270;
                case ROBOT_SPIDER ->    0x6A6E70;
                case SECURITY_SPIDER -> 0xC8CCCC;
                case HORSE, DONKEY ->   0;
            };
            // The spot colour marks the group: green for HERD species and red for all others.
            int spot = s.kind == AnimalSpecies.Kind.HERD ? 0x6E9E4A : 0xA8322A;
            int b = base, sp = spot;
            // The egg's id is the species id plus "_spawn_egg". The type supplier reads TYPES only
            // when the egg needs it, so registerItems itself does not depend on TYPES being filled
            // yet.
            EGGS.put(s, reg.register(s.id + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(() -> TYPES.get(s).get(), b, sp, new Item.Properties())));
        }
    }

    public static boolean isAnimal(EntityType<?> type)
    {
        // The scan compares by identity and skips handles that are not yet bound, so it returns
        // false before registration.
        for (RegistryObject<EntityType<? extends Mob>> r : TYPES.values())
        {
            if (r.isPresent() && r.get() == type) return true;
        }
        return false;
    }

    public static AnimalSpecies speciesOf(EntityType<?> type)
    {
        for (Map.Entry<AnimalSpecies, RegistryObject<EntityType<? extends Mob>>> e : TYPES.entrySet())
        {
            if (e.getValue().isPresent() && e.getValue().get() == type) return e.getKey();
        }
        // Any type not in TYPES ends here, including vanilla types and every type queried before
        // registration completes.
        throw new IllegalStateException("не зверь Kenshi: " + type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Mob> EntityType<T> type(AnimalSpecies s)
    {
        // For a species without ownEntity(), TYPES.get returns null and this line throws
        // NullPointerException.
        return (EntityType<T>) TYPES.get(s).get();
    }

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event)
    {
        for (AnimalSpecies s : AnimalSpecies.values())
        {
            if (!s.ownEntity()) continue;
            // This is the squared scale area. For example, width 1, height 2 and scaleMax 1.5 give
            // 4.5, so the fifth value is min(1, 4.5/8) = 0.5625, and the sixth value is min(2,
            // 3/3) = 1.0.
            float scale2 = s.width * s.height * s.scaleMax * s.scaleMax;
            AttributeSupplier.Builder b = Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 40.0 * s.hpMult)
                    .m_22268_(Attributes.f_22279_, s.moveSpeed())
                    .m_22268_(Attributes.f_22281_, s.attackDamage())
                    .m_22268_(Attributes.f_22277_, (s.kind == AnimalSpecies.Kind.BEAST ? 28.0 : 16.0))
                    .m_22268_(Attributes.f_22278_, Math.min(1.0, scale2 / 8.0))
                    .m_22268_(Attributes.f_22282_, Math.min(2.0, (s.height * s.scaleMax) / 3.0));
            event.put(type(s), b.m_22265_());
        }
    }

    @SubscribeEvent
    public static void onSpawnPlacements(SpawnPlacementRegisterEvent event)
    {
        for (AnimalSpecies s : AnimalSpecies.values())
        {
            if (!s.ownEntity()) continue;
            // REPLACE overrides any placement already registered for the type. Spawns stand on the
            // ground at the WORLD_SURFACE height and must pass AlviDor::kenshiSurfaceSpawn.
            event.register(type(s), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.WORLD_SURFACE, AlviDor::kenshiSurfaceSpawn,
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        }
    }
}
