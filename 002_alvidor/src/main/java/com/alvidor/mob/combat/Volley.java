package com.alvidor.mob.combat;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.BoltSupply;
import com.alvidor.combat.RangedGate;
import com.alvidor.combat.kenshi.KenshiAttack;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Crossbow shooting for mobs: direct and lofted shots, the siege-style arc,
 * and the draw, reload, spread and damage figures derived from the shooter's
 * skills and held crossbow.
 */
public final class Volley {

    // preferred shooting distance band
    public static final double MIN_DIST = 5.0, MAX_DIST = 16.0;

    /** Base ticks between shots. */
    public static final int COOLDOWN = 40;

    // launch power of a lofted or siege shot
    static final float SIEGE_ARROW_POWER = 3.1f;
    // draw ticks before loosing, for an unskilled shooter
    private static final int CHARGE = 25;
    // fraction of the draw a fully skilled shooter cuts off
    private static final float CHARGE_SKILL_CUT = 0.55f;
    // base damage set on a fired bolt
    private static final double BOLT_BASE_DAMAGE = 3.0;
    // launch power range, from no to full crossbow skill
    private static final float BOLT_POWER_MIN = 1.7f, BOLT_POWER_MAX = 3.3f;
    // spread in degrees with no precision skill
    private static final float BASE_INACCURACY = 6f;
    // fraction of the spread that full precision skill removes
    private static final float PRECISION_ACCURACY_GAIN = 0.85f;
    // largest accepted miss of a siege arc
    private static final double SIEGE_AIM_MISS_SQ = 9.0;

    private Volley() {}

    /**
     * Fires a bolt at {@code aim}. A {@code far} shot is lofted at the siege
     * power; a close shot leads the target with {@link Lead}.
     */
    public static boolean fire(Mob shooter, LivingEntity aim, boolean far) {
        return fire(shooter, aim, far, 0f);
    }

    /**
     * @param extraInaccuracy spread added on top of the shooter's own (degrees)
     */
    public static boolean fire(Mob shooter, LivingEntity aim, boolean far, float extraInaccuracy) {
        // The gate runs before a bolt is consumed, so a refused shot spends nothing. false is
        // returned only here.
        if (!RangedGate.canShoot(shooter)) return false;
        BoltSupply.consume(shooter);
        AbstractArrow arrow = KenshiCrossbowItem.projectile(shooter);
        arrow.m_36781_(BOLT_BASE_DAMAGE);
        // crossbow skill sets the power, precision skill the spread
        float xbowF = Mth.m_14036_(BodyRules.skill(shooter, KenshiSkill.CROSSBOWS) / 100f, 0f, 1f);
        float precF = Mth.m_14036_(BodyRules.skill(shooter, KenshiSkill.PRECISION_SHOOTING) / 100f, 0f, 1f);
        // Precision 0 gives 6 degrees and precision 100 gives 6 × 0.15 = 0.9 degrees, before
        // extraInaccuracy is added.
        float inaccuracy = BASE_INACCURACY * (1f - PRECISION_ACCURACY_GAIN * precF)
                + extraInaccuracy;
        // A far shot ignores crossbow skill and always uses 3.1.
        float power = far ? SIEGE_ARROW_POWER
                : Mth.m_14179_(xbowF, BOLT_POWER_MIN, BOLT_POWER_MAX);
        // v feeds only the close-shot lead. The far branch aims without it.
        float v = KenshiCrossbowItem.projectileSpeed(shooter, power);
        Vec3 from = arrow.m_20182_();
        Vec3 d;
        if (far) {
            // aim above the target, rising with the ground distance
            double dx = aim.m_20185_() - from.f_82479_, dz = aim.m_20189_() - from.f_82481_;
            double gd = Math.sqrt(dx * dx + dz * dz);
            double dy = aim.m_20227_(0.33) - from.f_82480_;
            // The vertical part is never below gd × 0.05 + 0.5, so a lofted shot never aims down.
            // At gd 20: dy 0 gives max(2.0, 1.5) = 2.0, and dy −10 gives max(−8.0, 1.5) = 1.5.
            d = new Vec3(dx, Math.max(dy + gd * 0.10, gd * 0.05 + 0.5), dz);
        } else {
            d = Lead.aim(from, aim, v, 0.4);
        }
        arrow.m_6686_(d.f_82479_, d.f_82480_, d.f_82481_, power, inaccuracy);
        launch(shooter, arrow);
        return true;
    }

    // ---- siege-style arc ----

    /**
     * The launch direction of an arc that reaches {@code tgt}'s mid-height, or
     * {@code null} when none is found or its miss is too large.
     */
    @Nullable
    static Vec3 solveSiege(Mob shooter, LivingEntity tgt) {
        if (!(shooter.m_9236_() instanceof ServerLevel sl)) return null;
        SiegeBallistics.Aim aim = SiegeBallistics.solveArc(sl, shooter.m_146892_(),
                tgt.m_20182_().m_82520_(0.0, tgt.m_20206_() * 0.5, 0.0),
                KenshiCrossbowItem.projectileSpeed(shooter, SIEGE_ARROW_POWER),
                0.05f, 0.99f, 0.0f,
                -75.0f,
                0.0f);
        // A null result from the solver and a miss above 9 are treated alike.
        if (aim == null || aim.miss() > SIEGE_AIM_MISS_SQ) return null;
        return SiegeBallistics.lookVector(aim.yaw(), aim.pitch());
    }

