/*
 * Client-side melee lock-on. tick() runs once per game tick and picks or keeps a hostile target.
 * frame(dt) runs once per rendered frame and turns the player's yaw and pitch toward that target.
 * Each tick, the yaw change caused by the mouse is measured by removing autoYaw, the yaw that
 * follow added. That mouse turn feeds switchIntent, which drives sideways target switching, and
 * mouseActivity, which makes follow back off. All state is static and shared between the two entry
 * points. Lock-on holds only while the config flag is on and the main hand holds a melee weapon;
 * otherwise tick clears the target.
 */
package com.alvidor.client.camera;

import com.alvidor.AlviDor;
import com.alvidor.animal.KenshiBeast;
import com.alvidor.client.ClientTicks;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.SwingTargeting;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.CombatMobEntity;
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

public final class CombatLockOn {
    private CombatLockOn() {}


    /**
     * Maximum distance in blocks for both acquiring and holding a target.
     */
    private static final double MAX_RANGE = 16.0;
    /**
     * A new target must be within 85° of the view, but a held one is kept out to 100°; the gap
     * stops a target at the edge from flickering in and out.
     */
    private static final float ACQUIRE_CONE = 85;
    private static final float HOLD_CONE = 100;
    /**
     * Rate used in the exponential follow; the effective rate is scaled down by the ramp and by
     * mouse activity.
     */
    private static final float FOLLOW_PER_SEC = 6.0F;
    private static final float DEADZONE_DEG = 3.0F;
    private static final float MAX_DEG_PER_SEC = 150.0F;
    /**
     * Angular error at which the smoothstep ramp reaches full strength.
     */
    private static final float FULL_POWER_DEG = 35.0F;
    /**
     * Smoothed mouse turn, in degrees per tick, at which follow gives up entirely.
     */
    private static final float MOUSE_ACTIVE_DEG = 2.0F;

    /**
     * Switching needs 14° of decayed, one-sided intent; after a switch, intent is ignored for 6
     * ticks.
     */
    private static final float SWITCH_INTENT_DEG = 14.0F;
    private static final int SWITCH_COOLDOWN = 6;
    private static final float INTENT_DECAY = 0.93F;

    /**
     * 100 ticks, five seconds at the standard 20 ticks per second, during which beasts still count
     * as hostile after noteCombat.
     */
    private static final int COMBAT_MEMORY_TICKS = 100;

    /**
     * Entity id of the target, or -1 for none.
     */
    private static int targetId = -1;
    private static float switchIntent = 0;
    private static int switchCooldown = 0;
    private static int combatUntil;
    private static float prevYaw;
    private static float mouseActivity = 0;
    /** Yaw turned by {@link #follow} since the last tick; it is not mouse input. */
    private static float autoYaw = 0;

    /**
     * Extends the combat window from now; ignored while no player exists.
     */
    public static void noteCombat() {
        if (Minecraft.m_91087_().f_91074_ != null) combatUntil = ClientTicks.now() + COMBAT_MEMORY_TICKS;
    }

