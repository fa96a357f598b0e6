// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    public PalettedContainer() {}
    public void m_63135_(net.minecraft.network.FriendlyByteBuf a0) {}
}
