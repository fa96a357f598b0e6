package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;

/**
 * Swarm choreography layered ON TOP of locomotion.
 *
 * Far from the target (or when it flees or is above us) the mob pursues directly; close in, it takes
 * a slot on a ring around the target (wider ring when holding a crossbow), and inside strike range
 * it yields its slot.
 *
 * In the ring this goal only sets a slot/state via mob.setSwarmSlot()/setHunterState(); the
 * locomotion controller reads the slot and moves.
 *
 * Active only when: mob.isEnragedAt(target) or mob.isRelentlessAt(target), target is alive, mob is
 * not knocked out, and at least MIN_SWARM mobs (including this one) are on the same target.
 */
public class HunterGoal<T extends KenshiMobBase> extends Goal {

    // ── Swarm ranges ──────────────────────────────────────────────────────────
    private static final double MELEE_RADIUS     = 2.0;
    private static final double RANGED_RADIUS    = 5.5;
    /**
     * These are squared distances, compared only with dsq: 2.8² = 7.84, 6² = 36, 9² = 81.
     */
    private static final double YIELD_RANGE_SQ    = 7.839999999999999; // 2.8 blocks
    private static final double SURROUND_ENTER_SQ = 36.0; // 6.0 block enter surround
    private static final double SURROUND_EXIT_SQ  = 81.0; // 9.0 block exit surround
    /**
     * Measured in blocks moved horizontally per tick, and compared against tgtSpeed.
     */
    private static final double FLEE_SPEED        = 0.045; // tgt vel fleeing → pure PURSUIT
    private static final double CHASE_SPEED       = 1.30;  // pursuit speed
    private static final double ALLY_SCAN         = 28.0;  // ally scan radius without a team
    /**
     * Only the no-team branch of hasEnoughAllies reads this, as MIN_SWARM - 1 other mobs. The team
     * branch asks the registry and does not use it.
     */
    private static final int    MIN_SWARM         = 2;    // mobs on the target, including this one
    private static final int    SLOT_RECALC_INTERVAL = 12; // ticks
    private static final int    SWARM_CHECK_INTERVAL = 20; // как часто пересчитываем наличие союзников

    private final T mob;
    private int  localTick       = 0;
    private boolean cachedCanUse = false;
    private int  checkCooldown   = 0;
    private boolean surrounding  = false;   // в кольце → выход только за SURROUND_EXIT_SQ
    // last target position, to estimate how fast it moves away from us
    private boolean tgtTrackValid = false;
    private double  lastTgtX, lastTgtZ;

