// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client;

public class ChunkRenderTypeSet {
    public ChunkRenderTypeSet() {}
    public static net.minecraftforge.client.ChunkRenderTypeSet of(net.minecraft.client.renderer.RenderType a0) { return null; }
}
