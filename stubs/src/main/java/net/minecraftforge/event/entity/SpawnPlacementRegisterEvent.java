// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity;

public class SpawnPlacementRegisterEvent {
    public SpawnPlacementRegisterEvent() {}
    public void register(net.minecraft.world.entity.EntityType a0, java.lang.Object a1, net.minecraft.world.level.levelgen.Heightmap.Types a2, java.util.function.Function a3, java.lang.Object a4) {}
    public static class Operation {
        public static java.lang.Object REPLACE = null;
        public Operation() {}
    }
}
