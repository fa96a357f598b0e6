package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.city.CityHandover;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbTick;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.diag.AiTimer;
import com.alvidor.dialog.BeepAgnuBanter;
import com.alvidor.dialog.IDialogable;
import com.alvidor.dialog.UniqueRecruitReactions;
import com.alvidor.entity.ai.CombatMind;
import com.alvidor.entity.ai.KenshiCrossbowGoal;
import com.alvidor.entity.ai.SettlementDefenseMind;
import com.alvidor.entity.ai.StallSentry;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.trader.TraderAnchor;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.steelring.SteelRing;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Most behaviour runs on the server. The client tick runs the cloak smoothing and the base entity
 * tick.
 */
public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    private static final EntityDataAccessor<Boolean> DATA_ENGAGED =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135035_);

    // Synced pose state: 0 upright, 1 prone (crawling / playing dead / asleep), 2 down or carried.
    private static final EntityDataAccessor<Byte> DATA_PRONE =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    // Set while knocked out; the recovery edge clears it.
    private boolean wasKnockedOut = false;
    private int shieldDisableTimer = 0;
    private static final EntityDataAccessor<Byte> DATA_HUNGER =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    // Synced captive stage, refreshed on the 20-tick cadence.
    private static final EntityDataAccessor<Byte> DATA_CAPTIVE_STAGE =
        SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /** Hunger / nutrition. Living races decay it; robots are kept full. */
    public final HungerComponent hunger = new HungerComponent();
    /** Siege runtime state (gunner/freeze). */
    protected final SiegeComponent siege = new SiegeComponent();
    private int thrownTicks;           // while thrown: no walk-anim, then landing check
    private int thrownTicksTotal;
    private boolean orphanChecked;
    public boolean wingsDecided;
    public boolean rocketsIssued;       // elytra wearers got their rockets
    public transient boolean slotDuplicate; // duplicate body for a slot; discarded on tick
    private boolean koFromCombat;       // last knock-out came from a fight -> XP on recover
    public BlockPos medRestBed;      // injured ally resting on a med bed
    private transient int autoHopCd; // self-jump cooldown ticks (anti-loop)
    public transient boolean simWander;     // sim-tier world walk (not persisted)
    public transient int lastCombatTick;    // f_19797_ of the last combat signal
    private transient KenshiMobBase simTarget; // sim-tier combat target (another sim body)
    private transient boolean simFleeing;      // sim-tier rout state
    private transient int simAttackCooldown;
    public transient int taskHoldTicks;
    private boolean dimsRefreshed;

    /** Sim-tier combat: a sim body closes on its target and strikes it, or flees when its
     * will to survive says so. */
    private void tickSimCombat() {
        var t = simTarget;
        if (!t.m_6084_() || t.getLimbs().isDead()) { simTarget = null; simFleeing = false; return; }
        // A live-tier target cannot be fought on the sim tick, so a promotion is requested.
        if (!t.simWander) SimIndex.requestPromotion(this, t); // target is live-tier -> promote
        if (t.isKnockedOut()) { simTarget = null; simFleeing = false; return; }
        float will = CombatMind.willToSurvive(this);
        // Hysteresis: a rout starts at will 0.8 but continues down to just above 0.5. At will 0.6
        // a fleeing body keeps running, while one that was fighting stays in the fight.
        if (will >= 0.8f || (simFleeing && will > 0.5f)) {
            // Rout.
            simFleeing = true;
            tickSimFlee(t);
            return;
        }
        simFleeing = false;
        // Crossbow holders fight at range on the sim tick.
        if (m_21205_().m_41720_() instanceof CrossbowItem) {
            tickSimRangedCombat(t);
            return;
        }
        // Both values are squared, so no square root is needed.
        double d2 = m_20280_(t);
        double reach = CombatMath.meleeReachSq(this, t);
        if (d2 <= reach) {
            if (simAttackCooldown <= 0) {
                m_6674_(InteractionHand.MAIN_HAND);
                m_7327_(t);
                // 20 ticks between melee strikes, against 40 for crossbow shots.
                simAttackCooldown = 20;
                AiLodBudget.recordSimCombatHit();
            }
        } else {
            simStepToward(t.m_20185_(), t.m_20189_(), 0.22);
        }
    }

    /** Sim-tier ranged combat: close in when out of range, back off when crowded, otherwise shoot. */
    private void tickSimRangedCombat(KenshiMobBase t) {
        double d2 = m_20280_(t);
        // Squared distances: 256 is 16 blocks and 25 is 5 blocks. The body fires only between 5
        // and 16 blocks away.
        if (d2 > 256.0) { simStepToward(t.m_20185_(), t.m_20189_(), 0.22); return; } // out of range -> close
        if (d2 < 25.0) {                                                            // crowded -> fall back
            double dx = m_20185_() - t.m_20185_(), dz = m_20189_() - t.m_20189_();
            double len = Math.hypot(dx, dz);
            // The 0.1 guard avoids dividing by a near-zero length. A body standing on its target
            // does not move on this tick.
            if (len > 0.1) simStepToward(m_20185_() + dx / len * 8.0, m_20189_() + dz / len * 8.0, 0.22);
            return;
        }
        if (simAttackCooldown <= 0) {
            KenshiCrossbowGoal.fireArrow(this, t, false);
            simAttackCooldown = 40;
            AiLodBudget.recordSimRangedShot();
        }
    }

    /** Sim-tier rout: run directly away from the threat; dissolves once far enough away. */
    private void tickSimFlee(KenshiMobBase threat) {
        double dx = m_20185_() - threat.m_20185_(), dz = m_20189_() - threat.m_20189_();
        double len = Math.hypot(dx, dz);
        // Horizontal distance only. Past 24 blocks the rout ends and the target is dropped.
        if (len > 24.0) { simTarget = null; simFleeing = false; return; } // clear -> dissolve
        // Directly on top of the threat, the body flees along +X instead of dividing by zero.
        double ux = len > 0.001 ? dx / len : 1.0, uz = len > 0.001 ? dz / len : 0.0;
        simStepToward(m_20185_() + ux * 16.0, m_20189_() + uz * 16.0, 0.22);
    }

    // Smoothed position that trails the entity (eased by 0.25 per tick, snapped on big jumps).
    public double xCloak, yCloak, zCloak, xCloakO, yCloakO, zCloakO;

    private void tickCloak() {
        xCloakO = xCloak; yCloakO = yCloak; zCloakO = zCloak;
        double dx = m_20185_() - xCloak, dy = m_20186_() - yCloak, dz = m_20189_() - zCloak;
        // Jumps larger than this snap instead of easing.
        double snap = 10.0;
        // A snap sets both the current and previous value, so interpolation between them does not
        // draw a long streak.
        if (dx > snap || dx < -snap) { xCloak = xCloakO = m_20185_(); dx = 0.0; }
        if (dz > snap || dz < -snap) { zCloak = zCloakO = m_20189_(); dz = 0.0; }
        if (dy > snap || dy < -snap) { yCloak = yCloakO = m_20186_(); dy = 0.0; }
        // Each tick closes a quarter of the remaining gap. A 4-block gap becomes 3, then 2.25.
        xCloak += dx * 0.25;
        zCloak += dz * 0.25;
        yCloak += dy * 0.25;
    }

    @Override
    public void m_8119_() {
        // Only the server discards duplicates. On the client they keep ticking until removed.
        if (slotDuplicate && !m_9236_().m_5776_()) { m_146870_(); return; } // duplicate: single body
        if (m_9236_().m_5776_()) { tickTimed(); return; }                   // client: no timing overhead
        long tickT0 = AiTimer.begin();
        // Finally closes the timer even when tickTimed returns early, such as when the limb tick
        // ends it, or throws.
        try {
            tickTimed();
        } finally {
            AiTimer.endTick(tickT0);
        }
    }

    @Override
    protected void m_6138_() {
        if (m_9236_().m_5776_()) { super.m_6138_(); return; } // client: no timing overhead
        long t0 = AiTimer.begin();
        try {
            super.m_6138_();
        } finally {
            AiTimer.endPush(t0);
        }
    }

    private void tickTimed() {
        tickCloak();
        // Runs once per instance, so the size is reapplied on the first tick after loading.
        if (!dimsRefreshed) { dimsRefreshed = true; m_6210_(); } // re-apply size once after load
        if (!m_9236_().f_46443_) {
            rollModelHeightScaleIfNeeded();
            SimIndex.report(this);
            ensureSquadGoalsOnce();
            // Being hurt within the last 60 ticks counts as combat even without a target.
            if (m_5448_() != null || f_19797_ - m_21213_() < 60) lastCombatTick = f_19797_;
            TraderAnchor.tick(this);
            tickSimWander();
            if (f_19797_ % 5 == 0) updateOnWallWalk();
            tickStuckStepHeight();
            if (m_20096_() && !isDown() && medRestBed == null && !simWander) edgeGuard();
            if (!isDown() && medRestBed == null && !simWander) hazardLookahead();
            if (!isDown()) tickAthleticsSprint();
            tickOwnedSpeed();
            tickCageSanity();
            if (autoHopCd > 0) autoHopCd--;
            // AUTO-HOP: when blocked by a one-block step toward the move target, jump it -
            // unless there is a drop beyond it.
            if (autoHopCd == 0 && f_19862_ && m_20096_() && !isDown() && medRestBed == null && !simWander
                   && m_21566_().m_24995_()) {
                double hdx = m_21566_().m_25000_() - m_20185_();
                double hdz = m_21566_().m_25002_() - m_20189_();
                double hlen = Math.hypot(hdx, hdz);
                // Below 0.4 blocks from the move target, the direction is unreliable, so no hop is
                // tried.
                if (hlen > 0.4) {
                    Level lvl = m_9236_();
                    // The probe sits 0.8 blocks ahead at feet level plus 0.1.
                    BlockPos ahead = BlockPos.m_274561_(m_20185_() + hdx / hlen * 0.8, m_20186_() + 0.1,
                            m_20189_() + hdz / hlen * 0.8);
                    // one-block step: feet level solid, the two blocks above it clear
                    boolean oneHigh = !lvl.m_8055_(ahead).m_60812_(lvl, ahead).m_83281_()
                                   && lvl.m_8055_(ahead.m_7494_()).m_60812_(lvl, ahead.m_7494_()).m_83281_()
                                   && lvl.m_8055_(ahead.m_6630_(2)).m_60812_(lvl, ahead.m_6630_(2)).m_83281_();
                    if (oneHigh) {
                        // cliff: nothing to land on past the step
                        BlockPos beyond = BlockPos.m_274561_(m_20185_() + hdx / hlen * 1.9, m_20186_() + 1.1,
                                m_20189_() + hdz / hlen * 1.9);
                        // This probes 1.9 blocks ahead, from the height above the step down
                        // through two blocks below it. If all three are empty, there is nothing to
                        // land on.
                        boolean cliff = lvl.m_8055_(beyond).m_60812_(lvl, beyond).m_83281_()
                                   && lvl.m_8055_(beyond.m_7495_()).m_60812_(lvl, beyond.m_7495_()).m_83281_()
                                   && lvl.m_8055_(beyond.m_6625_(2)).m_60812_(lvl, beyond.m_6625_(2)).m_83281_();
                        if (!cliff) {
                            m_21569_().m_24901_();
                            // Short cooldown after a hop. A cliff gets the longer 20-tick wait so
                            // the probe is not repeated every tick.
                            autoHopCd = 8;
                        } else autoHopCd = 20;
                    }
                }
            }
            // FREEZE EFFECT: cancels movement but keeps falling
            if (siege.freeze() > 0) {
                siege.freeze(siege.freeze() - 1);
                m_21573_().m_26573_();
                // Vertical speed is capped at zero, so upward motion is cancelled but falling
                // continues.
                Vec3 v = m_20184_(); m_20334_(0.0, Math.min(0.0, v.f_82480_), 0.0);
            }
            // A mounted gunner freshly hurt by a nearby attacker dismounts and fights back.
            if (siege.gunner() && m_20159_()) {
                LivingEntity by = m_21188_();
                // 36 is 6 blocks squared.
                if (by != null && by.m_6084_() && m_20280_(by) < 36.0
                        && f_19797_ - m_21213_() < 60) { // fresh hit only
                    m_8127_();
                    siege.gunner(false); siege.moveToId(-1); resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
                    m_6710_(by);
                }
            }
            if (f_19797_ % 40 == 0) reclaimStowedWeapon();
            // Gunner flag without a mount: drop the gunner state and resume AI.
            if (siege.gunner() && !m_20159_()) { siege.gunner(false); siege.moveToId(-1); resumeAi(AiSuspension.Reason.SIEGE_GUNNER); }
            if (medRestBed != null && f_19797_ % 20 == 0) tickMedRest();
            if (f_19797_ % 20 == 0) {
                tickHunger();
                tickSleepSafety();
                // This check only runs on ticks that are multiples of 20, and the entity id
                // offsets it so bodies do not all re-equip on the same tick.
                if ((f_19797_ / 20 + m_19879_()) % 10 == 0) equipBestFromInventory();
                // Runs once every five seconds, phased by entity id. For example, id 7 at tick 60
                // gives 3 + 7 = 10, which is divisible by 5, so it fires.
                if ((f_19797_ / 20 + m_19879_()) % 5 == 0) refreshAllegiance();
                // Limb tick; true means the limb system handled the tick (e.g. death) - stop here.
                if (LimbTick.tick(this)) return;

                if (!isDown()) {
                    LimbHealthData l = getLimbs();
                    BodyRules.applyLegSpeed(this, crippledSpeedUuid());
                    // Unusable arms drop what they can no longer hold: left arm the shield,
                    // right arm the main-hand item.
                    if (!l.isUsable(LimbType.LEFT_ARM)) {
                        ItemStack off = m_6844_(EquipmentSlot.OFFHAND);
                        // Only this one item type is dropped from the off hand. Anything else held
                        // there stays.
                        if (!off.m_41619_() && off.m_150930_(Items.f_42740_)) {
                            m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                            m_19983_(off);
                        }
                    }
                    if (!l.isUsable(LimbType.RIGHT_ARM)) {
                        // A borrowed hand is returned first.
                        if (isHandBorrowed()) returnHand();
                        ItemStack main = m_6844_(EquipmentSlot.MAINHAND);
                        if (!main.m_41619_()) {
                            m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                            m_19983_(main);
                        }
                    }
                }
            }
            // Phase 13 keeps this work off the ticks already loaded by the modulo-20 block above.
            if (f_19797_ % 20 == 13) { // phased off the main 20-tick cadence
                StallSentry.tick(this);
                // Subtracts 20 because this runs once per 20 ticks. The value can go below zero,
                // and any value at or under zero counts as no hold.
                if (taskHoldTicks > 0) taskHoldTicks -= 20;
                SettlementDefenseMind.tick(this);
            }
            tickFlavorPhrase();
            // Waits 40 ticks after spawn, then tries once per second, phased by entity id.
            if (!wingsDecided && f_19797_ > 40 && (f_19797_ + m_19879_()) % 20 == 0) FactionWings.decide(this);
            // Phase 3 keeps the rocket check off the wing-decision tick.
            if (!rocketsIssued && (f_19797_ + m_19879_()) % 20 == 3
                    && getOwnerUUID().isEmpty() && ElytraGear.wearsElytra(this))
                ElytraGear.issueRockets(this);
            tickSiegeAdvice();
            tickMarchingWatchdog();
            tickKnockOutTransition();
            // Recovery from a knock-out: resume AI, award XP for a combat KO and lie still as playing dead.
            if (m_21525_() && wasKnockedOut && !isDown()) {
                resumeAi(AiSuspension.Reason.KNOCKED_OUT);
                wasKnockedOut = false;
                if (koFromCombat) {
                    addSkillXp(KenshiSkill.STRENGTH, 50f);
                    addSkillXp(KenshiSkill.TOUGHNESS, 25f);
                }
                koFromCombat = false;
                Component reactLine = UniqueRecruitReactions.line(getUniqueRecruitId(),
                        UniqueRecruitReactions.ReactionType.GET_UP);
                if (reactLine != null) say(reactLine, KenshiMobSpeech.Mood.NORMAL);
                clearSimState();
                LimbHealthData rl = getLimbs();
                rl.setPlayingDead(true);
                setLimbs(rl);
                // The size is recomputed after playing dead is set, so the new pose shapes the
                // hitbox.
                m_6210_();
                CombatLog.logKo(m_7755_().getString(),
                        "RECOVER -> playing dead  blood=" + String.format("%.1f", getLimbs().getBlood()));
                AlviDor.LOGGER.debug("{} '{}' REGAINED CONSCIOUSNESS", logTag(), m_7755_().getString());
            }
        }

        if (f_19797_ % 200 == 0 && "beep".equals(getUniqueRecruitId()))
            BeepAgnuBanter.maybeTrigger(this);

        // THROWN: zero the fall distance while in flight.
        if (thrownTicks > 0) f_19789_ = 0.0f;
        super.m_8119_();
        tickCarried();

        if (!m_9236_().f_46443_) {
            LimbDamageHandler.restoreDecorativeHealth(this);

            if (shieldDisableTimer > 0) shieldDisableTimer--;

            // ENGAGED: synced while the current target is alive.
            LivingEntity engTgt = m_5448_();
            boolean engaged = engTgt != null && engTgt.m_6084_();
            // Written only on change, to avoid resyncing every tick.
            if (f_19804_.m_135370_(DATA_ENGAGED) != engaged) f_19804_.m_135381_(DATA_ENGAGED, engaged);

            if (f_19797_ % 20 == 0) tickCarryWatchdog();
            if (!orphanChecked) { checkOrphanedOwner();
                if (m_9236_() instanceof ServerLevel sl) {
                    CityHandover.reconcile(sl, this);
                    SteelRing.onMobLoaded(sl, this);
                }
            }
            // Own gravity for knocked-out bodies that are not carried, riding or no-gravity;
            // floats up gently in water.
            if (wasKnockedOut && getCarrierId() < 0 && !m_20159_() && !m_20068_()) {
                boolean bWater = m_20069_();
                // In water the body rises at 0.035 per tick. Otherwise it falls at 0.08 per tick.
                Vec3 dm = m_20184_().m_82520_(0.0, bWater ? 0.035 : -0.08, 0.0);
                // Upward speed is capped at 0.12, so buoyancy builds to a bob rather than a
                // launch.
                if (bWater && dm.f_82480_ > 0.12) dm = new Vec3(dm.f_82479_, 0.12, dm.f_82481_); // bob, not launch
                m_6478_(MoverType.SELF, dm);
                // On the ground, horizontal speed is multiplied by 0.6 and vertical speed is
                // cleared. Airborne drag is 0.98, and 0.8 in water.
                m_20256_(m_20096_() ? new Vec3(dm.f_82479_ * 0.6, 0.0, dm.f_82481_ * 0.6)
                        : dm.m_82490_(bWater ? 0.8 : 0.98));
            }

            // No sprinting while crawling or knocked out.
            if ((isCrawling() || wasKnockedOut) && m_20142_()) m_6858_(false);

            // A body that is up and moving is no longer playing dead.
            if (!isDown() && getLimbs().isPlayingDead() && m_20184_().m_165925_() > 0.004) {
                // The threshold of 0.004 ignores small drift and knockback jitter.
                LimbHealthData ps = getLimbs(); ps.setPlayingDead(false); setLimbs(ps);
            }
            // Sync the pose state.
            byte prone = isDown() || getCarrierId() >= 0 ? (byte) 2
                    : ((isCrawling() || getLimbs().isPlayingDead() || (isAsleep() && !m_5803_())) ? (byte) 1 : (byte) 0);
            // Written only on change, so clients receive the pose once per transition.
            if (f_19804_.m_135370_(DATA_PRONE) != prone) f_19804_.m_135381_(DATA_PRONE, prone);
        }

        if (!m_9236_().f_46443_) {
            // Bed healing while lying down: organic limbs on a med bed, mechanical parts on a repair bed.
            if (f_19797_ % 20 == 0 && (wasKnockedOut || m_5803_() || getLimbs().isPlayingDead())) {
                boolean gibIsRobot = raceProfile().isRobot();
                boolean hasMech = FirstAid.hasMechanicalParts(this);
                if (!gibIsRobot && MedBedBlock.restingOn(this)) {
                    LimbHealthData hl = getLimbs();
                    // 7 points per second go to organic limbs only. Mechanical limbs are skipped
                    // here.
                    boolean dirty = hl.bedRest(7f, t -> !FirstAid.isMechanicalLimb(this, t));
                    // Blood regenerates 2 per second while below maximum, but never on a dead
                    // body.
                    if (hl.getBlood() < hl.getMaxBlood() && !hl.isDead()) { hl.regenBlood(2f); dirty = true; }
                    if (dirty) setLimbs(hl);
                } else if (hasMech && RepairBedBlock.restingOn(this)) {
                    LimbHealthData hl = getLimbs();
                    if (FirstAid.repairBedTick(this, hl)) setLimbs(hl);
                }
            }

            // Landing impact once a thrown body touches the ground after the first few ticks.
            if (thrownTicks > 0) {
                thrownTicks--;
                // Ground contact in the first four ticks of a throw is ignored, because the body
                // usually starts on the ground. With a total of 30, a landing only counts once the
                // counter is below 26.
                if (m_20096_() && thrownTicks < thrownTicksTotal - 4) {
                    thrownTicks = 0;
                    CarrySystem.landImpact(this);
                }
            }
        }

        // ANIM TEST (server): a mob tagged anim_test cycles the 5 attack variants every
        // second; players within 32 blocks see a chat label.
        if (!m_9236_().f_46443_ && m_19880_().contains("anim_test") && f_19797_ % 20 == 0) {
            // Cycles through variants 0 to 4, changing once per second.
            byte variant = (byte)((f_19797_ / 20) % 5);
            setAttackVariant(variant);
            setCombatMode(true);
            m_6674_(InteractionHand.MAIN_HAND);
            String[] names = {"Overhead Chop", "Horizontal Slash", "Thrust", "Dual Overhead", "Twist Cut"};
            String[] colors = {"\u00a76", "\u00a7b", "\u00a7a", "\u00a7d", "\u00a7e"};
            Component msg = Component.m_237113_(
                "\u00a77[AnimTest] \u00a7r" + colors[variant] + names[variant] + " \u00a77(variant " + variant + "/4)");
            if (m_9236_() instanceof ServerLevel sl)
                for (ServerPlayer sp : sl.m_6907_())
                    if (m_20270_(sp) <= 32.0) sp.m_213846_(msg);
        }
    }

    // Hunger: decay (robots kept full), synced value, starvation effects and the synced captive stage.
    private void tickHunger() {
        boolean robot = raceProfile().isRobot();
        // This runs every 20 ticks, so it is 0.025 per second. A full 100 lasts 4000 seconds
        // before reaching zero.
        if (robot) hunger.feed(100f); else hunger.decay(0.025f);
        float h = hunger.value();
        // The value is rounded before syncing. It is only written when the byte changes, which
        // avoids resending the data every second.
        byte hb = (byte) Math.round(h);
        if (f_19804_.m_135370_(DATA_HUNGER) != hb) f_19804_.m_135381_(DATA_HUNGER, hb);
        // 140 ticks outlasts the 20-tick refresh, so the effect never lapses while hunger stays
        // low. It fades up to 7 seconds after hunger recovers.
        int dur = 140; // refreshed by the 20-tick cadence
        // Amplifier 0 below 40, rising to 1 below 15.
        if (!robot && h < 40f) m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, h < 15f ? 1 : 0, false, false));
        // Amplifier 0 below 15, rising to 1 at zero or below.
        if (!robot && h < 15f) m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, h <= 0f ? 1 : 0, false, false));
        byte stage = (byte) captiveStage();
        if (f_19804_.m_135370_(DATA_CAPTIVE_STAGE) != stage) f_19804_.m_135381_(DATA_CAPTIVE_STAGE, stage);
    }

}
