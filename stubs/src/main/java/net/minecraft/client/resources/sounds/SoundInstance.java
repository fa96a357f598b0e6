// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public SoundInstance() {}
    public static java.lang.Object m_235150_() { return null; }
    public net.minecraft.resources.ResourceLocation m_7904_() { return null; }
}
