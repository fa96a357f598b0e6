package com.alvidor.client.lod;

import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Окклюзия наших тел за стенами — невидимое не рисуется.
 *
 * <p>Берем три точки бокса и считаем тело невидимым, только если все три луча от камеры
 * упираются в блок. Результат кэшируется в {@link OcclusionCache} с отметкой игрового
 * времени.</p>
 */
public final class EntityOcclusion {

    /** Ближе 12 блоков — рисуем без проверки. */
    private static final double NEAR_ALWAYS_SQ = 12.0 * 12.0;

    private EntityOcclusion() {}
    private static final OcclusionCache CACHE = new OcclusionCache();

    /** Начало кадра для кэша окклюзии. */
    public static void onFrameStart(){ CACHE.frameStart(); }

    /** Сколько наших тел скрыто последним кадром — для строки в [КАДР]. */
    public static int hiddenLastFrame(){ return CACHE.hiddenLastFrame(); }

    /**
     * Видно ли тело из камеры {@code camX/Y/Z}. При выключенной настройке, в чужом мире,
     * для локального игрока и сущностей в связке с транспортом — всегда {@code true}.
     */
    public static boolean visible(Entity e, double camX, double camY, double camZ) {
        if (!KenshiClientConfig.occlusionCulling) return true;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || e.m_9236_() != mc.f_91073_) return true;
        if (e == mc.f_91074_ || e.m_20159_() || e.m_20160_()) return true;
        if (e.m_142038_() || e.m_6060_()) return true;

        double dx = e.m_20185_() - camX, dy = e.m_20186_() - camY, dz = e.m_20189_() - camZ;
        // Squared distance from the camera to the entity position, compared against 12² = 144.
        if (dx * dx + dy * dy + dz * dz < NEAR_ALWAYS_SQ) return true;

        // The mask keeps the low 30 bits of game time, so the stamp is a non-negative int. It
        // wraps after 2^30 ticks.
        int stamp = (int) (mc.f_91073_.m_46467_() & 0x3FFF_FFFF);
        // Any answer other than VISIBLE or HIDDEN means no usable entry for this id and stamp. The
        // rays are then traced and the result is stored under the same stamp.
        switch (CACHE.ask(e.m_19879_(), stamp)) {
            case VISIBLE: return true;
            case HIDDEN:  return false;
            default: {
                boolean vis = traceVisible(e, camX, camY, camZ);
                CACHE.put(e.m_19879_(), vis, stamp);
                return vis;
            }
        }
    }

    /**
     * Any one clear ray makes the body visible; it counts as hidden only when all three hit a
     * block. Thanks to short-circuiting, an unobstructed center costs a single ray.
     */
    private static boolean traceVisible(Entity e, double camX, double camY, double camZ) {
        AABB box = e.m_20191_();
        Vec3 cam = new Vec3(camX, camY, camZ);
        double midY = (box.f_82289_ + box.f_82292_) * 0.5;
        // Центр бокса.
        return clear(e, cam, new Vec3(
                        box.m_82399_().f_82479_, midY, box.m_82399_().f_82481_))
                // Верх: чуть ниже макушки бокса.
                || clear(e, cam, new Vec3(
                        box.m_82399_().f_82479_, box.f_82292_ - 0.1, box.m_82399_().f_82481_))
                // Середина грани со стороны minZ.
                || clear(e, cam, new Vec3(
                        box.f_82288_ + (box.f_82291_ - box.f_82288_) * 0.5, midY, box.f_82290_));
    }

    private static boolean clear(Entity e, Vec3 from, Vec3 to) {
        // Uses visual block shapes. Fluid.NONE means water and lava never block the ray.
        BlockHitResult hit = e.m_9236_().m_45547_(
                new ClipContext(from, to,
                        ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, e));
        // MISS means the ray reached the target point without hitting any block.
        return hit.m_6662_() == HitResult.Type.MISS;
    }
}
