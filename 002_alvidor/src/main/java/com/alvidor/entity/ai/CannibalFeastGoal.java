package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.sound.KenshiSounds;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 식인 (Cannibal): 근처에 쓰러진 대상을 찾는다. 플레이어는 빈 우리가 있으면 들쳐업고
 * 우리까지 끌고 가 가두고, 그 밖에는 제자리에서 뜯어 먹는다.
 */
public class CannibalFeastGoal extends Goal {

    /** 한 입 주기 (틱). */
    private static final int BITE_INTERVAL = 40;
    /**
     * This damage per bite is handed to FeastBite unchanged.
     */
    private static final float BITE_DAMAGE = 8f;
    /** 가둔 플레이어를 먹기까지의 유예 (틱). */
    private static final long FEAST_DELAY = 48_000L;
    /** 우리 탐색 반경. */
    private static final double CAMP_SEARCH_R = 128;

    private final KenshiMobBase mob;
    private @Nullable LivingEntity meal;
    /** 이번 먹이를 넣을 우리. null이면 제자리에서 먹는다. */
    private @Nullable BlockPos cagePos;
    /**
     * Starting at 40 delays the first scan after the goal is created.
     */
    private int cooldown = 40;
    /** 먹는 동안 매 틱 증가, BITE_INTERVAL마다 한 입. */
    private int biteTicks;
    /**
     * This makes sure the eaten message reaches a player only once per feeding.
     */
    private boolean announced;

    public CannibalFeastGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** 로봇은 식인 대상이 아니다. */
    private boolean isDowned(LivingEntity e) {
        // This filter is used both for the search in m_8036_ and for the keep-going check in
        // m_8045_.
        if (FirstAid.isRobot(e)) return false;
        if (!com.alvidor.carry.CarrySystem.lyingFree(e)) return false;
        // 주인이 있으면 다른 주인의 개체 중 공격할 상대만 노린다.
        if (mob.getOwnerUUID().isPresent()) {
            // An owned mob only feeds on KenshiMobBase bodies that belong to another owner and
            // that it would attack. Players never pass this branch.
            return e instanceof KenshiMobBase m
                    && !m.getOwnerUUID().equals(mob.getOwnerUUID())
                    && DispositionResolver.shouldAttack(mob, m);
        }
        // An unowned mob eats anything downed except members of its own faction.
        if (e instanceof KenshiMobBase m && m.getFactionId() == mob.getFactionId()) return false;
        return true;
    }

    @Override
    public boolean m_8036_() {
        // The scan runs once every 41 calls: 40 calls only count down, and the next one searches.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        cooldown = 40;
        // 쓰러졌거나 싸우는 중이면 먹지 않는다.
        if (mob.isDown() || mob.m_5448_() != null) return false;
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // The search box is grown by 10 blocks on every side. The nearest match, by squared
        // distance, wins.
        for (LivingEntity e : mob.m_9236_()
                .m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(10), this::isDowned)) {
            double d = mob.m_20280_(e);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        meal = best;
        return meal != null;
    }

    @Override
    public boolean m_8045_() {
        if (meal == null || !meal.m_6084_()) return false;
        if (mob.isDown() || mob.m_5448_() != null) return false;
        // 400 is 20 blocks squared. A meal farther away than that ends the goal.
        if (mob.m_20280_(meal) > 400) return false;
        boolean carrying = com.alvidor.carry.CarrySystem.isCarrying(mob, meal);
        // A carried body is no longer lying free, so carrying alone has to keep the goal running.
        return carrying || isDowned(meal); // 들지 못했으면 그 자리에서 뜯는다.
    }

