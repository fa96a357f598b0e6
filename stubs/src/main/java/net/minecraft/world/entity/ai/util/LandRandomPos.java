// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.util;

/** A random spot on land for a mob to walk to: standing room (no collision at the feet) over a block with a collision shape. */
public class LandRandomPos {
    public LandRandomPos() {}
    /** getPos: a spot on land within a0 blocks across and a1 up or down of the mob, or null after ten tries. */
    public static net.minecraft.world.phys.Vec3 m_148488_(java.lang.Object a0, int a1, int a2) { return pick((net.minecraft.world.entity.PathfinderMob) a0, a1, a2, null, true); }
    /** getPosTowards: as m_148488_, within a quarter turn either side of the way to a3. */
    public static net.minecraft.world.phys.Vec3 m_148492_(net.minecraft.world.entity.PathfinderMob a0, int a1, int a2, net.minecraft.world.phys.Vec3 a3) { return pick(a0, a1, a2, a3.m_82546_(a0.m_20182_()), true); }

    /** Ten tries at a random spot in range (toward dir when given); on land, the spot is moved up or down (within the range) onto the ground. */
    static net.minecraft.world.phys.Vec3 pick(net.minecraft.world.entity.PathfinderMob mob, int h, int v, net.minecraft.world.phys.Vec3 dir, boolean land) {
        net.minecraft.util.RandomSource r = mob.m_217043_();
        net.minecraft.world.level.Level level = mob.m_9236_();
        for (int i = 0; i < 10; i++) {
            int dx, dz;
            if (dir == null) {
                dx = r.m_188503_(2 * h + 1) - h;
                dz = r.m_188503_(2 * h + 1) - h;
            } else {
                double angle = Math.atan2(dir.f_82481_, dir.f_82479_) + (r.m_188500_() - 0.5) * Math.PI / 2, dist = Math.sqrt(r.m_188500_()) * h;
                dx = (int) Math.round(Math.cos(angle) * dist);
                dz = (int) Math.round(Math.sin(angle) * dist);
            }
            net.minecraft.core.BlockPos p = mob.m_20183_().m_7918_(dx, r.m_188503_(2 * v + 1) - v, dz);
            if (land) p = ground(level, p, v);
            else if (solid(level, p)) p = null;
            if (p != null) return net.minecraft.world.phys.Vec3.m_82539_(p);
        }
        return null;
    }

    private static net.minecraft.core.BlockPos ground(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos p, int v) {
        for (int i = 0; i < v && solid(level, p); i++) p = p.m_7494_();
        for (int i = 0; i < v && !solid(level, p.m_7495_()); i++) p = p.m_7495_();
        return !solid(level, p) && solid(level, p.m_7495_()) ? p : null;
    }

    private static boolean solid(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos p) {
        return !level.m_8055_(p).m_60812_(level, p).m_83281_();
    }
}
