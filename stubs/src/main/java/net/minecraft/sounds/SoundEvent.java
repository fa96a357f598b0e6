// Stand-in for Minecraft's SoundEvent (host class; no registry serves Minecraft): a sound, a registry entry.
package net.minecraft.sounds;

public class SoundEvent {
    /* members written from the mod's callers */
    public static net.minecraft.sounds.SoundEvent m_262824_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public net.minecraftforge.registries.RegistryObject modifiableBiomeInfo() { return null; }
    /* end of members written from callers */
}
