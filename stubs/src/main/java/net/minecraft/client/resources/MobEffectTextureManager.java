// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources;

public class MobEffectTextureManager {
    public MobEffectTextureManager() {}
    public net.minecraft.client.renderer.texture.TextureAtlasSprite m_118732_(net.minecraft.world.effect.MobEffect a0) { return null; }
}
