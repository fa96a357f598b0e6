// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingKnockBackEvent() {}
    public net.minecraft.world.entity.player.Player getEntity() { return null; }
    public void setStrength(float a0) {}
}
