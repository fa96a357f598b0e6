// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingChangeTargetEvent() {}
    public java.lang.Object getNewTarget() { return null; }
    public void setCanceled(boolean a0) {}
    public net.minecraft.world.entity.Entity getEntity() { return null; }
}