    /**
     * Ticking every tick keeps biteTicks and BITE_INTERVAL counted in real ticks.
     */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        biteTicks = 0;
        announced = false;
        // 플레이어는 가까운 빈 우리가 있으면 끌고 간다. 그 밖에는 제자리에서 먹는다.
        cagePos = meal instanceof ServerPlayer
                ? com.alvidor.block.cage.CageRegistry.nearestFreeCage((ServerLevel) mob.m_9236_(),
                        mob.m_20183_(), CAMP_SEARCH_R, true)
                : null;
    }

    @Override
    public void m_8041_() {
        // This puts down a meal that is still being held, so stopping never leaves it carried.
        if (meal != null && com.alvidor.carry.CarrySystem.isCarrying(mob, meal)) {
            com.alvidor.carry.CarrySystem.putDown(mob, meal);
        }
        mob.m_20260_(false);
        mob.locomotion.hold();
        meal = null;
        cagePos = null;
        // The rest of 60 is longer than the 40 used between normal scans.
        cooldown = 60; // 식사 뒤 잠깐 쉰다.
    }

    @Override
    public void m_8037_() {
        LivingEntity m = meal;
        if (m == null) return;
        // The carry path applies only to a player with a chosen cage. Once cagePos is cleared, the
        // next tick falls through to eating in place.
        if (cagePos != null && m instanceof ServerPlayer sp) {
            tickCarry(sp);
            return;
        }
        tickEat(m);
    }

    /** 쓰러진 플레이어를 들쳐업고 비어 있는 우리까지 끌고 가 가둔다. */
    private void tickCarry(ServerPlayer victim) {
        boolean carrying = victim.m_20148_().equals(mob.getCarriedPlayerId());
        if (!carrying) {
            mob.m_21563_().m_24960_(victim, 30, 30);
            // 4 is 2 blocks squared.
            if (mob.m_20280_(victim) > 4) {
                mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                        victim.m_20182_(), com.alvidor.entity.ai.locomotion.Urgency.WORK, 1.1));
                return;
            }
            // After the pickup, the next tick takes the carrying branch and heads for the cage.
            com.alvidor.carry.CarrySystem.pickUpPlayer(mob, victim);
            victim.m_5661_(
                    Component.m_237115_("alvidor.msg.cannibal.dragged"), false);
            return;
        }
        BlockPos c = cagePos;
        double d = mob.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
        if (d > 6.25) { // 2.5블록 — 우리 앞에서 멈춘다.
            mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                    new net.minecraft.world.phys.Vec3(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5),
                    com.alvidor.entity.ai.locomotion.Urgency.WORK, 1.1));
            return;
        }
        var sl = (net.minecraft.server.level.ServerLevel) mob.m_9236_();
        // 도착 시점에 다시 확인한다 — 그 사이 우리가 찼거나 잠겼을 수 있다.
        // 청크가 로드되지 않았으면 우리를 판정할 수 없다.
        if (LoadedChunks.block(sl, c)
                && sl.m_7702_(c) instanceof com.alvidor.block.cage.CageBlockEntity be
                && be.prisoner() == null && !be.isLocked()) {
            com.alvidor.carry.CarrySystem.releasePlayer(mob);
            be.imprison(victim, mob);
            be.npcLock();
            // The feast time is the current game time plus 48,000 ticks.
            be.setFeastAt(sl.m_46467_() + FEAST_DELAY);
            victim.m_5661_(
                    Component.m_237115_("alvidor.msg.cannibal.caged1"), false);
            victim.m_5661_(
                    Component.m_237115_("alvidor.msg.cannibal.caged2"), false);
            mob.say(Component.m_237115_("alvidor.speech.cannibal.fresh"));
            // With meal cleared, m_8045_ returns false and the goal stops. Stopping finds nothing
            // carried, because the player was already released.
            meal = null; // 가뒀으니 이번 식사는 끝났다.
        } else {
            cagePos = null; // 우리를 쓸 수 없다 — 이 자리에서 뜯어 먹는다.
        }
    }

    /** 우리로 끌고 가지 않는 대상은 제자리에서 뜯어 먹는다. */
    private void tickEat(LivingEntity m) {
        mob.m_21563_().m_24960_(m, 30, 30);
        if (mob.m_20280_(m) > 4) {
            mob.m_20260_(false); // 달려드는 게 아니다 — 먹는 것이다.
            mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                    m.m_20182_(), com.alvidor.entity.ai.locomotion.Urgency.WORK, 1.1));
            return;
        }
        mob.locomotion.hold();
        mob.m_20260_(true); // 먹는 동안 공격 자세를 취한다.

        if (!announced && m instanceof ServerPlayer sp) {
            announced = true;
            sp.m_5661_(
                    Component.m_237115_("alvidor.msg.cannibal.eaten").m_130940_(net.minecraft.ChatFormatting.DARK_RED),
                    false);
        }
        // The first bite comes 40 ticks after reaching the meal, then one bite every 40 ticks.
        // biteTicks keeps counting across short walks back to the meal.
        if (++biteTicks % BITE_INTERVAL != 0) return;

        mob.m_21011_(InteractionHand.MAIN_HAND, true);
        var sl = (net.minecraft.server.level.ServerLevel) mob.m_9236_();
        sl.m_5594_(null, m.m_20183_(), KenshiSounds.EAT_CANNIBAL.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.95f + mob.m_217043_().m_188501_() * 0.1f);
        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123798_,
                m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.5, m.m_20189_(), 5,
                0.3, 0.15, 0.3, 0.05);
        biteOneLimb(m, sl);
        // The cannibal heals 1 point per bite.
        mob.m_5634_(1.0f);
        com.alvidor.talk.TalkDirector.fire(
                com.alvidor.talk.TalkEvent.CANNIBAL_FEAST, mob, m);

        // The meat line is spoken only when this bite left the meal dead.
        if (!m.m_6084_()) {
            mob.say(Component.m_237115_("alvidor.speech.cannibal.meat"));
        }
    }

    /** 한 입의 피해는 FeastBite에 맡긴다. */
    private void biteOneLimb(LivingEntity m, net.minecraft.server.level.ServerLevel sl) {
        com.alvidor.combat.FeastBite.bite(sl, m, BITE_DAMAGE, mob.getRng()::m_188503_);
    }
}
