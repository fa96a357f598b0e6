// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ComputeFovModifierEvent extends net.minecraftforge.eventbus.api.Event {
    public ComputeFovModifierEvent() {}
    public float getNewFovModifier() { return 0.0F; }
    public net.minecraft.world.entity.player.Player getPlayer() { return null; }
    public void setNewFovModifier(float a0) {}
}
