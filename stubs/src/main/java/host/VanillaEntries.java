// Stand-in for the game's bootstrap (host part; no registry serves Minecraft): the host's own blocks, items and entity kinds go into their registries, each under minecraft:<its field name>, before the mod registers its own.
package host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

final class VanillaEntries {
    private VanillaEntries() {}

    /** Registers the static blocks of Blocks, the static items of Items and the static kinds of EntityType. */
    static void register() throws IllegalAccessException {
        register(net.minecraft.world.level.block.Blocks.class, net.minecraft.world.level.block.Block.class, ForgeRegistries.BLOCKS);
        register(net.minecraft.world.item.Items.class, net.minecraft.world.item.Item.class, ForgeRegistries.ITEMS);
        register(net.minecraft.world.entity.EntityType.class, net.minecraft.world.entity.EntityType.class, ForgeRegistries.ENTITY_TYPES);
    }

    @SuppressWarnings("unchecked")
    private static void register(Class<?> holder, Class<?> kind, IForgeRegistry<?> registry) throws IllegalAccessException {
        ForgeRegistry<Object> entries = (ForgeRegistry<Object>) registry;
        for (Field f : holder.getDeclaredFields()) {
            // a Mojang-named alias (e.g. OAK_FENCE) of a field holds the same entry under a name that is no id
            if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers()) || !f.getName().matches("[a-z0-9_]+")) continue;
            Object value = f.get(null);
            if (kind.isInstance(value) && entries.getKey(value) == null) entries.register(new ResourceLocation("minecraft", f.getName()), value);
        }
    }
}
