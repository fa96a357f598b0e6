// Stand-in for Forge's ForgeRegistries (host class; no registry serves Forge): the registries the mod reads and registers into.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Every registry here starts empty and holds only what the mod registers, unlike Forge, whose
 * registries already hold the vanilla entries.
 */
public class ForgeRegistries {

    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.ACTIVE.getRegistry(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.ACTIVE.getRegistry(Registries.f_256913_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            RegistryManager.ACTIVE.getRegistry(Registries.f_256939_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            RegistryManager.ACTIVE.getRegistry(Registries.f_256922_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = make("enchantment");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("particle_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make("menu");
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = make("recipe_serializer");

    private static <T> IForgeRegistry<T> make(String name) {
        ResourceKey<Registry<T>> key = ResourceKey.m_135788_(new ResourceLocation(name));
        return RegistryManager.ACTIVE.getRegistry(key);
    }
}
