// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterDimensionSpecialEffectsEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, java.lang.Object> effects = new java.util.LinkedHashMap<>();
    public RegisterDimensionSpecialEffectsEvent() {}
    /** Registers the special effects (sky, fog, clouds) of the dimension types with that effects id. */
    public void register(net.minecraft.resources.ResourceLocation a0, java.lang.Object a1) { effects.put(a0, a1); }
    /** The effects registered, by effects id (read by the host). */
    public java.util.Map<net.minecraft.resources.ResourceLocation, java.lang.Object> getEffects() { return effects; }
}
