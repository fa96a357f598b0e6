// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public static net.minecraft.util.RandomSource m_235150_() { return null; }
    default net.minecraft.resources.ResourceLocation m_7904_() { return null; }
    public enum Attenuation {
        NONE, LINEAR;
    }
}
