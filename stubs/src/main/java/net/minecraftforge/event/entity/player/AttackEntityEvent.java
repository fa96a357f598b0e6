// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent extends net.minecraftforge.eventbus.api.Event {
    public AttackEntityEvent() {}
    public net.minecraft.world.entity.player.Player getEntity() { return null; }
    public void setCanceled(boolean a0) {}
    public net.minecraft.world.entity.Entity getTarget() { return null; }
}
