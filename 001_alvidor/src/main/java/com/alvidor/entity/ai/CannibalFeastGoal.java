/*
 * Once every 41 calls, while the mob is up and has no target, it scans a box 10 blocks around
 * itself for bodies that pass isDowned and keeps the nearest as the meal. When the goal starts, a
 * player meal gets a cage looked up once. Each tick then runs either the carry leg (tickCarry)
 * while that cage is set, or the eat leg (tickEat) with its limb bites. Either leg ends the goal
 * by clearing or losing the meal. The stop step then releases any carried meal player, clears meal
 * and cage, and sets a longer 60-call cooldown before the next scan.
 */
package com.alvidor.entity.ai;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiSpeech;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** The cannibal picks the nearest downed body. A downed PLAYER is carried to
 *  a free cage nearby when there is one, locked in and given FEAST_DELAY
 *  before the feast; otherwise the meal is eaten on the spot, one limb bite
 *  every BITE_INTERVAL ticks. */
public class CannibalFeastGoal extends Goal {
    /**
     * Radius handed to CageRegistry.nearestFreeCage when the goal starts for a player meal.
     */
    private static final double CAMP_SEARCH_R = 128.0;
    /**
     * Used twice: as the scan cooldown between search attempts and as the number of adjacent ticks
     * between two bites.
     */
    private static final int BITE_INTERVAL = 40;
    private static final float BITE_DAMAGE = 8f;
    /**
     * Added to the level's game time when the player is locked in, so the cage's feast time lies
     * 48000 ticks after caging.
     */
    private static final long FEAST_DELAY = 48000L;

    private final KenshiMobBase mob;
    @Nullable private LivingEntity meal;
    @Nullable private BlockPos cagePos;
    /**
     * cooldown starts full, so a freshly built goal waits through 40 calls before its first scan;
     * biteTicks counts only ticks spent next to the meal.
     */
    private int cooldown = BITE_INTERVAL, biteTicks;
    /**
     * Keeps the "eaten" chat message to once per run; reset when the goal starts.
     */
    private boolean announced;

    public CannibalFeastGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** A valid meal. An owned cannibal only eats a downed, uncarried mob it is
     *  hostile to, never one with the same owner. Otherwise: a downed player
     *  in survival that is not riding, or a downed, uncarried mob of another
     *  faction. Robots are never eaten. */
    private boolean isDowned(LivingEntity e) {
        if (FirstAid.isRobot(e)) return false; // robots are never eaten
        if (mob.getOwnerUUID().isPresent())
            return e instanceof KenshiMobBase m && m.m_6084_() && m.isDown() && m.getCarrierId() < 0
                    && (m.getOwnerUUID().equals(mob.getOwnerUUID())
                    ? false /* same owner — untouchable */
                    : DispositionResolver.shouldAttack(mob, m));
        if (e instanceof ServerPlayer p)
            return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && p.m_20202_() == null
                    && CarrySystem.isPlayerDown(p);
        return e instanceof KenshiMobBase m && m.m_6084_() && m.isDown() && m.getCarrierId() < 0
                && m.getFactionId() != mob.getFactionId();
    }

