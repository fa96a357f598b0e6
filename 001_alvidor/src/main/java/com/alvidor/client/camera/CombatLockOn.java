package com.alvidor.client.camera;

import com.alvidor.client.ClientTicks;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingTargeting;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiMobBase;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Лёгкий автопритяг камеры к боевой цели: ты целишься мышью, цель только
 * подправляет взгляд, а не ведёт тебя сама.
 * Только для ближнего боя — с другим оружием в руке ничего не делается.
 * Доворот плавный, с потолком скорости; он ослабевает, пока ты сам тащишь
 * мышь, и гаснет у точки прицеливания. Смена цели — намеренным жестом мыши.
 */
public final class CombatLockOn {

    /**
     * Static-only holder; all state below is shared across calls on the client thread.
     */
    private CombatLockOn() {}

    /** Максимальная дальность захвата и удержания цели. */
    private static final double MAX_RANGE = 16.0;
    /** Конус по курсу при захвате цели, градусы. */
    private static final float ACQUIRE_CONE = 85f;
    /** Конус по курсу при удержании (шире захвата — гистерезис). */
    private static final float HOLD_CONE = 100f;
    /** Скорость экспоненциального доворота к цели, 1/сек. */
    private static final float FOLLOW_PER_SEC = 6f;
    /** Мёртвая зона: ближе к цели, чем на столько градусов, не доворачиваем. */
    private static final float DEADZONE_DEG = 3f;
    /** Жёсткий потолок угловой скорости, градусы/сек. */
    private static final float MAX_DEG_PER_SEC = 150f;
    /** Ошибка прицела, при которой доворот выходит на полную силу, градусы. */
    private static final float FULL_POWER_DEG = 35f;
    /** Сглаженная скорость мыши (градусы/тик), при которой автонаводка
     *  полностью уступает игроку; ниже — ослабевает пропорционально. */
    private static final float MOUSE_ACTIVE_DEG = 2f;
    /** Порог накопленного намерения (градусы, с затуханием — см. {@link #tick}),
     *  после которого переходим на другого врага сбоку. */
    private static final float SWITCH_INTENT_DEG = 14f;
    /** Тиков ожидания после перехода (анти-дребезг). */
    private static final int SWITCH_COOLDOWN = 6;
    /** Затухание намерения переключения за тик. */
    private static final float INTENT_DECAY = 0.93f;
    /** На сколько тиков вперёд noteCombat отмечает бой. */
    private static final int COMBAT_MEMORY_TICKS = 100; // ~5 с

    /** Текущая цель: держится, пока валидна; смена — только намеренным
     *  жестом мыши в сторону другого врага. */
    private static int targetId = -1;
    /**
     * Signed mouse yaw accumulated toward a switch. acquire reads its sign to pick the side, so it
     * must stay nonzero until after acquire returns.
     */
    private static float switchIntent;
    private static int switchCooldown;
    private static int combatUntil;
    /**
     * Yaw at the end of the last tick. It is refreshed even while lock-on is idle, so the first
     * active tick does not see one huge delta.
     */
    private static float prevYaw;
    /** Сглаженная скорость собственной мыши (градусы/тик). */
    private static float mouseActivity;
    /** Yaw turned by {@link #follow} since the last tick; it is not mouse input. */
    private static float autoYaw;

