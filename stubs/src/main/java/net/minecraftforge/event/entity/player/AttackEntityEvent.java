// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

@net.minecraftforge.eventbus.api.Cancelable
public class AttackEntityEvent extends net.minecraftforge.eventbus.api.Event {
    public AttackEntityEvent() {}
    public net.minecraft.world.entity.player.Player getEntity() { return null; }
    public net.minecraft.world.entity.Entity getTarget() { return null; }
}
