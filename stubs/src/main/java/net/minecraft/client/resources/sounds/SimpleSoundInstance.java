// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
    public SimpleSoundInstance() {}
    public SimpleSoundInstance(net.minecraft.sounds.SoundEvent a0, net.minecraft.sounds.SoundSource a1, float a2, float a3, net.minecraft.util.RandomSource a4, double a5, double a6, double a7) {}
    public static net.minecraft.client.resources.sounds.SoundInstance m_119745_(net.minecraft.sounds.SoundEvent a0) { return null; }
    public static net.minecraft.client.resources.sounds.SimpleSoundInstance m_119755_(net.minecraft.sounds.SoundEvent a0, float a1, float a2) { return null; }
    public static net.minecraft.client.resources.sounds.SoundInstance m_119759_(net.minecraft.sounds.SoundEvent a0) { return null; }
}
