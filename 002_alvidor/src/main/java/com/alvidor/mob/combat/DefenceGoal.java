package com.alvidor.mob.combat;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.DodgeRoll;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.Woundedness;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.factions.FactionBlackboard;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Shielded defence — and dodging. Reads the {@link SwingRegistry}: the
 * parry fires late enough to be a parry, only blocks swings the defender
 * decides to block, and rolls to side-step heavy hits when not blocking.
 * A parry that runs out opens a short riposte window.
 */
public class DefenceGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    private final T mob;
    /**
     * Countdowns, all decremented in m_8037_: parryTicks is the parry still held, parryLockout
     * bars a new swing-read parry, dodgeCd spaces shieldless arrow side-steps, and arrowScanCd
     * spaces arrow scans 7 ticks apart.
     */
    private int parryTicks;
    private int parryLockout;
    private int dodgeCd;
    private int arrowScanCd;
    // One block-vs-press call per swing, one chamber roll per swing.
    // State per defender, not per swing.
    private int decidedForSwing = Integer.MIN_VALUE;
    private boolean decidedToBlock;
    private boolean decidedChamber;
    // The side the defender will raise its guard to, chosen once when the
    // swing is read and held across the whole parry window.
    @Nullable
    private AttackDir decidedGuard;
    /**
     * Tick of mob.f_19797_ before which riposte() is true. It is set only when a parry counts down
     * to zero in m_8037_.
     */
    private int riposteUntil;
    /** Out-parameter for {@link SwingRegistry#activeMove}: ticks into the foe's swing. */
    private final float[] swingTick = new float[1];

    /** Whether a riposte window is open right now. */
    public boolean riposte() { return this.mob.f_19797_ < this.riposteUntil; }
    /** Whether this mob is currently holding a parry. */
    public boolean guarding() { return this.parryTicks > 0; }

    private static final int PARRY_LEAD_MASTER = 3;    // master: block as the strike lands
    private static final int PARRY_LEAD_ROOKIE = 12;   // rookie: braces early
    private static final int CHAMBER_LEAD = 3;         // ticks before contact the chamber strikes
    private static final float CHAMBER_FROM = 0.6F;    // defence factor where chambering starts
    private static final float CHAMBER_MAX = 0.5F;     // per-swing chance at defence factor 1.0
    private static final int RIPOSTE_TICKS = 10;
    private static final float BASH_CHANCE = 0.12F;

    /** Radius, in blocks, of the incoming-arrow watch. */
    private static final double ARROW_WATCH_RADIUS = 14.0;

    public DefenceGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // The crossbow check keeps this goal from guarding or parrying while the item from
        // m_21205_ is a CrossbowItem.
        return this.mob.m_6084_() && !this.mob.isCarryingSomeone()
                && !(this.mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem);
    }

    @Override
    public boolean m_8045_() { return this.m_8036_(); }

    @Override
    public void m_8041_() {
        // Clearing parryTicks here, rather than letting it count down, means a goal stopped
        // mid-parry opens no riposte window.
        CombatInput.lower(this.mob);
        this.parryTicks = 0;
    }

    /**
     * Only a shield in the offhand is checked for being disabled; any other offhand item goes
     * straight to BlockDefence.canBlock.
     */
    private boolean canDefend() {
        // A disabled shield can't defend.
        if (this.mob.m_6844_(EquipmentSlot.OFFHAND)
                    .m_150930_(net.minecraft.world.item.Items.f_42740_)
                && this.mob.isShieldDisabled()) {
            return false;
        }
        return BlockDefence.canBlock(this.mob);
    }

    @Override
    public void m_8037_() {
        boolean hasShield = this.mob.m_6844_(EquipmentSlot.OFFHAND).m_150930_(net.minecraft.world.item.Items.f_42740_);
        boolean disabled = hasShield && this.mob.isShieldDisabled();
        LivingEntity target = this.mob.m_5448_();

        // This runs only on the tick the count reaches zero, so each finished parry opens exactly
        // one RIPOSTE_TICKS window. startParry set parryLockout to the parry length plus
        // RIPOSTE_TICKS, so no swing-read parry can start inside that window.
        if (this.parryTicks > 0 && --this.parryTicks == 0) this.riposteUntil = this.mob.f_19797_ + RIPOSTE_TICKS;
        if (this.parryLockout > 0) this.parryLockout--;
        if (this.dodgeCd > 0) this.dodgeCd--;

        // Out of melee range: hold the shield up while stamina allows.
        if (target != null && target.m_6084_() && this.mob.m_20270_(target) > 8.0D) {
            if (hasShield && !disabled && Stamina.fraction(this.mob) > 0.5f) CombatInput.guard(this.mob, null);
            else CombatInput.lower(this.mob);
            // Even at range, watch for incoming arrows.
            if (--this.arrowScanCd <= 0) { this.arrowScanCd = 7; this.scanArrows(hasShield, disabled, true); }
            // Returning here skips swing reading, the bash and the close-range scan, so
            // arrowScanCd still counts down only once per tick.
            return;
        }

        // Swings are read only when no parry is held and the lockout is over, and only within 4.0,
        // a tighter cut than the 8.0 range check above.
        if (target != null && target.m_6084_() && this.canDefend() && this.parryTicks == 0 && this.parryLockout == 0
                && this.mob.m_20270_(target) <= 4.0D) {
            this.readSwing(target);
        }

        // Shield bash as counter-pressure while blocking with the enemy close.
        SwingRegistry reg = SwingRegistry.get(this.mob.m_9236_());
        // The per-tick chance is BASH_CHANCE × (0.3 + defence factor): 0.036 at factor 0 and 0.156
        // at factor 1.
        if (hasShield && !disabled && this.mob.m_21254_() && target != null && target.m_6084_()
                && this.mob.m_20280_(target) < 2.2D * 2.2D
                && reg.ticksUntilHit(target) > 1 // don't bash into an imminent hit
                && this.mob.m_217043_().m_188501_() < BASH_CHANCE * (0.3F + BlockDefence.defenceFactor(this.mob))) {
            BlockDefence.shieldBash(this.mob, target);
        }

        // Passive projectile threat watch.
        if (--this.arrowScanCd <= 0) {
            // The counter is shared with the ranged branch, so moving in and out of range does not
            // restart the 7-tick spacing.
            this.arrowScanCd = 7;
            this.scanArrows(hasShield, disabled, false);
        }

        // This comes after readSwing and scanArrows, so a parry started this tick is guarded at
        // once. With no parry the shield is lowered, which also drops the passive ranged hold once
        // the target closes in.
        if (this.canDefend() && this.parryTicks > 0) CombatInput.guard(this.mob, this.decidedGuard);
        else CombatInput.lower(this.mob);
    }

    /** Read the foe's swing; raise the parry late (master) or early (rookie), or dodge. */
    private void readSwing(LivingEntity target) {
        SwingRegistry reg = SwingRegistry.get(this.mob.m_9236_());
        // activeMove fills swingTick; a null move means the foe is not swinging.
        if (reg.activeMove(target, this.swingTick) == null) return;
        int untilHit = reg.ticksUntilHit(target);
        AttackDir incoming = reg.incomingDir(target);
        if (untilHit < 0 || incoming == null) return;
        // The defender must be at least its reaction time into the swing
        // before it can respond.
        int elapsed = (int) this.swingTick[0];
        if (elapsed < Reaction.ticks(this.mob, com.alvidor.skills.KenshiSkill.MELEE_DEFENCE)) return;
        // Per-swing decisions, rolled once: block-vs-press and chamber.
        int swingId = this.mob.f_19797_ - elapsed;
        if (this.decidedForSwing != swingId) {
            this.decidedForSwing = swingId;
            this.decidedToBlock = BlockDefence.mobShouldBlock(this.mob);
            // Choose and freeze the guard side once per swing.
            this.decidedGuard = BlockDefence.mobGuardFor(this.mob, incoming);
            float d = BlockDefence.defenceFactor(this.mob);
            // The chance rises linearly from 0 at CHAMBER_FROM to CHAMBER_MAX at factor 1: factor
            // 0.8 gives 0.5 × 0.2 / 0.4 = 0.25. It is never rolled while the registry has this mob
            // busy.
            this.decidedChamber = d >= CHAMBER_FROM && !reg.isBusy(this.mob)
                    && this.mob.m_217043_().m_188501_()
                    < CHAMBER_MAX * (d - CHAMBER_FROM) / (1.0F - CHAMBER_FROM);
        }
        // Skilled defenders sometimes strike back through the incoming
        // swing instead of bracing.
        if (this.decidedChamber && untilHit <= CHAMBER_LEAD) {
            this.decidedChamber = false; // one chamber per swing
            // A chamber that lands replaces the block.
            if (CombatInput.attack(this.mob, target, incoming.mirror(), 1.0F) != null) this.decidedToBlock = false;
        }
        // Timing from the defence factor: masters block on the beat,
        // rookies brace early and hold longer. Jitter is per-read.
        float d = BlockDefence.defenceFactor(this.mob);
        // Math.max keeps the lead at no fewer than PARRY_LEAD_MASTER ticks, whatever the factor.
        int lead = Math.max(PARRY_LEAD_MASTER,
                Math.round(net.minecraft.util.Mth.m_14179_(d, PARRY_LEAD_ROOKIE, PARRY_LEAD_MASTER)));
        if (this.decidedToBlock && untilHit <= lead) {
            // The parry lasts the lead plus 4 plus a random extra from m_188503_(4), so it runs at
            // least 4 ticks past the expected hit.
            this.startParry(lead + 4 + this.mob.m_217043_().m_188503_(4));
        }
        // Not blocking: one dodge roll per swing against a heavy weapon,
        // or against any swing when badly hurt.
        if (!this.decidedToBlock && untilHit >= 2 && untilHit <= 6 && this.rolledForSwing != swingId
                && this.wartime() && BodyRules.legs(this.mob) == BodyRules.Legs.OK) {
            // The swing is marked before rolling, so a failed roll or a light weapon against a
            // healthy defender is not retried within the same swing.
            this.rolledForSwing = swingId;
            boolean heavy = heavy(target);
            boolean hurt = Woundedness.condition(this.mob) < 0.3F;
            if ((heavy || hurt) && this.rollChance()) {
                // Hurt mobs back straight away; others step to a random side, drifting back.
                Vec3 away = this.mob.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (!hurt) {
                    away = new Vec3(-away.f_82481_, 0.0, away.f_82479_)
                            .m_82490_(this.mob.m_217043_().m_188499_() ? 1.0 : -1.0).m_82549_(away.m_82490_(0.5));
                }
                DodgeRoll.npc(this.mob, (float) away.f_82479_, (float) away.f_82481_);
            }
        }
    }

    /** The swing id the last dodge decision was rolled for. */
    private int rolledForSwing = Integer.MIN_VALUE;

    /**
     * Is this a wartime mood? A directed siege, a faction alert nearby, or
     * two foes targeting this mob. In wartime NPCs commit to side-steps.
     */
    private boolean wartime() {
        long now = this.mob.m_9236_().m_46467_();
        if (this.mob instanceof com.alvidor.entity.KenshiMobBase kb) {
            if (kb.siege().directed(now)) return true;
            // The alert radius is 48 around the mob's block position.
            if (FactionBlackboard.of(kb.getFactionId()).alertNear(this.mob.m_20183_(), 48, now)) return true;
        }
        // Counts other mobs inside this mob's bounding box grown by 6 whose target is this mob.
        int foes = this.mob.m_9236_().m_6443_(net.minecraft.world.entity.Mob.class,
                this.mob.m_20191_().m_82400_(6), e -> e != this.mob && e.m_5448_() == this.mob && e.m_6084_()).size();
        return foes >= 2;
    }

    /** Dodge roll chance, scaled by the Agility skill. */
    private boolean rollChance() {
        float agility = com.alvidor.skills.EntitySkills.get(this.mob,
                com.alvidor.skills.KenshiSkill.AGILITY) / 100.0F;
        // The chance is 0.15 + 0.45 × agility/100, with agility clamped to 0..1: skill 50 gives
        // 0.375, and 100 or more gives 0.6.
        return this.mob.m_217043_().m_188501_()
                < 0.15F + 0.45F * net.minecraft.util.Mth.m_14036_(agility, 0.0F, 1.0F);
    }

    private static boolean heavy(LivingEntity attacker) {
        net.minecraft.resources.ResourceLocation key =
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(attacker.m_21205_().m_41720_());
        // An unregistered item, or one with no WeaponSpec, counts as light.
        WeaponSpec spec = key == null ? null : WeaponSpec.of(key.m_135815_());
        return spec != null && spec.twoHanded();
    }

    // ---- timed parry ----

    private void startParry(int ticks) {
        // Rechecked here because the arrow path also starts parries.
        if (!this.canDefend()) return;
        this.parryTicks = ticks;
        // The lockout outlasts the parry by RIPOSTE_TICKS, so readSwing starts no new parry until
        // this parry's riposte window has closed.
        this.parryLockout = ticks + RIPOSTE_TICKS;
        CombatInput.guard(this.mob, this.decidedGuard);
    }

    // =========================================================================
    //  ARROW THREAT WATCH
    // =========================================================================

    /**
     * Passive projectile watch: find a nearby incoming arrow and react —
     * shielded mobs face it and, unless {@code approach}, parry; shieldless
     * mobs side-step. Gated by the dodge cooldown and the parry lockout.
     */
    private void scanArrows(boolean hasShield, boolean disabled, boolean approach) {
        // Arrow scanning runs only on a ServerLevel.
        if (!(this.mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        net.minecraft.world.entity.projectile.AbstractArrow a =
                com.alvidor.combat.ProjectileWatch.incoming(sl, this.mob.m_20182_(),
                        ARROW_WATCH_RADIUS, this.mob);
        if (a == null) return;
        // A disabled shield falls through to the shieldless side-step path.
        if (hasShield && !disabled) {
            // Face the projectile.
            this.mob.m_21563_().m_24950_(a.m_20185_(), a.m_20186_(), a.m_20189_(), 180.0F, 30.0F);
            // The lockout is respected here, so arrows cannot chain parries back to back.
            if (!approach && this.parryLockout == 0) {
                this.decidedGuard = null; // no swing read this cycle — default side
                this.startParry(15 + this.mob.m_217043_().m_188503_(5));
            }
        } else if (this.dodgeCd == 0 && BodyRules.legs(this.mob) == BodyRules.Legs.OK) {
            // Shieldless: side-step perpendicular to the arrow's flight.
            net.minecraft.world.phys.Vec3 vel = a.m_20184_();
            net.minecraft.world.phys.Vec3 perp = new net.minecraft.world.phys.Vec3(-vel.f_82481_, 0, vel.f_82479_).m_82541_();
            net.minecraft.world.phys.Vec3 side = this.mob.m_217043_().m_188499_() ? perp : perp.m_82490_(-1);
            // Without a wartime roll, just a small push instead of a dodge roll.
            if (!this.wartime() || !this.rollChance()
                    || !com.alvidor.combat.DodgeRoll.npc(this.mob, (float) side.f_82479_, (float) side.f_82481_)) {
                // The push adds 0.45 × side to the mob's motion when out of wartime, when the
                // agility roll fails, or when DodgeRoll.npc returns false.
                this.mob.m_20256_(this.mob.m_20184_().m_82549_(side.m_82490_(0.45)));
            }
            // Set whichever way the step went, so shieldless side-steps come at most once per 20
            // ticks.
            this.dodgeCd = 20;
        }
    }

}