    @Override
    public boolean m_8036_() {
        // From 40 the counter needs 40 rejected calls to reach 0, so the scan happens on the 41st
        // call.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = BITE_INTERVAL;
        // A mob that is down or already has a target never starts feasting, even after paying the
        // cooldown.
        if (mob.isDown() || mob.m_5448_() != null) return false;
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // The search box is the mob's bounding box grown by 10 in every direction; the nearest
        // match wins by squared distance, and on a tie the first one found is kept.
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(10.0), this::isDowned)) {
            double d = mob.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        // Overwritten even with null, so a failed scan leaves no stale meal behind.
        meal = best;
        return meal != null;
    }

    @Override
    public boolean m_8045_() {
        if (meal == null || !meal.m_6084_() || mob.isDown() || mob.m_5448_() != null) return false;
        // abandon a meal more than 20 blocks away
        if (mob.m_20280_(meal) > 400.0) return false;
        // A player this mob is carrying keeps the goal alive without rechecking isDowned.
        boolean carrying = meal instanceof ServerPlayer sp && sp.m_20148_().equals(mob.getCarriedPlayerId());
        return carrying || isDowned(meal);
    }

    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        biteTicks = 0;
        announced = false;
        // Only player meals are taken to a cage; mob meals always get a null cage and are eaten on
        // the spot.
        cagePos = meal instanceof ServerPlayer
                ? CageRegistry.nearestFreeCage((ServerLevel) mob.m_9236_(), mob.m_20183_(),
                        CAMP_SEARCH_R, true)
                : null;
    }

    @Override
    public void m_8041_() {
        // Releases only when this mob is the one carrying the meal, so a player caged earlier in
        // tickCarry is not released again.
        if (meal instanceof ServerPlayer sp && sp.m_20148_().equals(mob.getCarriedPlayerId()))
            CarrySystem.releasePlayer(mob);
        mob.m_20260_(false);
        mob.locomotion.hold();
        meal = null;
        cagePos = null;
        // 60 rather than BITE_INTERVAL, so after a meal ends the next scan waits 60 rejected
        // calls.
        cooldown = 60;
    }

    @Override
    public void m_8037_() {
        LivingEntity m = meal;
        if (m == null) return;
        // tickCarry clears cagePos when the cage can't be used, so the next tick falls through to
        // tickEat for the same player.
        if (cagePos != null && m instanceof ServerPlayer sp) {
            tickCarry(sp);
            return;
        }
        tickEat(m);
    }

    /** Courier leg: pick the player up, carry them to the free cage and lock them in. */
    private void tickCarry(ServerPlayer victim) {
        boolean carrying = victim.m_20148_().equals(mob.getCarriedPlayerId());
        if (!carrying) {
            mob.m_21563_().m_24960_(victim, 30f, 30f);
            // 4.0 is the squared distance, so the mob walks until it is within 2 blocks.
            if (mob.m_20280_(victim) > 4.0) {
                mob.locomotion.request(new MoveIntent(victim.m_20182_(), Urgency.WORK, 1.1));
                return;
            }
            // The pickup result is not checked here; the next tick's getCarriedPlayerId test
            // decides whether the carry leg begins.
            CarrySystem.pickUpPlayer(mob, victim);
            victim.m_5661_(Component.m_237115_("alvidor.msg.cannibal.dragged"), false);
            return;
        }
        BlockPos c = cagePos;
        // walk until within 2.5 blocks of the cage
        double d = mob.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
        if (d > 6.25) {
            mob.locomotion.request(new MoveIntent(new Vec3(c.m_123341_() + 0.5,
                    c.m_123342_(), c.m_123343_() + 0.5), Urgency.WORK, 1.1));
            return;
        }
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        // A cage that already holds a prisoner or is locked counts as taken, just as a missing
        // block entity or an unloaded chunk does.
        if (!LoadedChunks.block(sl, c) || !(sl.m_7702_(c) instanceof CageBlockEntity be)
                || (be.prisoner() != null || be.isLocked())) {
            // cage gone, unloaded or taken: fall back to eating on the spot
            cagePos = null;
            return;
        }
        // The player is released from the carry before being imprisoned, so no carry link to the
        // mob remains.
        CarrySystem.releasePlayer(mob);
        be.imprison(victim);
        be.npcLock();
        be.setFeastAt(sl.m_46467_() + FEAST_DELAY);
        victim.m_5661_(Component.m_237115_("alvidor.msg.cannibal.caged1"), false);
        victim.m_5661_(Component.m_237115_("alvidor.msg.cannibal.caged2"), false);
        mob.say(Component.m_237115_("alvidor.speech.cannibal.fresh"));
        // With meal null, the next continue check fails, and the stop step finds no carried player
        // to release.
        meal = null; // caged; the goal ends
    }

    private void tickEat(LivingEntity m) {
        mob.m_21563_().m_24960_(m, 30f, 30f);
        // Squared distance again: eating starts within 2 blocks.
        if (mob.m_20280_(m) > 4.0) {
            // Still traveling: request movement toward the meal every tick.
            mob.m_20260_(false);
            mob.locomotion.request(new MoveIntent(m.m_20182_(), Urgency.WORK, 1.1));
            return;
        }
        // Movement is held and the m_20260_ flag raised only while next to the meal; walking
        // clears that flag.
        mob.locomotion.hold();
        mob.m_20260_(true);
        if (!announced && m instanceof ServerPlayer sp) {
            announced = true;
            sp.m_5661_(Component.m_237115_("alvidor.msg.cannibal.eaten")
                    .m_130940_(ChatFormatting.DARK_RED), false);
        }
        // Bites land on every 40th adjacent tick. biteTicks is not reset when the meal moves away,
        // so the count carries over between approaches.
        if (++biteTicks % BITE_INTERVAL != 0) return;
        mob.m_21011_(InteractionHand.MAIN_HAND, true);
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        sl.m_5594_(null, m.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1f, 0.7f);
        sl.m_8767_(ParticleTypes.f_123798_, m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.5,
                m.m_20189_(), 5, 0.3, 0.15, 0.3, 0.05);
        biteOneLimb(m, sl);
        mob.m_5634_(1f);
        mob.say(KenshiSpeech.cannibalFeast(mob.getRng()));
        // Checked after the bite; the dead meal then fails the continue check and the goal stops.
        if (!m.m_6084_()) {
            // the meal died
            mob.say(Component.m_237115_("alvidor.speech.cannibal.meat"));
        }
    }

    /** Damage one random non-mechanical limb of the meal. */
    private void biteOneLimb(LivingEntity m, ServerLevel sl) {
        LimbHealthData l = FirstAid.limbsOf(m);
        // Without limb data, or with dead limbs, the bite's sound and particles still play, but no
        // limb damage, sync or damage number follows.
        if (l == null || l.isDead()) return;
        LimbType[] zones = LimbType.values();
        // One random pick plus up to zones.length rerolls. If every pick is mechanical, the check
        // below skips the bite altogether.
        LimbType lt = zones[mob.getRng().m_188503_(zones.length)];
        for (int tries = 0; tries < zones.length && FirstAid.isMechanicalLimb(m, lt); tries++)
            lt = zones[mob.getRng().m_188503_(zones.length)];
        if (FirstAid.isMechanicalLimb(m, lt)) return;
        // The state before the bite is captured so justSevered can tell a fresh severing from a
        // limb that was already gone.
        boolean wasAmp = l.isAmputated(lt);
        boolean wasPro = l.isProsthetic(lt);
        l.damageLimb(lt, BITE_DAMAGE, true, 1f);
        if (LimbDamageHandler.justSevered(l, lt, wasAmp))
            LimbDamageHandler.onLimbSevered(sl, m, l, lt, wasPro,
                    EntitySkills.get(m, KenshiSkill.TOUGHNESS));
        // The damaged data is written back: mobs store it directly, and players also get a sync
        // packet so their client sees the new limb state.
        if (m instanceof KenshiMobBase km) km.setLimbs(l);
        else if (m instanceof ServerPlayer sp) {
            PlayerLimbState.set(sp, l);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLimbSyncPacket(l.toNbt(), -1));
        }
        sl.m_7605_(m, (byte) 2);
        DamageNumbers.send(sl, m, BITE_DAMAGE, null);
    }
}
