package com.alvidor.mob;

import com.alvidor.AlviDor;
import com.alvidor.mob.terrain.InsideHook;
import com.alvidor.mob.terrain.ShapeTable;
import com.alvidor.mob.terrain.TerrainService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Столкновения мобов с блоками по снимку местности ({@link TerrainService}):
 * когда он действует, проверка «внутри блоков» без пользы, и сверка
 * ответов снимка с ванилью.
 */
public final class BlockCollide {
    private BlockCollide() {
    }

    /** Флаг {@code -Dalvidor.vanillaTerrain=true}: снимок местности не используется. */
    private static final boolean VANILLA = Boolean.getBoolean("alvidor.vanillaTerrain");

    /** Флаг {@code -Dalvidor.collideCheck=true}: каждый ответ снимка сверяется с ванилью. */
    public static final boolean CHECK = Boolean.getBoolean("alvidor.collideCheck");

    /** Сверки: проверено, расхождений (сверки видимости входят сюда же). */
    private static long checked, mismatched;
    /** Сверки видимости: лучей, из них за преградой. */
    private static long rays, blocked;

    /** Отвечает ли снимок местности вообще. */
    public static boolean terrainOn() {
        return !VANILLA;
    }

    /**
     * Действует ли снимок для этой сущности: только на сервере и не для
     * тел без столкновений.
     */
    public static boolean applies(Entity e) {
        return e.m_9236_() instanceof ServerLevel && !e.f_19794_;
    }

    /**
     * Ничего ли не сделает проверка «внутри блоков» для {@code e}: класс
     * сущности не слушает блоки, в которых стоит, и ни одна клетка под её
     * рамкой не реагирует на вошедших. Без снимка — {@code false}, и
     * ванильная проверка идёт как обычно.
     */
    public static boolean insideIsNoop(Entity e) {
        if (!terrainOn() || !applies(e) || InsideHook.entityHas(e)) return false;
        ServerLevel level = (ServerLevel) e.m_9236_();
        // The same shrunk box the inside check walks, so touching a neighbour's face does not
        // count as being inside it.
        AABB b = e.m_20191_();
        double eps = 1.0E-7;
        return TerrainService.noneFlagged(level, ShapeTable.F_INSIDE,
                Mth.m_14107_(b.f_82288_ + eps), Mth.m_14107_(b.f_82289_ + eps), Mth.m_14107_(b.f_82290_ + eps),
                Mth.m_14107_(b.f_82291_ - eps), Mth.m_14107_(b.f_82292_ - eps), Mth.m_14107_(b.f_82293_ - eps));
    }

    /**
     * Сверка видимости: тот же луч через ванильный клип по формам
     * столкновений. {@code glob} — ответ снимка ({@code true} — видно).
     */
    public static void checkSight(Entity self, Entity other, Vec3 eye, Vec3 target, boolean glob) {
        boolean clear = self.m_9236_().m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self)).m_6662_() == HitResult.Type.MISS;
        synchronized (BlockCollide.class) {
            rays++;
            if (!glob) blocked++;
            checked++;
            if (clear != glob) mismatched++;
        }
        if (clear != glob) {
            AlviDor.LOGGER.warn("[collide-check] видимость {} -> {}: снимок {}, ваниль {}",
                    self, other, glob, clear);
        }
    }

    /** {@code {проверено, расхождений}}. */
    public static synchronized long[] checkStats() {
        return new long[]{checked, mismatched};
    }

    /** {@code {лучей, за преградой}}. */
    public static synchronized long[] sightStats() {
        return new long[]{rays, blocked};
    }
}
