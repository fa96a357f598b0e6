// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

/** Posted on the mod bus once at load: each registration goes into the host's spawn placements. */
public class SpawnPlacementRegisterEvent extends net.minecraftforge.eventbus.api.Event {
    public SpawnPlacementRegisterEvent() {}
    public <T extends net.minecraft.world.entity.Entity> void register(net.minecraft.world.entity.EntityType<T> a0, net.minecraft.world.entity.SpawnPlacements.Type a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, net.minecraft.world.entity.SpawnPlacements.SpawnPredicate<T> a3, net.minecraftforge.event.entity.SpawnPlacementRegisterEvent.Operation a4) {
        net.minecraft.world.entity.SpawnPlacements.replace(a0, a1, a2, a3);
    }
    public enum Operation {
        REPLACE
    }
}
