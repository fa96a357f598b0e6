// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.decoration;

public class LeashFenceKnotEntity extends net.minecraft.world.entity.Entity {

    public LeashFenceKnotEntity() {}
    public static net.minecraft.world.entity.decoration.LeashFenceKnotEntity m_31844_(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1) { return null; }
}