    /**
     * Fires a bolt from the shooter's eyes along {@code dir} at the siege power
     * with no spread.
     */
    static void fireSiege(Mob shooter, Vec3 dir) {
        if (!RangedGate.canShoot(shooter)) return;
        BoltSupply.consume(shooter);
        AbstractArrow arrow = KenshiCrossbowItem.projectile(shooter);
        Vec3 from = shooter.m_146892_();
        // Unlike fire(), the bolt is moved to the eye position that the arc was solved from.
        arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, SIEGE_ARROW_POWER, 0.0f);
        launch(shooter, arrow);
    }

    private static void launch(Mob shooter, AbstractArrow arrow) {
        shooter.m_9236_().m_7967_(arrow);
        // the shot sound, with a slightly random pitch
        shooter.m_9236_().m_6263_(null, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
                SoundEvents.f_11847_, shooter.m_5720_(), 1.0f, 1.0f / (shooter.m_9236_().m_213780_().m_188501_() * 0.4f + 0.8f));
        shooter.m_6674_(InteractionHand.MAIN_HAND);
    }

    /** Draw ticks before loosing for {@code e}'s crossbow skill. */
    static int chargeTicks(LivingEntity e) {
        float f = Mth.m_14036_(BodyRules.skill(e, KenshiSkill.CROSSBOWS) / 100f, 0f, 1f);
        // With skill clamped to 0..1 this gives 25 ticks at skill 0 and round(11.25) = 11 at skill
        // 100.
        return Math.max(6, Math.round(CHARGE * (1f - CHARGE_SKILL_CUT * f)));
    }

    /**
     * Starts a reload of the held crossbow: stores its reload length on the
     * stack and restarts using the item. Returns the reload ticks.
     */
    static int startReload(Mob mob) {
        ItemStack bow = mob.m_21205_();
        if (bow.m_41720_() instanceof KenshiCrossbowItem k) {
            int ticks = k.reloadTicks(mob);
            // The reload length is written to the stack under "KenshiReloadTicks" before use
            // restarts. No tag is written when no KenshiCrossbowItem is held.
            bow.m_41784_().m_128405_(KenshiCrossbowItem.RELOAD_TAG, ticks);
            if (mob.m_6117_()) mob.m_5810_();
            mob.m_6672_(InteractionHand.MAIN_HAND);
            return ticks;
        }
        // Without a KenshiCrossbowItem this falls back to the skill formula below.
        return reloadTicks(mob);
    }

    /** Reload ticks: the held crossbow's own, else a base scaled down by crossbow skill. */
    public static int reloadTicks(LivingEntity e) {
        if (e.m_21205_().m_41720_() instanceof KenshiCrossbowItem k) return k.reloadTicks(e);
        // Skill is not clamped here. Skill 0 gives 40 ticks and skill 100 gives 40 / 2.5 = 16. The
        // floor of 8 only applies once skill passes about 222.
        float mult = 1f + 1.5f * BodyRules.skill(e, KenshiSkill.CROSSBOWS) / 100f;
        return Math.max(8, Math.round(COOLDOWN / mult));
    }

    /** The spread in degrees that {@code e} shoots with. */
    public static float spread(LivingEntity e) {
        int prec = BodyRules.skill(e, KenshiSkill.PRECISION_SHOOTING);
        if (KenshiCrossbowItem.held(e).m_41720_() instanceof KenshiCrossbowItem k) {
            return HandBoltEntity.spreadOf(k.bow, prec, true);
        }
        float precF = Mth.m_14036_(prec / 100f, 0f, 1f);
        // This is the same spread fire() uses before extraInaccuracy.
        return BASE_INACCURACY * (1f - PRECISION_ACCURACY_GAIN * precF);
    }

    /** The attack profile of one shot by {@code e}. */
    public static KenshiAttack.Profile shotProfile(LivingEntity e) {
        if (KenshiCrossbowItem.held(e).m_41720_() instanceof KenshiCrossbowItem k) {
            // the held crossbow's mean damage and its bleed
            float reachA = (k.bow.damageMin() + k.bow.damageMax()) / 2f;
            return KenshiAttack.bolt(reachA, k.bow.bleed, 0f);
        }
        float xbowF = Mth.m_14036_(BodyRules.skill(e, KenshiSkill.CROSSBOWS) / 100f, 0f, 1f);
        // Skill 0 gives 3 × 1.7 × 1.5 = 7.65 and skill 100 gives 3 × 3.3 × 1.5 = 14.85.
        float d = (float) (BOLT_BASE_DAMAGE * Mth.m_14179_(xbowF, BOLT_POWER_MIN, BOLT_POWER_MAX) * 1.5);
        return new KenshiAttack.Profile(0f, 0f, d, 0f, 1f, 0f, true, true, false);
    }

    /** Ticks of one full shot cycle: draw plus reload. */
    public static int cycleTicks(LivingEntity e) {
        return chargeTicks(e) + reloadTicks(e);
    }

    /** Maximum shooting distance: the held crossbow's AI range, else {@link #MAX_DIST}. */
    public static double maxDist(LivingEntity e) {
        return KenshiCrossbowItem.held(e).m_41720_() instanceof KenshiCrossbowItem k
                ? k.bow.aiRange() : MAX_DIST;
    }
}