    /** Отмечает момент боя. */
    public static void noteCombat() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) combatUntil = ClientTicks.now() + COMBAT_MEMORY_TICKS;
    }

    /** Захваченная цель или null (если уже не валидна). */
    @Nullable
    public static LivingEntity target() {
        net.minecraft.client.multiplayer.ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        if (targetId < 0 || level == null) return null;
        return level.m_6815_(targetId) instanceof LivingEntity le
                && le.m_6084_() ? le : null;
    }

    /** Сброс захвата. */
    public static void clear() {
        targetId = -1;
        switchIntent = 0f;
        switchCooldown = 0;
    }

    /** Тик (20 Гц): захват/удержание цели и учёт действий игрока; сам
     *  доворот идёт в {@link #frame} — каждый кадр. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // This return leaves prevYaw untouched, so the next tick's delta covers the whole turn
        // made meanwhile.
        if (p == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        if (!KenshiClientConfig.combatLockOn || !inCombat(p)) {
            clear();
            prevYaw = p.m_146908_();
            autoYaw = 0f;
            return;
        }
        // Wrapped to ±180, so crossing the seam (179 to -179) reads as 2 degrees, not -358.
        float mouseDelta = Mth.m_14177_(p.m_146908_() - prevYaw - autoYaw);
        autoYaw = 0f;
        LivingEntity current = target();
        // Holding uses the 100 degree cone, wider than the 85 degree acquire cone, so a target
        // near the edge does not flicker between lost and re-acquired.
        if (current == null || !valid(p, current, HOLD_CONE)) {
            // Противник погиб/вышел — сразу ищем следующего, без кулдауна
            // и без учёта жеста мыши.
            current = acquire(p, null);
            targetId = current != null ? current.m_19879_() : -1;
            switchIntent = 0f;
        } else if (switchCooldown > 0) {
            // While the 6-tick cooldown (0.3 s at 20 Hz) runs, intent is pinned at 0, so motion in
            // that window cannot trigger a second switch.
            switchCooldown--;
            switchIntent = 0f;
        } else {
            // Намерение переключения копится по направлению мыши, сбрасывается
            // при смене направления и затухает каждый тик.
            if (Math.signum(mouseDelta) != Math.signum(switchIntent)) switchIntent = 0f;
            switchIntent += mouseDelta;
            switchIntent *= INTENT_DECAY;
            if (Math.abs(switchIntent) >= SWITCH_INTENT_DEG) {
                LivingEntity next = acquire(p, current);
                if (next != null && next != current) {
                    targetId = next.m_19879_();
                    // Cooldown starts only on a real switch. A failed search just resets intent.
                    switchCooldown = SWITCH_COOLDOWN;
                }
                switchIntent = 0f;
            }
        }
        // Сглаженная активность мыши — для frame.
        mouseActivity += (Math.abs(mouseDelta) - mouseActivity) * 0.35f;
        prevYaw = p.m_146908_();
    }

    /** Кадр: плавный доворот к захваченной цели. */
    public static void frame(float dt) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91080_ != null) return;
        if (!KenshiClientConfig.combatLockOn) return;
        LivingEntity locked = target();
        if (locked != null) follow(p, locked, dt);
    }

    /** Доворот взгляда к глазам цели: мёртвая зона, уступка мыши,
     *  пружина с потолком скорости. */
    private static void follow(LocalPlayer p, LivingEntity target, float dt) {
        Vec3 eye = p.m_146892_();
        Vec3 to = target.m_146892_().m_82546_(eye);
        // Eye to eye, so pitch settles on the target's head; yaw follows the same formula as
        // angleTo.
        float wantYaw = (float) (Math.atan2(to.f_82481_, to.f_82479_) * 180.0 / Math.PI) - 90f;
        float wantPitch = (float) (-Math.atan2(to.f_82480_, to.m_165924_())
                * 180.0 / Math.PI);
        float dYaw = Mth.m_14177_(wantYaw - p.m_146908_());
        float dPitch = Mth.m_14177_(wantPitch - p.m_146909_());
        // The dead zone needs both axes inside 3 degrees. If either axis is outside, both move.
        if (Math.abs(dYaw) < DEADZONE_DEG && Math.abs(dPitch) < DEADZONE_DEG) return;
        // Чем активнее мышь, тем слабее доворот; при активности от порога — ноль.
        float yield = Mth.m_14036_(1f - mouseActivity / MOUSE_ACTIVE_DEG, 0f, 1f);
        // Example: activity 1.0 gives half strength. Activity 2.0 or more gives zero, so the
        // method returns.
        if (yield <= 0.001f) return;
        // The larger axis error drives the gain, so a big pitch error also speeds the yaw
        // correction.
        float err = Math.max(Math.abs(dYaw), Math.abs(dPitch));
        // Усиление плавно растёт от мёртвой зоны до FULL_POWER_DEG.
        float t = Mth.m_14036_((err - DEADZONE_DEG) / (FULL_POWER_DEG - DEADZONE_DEG), 0f, 1f);
        float ramp = t * t * (3f - 2f * t); // smoothstep
        // Затухание, не зависящее от частоты кадров, + жёсткий потолок скорости.
        float k = 1f - (float) Math.exp(-FOLLOW_PER_SEC * ramp * dt * yield);
        float cap = MAX_DEG_PER_SEC * dt;
        float stepYaw = Mth.m_14036_(dYaw * k, -cap, cap);
        float stepPitch = Mth.m_14036_(dPitch * k, -cap, cap);
        // Сдвигаем и прошлые углы, чтобы интерполяция камеры не дёргалась.
        p.m_146922_(p.m_146908_() + stepYaw);
        // The previous-frame yaw is shifted by the same step, so render interpolation between old
        // and new angles does not snap back.
        p.f_19859_ += stepYaw;
        autoYaw += stepYaw;
        float newPitch = Mth.m_14036_(p.m_146909_() + stepPitch, -90f, 90f);
        // The previous pitch moves by the clamped change, not by stepPitch, so at the ±90 limit
        // both stay consistent.
        p.f_19860_ += newPitch - p.m_146909_();
        p.m_146926_(newPitch);
    }

    /**
     * Лучший кандидат: жив, враг, прямая видимость, в границах дистанции/
     * конуса; ближе к центру взгляда и по дистанции — лучше. При смене цели —
     * только в сторону, куда водишь мышью.
     */
    @Nullable
    private static LivingEntity acquire(LocalPlayer p, @Nullable LivingEntity besides) {
        double reach = MAX_RANGE;
        AABB box = p.m_20191_().m_82400_(reach);
        // The box reaches 16 blocks per axis, so corners lie farther than MAX_RANGE. valid()
        // rejects those.
        List<LivingEntity> around = p.m_9236_().m_6443_(
                LivingEntity.class, box, e -> e != p && e.m_6084_() && hostileToPlayer(p, e));
        LivingEntity best = null;
        float bestScore = Float.MAX_VALUE;
        for (LivingEntity e : around) {
            // The current target is excluded, so a switch never returns it.
            if (e == besides || !valid(p, e, ACQUIRE_CONE)) continue;
            float angle = Math.abs(angleTo(p, e));
            if (besides != null) {
                // Со сменой цели — только в сторону намерения (знак разности
                // углов: кандидат лежит по ту сторону, куда водишь мышью).
                float rel = angleTo(p, e) - angleTo(p, besides);
                // A candidate at exactly the current target's bearing has rel 0 and is skipped.
                if (Math.signum(rel) != Math.signum(switchIntent)) continue;
            }
            // Each degree off-centre weighs 1.5 blocks. Example: 4 degrees at 12 blocks (18) beats
            // 10 degrees at 5 blocks (20).
            float score = angle * 1.5f + p.m_20270_(e);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Жив, враг, в пределах дальности и прямой видимости; вплотную (ближе 3.5)
     *  годится в любом направлении, иначе — только в пределах {@code cone}. */
    private static boolean valid(LocalPlayer p, LivingEntity e, float cone) {
        if (!e.m_6084_() || p.m_20270_(e) > MAX_RANGE) return false;
        if (!hostileToPlayer(p, e)) return false;
        if (!p.m_142582_(e)) return false;
        // Within 3.5 blocks any bearing counts, so a mob right behind the player can still be held
        // or picked.
        return p.m_20270_(e) < 3.5 || Math.abs(angleTo(p, e)) <= cone;
    }

    /** На сколько градусов нужно довернуть yaw, чтобы смотреть на e
     *  (знак тот же, что у жеста мыши). */
    private static float angleTo(LocalPlayer p, LivingEntity e) {
        Vec3 to = e.m_20182_().m_82546_(p.m_20182_());
        float want = (float) (Math.atan2(to.f_82481_, to.f_82479_) * 180.0 / Math.PI) - 90f;
        return Mth.m_14177_(want - p.m_146908_());
    }

    /** Враг игроку: Kenshi-мобы — если не на одной стороне с ним, прочие —
     *  если это Monster (клиент не видит AI-цели). */
    private static boolean hostileToPlayer(LocalPlayer p, LivingEntity e) {
        if (e instanceof KenshiMobBase mob) {
            return !SwingTargeting.sameSide(p, mob);
        }
        return e instanceof Monster;
    }

    /** В бою: оружие ближнего боя в руке. */
    private static boolean inCombat(LocalPlayer p) {
        return AttackMoves.isMeleeWeapon(p.m_21205_());
    }
}
