// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

@net.minecraftforge.eventbus.api.Cancelable
public class AttackEntityEvent extends net.minecraftforge.eventbus.api.Event {
    private net.minecraft.world.entity.player.Player player;
    private net.minecraft.world.entity.Entity target;
    public AttackEntityEvent() {}
    /** A player's attack on the target, posted before the attack (a cancel stops it). */
    public AttackEntityEvent(net.minecraft.world.entity.player.Player a0, net.minecraft.world.entity.Entity a1) { player = a0; target = a1; }
    public net.minecraft.world.entity.player.Player getEntity() { return player; }
    public net.minecraft.world.entity.Entity getTarget() { return target; }
}
