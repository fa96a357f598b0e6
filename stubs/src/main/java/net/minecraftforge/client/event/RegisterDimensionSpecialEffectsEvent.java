// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterDimensionSpecialEffectsEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterDimensionSpecialEffectsEvent() {}
    public void register(net.minecraft.resources.ResourceLocation a0, java.lang.Object a1) {}
}
