// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.item;

public class ItemProperties {
    public ItemProperties() {}
    public static void register(net.minecraft.world.item.Item a0, net.minecraft.resources.ResourceLocation a1, net.minecraft.client.renderer.item.ClampedItemPropertyFunction a2) {}
}
