// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ServerEntity {
    private net.minecraft.world.entity.Entity f_8510_;
    private net.minecraft.network.protocol.game.VecDeltaCodec f_214995_;
    private int f_8517_;
    private int f_8518_;
    private int f_8519_;
}
