/*
 * Sends siege projectile effects to clients as SiegeFxPacket over the mod channel. One packet goes
 * out at launch, carrying the shot's id, position, velocity, gravity and drag, and one at impact,
 * carrying only the position. Both reach players within RANGE of that point in the same dimension.
 */
package com.alvidor.entity.siege;

import net.minecraft.server.level.ServerLevel;

/**
 * 攻城投射物特效：发射与落点各发一包，投给所在维度 RANGE 内的玩家。
 */
public final class SiegeFx {
    private SiegeFx() {}

    public static final double RANGE = 320.0;

    /** 发射特效：携投射物位置、初速、重力与阻力。 */
    public static void launch(ServerLevel sl, net.minecraft.world.entity.Entity shot, byte kind, float gravity, float drag) {
        net.minecraft.world.phys.Vec3 v = shot.m_20184_();
        // Type byte 0 marks a launch. Velocity components are narrowed to float for the packet.
        send(sl, new com.alvidor.network.SiegeFxPacket((byte) 0,
                kind, shot.m_19879_(), shot.m_20185_(), shot.m_20186_(), shot.m_20189_(),
                (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_, gravity, drag), shot.m_20185_(), shot.m_20186_(), shot.m_20189_());
    }

    /** 落点特效。 */
    public static void impact(ServerLevel sl, net.minecraft.world.phys.Vec3 at, byte kind) {
        // Type byte 1 marks an impact. There is no shot entity, so the id is -1 and the motion
        // fields are zero.
        send(sl, new com.alvidor.network.SiegeFxPacket((byte) 1,
                kind, -1, at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f, 0f, 0f, 0f), at.f_82479_, at.f_82480_, at.f_82481_);
    }

    private static void send(ServerLevel sl, com.alvidor.network.SiegeFxPacket p, double x, double y, double z) {
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.NEAR.with(
                        () -> new net.minecraftforge.network.PacketDistributor.TargetPoint(x, y, z, RANGE, sl.m_46472_())), p);
    }
}
