// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
    public SimpleMenuProvider() {}
    public SimpleMenuProvider(net.minecraft.world.inventory.MenuConstructor a0, net.minecraft.network.chat.Component a1) {}
}
