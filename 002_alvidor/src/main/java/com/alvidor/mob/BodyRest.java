package com.alvidor.mob;

import com.alvidor.mob.terrain.TerrainCollide;
import com.alvidor.mob.terrain.TerrainService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Сон неподвижного тела: тело, что {@link #ARM_TICKS} тиков стоит на
 * опоре без ввода и без скорости, засыпает, и шаг движения за него не
 * считается — только проверка «внутри блоков». Будит его ввод, прыжок,
 * толчок (скорость не та, с которой уснуло), перенос, застревание и
 * смена блока-опоры.
 * <p>
 * Один экземпляр на тело и режим: стоячий сон в {@code travel} и
 * лежачий у тела без сознания.
 */
public final class BodyRest {

    /** Флаг {@code -Dalvidor.vanillaRest=true}: тела не засыпают. */
    public static final boolean VANILLA = Boolean.getBoolean("alvidor.vanillaRest");

    /** Тиков покоя до сна. */
    static final int ARM_TICKS = 20;
    /** Под {@link BlockCollide#CHECK} спящее тело раз в столько тиков делает настоящий шаг. */
    static final int CHECK_EVERY = 20;
    /** Квадрат скорости, ниже которого тело считается стоящим. */
    private static final double STILL_SQ = 1.0E-6;
    /** Квадрат сдвига за тик, ниже которого тело не двигалось. */
    private static final double MOVED_SQ = 1.0E-8;

    /** Проверочных шагов, из них сдвинули тело. */
    private static long checks, checkMoved;

    private final Runnable inside;
    private final boolean lying;

    private int quiet;
    private boolean armed;
    private int asleep;
    private boolean checking;
    private double lastX, lastY, lastZ;
    private Vec3 restVelocity;
    private BlockPos support;
    private BlockState supportState;

    /** {@code inside} — проверка «внутри блоков», которую сон не отменяет. */
    public BodyRest(Runnable inside) {
        this(inside, false);
    }

    /** {@code lying} — сон лежащего тела: ввод и прыжок ему не нужны. */
    public BodyRest(Runnable inside, boolean lying) {
        this.inside = inside;
        this.lying = lying;
    }

    /** Спит ли тело сейчас. */
    public boolean armed() {
        return this.armed;
    }

    /**
     * До шага движения. {@code true} — тело спит, шаг за него сделан
     * (только проверка «внутри блоков»); {@code false} — шаг делает
     * вызывающий, а после него зовёт {@link #after}.
     */
    public boolean sleep(LivingEntity mob, Vec3 input, boolean jumping, Vec3 stuck) {
        if (!this.armed) return false;
        if (VANILLA || disturbed(mob, input, jumping, stuck)) {
            wake();
            return false;
        }
        this.asleep++;
        // Under CHECK a sleeping body takes a real step now and then; after() counts whether that
        // step moved it, which would mean it should not have been asleep.
        if (BlockCollide.CHECK && this.asleep % CHECK_EVERY == 0) {
            this.checking = true;
            return false;
        }
        this.inside.run();
        return true;
    }

    /** После настоящего шага движения: копит покой и усыпляет тело. */
    public void after(LivingEntity mob, Vec3 input, boolean jumping, Vec3 stuck) {
        double x = mob.m_20185_(), y = mob.m_20186_(), z = mob.m_20189_();
        double dx = x - this.lastX, dy = y - this.lastY, dz = z - this.lastZ;
        boolean moved = dx * dx + dy * dy + dz * dz > MOVED_SQ;
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        if (this.checking) {
            this.checking = false;
            synchronized (BodyRest.class) {
                checks++;
                if (moved) checkMoved++;
            }
            if (!moved) {
                // The check step left the body where it was: it goes back to sleep with the
                // velocity that step left it.
                this.restVelocity = mob.m_20184_();
                return;
            }
            wake();
        }
        if (VANILLA || moved || !still(mob, input, jumping, stuck)) {
            this.quiet = 0;
            return;
        }
        if (++this.quiet < ARM_TICKS) return;
        arm(mob);
    }

    private void arm(LivingEntity mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // The block carrying the body must be known; with no snapshot or no block underneath
        // (standing on an entity, say) the body stays awake.
        BlockPos at = TerrainService.supporting(level, mob.m_20191_(), mob.m_20182_());
        if (at == null || at == TerrainCollide.NOTHING) return;
        this.support = at;
        this.supportState = level.m_8055_(at);
        this.restVelocity = mob.m_20184_();
        this.armed = true;
        this.asleep = 0;
    }

    private void wake() {
        this.armed = false;
        this.quiet = 0;
        this.asleep = 0;
        this.checking = false;
        this.support = null;
        this.supportState = null;
        this.restVelocity = null;
    }

    /** Можно ли копить покой в этот тик. */
    private boolean still(LivingEntity mob, Vec3 input, boolean jumping, Vec3 stuck) {
        if (!mob.m_20096_() || mob.m_20159_() || mob.m_20069_() || mob.m_20077_()) return false;
        if (!this.lying && (jumping || input.m_82556_() > 0.0)) return false;
        if (stuck != null && stuck.m_82556_() > 0.0) return false;
        Vec3 v = mob.m_20184_();
        return v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ < STILL_SQ;
    }

    /** Что-то будит спящее тело. */
    private boolean disturbed(LivingEntity mob, Vec3 input, boolean jumping, Vec3 stuck) {
        if (!this.lying && (jumping || input.m_82556_() > 0.0)) return true;
        if (stuck != null && stuck.m_82556_() > 0.0) return true;
        if (mob.m_20159_() || mob.m_20069_() || mob.m_20077_()) return true;
        // Moved by someone else: teleported, carried, pushed out of a block.
        double dx = mob.m_20185_() - this.lastX, dy = mob.m_20186_() - this.lastY, dz = mob.m_20189_() - this.lastZ;
        if (dx * dx + dy * dy + dz * dz > MOVED_SQ) return true;
        // A push or knockback sets a velocity other than the one the body fell asleep with.
        if (!mob.m_20184_().equals(this.restVelocity)) return true;
        // The support block changed: removed, replaced, opened.
        return mob.m_9236_().m_8055_(this.support) != this.supportState;
    }

    /** {@code {проверочных шагов, сдвинули тело}}. */
    public static synchronized long[] checkStats() {
        return new long[]{checks, checkMoved};
    }
}
