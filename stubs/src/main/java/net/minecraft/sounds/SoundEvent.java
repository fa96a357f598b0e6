// Stand-in for Minecraft's SoundEvent (host class; no registry serves Minecraft): a sound, a registry entry.
package net.minecraft.sounds;

public class SoundEvent {
    /* members written from the mod's callers */
    public net.minecraftforge.registries.RegistryObject modifiableBiomeInfo() { return null; }
    /* end of members written from callers */
    private final net.minecraft.resources.ResourceLocation location;

    public SoundEvent() { this(null); }

    private SoundEvent(net.minecraft.resources.ResourceLocation location) { this.location = location; }

    /** A sound under that location. */
    public static net.minecraft.sounds.SoundEvent m_262824_(net.minecraft.resources.ResourceLocation a0) { return new SoundEvent(a0); }

    @Override
    public String toString() { return String.valueOf(location); }
}
