package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;

/**
 * Nearest-target acquisition for Kenshi mobs.
 *
 * <p>Scans only run while the {@code ready} predicate holds, back off while an
 * idle mob keeps finding nothing, and for non-player target types read a
 * neighbour list cached per mob and game tick. Melee mobs search at most
 * {@link #MELEE_SEARCH} blocks; bow and crossbow users search their full
 * follow range. A target the vanilla checks drop is kept while
 * {@link HuntMemory} still remembers it.
 */
public class KenshiTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {

    private final Predicate<Mob> ready;

    /**
     * Acquisition throttle. A searching mob (no current target, no last attacker)
     * backs off after consecutive empty scans, skipping up to {@link #IDLE_STEPS}
     * calls between scans. A mob with a target or an attacker always scans, and a
     * successful scan resets the back-off.
     */
    private int idleSkip;
    /**
     * Consecutive empty scans, capped at IDLE_STEPS. idleSkip is reloaded from it after each miss.
     */
    private int emptyRuns;
    private static final int IDLE_STEPS = 4;

    /** Acquisition radius cap for melee mobs, in blocks. */
    private static final double MELEE_SEARCH = 24.0;

    public KenshiTargetGoal(Mob mob, Class<T> targetType, int chance,
             boolean mustSee, boolean mustReach,
             Predicate<Mob> ready, Predicate<LivingEntity> extraTest) {
        super(mob, targetType, chance, mustSee, mustReach, extraTest);
        this.ready = ready;
    }

    @Override
    public boolean m_8036_() {
        // When ready fails, nothing is scanned and the back-off counters stay as they are.
        if (!ready.test(f_26135_)) return false;
        if (f_26135_.m_5448_() == null && f_26135_.m_21188_() == null) {
            // Nothing to answer: skip the scan while backing off.
            if (idleSkip > 0) {
                idleSkip--;
                return false;
            }
        } else {
            // Already fighting — always re-evaluate.
            idleSkip = 0;
            emptyRuns = 0;
        }
        boolean found = super.m_8036_();
        if (found) {
            emptyRuns = 0;
            idleSkip = 0;
        } else {
            emptyRuns = Math.min(emptyRuns + 1, IDLE_STEPS);
            // Skips grow 1, 2, 3, 4, 4…, so an idle mob scans on calls 1, 3, 6, 10, 15 and then
            // every fifth call.
            idleSkip = emptyRuns;
        }
        return found;
    }

    @Override
    public boolean m_8045_() {
        if (super.m_8045_()) return true;
        // Consulted only after the vanilla check has already declined to continue.
        return keepHidden(f_26135_, this.m_7623_());
    }

    /**
     * Keeps a target the vanilla checks dropped, as long as it is alive, the mob
     * can attack it, it is within {@code followDistance}, and {@link HuntMemory}
     * still remembers it.
     */
    static boolean keepHidden(Mob mob, double followDistance) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        // Only a KenshiMobBase has hunt memory, so other mobs are never kept.
        if (!(mob instanceof KenshiMobBase kmb)) return false;
        if (!mob.m_6779_(target)) return false;
        // Compared against followDistance squared.
        if (mob.m_20280_(target) > followDistance * followDistance) return false;
        return HuntMemory.remembers(kmb, target);
    }

    /**
     * Non-player target types pick the nearest valid entity from the mob's
     * cached neighbour list within {@link #searchDistance()}; player types, and
     * mobs without the cache, use the vanilla scan.
     */
    @Override
    protected void m_26073_() {
        // Player target types take the vanilla path below with no melee cap.
        if (f_26048_ != Player.class && f_26048_ != ServerPlayer.class) {
            double search = searchDistance();
            // The same radius goes into f_26051_, so its check agrees with the list range.
            f_26051_.m_26883_(search);
            List<LivingEntity> near = neighbours(f_26135_, search);
            if (near == null) {
                super.m_26073_();
                return;
            }
            LivingEntity best = null;
            double bestSq = Double.MAX_VALUE;
            double ex = f_26135_.m_20185_(), ey = f_26135_.m_20188_(), ez = f_26135_.m_20189_();
            for (LivingEntity e : near) {
                // Skips the mob itself and entities of other types.
                if (e == f_26135_ || !f_26048_.isInstance(e)) continue;
                double d = e.m_20275_(ex, ey, ez);
                // Distance is compared before the condition test. A tie keeps the earlier entry.
                if (d < bestSq && f_26051_.m_26885_(f_26135_, e)) {
                    bestSq = d;
                    best = e;
                }
            }
            // Null when nothing passes, which clears any previous pick.
            f_26050_ = best;
            return;
        }
        f_26051_.m_26883_(m_7623_());
        super.m_26073_();
    }

    /** Follow range for ranged mobs, capped at {@link #MELEE_SEARCH} for melee mobs. */
    private double searchDistance() {
        double attention = m_7623_();
        // For example, with attention 32 a melee mob searches 24 and a ranged one 32. With
        // attention 16 both search 16.
        return ranged() ? attention : Math.min(attention, MELEE_SEARCH);
    }

    /** True when the main hand holds a bow or crossbow. */
    private boolean ranged() {
        Item item = f_26135_.m_21205_().m_41720_();
        return item instanceof CrossbowItem || item instanceof BowItem;
    }

    /**
     * Living entities around a {@link KenshiMobBase}, queried at most once per game
     * tick and reused when the cached range already covers {@code range}.
     * Returns {@code null} for other mobs.
     */
    private static List<LivingEntity> neighbours(Mob mob, double range) {
        if (!(mob instanceof KenshiMobBase self)) return null;
        long now = mob.m_9236_().m_46467_();
        // The list is reused only within the same game tick and only if it covers the requested
        // range.
        if (self.targetScanTick == now && self.targetScanList != null && self.targetScanRange >= range) {
            return self.targetScanList;
        }
        // Within one tick the range never shrinks. A 24 request after a 32 request reuses the 32
        // list, and a 32 request after a 24 request queries again.
        double r = Math.max(range, self.targetScanTick == now ? self.targetScanRange : 0.0);
        self.targetScanList = mob.m_9236_()
                .m_6443_(LivingEntity.class, mob.m_20191_().m_82377_(r, 4.0, r), e -> true);
        self.targetScanTick = now;
        self.targetScanRange = r;
        return self.targetScanList;
    }
}
