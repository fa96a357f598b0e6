// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies. Forge asks it whether a mob may grief (pick up loot...); it carries a result.
package net.minecraftforge.event.entity;

@net.minecraftforge.eventbus.api.Event.HasResult
public class EntityMobGriefingEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.world.entity.Entity entity;
    public EntityMobGriefingEvent() { this(null); }
    public EntityMobGriefingEvent(net.minecraft.world.entity.Entity a0) { entity = a0; }
    public net.minecraft.world.entity.Entity getEntity() { return entity; }
}