    public HunterGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class)); // no flags
    }

    @Override public boolean m_8036_() {
        if (mob.m_9236_().m_5776_() || mob.isKnockedOut()) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!mob.isEnragedAt(target) && !mob.isRelentlessAt(target)) return false;

        // The cheap checks above run on every call, so knock-out, death or a calmer mood stop the
        // goal at once. Only the ally count is cached, and it is refreshed once every
        // SWARM_CHECK_INTERVAL decrements.
        if (--checkCooldown > 0) return cachedCanUse;
        cachedCanUse  = hasEnoughAllies(target);
        checkCooldown = SWARM_CHECK_INTERVAL;
        return cachedCanUse;
    }

    @Override public boolean m_8045_() {
        if (mob.isKnockedOut()) return false;     // knock out → уйти
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        if (!mob.isEnragedAt(target) && !mob.isRelentlessAt(target)) return false;
        // Shares checkCooldown with the start check. Because the reset below sets it to 0, the
        // first call after starting goes below zero and recounts allies.
        if (--checkCooldown > 0) return cachedCanUse;
        cachedCanUse  = hasEnoughAllies(target);
        checkCooldown = SWARM_CHECK_INTERVAL;
        return cachedCanUse;
    }

    @Override public void m_8056_() {
        // Clearing tgtTrackValid keeps the first tick from measuring speed against a position left
        // over from an earlier run.
        localTick = 0; checkCooldown = 0; surrounding = false; tgtTrackValid = false;
    }

    @Override public void m_8041_() {
        // Without this the locomotion controller would keep steering toward the old ring slot
        // after the goal ends.
        mob.clearSwarmSlot();
        surrounding = false; tgtTrackValid = false;
        mob.setHunterState("-");
    }

    @Override public void m_8037_() {
        ++localTick;
        LivingEntity target = mob.m_5448_();
        if (target == null) return;

        double dsq = mob.m_20280_(target);
        // horizontal distance the target moved since the last tick
        double tgtSpeed = 0D;
        // On the first tick there is no previous position, so tgtSpeed stays 0 and the target
        // cannot count as fleeing.
        if (tgtTrackValid) {
            double dx = target.m_20185_() - lastTgtX, dz = target.m_20189_() - lastTgtZ;
            tgtSpeed = Math.sqrt(dx * dx + dz * dz);
        }
        lastTgtX = target.m_20185_(); lastTgtZ = target.m_20189_(); tgtTrackValid = true;
        // Direction is not checked. Any horizontal movement above FLEE_SPEED counts, including
        // movement toward us.
        boolean fleeing = tgtSpeed > FLEE_SPEED;
        // цель забралась выше — окружить нельзя, только pure PURSUIT
        boolean targetAbove = (target.m_20186_() - mob.m_20186_()) >= 2.5;
        // PURSUIT ↔ SURROUND гистерезис: вход в кольцо на 6 блоках, выход на 9
        boolean close = surrounding ? dsq < SURROUND_EXIT_SQ : dsq < SURROUND_ENTER_SQ;
        // Fleeing or climbing drops surrounding. The next tick then has to get back within the
        // 6-block entry distance, not the 9-block exit distance.
        surrounding = close && !fleeing && !targetAbove;

        if (!surrounding) {
            mob.clearSwarmSlot();
            // pure CHASE straight at the target; no gap jumps while wall-walking
            MoveIntent pursuit = new MoveIntent(target.m_20182_(), Urgency.COMBAT, CHASE_SPEED)
                    .withGapJump(!mob.isOnWallWalk());
            mob.locomotion.request(pursuit);
            mob.setHunterState(String.format("PURSUIT vT=%.2f%s", tgtSpeed, targetAbove ? " §e↑" : ""));
            return;
        }
        // Reached only while surrounding. A target within 2.8 blocks that is fleeing or above
        // still gets PURSUIT, not YIELD.
        if (dsq <= YIELD_RANGE_SQ) {
            // inside strike range: give up the ring slot
            mob.clearSwarmSlot();
            mob.setHunterState("YIELD");
            return;
        }
        // SURROUND — пересчитываем слот для locomotion
        if (localTick % SLOT_RECALC_INTERVAL == 1) computeAndAssignSlot(target);
        mob.setHunterState("SURROUND");
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /**
     * Назначает слот на кольце вокруг target: позиция по порядку UUID среди союзников на той же цели,
     * радиус зависит от оружия.
     */
    private void computeAndAssignSlot(LivingEntity target) {
        // idx is the number of allies with a smaller UUID, and total counts them plus this mob.
        // Mobs that see the same ally set therefore get distinct slots.
        UUID myUUID  = mob.m_20148_();
        int  idx     = 0;
        int  total   = 1;
        int  myTeam  = mob.getTeamId();

        if (myTeam != 0) {
            // Считаем атакующих своего таргета; индекс — сколько из них с меньшим UUID.
            KenshiTeamRegistry reg = KenshiTeamRegistry.get(mob.m_9236_());
            for (KenshiMobBase ally : reg.alliesOnTarget(myTeam, mob, target)) {
                total++;
                if (ally.m_20148_().compareTo(myUUID) < 0) idx++;
            }
        } else {
            // The search box is widened by ALLY_SCAN horizontally and by 6 blocks vertically.
            AABB box = mob.m_20191_().m_82377_(ALLY_SCAN, 6.0, ALLY_SCAN);
            List<KenshiMobBase> allies = mob.m_9236_().m_6443_(
                KenshiMobBase.class, box,
                e -> e != mob && e.m_6084_() && !e.isKnockedOut()
                        && target.equals(e.m_5448_()) && isAlly(e));

            for (KenshiMobBase ally : allies) {
                total++;
                if (ally.m_20148_().compareTo(myUUID) < 0) idx++;
            }
        }

        // Mobs holding a crossbow use the wider 5.5 ring, all others the 2.0 ring.
        double radius = isRangedMob() ? RANGED_RADIUS : MELEE_RADIUS;
        // Example: idx 1 of total 4 gives 2π·1/4 = π/2, a quarter turn around the target.
        double angle  = (2.0 * Math.PI * idx) / total;

        mob.setSwarmSlot(angle, radius);
    }

    /**
     * With MIN_SWARM = 2, the no-team branch needs at least one other living, conscious ally on
     * the same target.
     */
    private boolean hasEnoughAllies(LivingEntity target) {
        int myTeam = mob.getTeamId();
        if (myTeam != 0) {
            return KenshiTeamRegistry.get(mob.m_9236_()).hasAllyOnTarget(myTeam, mob, target);
        }
        AABB box = mob.m_20191_().m_82377_(ALLY_SCAN, 6.0, ALLY_SCAN);
        List<KenshiMobBase> allies = mob.m_9236_().m_6443_(
            KenshiMobBase.class, box,
            e -> e != mob && e.m_6084_() && !e.isKnockedOut()
                    && target.equals(e.m_5448_()) && isAlly(e));
        return allies.size() >= (MIN_SWARM - 1);
    }

    private boolean isRangedMob() {
        return mob.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    private boolean isAlly(KenshiMobBase other) {
        int myTeam = mob.getTeamId();
        // With a team, only the team id decides, and squad or owner links are ignored.
        if (myTeam != 0) return other.getTeamId() == myTeam;
        if (mob.isSquadMate(other)) return true;
        Optional<UUID> myOwner = mob.getOwnerUUID();
        // isPresent is required so that two mobs with no owner are not treated as allies.
        return myOwner.isPresent() && myOwner.equals(other.getOwnerUUID());
    }
}