    @Nullable
    public static LivingEntity target() {
        Minecraft mc = Minecraft.m_91087_();
        if (targetId < 0 || mc.f_91073_ == null) return null;
        return mc.f_91073_.m_6815_(targetId) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /**
     * Leaves prevYaw and autoYaw alone; tick resets those itself.
     */
    public static void clear() {
        targetId = -1;
        switchIntent = 0;
        switchCooldown = 0;
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        if (!KenshiClientConfig.combatLockOn || !inCombat(player)) {
            clear();
            prevYaw = player.m_146908_();
            autoYaw = 0;
            return;
        }

        // Example: prevYaw 10, yaw now 25, autoYaw 12 gives dx 3, the degrees the mouse turned;
        // wrapping keeps dx within ±180.
        float dx = Mth.m_14177_(player.m_146908_() - prevYaw - autoYaw);
        autoYaw = 0;

        LivingEntity cur = target();
        // Re-acquires when the target is lost or leaves the wider hold cone; only a changed target
        // is logged.
        if (cur == null || !valid(player, cur, HOLD_CONE)) {
            LivingEntity best = acquire(player, null);
            int was = targetId;
            targetId = best != null ? best.m_19879_() : -1;
            if (targetId != was && best != null) report(player, best);
            switchIntent = 0;
        } else if (switchCooldown > 0) {
            switchCooldown--;
            switchIntent = 0;
        } else {
            // Sustained mouse motion to one side switches to the next target on that side
            if (Math.signum(dx) != Math.signum(switchIntent)) switchIntent = 0;
            switchIntent += dx;
            // Example at a steady 5° per tick: 4.65, 8.97, 12.99, then 16.73, so the switch fires
            // on the fourth tick.
            switchIntent *= INTENT_DECAY;
            if (Math.abs(switchIntent) >= SWITCH_INTENT_DEG) {
                // Excludes the current target and keeps only candidates on the side of
                // switchIntent.
                LivingEntity next = acquire(player, cur);
                if (next != null && next != cur) {
                    targetId = next.m_19879_();
                    report(player, next);
                    switchCooldown = SWITCH_COOLDOWN;
                }
                // Intent resets even when no candidate was found on that side.
                switchIntent = 0;
            }
        }

        // Moving average of mouse turn, moving 35% toward the latest value each tick.
        mouseActivity += (Math.abs(dx) - mouseActivity) * 0.35F;
        prevYaw = player.m_146908_();
    }

    /**
     * Does not check the weapon; it relies on tick having cleared targetId when lock-on should
     * stop.
     */
    public static void frame(float dt) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null) return;
        if (!KenshiClientConfig.combatLockOn) return;
        LivingEntity t = target();
        if (t == null) return;
        follow(player, t, dt);
    }

    /**
     * Logs the target's type, id and distance, with the player's current pitch and the pitch that
     * would face the target's eyes, both rounded.
     */
    private static void report(LocalPlayer player, LivingEntity t) {
        Vec3 to = t.m_146892_().m_82546_(player.m_146892_());
        float pitch = (float) (-Math.atan2(to.f_82480_, to.m_165924_()) * (180.0 / Math.PI));
        AlviDor.LOGGER.info("[lockon] захват {} ({}), {} бл., взгляд по вертикали {} -> {}",
                t.m_6095_().m_20675_(), t.m_19879_(), String.format("%.1f", player.m_20270_(t)),
                Math.round(player.m_146909_()), Math.round(pitch));
    }

    private static void follow(LocalPlayer player, LivingEntity t, float dt) {
        Vec3 eye = player.m_146892_();
        Vec3 to = t.m_146892_().m_82546_(eye);
        // atan2(z, x) minus 90 converts to Minecraft yaw, where 0 faces +Z; pitch is negative when
        // the target is above.
        float wantYaw = (float) (Math.atan2(to.f_82481_, to.f_82479_) * (180.0 / Math.PI)) - 90.0F;
        float wantPitch = (float) (-Math.atan2(to.f_82480_, to.m_165924_()) * (180.0 / Math.PI));
        float dy = Mth.m_14177_(wantYaw - player.m_146908_());
        float dp = Mth.m_14177_(wantPitch - player.m_146909_());
        if (Math.abs(dy) < DEADZONE_DEG && Math.abs(dp) < DEADZONE_DEG) return;
        // Active mouse movement weakens the pull so the player keeps control
        float yield = Mth.m_14036_(1.0F - mouseActivity / MOUSE_ACTIVE_DEG, 0.0F, 1.0F);
        if (yield <= 0.001F) return;
        // The larger error of the two axes drives the strength of both.
        float err = Math.max(Math.abs(dy), Math.abs(dp));
        // Smoothstep from the dead zone up to full strength
        float blend = Mth.m_14036_((err - DEADZONE_DEG) / (FULL_POWER_DEG - DEADZONE_DEG), 0.0F, 1.0F);
        float ramp = blend * blend * (3.0F - 2.0F * blend);
        // Frame-rate independent: with dt 0.016, ramp 1 and yield 1, k = 1 − e^−0.096 ≈ 0.09 of
        // the error per frame.
        float k = 1.0F - (float) Math.exp(-FOLLOW_PER_SEC * ramp * dt * yield);
        // Caps each frame's turn at about 2.5° when running at 60 frames per second.
        float maxStep = MAX_DEG_PER_SEC * dt;
        float stepYaw = Mth.m_14036_(dy * k, -maxStep, maxStep);
        float stepPitch = Mth.m_14036_(dp * k, -maxStep, maxStep);
        player.m_146922_(player.m_146908_() + stepYaw);
        // The second yaw field is shifted by the same step, so its difference from the current yaw
        // is unchanged.
        player.f_19859_ += stepYaw;
        // Recorded so the next tick does not count this turn as mouse input.
        autoYaw += stepYaw;
        float np = Mth.m_14036_(player.m_146909_() + stepPitch, -90.0F, 90.0F);
        // The second pitch field moves by the step actually applied after clamping to ±90.
        player.f_19860_ += np - player.m_146909_();
        player.m_146926_(np);
    }

    @Nullable
    private static LivingEntity acquire(LocalPlayer player, @Nullable LivingEntity besides) {
        AABB box = player.m_20191_().m_82400_(MAX_RANGE);
        List<LivingEntity> all = player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && hostileToPlayer(player, e));
        LivingEntity best = null;
        float bestRank = Float.MAX_VALUE;
        for (LivingEntity e : all) {
            // The current target is skipped when looking for a switch.
            if (e == besides) continue;
            if (!valid(player, e, ACQUIRE_CONE)) continue;
            float ang = Math.abs(angleTo(player, e));
            if (besides != null) {
                float relB = angleTo(player, e) - angleTo(player, besides);
                if (Math.signum(relB) != Math.signum(switchIntent)) continue;
            }
            // Lower rank wins; example: 10° off at 14 blocks gives 29, beating 20° off at 6
            // blocks, which gives 36.
            float rank = ang * 1.5F + player.m_20270_(e);
            if (rank < bestRank) { bestRank = rank; best = e; }
        }
        return best;
    }

    /**
     * Requires the entity to be alive, within range, hostile and passing the player's visibility
     * check; inside 3.5 blocks the cone is ignored.
     */
    private static boolean valid(LocalPlayer player, LivingEntity e, float cone) {
        if (!e.m_6084_() || player.m_20270_(e) > MAX_RANGE) return false;
        if (!hostileToPlayer(player, e)) return false;
        if (!player.m_142582_(e)) return false;
        if (player.m_20270_(e) < 3.5) return true;
        return Math.abs(angleTo(player, e)) <= cone;
    }

    /**
     * Signed horizontal angle in degrees from the view direction to the entity, measured between
     * feet positions.
     */
    private static float angleTo(LocalPlayer player, LivingEntity e) {
        Vec3 to = e.m_20182_().m_82546_(player.m_20182_());
        float want = (float) (Math.atan2(to.f_82481_, to.f_82479_) * (180.0 / Math.PI)) - 90.0F;
        return Mth.m_14177_(want - player.m_146908_());
    }

    /**
     * Knocked-out combat mobs never count; Kenshi mobs count when not carried, not on the player's
     * side, and engaged or in combat mode.
     */
    private static boolean hostileToPlayer(LocalPlayer player, LivingEntity e) {
        if (e instanceof CombatMobEntity m && m.isKnockedOut()) return false;
        if (e instanceof KenshiMobBase k)
            return k.getCarrierId() < 0 && !SwingTargeting.sameSide(player, k)
                    && (k.isEngaged() || k.isCombatMode());
        // Beasts count only inside the window set by noteCombat; otherwise only Monster subclasses
        // count.
        if (e instanceof KenshiBeast) return inRecentCombat();
        return e instanceof Monster;
    }

    private static boolean inRecentCombat() {
        return ClientTicks.now() < combatUntil;
    }

    private static boolean inCombat(LocalPlayer player) {
        // "In combat" means only that the main hand holds a melee weapon.
        return AttackMoves.isMeleeWeapon(player.m_21205_());
    }
}
