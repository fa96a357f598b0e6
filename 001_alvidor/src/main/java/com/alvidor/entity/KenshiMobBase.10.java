package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.diag.AiTimer;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.SquadOrder;
import java.util.Collection;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Base class for all Kenshi NPC mobs.
 */
public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);
    // server→client skill replication: all skill levels, packed as an int array under "L".
    private static final EntityDataAccessor<CompoundTag> DATA_SKILLS =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);
    protected final MobSkills skills;

    /**
     * Float.MAX_VALUE means no reading yet; the first AI tick replaces it, so the first blood
     * delta is zero instead of a huge drop.
     */
    private float prevBlood = Float.MAX_VALUE;
    private boolean wasKnockedOut = false;

    // Behavioural state; its role() decides whether the mob needs an owner to target.
    protected final NpcBrain brain = new NpcBrain();

    private transient boolean forceHolster;
    // Ticks the weapon stays drawn after the last reason to hold it.
    private transient int combatHoldTicks;
    // Latched below 30% blood, released above 35%.
    private transient boolean lowBloodHolster;
    private int structureAttackTicks;
    private boolean goalCarrying;
    private long lastHitTick;
    private String lastHitBy = "";

    /**
     * Handle "just went down" — fires once, on the first server tick the limb system
     * reports us down. Dismounts, drops the target, suspends the AI, drops whatever
     * mob or player we carry and silences speech.
     */
    private void tickKnockOutTransition() {
        // Runs only when both checks pass; every other call returns at once.
        if (m_9236_().m_5776_() || !m_6084_()) return;

        // wasKnockedOut latches so this block runs on the first down tick only, not on every tick
        // the mob stays down.
        if (isDown() && !wasKnockedOut) {
            com.alvidor.combat.limb.LimbHealthData l = getLimbs();
            float blood = l.getBlood();
            wasKnockedOut = true;

            wasKnockedOut = true;
            CombatLog.logKo(m_7755_().getString(),
                (isShocked() ? "SHOCK" : "KO") + " start  blood=" + String.format("%.1f", blood)
                + " shockSec=" + l.getShockTimer() + " koSec=" + l.getKoTimerSec()
                + " tgh=" + getSkillLevel(KenshiSkill.TOUGHNESS));

            AlviDor.LOGGER.debug("{} '{}' KNOCKED OUT at ({},{},{}) blood={}",
                logTag(), m_7755_().getString(),
                Math.round(m_20185_()), Math.round(m_20186_()), Math.round(m_20189_()),
                String.format("%.1f", blood));

            // Order: dismount, clear the target and suspend the AI before releasing carried
            // bodies, so no AI step acts in between.
            if (m_20159_()) m_8127_();
            m_6710_(null);
            suspendAi(AiSuspension.Reason.KNOCKED_OUT);
            // Drop whoever we're carrying and fling it clear of our body.
            KenshiMobBase droppedMob = CarrySystem.carried(this);
            if (droppedMob != null) {
                // The carry link is cleared before the fling, so the flung mob is no longer
                // attached.
                CarrySystem.clear(droppedMob);
                flingDropped(droppedMob);
            }
            if (getCarriedPlayerId() != null) CarrySystem.releasePlayer(this);
            if (goalCarrying) { goalCarrying = false; }
            getMobSpeech().silence();

            // Damp horizontal velocity and zero the vertical part.
            m_20256_(m_20184_().m_82542_(0.3, 0.0, 0.3));
            m_6210_();
            return;
        }
    }

    @Override
    protected void m_8024_() {
        if (!m_6084_()) return;
        // Time our own AI body.
        long aiT0 = AiTimer.begin();
        // The finally closes the timer even if the AI body throws.
        try { customServerAiStepTimed(); } finally { AiTimer.endOurs(aiT0); }
    }

    /** The AI body proper — split out so {@link #m_8024_()} can bracket it with the timer no matter
     *  which of its early-{@code return}s fires. */
    private void customServerAiStepTimed() {
        super.m_8024_();

        // Always tick speech cooldowns.
        var speech = getMobSpeech();
        speech.tick();

        // Re-impose race equipment rules every 5 s.
        if (f_19797_ % 100 == 1) {
            enforceRaceEquipment();
        }

        if (f_19797_ % 20 == 0) tickRelentless();

        LimbHealthData limbs = getLimbs();
        float blood = limbs.getBlood();
        float maxBlood = limbs.getMaxBlood();
        if (prevBlood == Float.MAX_VALUE) prevBlood = blood; // first tick — no delta yet

        // Returns before any targeting or draw logic. prevBlood still follows blood, so standing
        // up does not report all the blood lost while down as one delta.
        if (isDown()) {
            // Downed: no combat decisions, only keep the blood delta current.
            prevBlood = blood;
            return;
        }

        // Crawling: blood is too low to stand — dismount.
        if (isCrawling() && m_20159_()) m_8127_();

        // Every 10 ticks drop a target that is dead or no longer attackable.
        if (f_19797_ % 10 == 0) {
            LivingEntity tgt = m_5448_();
            if (tgt != null && (!tgt.m_6084_() || !m_6779_(tgt))) m_6710_(null);
        }
        HuntMemory.observe(this);

        LivingEntity currentTarget = m_5448_();

        // Drop a target that has become an ally.
        if (currentTarget != null && DispositionResolver.resolve(this, currentTarget) == NpcDisposition.ALLY) {
            m_6710_(null);
            currentTarget = null;
        }
        // Never keep a target that has left the playable area.
        if (currentTarget != null && targetOutOfPlay(currentTarget)) {
            m_6710_(null);
            currentTarget = null;
        }

        // A member of a retreating squad drops its combat target.
        if (currentTarget != null) {
            SquadOrder.AttackMode squadMode = getSquadAttackMode();

            if (squadMode == SquadOrder.AttackMode.RETREAT) {
                m_6710_(null);
                currentTarget = null;
            }
        }

        // Runs once per 60 ticks at an offset taken from m_19879_(), so mobs with different
        // offsets do this work on different ticks.
        if (currentTarget != null && f_19797_ % 60 == m_19879_() % 60
                && m_9236_() instanceof net.minecraft.server.level.ServerLevel slLease) {
            // Follow leash: a target more than 28 blocks from the squad centroid is abandoned.
            Vec3 centroid = getSquadCentroid(slLease);
            // A null centroid (no standing squad members and no team) switches the leash off.
            if (centroid != null && currentTarget.m_20182_().m_82554_(centroid) > 28D) {
                m_6710_(null);
                currentTarget = null;
            }
        }
        boolean hasTarget = currentTarget != null && currentTarget.m_6084_();
        boolean isLowBlood  = blood < maxBlood * 0.30F;

        // Captured before the draw decision, so a transition is seen exactly once.
        boolean wasDraw = isCombatMode();
        if (hasTarget) {
            raiseAlarm();
        }

        if (structureAttackTicks > 0) {
            structureAttackTicks--;
        }

        // Hysteresis: with maxBlood 100 the weapon is holstered below 30 and allowed again only
        // above 35. Between 30 and 35 the previous state holds, so blood hovering near 30 cannot
        // make the mob draw and holster on alternate ticks.
        if (isLowBlood) {
            lowBloodHolster = true;
        } else if (blood > maxBlood * 0.35F) {
            lowBloodHolster = false;
        }

        // A pending structure attack keeps the weapon drawn even with no living target.
        boolean wantDraw = (hasTarget || structureAttackTicks > 0) && !lowBloodHolster;

        // An unusable right arm or a forced holster overrides any reason to draw. It also clears
        // the hold timer, so the weapon goes away on this tick instead of after the 3 s hold.
        boolean cannotHold = forceHolster || !limbs.isUsable(com.alvidor.combat.limb.LimbType.RIGHT_ARM);
        boolean shouldDraw;
        if (cannotHold) {
            // Forced holster or unusable right arm → put it away.
            shouldDraw = false;
            combatHoldTicks = 0;
        } else if (wantDraw) {
            shouldDraw = true;
            // Refreshed on every tick the draw is wanted. Once nothing wants it, it counts down
            // and keeps the stance for 60 more ticks.
            combatHoldTicks = 60; // ~3s stance-hold
        } else {
            if (combatHoldTicks > 0) combatHoldTicks--;
            shouldDraw = combatHoldTicks > 0;
        }
        // Only a change is pushed. The speech trigger below still gets both states to detect the
        // transition.
        if (wasDraw != shouldDraw) setCombatMode(shouldDraw);
        MobSpeechTriggers.combat(this, wasDraw, shouldDraw, hasTarget, isLowBlood, blood, prevBlood);
        prevBlood = blood;

        // ── ALLY CALL: every ~2s share a hostile target with team mates or nearby allies,
        // and with idle members of our player squad. ──
        if (hasTarget && !isFriendly(currentTarget) && !isFactionFriendly(currentTarget)
                && f_19797_ % 40 == m_19879_() % 40) {
            LivingEntity shareTarget = currentTarget;
            int myTeam = getTeamId();
            // Team id 0 means no team.
            if (myTeam != 0) {
                KenshiTeamRegistry.get(m_9236_()).shareTarget(myTeam, this, shareTarget, 20D);
            } else {
                // Team-less mob: the subclass decides which nearby allies answer.
                net.minecraft.world.phys.AABB box = m_20191_().m_82377_(20D, 5D, 20D);
                shareTargetToNearbyAllies(box, shareTarget);
            }
            java.util.Optional<java.util.UUID> sqOpt = getSquadId();
            java.util.Optional<java.util.UUID> ownOpt = getOwnerUUID();
            if (sqOpt.isPresent() && ownOpt.isPresent()
                    && m_9236_() instanceof net.minecraft.server.level.ServerLevel slShare) {
                var shareSquad = com.alvidor.squad.PlayerSquadData.get(slShare)
                    .findSquad(ownOpt.get(), sqOpt.get());
                if (shareSquad != null) {
                    for (java.util.UUID memberId : shareSquad.getMembers()) {
                        // This mob is skipped; it already holds the target.
                        if (memberId.equals(m_20148_())) continue;
                        net.minecraft.world.entity.Entity me = slShare.m_8791_(memberId);
                        if (!(me instanceof KenshiMobBase ally)) continue;
                        if (!ally.m_6084_() || ally.isKnockedOut()) continue;
                        // Members that already have a target are not retargeted.
                        if (ally.m_5448_() != null) continue; // already fighting something
                        // Each member's own disposition decides whether it joins.
                        if (DispositionResolver.shouldAttack(ally, shareTarget)) ally.m_6710_(shareTarget);
                    }
                }
            }
        }

        // ── RE-ACQUIRE: every 120t with a target, every 60t without. ──
        int reeval = hasTarget ? 120 : 60;
        if (f_19797_ % reeval == m_19879_() % reeval) acquireTarget();

        MobSpeechTriggers.citizenAmbient(this);
    }

    // ── SQUAD FOLLOW LEASH. Returns the centroid of alive, standing in-world squad members,
    // or the team's ally centroid for a team mob, or null. ──

    private net.minecraft.world.phys.Vec3 getSquadCentroid(net.minecraft.server.level.ServerLevel sl) {
        java.util.Optional<java.util.UUID> ownerOpt = getOwnerUUID();
        java.util.Optional<java.util.UUID> squadOpt = getSquadId();
        if (ownerOpt.isPresent() && squadOpt.isPresent()) {
            com.alvidor.squad.Squad squad = com.alvidor.squad.PlayerSquadData.get(sl)
                .findSquad(ownerOpt.get(), squadOpt.get());
            if (squad == null) return null;
            // Dead or knocked-out members do not pull the centroid.
            double sx = 0, sz = 0; int count = 0;
            for (java.util.UUID mid : squad.getMembers()) {
                if (sl.m_8791_(mid) instanceof KenshiMobBase kmb && kmb.m_6084_() && !kmb.isKnockedOut()) {
                    sx += kmb.m_20185_(); sz += kmb.m_20189_(); count++;
                }
            }
            // Only X and Z are averaged; Y is this mob's own. Members at x 0 and x 10 give x 5.
            // With no counted members the result is null.
            return count > 0 ? new net.minecraft.world.phys.Vec3(sx / count, m_20186_(), sz / count) : null;
        }
        // Team mob with no player squad — anchor on its team's centroid.
        int teamId = getTeamId();
        if (teamId != 0) {
            return KenshiTeamRegistry.get(m_9236_())
                .allyCentroid(teamId, this, 60D);
        }
        return null;
    }

    /**
     * Passes a hostile target to nearby allies for a mob without a team.
     * The base implementation does nothing; subclasses may override it.
     */
    protected void shareTargetToNearbyAllies(net.minecraft.world.phys.AABB box,
                                             LivingEntity shareTarget) {
        // intentional no-op
    }

    /**
     * Whether this mob needs an owner to take a target: true for a recruit.
     */
    protected boolean requiresOwnerToTarget() {
        // A null brain counts as not a recruit.
        return brain != null && brain.role() == com.alvidor.entity.npc.BehaviorRole.RECRUIT;
    }

    /** Target acquisition, delegated to MobTargeting. */
    protected void acquireTarget() {
        MobTargeting.acquire(this);
    }

    /** Public trigger to run target acquisition right away. */
    public final void forceAcquireTarget() { acquireTarget(); }

    protected int[] defaultSkillLevels() {
        return raceProfile().skillLevels();
    }

    public int getSkillLevel(KenshiSkill skill) {
        return skills.getLevel(skill);
    }

    public float getSkillXp(KenshiSkill skill) {
        return skills.getXp(skill);
    }

    public void setSkillLevel(KenshiSkill skill, int level) {
        skills.setLevel(skill, level);
        // Setting a level syncs at once, even if it is unchanged.
        syncSkillsToClient();
    }

    /** Adds race-scaled XP; returns whether a level was gained. */
    public boolean addSkillXp(KenshiSkill skill, float rawXp) {
        // Race multiplier times 3. Race mult 1.0 and raw 2 give 6 XP.
        float mult = raceProfile().xpMult(skill) * 3.0F;
        boolean leveled = skills.addXp(skill, rawXp * mult);
        // Only a level gain is replicated; clients never see XP.
        if (leveled) syncSkillsToClient();
        return leveled;
    }

    private void syncSkillsToClient() {
        // Indexed by ordinal, so reordering KenshiSkill changes which level the client reads for
        // each skill.
        int[] levels = new int[KenshiSkill.COUNT];
        for (KenshiSkill s : KenshiSkill.values()) {
            levels[s.ordinal()] = skills.getLevel(s);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("L", levels);
        f_19804_.m_135381_(DATA_SKILLS, tag);
    }

    /** Client-side read of a replicated skill level; 0 when not synced. */
    public int clientSkillLevel(KenshiSkill skill) {
        int[] levels = f_19804_.m_135370_(DATA_SKILLS).m_128465_("L");
        int i = skill.ordinal();
        // A missing or shorter array reads as 0 instead of throwing.
        return i < levels.length ? levels[i] : 0;
    }

    public int getCombatLevel() {
        return getSkillLevel(KenshiSkill.MELEE_ATTACK);
    }

    /** Rough fighting strength: average combat skill and max health, scaled by condition. */
    public double combatPower() {
        int atk = getSkillLevel(KenshiSkill.MELEE_ATTACK);
        int def = getSkillLevel(KenshiSkill.MELEE_DEFENCE);
        int tgh = getSkillLevel(KenshiSkill.TOUGHNESS);
        double skill = (atk + def + tgh) / 3.0;
        double cond = Woundedness.condition(this);
        // With all three skills at 30, condition 1.0 gives 1 + 30 + m_21233_()/20. At condition 0
        // the skill term drops to 30 × 0.35 = 10.5 and the last term vanishes.
        return 1.0 + skill * (0.35 + 0.65 * cond) + m_21233_() * cond / 20.0;
    }

    public static double sumCombatPower(Collection<? extends KenshiMobBase> mobs) {
        double s = 0.0;
        // An empty collection sums to 0.
        for (KenshiMobBase m : mobs) s += m.combatPower();
        return s;
    }

    @Override
    public LimbHealthData getLimbHealth() {
        return getLimbs();
    }

    @Override
    public void persistLimbHealth(LimbHealthData limbs) {
        f_19804_.m_135381_(DATA_LIMBS, limbs.toNbt());
    }

    @Override
    public int limbToughness() {
        return getSkillLevel(KenshiSkill.TOUGHNESS);
    }

    @Override
    public int limbStrength() {
        return getSkillLevel(KenshiSkill.STRENGTH);
    }

    public void markHit(DamageSource src) {
        lastHitTick = m_9236_().m_46467_();
        lastHitBy = describeHitter(src);
    }

    private static String describeHitter(DamageSource src) {
        Entity e = src.m_7639_();
        if (e instanceof Player p) {
            return "\u0438\u0433\u0440\u043e\u043a " + p.m_36316_().getName();
        }
        if (e instanceof KenshiMobBase k) {
            String who = k.m_7755_().getString();
            return k.getOwnerUUID().isPresent()
                ? who + " (\u0431\u043e\u0435\u0446 \u0438\u0433\u0440\u043e\u043a\u0430 " + k.getOwnerUUID().get() + ")"
                : who + " (" + k.getFactionId().name() + ")";
        }
        if (e != null) {
            return e.m_6095_().m_20675_();
        }
        return src.m_19385_();
    }

    /** Human-readable cause of death plus the last recorded hit. */
    public String deathReport() {
        LimbHealthData l = getLimbs();
        String cause = l.isBloodExsanguinated() ? "\u0438\u0441\u0442\u0451\u043a \u043a\u0440\u043e\u0432\u044c\u044e"
            : l.isDead()
            ? "\u0440\u0430\u0437\u0440\u0443\u0448\u0435\u043d \u0436\u0438\u0437\u043d\u0435\u043d\u043d\u043e \u0432\u0430\u0436\u043d\u044b\u0439 \u043e\u0440\u0433\u0430\u043d"
            : "\u0443\u0440\u043e\u043d " + (m_21225_() != null ? m_21225_().m_19385_() : "?");
        // Ticks to seconds. A hit counts for the report only within 3600 s.
        long ago = (m_9236_().m_46467_() - lastHitTick) / 20L;
        String hit = !lastHitBy.isEmpty() && ago <= 3600L
            ? "\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0443\u0434\u0430\u0440: " + lastHitBy + ", "
              + ago + " \u0441 \u043d\u0430\u0437\u0430\u0434"
            : "\u0443\u0434\u0430\u0440\u043e\u0432 \u043d\u0435 \u0431\u044b\u043b\u043e";
        return cause + "; " + hit;
    }

    // Blood regenerates only 30 s after the last hit.
    @Override
    public boolean canBloodRegen() {
        // 600 ticks is 30 s, and the difference must be strictly greater.
        return m_9236_().m_46467_() - lastHitTick > 600L;
    }

    @Override
    public void onLimbDeath() {
        // Skips the death path when the mob is already dying, so it does not die twice.
        if (m_21224_()) return;
        LimbHealthData l = getLimbs();
        CombatLog.log(m_7755_().getString(),
            "DEATH  " + (l.isBloodExsanguinated()
                ? "blood loss (tick, blood=" + String.format("%.1f", l.getBlood()) + ")"
                : "vital destroyed (tick)"));
        // Health goes to zero before the death call.
        m_21153_(0.0F);
        m_6667_(m_9236_().m_269111_().m_287172_());
    }
}
