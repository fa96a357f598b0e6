// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.sounds;

public class SoundManager {
    public SoundManager() {}
    public void m_120367_(net.minecraft.client.resources.sounds.SoundInstance a0) {}
    public boolean m_120403_(net.minecraft.client.resources.sounds.SoundInstance a0) { return false; }
}
