// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
    public ItemBlockRenderTypes() {}
    public static void setRenderLayer(net.minecraft.world.level.block.Block a0, java.lang.Object a1) {}
}
